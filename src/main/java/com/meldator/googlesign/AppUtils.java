/*
 * Reads the device's Wi-Fi MAC and IPv4 address and the telephony device and subscriber ids, each
 * as a string. The phone ids are read inside a SecurityException catch, so a refused permission
 * gives an empty string rather than an exception.
 */
package com.meldator.googlesign;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

/**
 * Device fields for the analytics super properties, read from the platform's Wi-Fi and telephony
 * services. An id that the platform refuses or does not have comes back empty.
 */
public class AppUtils {

    public static String getMACAddress(Context context) {
        String mac = getWifiInfo(context).getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * A missing phone-state permission and a null id both become "", so callers can store the
     * value without checks; getIMSI follows the same rule.
     */
    public static String getIMEI(Context context) {
        try {
            String imei = getTelephony(context).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getIMSI(Context context) {
        try {
            String imsi = getTelephony(context).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getIp(Context context) {
        // getIpAddress packs the address into an int, and formatIpAddress turns that int into
        // dotted text such as 192.168.1.23.
        return Formatter.formatIpAddress(getWifiInfo(context).getIpAddress());
    }

    private static WifiInfo getWifiInfo(Context context) {
        // Wi-Fi is looked up through the application context, while getTelephony uses the context
        // it is given.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo();
    }

    private static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
