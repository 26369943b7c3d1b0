// Stand-in for the analytics kit (Answers), which no reachable registry serves. Events are not sent
// anywhere: each one is written to the Android log instead.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    public static final String TAG = "Answers";

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    /**
     * Logs the event name and its attributes, e.g. "Connection {Type=USB}".
     */
    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.getName() + " " + event.getCustomAttributes());
    }
}
