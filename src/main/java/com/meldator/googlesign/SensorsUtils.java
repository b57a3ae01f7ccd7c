/*
 * Wraps the Sensors Analytics SDK for the sign-in flow. init starts the SDK, identifies the device
 * by a normalized MAC string, and registers device fields (MAC, IMEI, IMSI, LAN IP, product and
 * type) that go with every later event. Each googleSign* method tracks one named event with an
 * empty property object, on behalf of GoogleSignInActivity. init must run first, because the
 * tracking methods pass the application it stores to sharedInstance.
 */
package com.meldator.googlesign;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsUtils {
    private static final String SA_SERVER_URL = "https://analytics.example/sa";
    /**
     * Only init sets this, and every tracking method passes it to sharedInstance.
     */
    private static Application application;

    public static void init(Application app){
        application = app;
        SAConfigOptions options = new SAConfigOptions(SA_SERVER_URL);
        SensorsDataAPI.startWithConfigOptions(app,options);
        try {
            // The distinct ID and the "mac" property hold the same normalized string.
            SensorsDataAPI.sharedInstance(app).identify(getMac(app));
            JSONObject object = new JSONObject();
            object.put("mac", getMac(app));
            object.put("product", "googlesign");
            object.put("type", "app");
            object.put("imei",  AppUtils.getIMEI(app));
            object.put("imsi", AppUtils.getIMSI(app));
            object.put("lanip", AppUtils.getIp(app));
            SensorsDataAPI.sharedInstance(app).registerSuperProperties(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String getMac(Context context) {
        String result = AppUtils.getMACAddress(context);
        //获取字符串
        return result.replace(":","").toLowerCase();
    }

    public static void googleSignShow(){
        try {
            JSONObject object = new JSONObject();
            // Any exception while tracking is printed and swallowed, so a failure in analytics
            // never reaches the activity; each tracking method below does the same.
            SensorsDataAPI.sharedInstance(application).track("google_sign_show", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void googleSignLogin(){
        try {
            JSONObject object = new JSONObject();
            SensorsDataAPI.sharedInstance(application).track("google_sign_Login", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void googleSignLoginSuccess(){
        try {
            JSONObject object = new JSONObject();
            SensorsDataAPI.sharedInstance(application).track("google_sign_Login_success", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void googleSignLoginFailed(){
        try {
            JSONObject object = new JSONObject();
            SensorsDataAPI.sharedInstance(application).track("google_sign_Login_Failed", object);
            // Also written to the log, so failed sign-ins show up without the analytics backend.
            Log.e("SensorUtil", "googleSign_Login_Failed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void googleSignLoginLater(){
        try {
            JSONObject object = new JSONObject();
            SensorsDataAPI.sharedInstance(application).track("google_sign_Login_later", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void googleSignLoginBack(){
        try {
            JSONObject object = new JSONObject();
            SensorsDataAPI.sharedInstance(application).track("google_sign_Login_back", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
