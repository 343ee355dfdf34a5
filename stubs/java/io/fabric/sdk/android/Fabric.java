// Stand-in for io.fabric.sdk.android (Fabric), which no package registry serves.
// It starts nothing: with(...) only logs the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d(TAG, "with " + kit.getClass().getName() + " (stand-in, does nothing)");
        }
    }
}
