/*
 * Checks that starting the app installs CrashGuard as the default uncaught-exception handler and
 * that MainActivity loads the workspace page from the asset host.
 */
package com.nexus.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void appInstallsCrashGuardAndMainLoadsTheWorkspacePage() {
    // Everything from "$" on is stripped, so a handler class nested inside CrashGuard also passes.
    assertEquals("com.nexus.station.CrashGuard",
        Thread.getDefaultUncaughtExceptionHandler().getClass().getName().replaceAll("\\$.*", ""));
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout root = main.findViewById(android.R.id.content);
    // The WebView is expected as the first child of a FrameLayout, which is itself the content
    // root's first child.
    WebView web = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
    assertNotNull(web);
    assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).getLastLoadedUrl());
  }
}
