/*
 * The application: installs CrashGuard's safety net before any screen or service starts.
 */
package com.nexus.station;

import android.app.Application;

public final class NexusApp extends Application {
  @Override public void onCreate() {
    super.onCreate();
    CrashGuard.install(this);
  }
}
