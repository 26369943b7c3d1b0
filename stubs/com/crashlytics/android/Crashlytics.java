// Stand-in for the crash-report kit (Crashlytics), which no reachable registry serves. The app only
// hands an instance to Fabric.with, which logs its name; no crash is reported anywhere.
package com.crashlytics.android;

public class Crashlytics {
}
