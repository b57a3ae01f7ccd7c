/*
 * Launches the app as the manifest wires it and prints the launcher screen's visible top-level
 * views with their text, then the first tracked event. A latch that the analytics callback counts
 * down ends the wait.
 */
package com.meldator.googlesign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

/**
 * Starts the app in its host here, Robolectric: the manifest's application, then the screen that
 * the manifest names as the launcher. Prints what the screen shows and the event it sends.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CountDownLatch sent = new CountDownLatch(1);
        // Any event releases the latch, and only one is awaited.
        SensorsDataAPI.sharedInstance(app).setTrackEventCallBack((name, properties) -> {
            System.out.println("Event sent: " + name + " " + properties);
            sent.countDown();
            return true;
        });
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest, so the run follows whichever activity the
        // manifest names.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println(app.getClass().getSimpleName() + " started; " + launcher.getSimpleName() + " shows:");
        // Only the direct children of the layout root are listed; nested views are not walked.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
                System.out.println("  " + view.getClass().getSimpleName() + text);
            }
        }
        // Waits at most 500 rounds of 10 ms, about five seconds, and runs main-looper work each
        // round; if no event arrives, the test still ends without failing.
        for (int i = 0; i < 500 && sent.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
