package com.zalbemex;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Tells whether one of the app's services is running.
 */
public class ServiceDetector {

    /**
     * True when a running service has the given class; false when none has or there is no
     * activity manager.
     */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
