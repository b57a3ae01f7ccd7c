/*
 * Drives the launcher screen, GoogleSignInActivity, through Robolectric with the real analytics
 * SDK, and records every tracked event through one callback into an ordered list and a
 * name-to-properties map. Each test opens the screen through the manifest's launch intent, acts on
 * it with clicks, lifecycle steps or sign-in results, and then polls for the event it expects. The
 * helpers wait for each event they cause before they return, so the list keeps send order and
 * whole-list assertions hold. Shadows of the Wi-Fi and telephony services stage the device values
 * that the app reads at start.
 */
package com.meldator.googlesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataTrackEventCallBack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app as the manifest joins it, with the real analytics SDK and play-services-auth. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both collections are concurrent because the SDK calls the callback on its own thread while
     * the test thread reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> properties = new ConcurrentHashMap<>();
    /**
     * The list keeps every send, but the map keeps only the latest properties for each event name.
     */
    private final SensorsDataTrackEventCallBack record = (name, eventProperties) -> {
        properties.put(name, eventProperties);
        events.add(name);
        return true;
    };

    @Before
    public void listen() {
        // Runs before each test, so every event that the screen sends for this application reaches
        // record.
        SensorsDataAPI.sharedInstance(app).setTrackEventCallBack(record);
    }

    @Test
    public void appStartRegistersDeviceAsSuperProperties() throws Exception {
        // The Wi-Fi values are staged on the shadow before onCreate runs again, because the super
        // properties are read at application start.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("AA:BB:CC:00:11:22");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        app.onCreate();

        open();

        JSONObject show = awaitEvent("google_sign_show");
        // The test expects the MAC in lower case with the colons dropped, and the same value as
        // the distinct id.
        assertEquals("aabbcc001122", show.getString("mac"));
        assertEquals("googlesign", show.getString("product"));
        assertEquals("app", show.getString("type"));
        assertEquals("192.168.1.23", show.getString("lanip"));
        // No telephony ids were staged here, so both phone fields are expected to be empty.
        assertEquals("", show.getString("imei"));
        assertEquals("", show.getString("imsi"));
        assertEquals("aabbcc001122", SensorsDataAPI.sharedInstance(app).getDistinctId());
    }

    @Test
    public void appStartsWhenPhoneIdsAreRefused() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setSubscriberId("310260000000000");
        // With the permission refused, the staged ids must not appear, and both reads come back
        // empty.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        app.onCreate();

        open();

        JSONObject show = awaitEvent("google_sign_show");
        assertEquals("", show.getString("imei"));
        assertEquals("", show.getString("imsi"));
    }

    @Test
    public void launcherShowsChoicesAndSendsShow() throws Exception {
        GoogleSignInActivity activity = open().get();

        // Before any click, both choice buttons show and the progress bar and loading text stay
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_im).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_later).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.process_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_text).getVisibility());
        awaitEvent("google_sign_show");
    }

    @Test
    public void signInStartsGoogleSignInAskingForEmail() throws Exception {
        GoogleSignInActivity activity = open().get();
        activity.findViewById(R.id.sign_im).performClick();

        assertEquals(View.GONE, activity.findViewById(R.id.sign_im).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_later).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.process_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_text).getVisibility());
        // The sign-in request must use request code 9001 and carry, under the config bundle, a
        // configuration equal to default sign-in plus email.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        GoogleSignInOptions withEmail = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        assertEquals(new SignInConfiguration(app.getPackageName(), withEmail),
                started.intent.getBundleExtra("config").getParcelable("config"));
        awaitEvent("google_sign_Login");
    }

    @Test
    public void signedInAccountSendsSuccessAndCloses() throws Exception {
        ActivityController<GoogleSignInActivity> controller = open();
        Intent signIn = startSignIn(controller.get());
        // Sign-in is in front: the screen stops, and that alone sends nothing.
        controller.pause().stop();

        // A successful answer holds an account and a success status under the extras that
        // play-services-auth reads.
        Intent answer = new Intent()
                .putExtra("googleSignInAccount",
                        GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google")))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(controller.get()).receiveResult(signIn, Activity.RESULT_OK, answer);

        awaitEvent("google_sign_Login_success");
        assertTrue(controller.get().isFinishing());
        // The full list shows that the stop while sign-in was in front sent no back event.
        assertEquals(List.of("google_sign_show", "google_sign_Login", "google_sign_Login_success"), events);
    }

    @Test
    public void cancelledOrFailedSignInSendsFailedAndCloses() throws Exception {
        // Two failures run in one test: a null result intent and a network-error status must both
        // count as failed.
        Intent networkError = new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.NETWORK_ERROR));
        for (Intent answer : new Intent[] {null, networkError}) {
            // Clearing the map makes awaitEvent wait for this round's failed event instead of
            // finding the one from the previous round.
            properties.clear();
            ShadowLog.clear();
            GoogleSignInActivity activity = open().get();
            shadowOf(activity).receiveResult(startSignIn(activity), Activity.RESULT_CANCELED, answer);

            awaitEvent("google_sign_Login_Failed");
            assertTrue(activity.isFinishing());
        }
        // Only the network-error round's log survives the clear, so its first entry must carry
        // that status code.
        assertEquals("signInResult:failed code=" + CommonStatusCodes.NETWORK_ERROR,
                ShadowLog.getLogsForTag("GoogleSignInActivity").get(0).msg);
    }

    @Test
    public void resultForAnotherRequestIsIgnored() throws Exception {
        ActivityController<GoogleSignInActivity> controller = open();
        // A result for an unknown request code leaves the screen open, and a later stop still
        // counts as leaving without a choice.
        shadowOf(controller.get()).callOnActivityResult(1234, Activity.RESULT_CANCELED, null);

        assertFalse(controller.get().isFinishing());
        controller.pause().stop();
        awaitEvent("google_sign_Login_back");
        assertEquals(List.of("google_sign_show", "google_sign_Login_back"), events);
    }

    @Test
    public void laterClosesAndSendsLaterOnStop() throws Exception {
        ActivityController<GoogleSignInActivity> controller = open();
        // Later finishes the screen at once, but its event is expected only after the stop below.
        controller.get().findViewById(R.id.sign_later).performClick();
        assertTrue(controller.get().isFinishing());

        controller.pause().stop();
        awaitEvent("google_sign_Login_later");
        // Only later is sent and no back event, although the same stop sends back in the other
        // tests.
        assertEquals(List.of("google_sign_show", "google_sign_Login_later"), events);
    }

    @Test
    public void leavingWithoutChoiceSendsBackAndCloses() throws Exception {
        ActivityController<GoogleSignInActivity> controller = open();
        // Stopping without a choice both sends back and finishes the screen.
        controller.pause().stop();

        awaitEvent("google_sign_Login_back");
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void clicksReachAnalyticsSdk() throws Exception {
        // Clicks go to the SDK's first instance, which is an earlier test's when several run.
        SensorsDataAPI clickTracker = SensorsDataAPI.sharedInstance();
        // The callback is set on this instance too, since it may not be the one that listen used.
        clickTracker.setTrackEventCallBack(record);
        // Click auto-tracking is switched on only in this test, and the tracked element id must
        // equal the view's resource name.
        clickTracker.enableAutoTrack(List.of(SensorsDataAPI.AutoTrackEventType.APP_CLICK));
        GoogleSignInActivity activity = open().get();
        activity.findViewById(R.id.sign_im).performClick();

        assertEquals("sign_im", awaitEvent("$AppClick").getString("$element_id"));
    }

    /**
     * Opens the screen that the manifest names as the launcher. This and startSignIn wait for the
     * event that they cause, so that the events arrive in the order that the app sends them.
     */
    private ActivityController<GoogleSignInActivity> open() throws InterruptedException {
        // Resolving through the package manager checks that the manifest really names this
        // activity as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GoogleSignInActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<GoogleSignInActivity> controller =
                Robolectric.buildActivity(GoogleSignInActivity.class, launch).setup();
        // Waiting here puts the show event ahead of anything the test does next.
        awaitEvent("google_sign_show");
        return controller;
    }

    private Intent startSignIn(GoogleSignInActivity activity) throws InterruptedException {
        activity.findViewById(R.id.sign_im).performClick();
        awaitEvent("google_sign_Login");
        // The started intent is returned so that a test can deliver a result for exactly that
        // request.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The SDK tracks on its own thread and posts part of the work to the main looper. */
    private JSONObject awaitEvent(String name) throws InterruptedException {
        // Polls for up to ten seconds; each pass runs queued main-looper work, which the SDK's
        // posted steps need, and then sleeps briefly.
        long end = System.currentTimeMillis() + 10_000;
        while (!properties.containsKey(name) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On a timeout, the failure message lists the events that did arrive.
        assertTrue(name + " sent, got " + events, properties.containsKey(name));
        return properties.get(name);
    }
}
