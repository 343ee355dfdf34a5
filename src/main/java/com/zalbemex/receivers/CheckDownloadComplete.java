package com.zalbemex.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.zalbemex.Constants;
import com.zalbemex.Session;
import com.zalbemex.events.RingtoneDownloadEvent;

import org.greenrobot.eventbus.EventBus;

public class CheckDownloadComplete extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Bundle extras = intent.getExtras();
		Log.i("com.zalbemex", Long.valueOf(extras.getLong("extra_download_id")).toString() + " downloaded");

		// The broadcast comes for a failed download too. Only a file that arrived counts off the
		// queued requests; a failed one ends the round short of state 3, so the missing file is
		// fetched again on a later state check.
		Cursor download = ((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE))
				.query(new DownloadManager.Query().setFilterById(extras.getLong("extra_download_id")));
		boolean downloaded = download.moveToFirst() && download.getInt(download.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
		download.close();
		if (downloaded)
			Session.current().setDownloadRequestNumber(Session.current().getDownloadRequestNumber() - 1);
		else
			Session.current().setIsDownloadingRingtone(false);

		RingtoneDownloadEvent event = new RingtoneDownloadEvent();
		event.isSuccess = downloaded;

		if(downloaded && Session.current().getDownloadRequestNumber() == 0) {
			Log.i("com.zalbemex", "All ringtone downloaded successfully");
			Log.i("com.zalbemex", "Setting state 3 in flow");
			Session.current().setCurrentAppState(Constants.STATE_RINGTONE_FILES_DOWNLOADED);
			Session.current().setIsDownloadingRingtone(false);
			event.isComplete = true;
		}

		EventBus.getDefault().post(event);
	}

}
