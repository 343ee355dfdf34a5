// Stand-in for com.crashlytics.android (Crashlytics), which no package registry serves.
// It reports no crashes: the app only creates one to hand to Fabric.with, and that is logged.
package com.crashlytics.android;

public class Crashlytics {
}
