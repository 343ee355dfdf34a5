/*
 * After a boot broadcast, makes sure CallStateService is running and registers the daily alarms
 * again. It sets one repeating alarm per ringtone row whose hour span from start to end is under
 * 24 and that still has rings left. Each alarm targets AlarmReceiver and carries the campaign id
 * both as an extra and as the PendingIntent request code. AlarmReceiver later uses that id to find
 * the alarm and cancel it.
 */
package com.zalbemex.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.zalbemex.ServiceDetector;
import com.zalbemex.models.Ringtone;
import com.zalbemex.services.CallStateService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BootReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceDetector serviceDetector = new ServiceDetector();
        if (!serviceDetector.isServiceRunning(context, CallStateService.class)) {
            context.startService(new Intent(context, CallStateService.class));
        } else {
            Log.i("com.zalbemex", "Service is already running reboot");
        }
        setAlarm(context);
    }

    /**
     * Reads saved ringtone in database that have time span less than 24 hours and sets alarm
     * to identify next ringtone set for the day
     *
     * @param context
     */
    public void setAlarm(Context context) {
        // end_time and start_time are hours of the day, so a span under 24 marks a ringtone
        // limited to part of each day. Every matching row registers the alarm for its campaign
        // again.
        List<Ringtone> dailyRingtones = Ringtone.find(Ringtone.class, "(end_time - start_time) < 24 and total_ring_count > ?",
                new String[]{"0"}, null, null, null);
        if (dailyRingtones.size() > 0) {
            Log.i("com.zalbemex", "found time based ringtone, set alarms " + dailyRingtones.size());
            for (Ringtone ring : dailyRingtones) {
                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                alarmIntent.putExtra("campaign_id", ring.getCampaignID());
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code
                // and class before a new one is made for this campaign.
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,
                        Integer.parseInt(ring.getCampaignID()), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // start at the campaign's start hour, or at its next start hour after now once it has started
                Calendar currentCal = Calendar.getInstance();
                Calendar calendar = Calendar.getInstance();
                // getStartDate is in seconds, hence the * 1000. The date comes from it and the
                // hour from getStartTime, with the minute set to 0; seconds and milliseconds stay
                // as they were in the start date.
                calendar.setTimeInMillis(ring.getStartDate() * 1000);
                calendar.set(Calendar.HOUR_OF_DAY, ring.getStartTime());
                calendar.set(Calendar.MINUTE, 0);
                long alarmStartTime;
                // If the first start has already passed, the date moves to today at the same hour.
                // If that has also passed, the next step moves it to tomorrow. Example: start date
                // three days ago at hour 9 and now 14:00 gives tomorrow at 09:00; at 08:00 now it
                // gives today at 09:00.
                if (calendar.getTimeInMillis() <= currentCal.getTimeInMillis())
                    calendar.set(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DATE));
                if (calendar.getTimeInMillis() <= currentCal.getTimeInMillis()) {
                    calendar.add(Calendar.DATE, 1);
                    Log.i("com.zalbemex", "Setting tomorrow");
                } else {
                    Log.i("com.zalbemex", "Setting today");
                }
                alarmStartTime = calendar.getTimeInMillis();
                Log.i("com.zalbemex", "alarm >> " + new SimpleDateFormat("dd/MM/yyyy").format(new Date(alarmStartTime)));
                // RTC_WAKEUP wakes the device, and the system may shift each daily firing a
                // little. AlarmReceiver cancels this alarm once the campaign has no rings left.
                manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime,
                        AlarmManager.INTERVAL_DAY, alarmPendingIntent);
            }
        }
    }
}
