/*
 * Starts whichever activity the app's manifest marks as its launcher, using the launch intent from
 * the package manager, as a home screen would. It then prints the portal URL that the WebView
 * loaded or, when nothing loaded, the latest toast. The test asserts nothing, so it passes
 * whichever path the app takes.
 */
package com.raldeza.gramitch.zadwizdriverapp2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the app in Robolectric, its host, as the launcher does, and prints what it shows (README: the start). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Returns null when no activity declares the launcher category, and the next line then
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String url = shadowOf((WebView) a.findViewById(R.id.web)).getLastLoadedUrl();
        System.out.println(url != null ? "portal view loaded " + url : "toast: " + ShadowToast.getTextOfLatestToast());
    }
}
