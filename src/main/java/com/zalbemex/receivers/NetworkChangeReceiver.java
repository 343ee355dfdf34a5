/*
 * On each connectivity broadcast, makes sure CallStateService is running and checks whether any
 * network is connected. On a change to connected, it starts a full server sync if a user id
 * exists, the last sync was on an earlier day and the app state is past STATE_USER_WITHOUT_USERID.
 */
package com.zalbemex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zalbemex.Constants;
import com.zalbemex.ServiceDetector;
import com.zalbemex.Session;
import com.zalbemex.Utilities;
import com.zalbemex.services.CallStateService;
import com.zalbemex.services.ServerSyncService;

public class NetworkChangeReceiver extends BroadcastReceiver {
	/**
	 * Belongs to this receiver instance, so a change to connected is detected only against earlier
	 * broadcasts delivered to the same instance.
	 */
	private boolean isConnected = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		ServiceDetector serviceDetector = new ServiceDetector();
		if (!serviceDetector.isServiceRunning(context, CallStateService.class)) {
			context.startService(new Intent(context, CallStateService.class));
		}
		isNetworkAvailable(context);
	}

	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			// Networks are scanned in order, and the first one in the CONNECTED state ends the
			// scan with true.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();

			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {

						if (!isConnected) {
							// The flag is set before the user-id check, so a connection seen
							// without a user id is not checked again until a disconnect resets the
							// flag.
							isConnected = true;
							// On reconnect, sync all data once the day has changed and user not in state 0
							if(Session.current().getCurrentUserId() == null)
								return true;
							if (Utilities.hasDayChanged(Session.current().getLastServerSync())) {
								if(Session.current().getCurrentAppState() > Constants.STATE_USER_WITHOUT_USERID) {
									Log.i("com.zalbemex", "Network_Change_Sync_Data");
									// The token id goes up before each full sync, the same way as
									// the daily sync in CallReceiver.
									int tokenId = Session.current().getTokenId();
									Session.current().setTokenId(tokenId + 1);
									Intent intent = new Intent(context, ServerSyncService.class);
									intent.putExtra("action", "sync_server");
									context.startService(intent);
								}
							}
						}
						return true;
					}
				}
			}
		}
		// Reached when no network is connected or the connectivity service is missing. Clearing
		// the flag lets the next connection run the sync check again.
		isConnected = false;
		return false;
	}
}
