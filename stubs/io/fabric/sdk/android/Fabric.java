// Stand-in for the crash-report kit host (Fabric SDK), which no reachable registry serves. It
// starts nothing: it only logs which kits the app hands it, so the app runs without the service.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static final String TAG = "Fabric";

    /**
     * Logs each kit by class name.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i(TAG, "Kit " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}
