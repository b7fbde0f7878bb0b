package com.nexus.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import java.security.Permission;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Workspace.Feature.class, Workspace.Compat.class, Workspace.Page.class,
    Workspace.Chooser.class},
    instrumentedPackages = {"androidx.webkit"})
public class SafeModeTest {
  /** The process end that CrashGuard asks for, stopped so the test can look at what it left. */
  @SuppressWarnings("removal")
  private static void crashOnMainThread(String message) {
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission perm) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      Thread.getDefaultUncaughtExceptionHandler()
          .uncaughtException(Thread.currentThread(), new IllegalStateException(message));
    } catch (SecurityException exited) {
      // the process would end here
    }
  }

  @SuppressWarnings("removal")
  @After public void allowExit() { System.setSecurityManager(null); CrashGuard.inSafeMode = false; }

  @Test public void crashLeadsToSafeModeWhoseResetIsAnnouncedOnce() throws Exception {
    Workspace w = new Workspace().open();
    w.post("seatConfig", "[{\"name\":\"Ada\"},{},{},{}]");
    crashOnMainThread("seat wiring broke");
    Intent relaunch = shadowOf(w.app).getNextStartedActivity();
    assertEquals(SafeModeActivity.class.getName(), relaunch.getComponent().getClassName());
    ActivityController<SafeModeActivity> safe =
        Robolectric.buildActivity(SafeModeActivity.class, relaunch).setup();
    View page = safe.get().getWindow().getDecorView();
    StringBuilder shown = new StringBuilder();
    Workspace.collect(page, shown);
    assertTrue(shown.toString(), shown.toString().contains("seat wiring broke"));
    Workspace.button(page, "Reset settings").performClick();
    assertEquals("Panel 1", SeatConfig.load(w.app)[0].name);
    Workspace.button(page, "Open workspace").performClick();
    assertEquals(MainActivity.class.getName(),
        shadowOf(safe.get()).getNextStartedActivity().getComponent().getClassName());
    Workspace.Page.scripts.clear();
    w.open();
    assertTrue(Workspace.last("notice"), Workspace.last("notice").startsWith("Recovered from damaged settings"));
    Workspace.Page.scripts.clear();
    w.open();
    assertNull(Workspace.last("notice"));
  }

  @Test public void crashInsideSafeModeIsNotRelaunched() {
    Workspace w = new Workspace();
    Robolectric.buildActivity(SafeModeActivity.class).setup();
    crashOnMainThread("safe mode broke");
    assertNull(shadowOf(w.app).getNextStartedActivity());
    assertTrue(CrashGuard.readLog(w.app).contains("safe mode broke"));
  }
}
