package com.zalbemex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalbemex.Session;
import com.zalbemex.events.RingtoneDownloadEvent;

import org.greenrobot.eventbus.EventBus;

public class CheckDownloadComplete extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Bundle b = intent.getExtras();
		Log.i("com.zalbemex", Long.valueOf(b.getLong("extra_download_id")).toString() + " downloaded");

		Session.current().setDownloadRequestNumber(Session.current().getDownloadRequestNumber() - 1);

		RingtoneDownloadEvent event = new RingtoneDownloadEvent();
		event.isSuccess = true;

		if(Session.current().getDownloadRequestNumber() == 0) {
			Log.i("com.zalbemex", "All ringtone downloaded successfully");
			Log.i("com.zalbemex", "Setting state 3 in flow");
			Session.current().setCurrentAppState(3);
			Session.current().setIsDownloadingRingtone(false);
			event.isComplete = true;
		}

		EventBus.getDefault().post(event);
	}

}
