package com.zalbemex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.Calendar;

/**
 * Static helpers: the app's message dialog and its calendar-day rules.
 */
public class Utilities {

    private Utilities() {
    }

    /**
     * Shows a dialog with the message and one "Ok" button that only closes it. A null title shows
     * none. Nothing is shown without a context or for an activity that is finishing, as happens when
     * an event reaches a fragment that has left its activity.
     */
    public static void showMessage(Context context, String message, String title) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Epoch milliseconds of today's start, 00:00:00.000 in the device's time zone. The daily
     * markers store it, and today's calls are those with a time stamp at or after it.
     */
    public static long getTodayTimestamp() {
        return getDayStart(System.currentTimeMillis());
    }

    /**
     * True when the timestamp (epoch milliseconds, a day marker or any moment) falls on another
     * calendar day than today, so 0, a marker never set, always counts as changed. Any moment of
     * today, not only today's start, counts as unchanged.
     */
    public static boolean hasDayChanged(long timestamp) {
        return getDayStart(timestamp) != getTodayTimestamp();
    }

    private static long getDayStart(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
