/*
 * Handles the daily alarm for one campaign. It looks up that campaign's ringtones that still have
 * rings left. If none remain, it cancels the repeating alarm; otherwise it hands over to
 * RingtoneManager.setNextRingTone.
 */
package com.zalbemex.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zalbemex.RingtoneManager;
import com.zalbemex.models.Ringtone;

import java.util.List;

/**
 * This receiver receives custom alarm which are created to keep time based user campaigns.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // campaign_id is the extra that BootReceiver.setAlarm puts on the alarm intent. A
            // broadcast without extras throws here and ends in the catch below.
            String campaignId = intent.getExtras().getString("campaign_id");
            Log.i("com.zalbemex", "alarm broadcast received here c_id " + campaignId);
            List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "campaign_id=? and total_ring_count > ?",
                    new String[]{campaignId, "0"}, null, null, null);
            if (ringtones.size() == 0) {
                Log.i("com.zalbemex", "cancel alarm here");
                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                alarmIntent.putExtra("campaign_id", campaignId);
                // The target class and the request code (the campaign id parsed as an int) match
                // those used in BootReceiver, so this PendingIntent refers to the same alarm.
                // Cancelling both the alarm and the PendingIntent stops the daily broadcasts for
                // this campaign.
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,
                        Integer.parseInt(campaignId), alarmIntent, 0);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                manager.cancel(alarmPendingIntent);
                alarmPendingIntent.cancel();
                return;
            }
            RingtoneManager.setNextRingTone(context);
        } catch (Exception ex) {
            // Any failure, for example a campaign id that is not a number, shows a short toast and
            // prints the stack trace instead of rethrowing.
            Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }
}
