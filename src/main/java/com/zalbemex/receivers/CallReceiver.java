/*
 * Tracks phone call states across broadcasts to build one record per incoming call. When the call
 * ends, it hands that record to the reward and sync services. On API levels above 23, each
 * phone-state broadcast goes to onReceiverCallStateChanged. That is a state machine over static
 * fields (lastState, secondLastState, the timestamps and callData) that moves IDLE, RINGING,
 * optionally OFFHOOK, then IDLE. Ringing may schedule delayed notifications on a static Handler,
 * which pickup or hang-up remove. The end of a call also runs once-a-day checks that refresh the
 * app state, download missing ringtone files again or reset the ringtone table, and start sync
 * services.
 */
package com.zalbemex.receivers;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalbemex.Constants;
import com.zalbemex.FilesManager;
import com.zalbemex.R;
import com.zalbemex.ServiceDetector;
import com.zalbemex.Session;
import com.zalbemex.SplashScreen;
import com.zalbemex.StateMachine;
import com.zalbemex.Utilities;
import com.zalbemex.models.Ringtone;
import com.zalbemex.services.CallStateService;
import com.zalbemex.services.RewardManagerService;
import com.zalbemex.services.RingtoneService;
import com.zalbemex.services.ServerSyncService;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CallReceiver extends BroadcastReceiver {

	// call state is kept across broadcasts, each of which gets a new receiver instance
	static int lastState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Stays RINGING from the first ring until IDLE, so an answered call still shows that it rang.
	 * IDLE uses this to tell incoming calls from outgoing ones.
	 */
	static int secondLastState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Both are milliseconds from System.currentTimeMillis: ringStartTime is set at the first ring,
	 * callStartTime at pickup.
	 */
	static long ringStartTime;
	static long callStartTime;
	/**
	 * A new map is created at the start of each ringing call and sent to RewardManagerService when
	 * it ends. It is null until the first incoming call seen by this process.
	 */
	static HashMap callData = null;

	/**
	 * Set at the start of every onReceive. The helper methods read it, so they depend on onReceive
	 * having run first.
	 */
	Context callReceiverContext;
	/**
	 * These are static so that a later broadcast, handled by a new receiver instance, can remove
	 * the notifications scheduled while the phone was ringing.
	 */
	private static Handler notificationHandler;
	private static NotificationManager notificationManager;
	private static Runnable notificationRunnable1, notificationRunnable2;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		// Must be set before onReceiverCallStateChanged runs, because it reads this field.
		callReceiverContext = context;

		// handle phone state changes directly on API levels above 23
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			// The state is TelephonyManager's EXTRA_STATE string, one of IDLE, RINGING or OFFHOOK,
			// and it is matched as text in the switch.
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			String incomingNumber = intent
					.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			onReceiverCallStateChanged(state, incomingNumber);
		}

		// capture simslot when bundle is not empty
		if (bundle != null) {
			// Only Lenovo devices are checked. Slot 1 marks SIM 2, slot 0 marks SIM 1, and -1 (no
			// key found) leaves the session unchanged.
			if ("Lenovo".equalsIgnoreCase(Build.MANUFACTURER)) {
				Log.i("com.zalbemex", "Lenovo");
				if (capturedSimSlot(bundle) == 1) {
					Session.current().setSimSlot2(true);
				} else if ( capturedSimSlot(bundle) == 0 ) {
					Session.current().setSimSlot2(false);
				}
			}
		} else {
			Log.i("com.zalbemex", "Bundle null");
		}

		ServiceDetector serviceDetector = new ServiceDetector();

		// Start CallStateService if isServiceRunning returns false
		if (!serviceDetector.isServiceRunning(context, CallStateService.class)) {
			context.startService(new Intent(context, CallStateService.class));
		}
	}

	/**
	 * Returns the SIM index from the first known key present, checked in this order: subscription,
	 * simId, com.android.phone.extra.slot. If none of them is present, it returns -1.
	 */
	public int capturedSimSlot(Bundle bundle) {
		int simID = -1;
		if (bundle.containsKey("subscription")) {
			simID = bundle.getInt("subscription");
		}
		else if (bundle.containsKey("simId")) {
			simID = bundle.getInt("simId");
		}
		else if (bundle.containsKey("com.android.phone.extra.slot")) {
			simID = bundle.getInt("com.android.phone.extra.slot");
		}
		else {
			// fall back to the last key that contains "sim"
			String keyIfExist = "";
			Set<String> keys = bundle.keySet();
			// The match is case-sensitive. If several keys match, whichever comes last in keySet
			// order wins.
			for (String key : keys) {
				if (key.contains("sim")) {
					keyIfExist = key;
				}
			}
			// containsKey guards the read, so -1 is returned unless that key is actually in the
			// bundle.
			if (bundle.containsKey(keyIfExist)) {
				// If the value under this key is not an int, Bundle.getInt returns 0, which then
				// reads as slot 0.
				simID = bundle.getInt(keyIfExist);
			}
		}
		return simID;
	}

	private int getRingVolume(){
		// The ring stream volume in device steps at the moment ringing starts; it is stored in
		// callData.
		AudioManager am = (AudioManager) callReceiverContext.getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamVolume(AudioManager.STREAM_RING);
	}

	/**
	 * Schedules notifications to show while the phone rings, chosen by session flags. With the
	 * point-policy flag, one notification appears after getRingDurationOne seconds. Otherwise, if
	 * getStarCallValue is 0, one star-icon notification appears after the same delay. Otherwise
	 * two are scheduled: id 2 after getRingDurationOne seconds, then id 3 after getRingDurationTwo
	 * seconds. Each one opens SplashScreen and clears itself when tapped.
	 */
	private void eligibleNotification(final Context context){
		// Created on the thread running onReceive, so the delayed runnables run on that thread's
		// looper.
		notificationHandler = new Handler();
		if (Session.current().isPointPolicyFlag()) {
			notificationRunnable1 = new Runnable() {
				public void run() {
					Log.i("com.zalbemex", "policy 1 call");
					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(context)
									.setSmallIcon(R.drawable.ic_one_notif48)
									.setVibrate(new long[] { 1000, 1000 })
									.setAutoCancel(true);
					// Get an instance of the NotificationManager service
					notificationManager =
							(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Creates an explicit intent for an Activity in your app
					Intent resultIntent = new Intent(context, SplashScreen.class);
					PendingIntent resultPendingIntent =
							PendingIntent.getActivity(
									context,
									1,
									resultIntent,
									PendingIntent.FLAG_UPDATE_CURRENT
							);
					mBuilder.setContentIntent(resultPendingIntent);
					// Builds the notification and issues it.
					notificationManager.notify(2, mBuilder.build());
				}
			};
			// Seconds are converted to milliseconds, e.g. getRingDurationOne 5 posts after 5000
			// ms. If the call is answered or ends first, OFFHOOK or IDLE removes the runnable.
			notificationHandler.postDelayed(notificationRunnable1, Session.current().getRingDurationOne() * 1000);
		} else {
			if (Session.current().getStarCallValue() == 0) {
				notificationRunnable1 = new Runnable() {
					public void run() {
						Log.i("com.zalbemex", "star call");
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(context)
										.setSmallIcon(R.drawable.ic_star_notif48)
										.setVibrate(new long[] { 1000, 1000 })
										.setAutoCancel(true);
						// Get an instance of the NotificationManager service
						notificationManager =
								(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// Creates an explicit intent for an Activity in your app
						Intent resultIntent = new Intent(context, SplashScreen.class);
						PendingIntent resultPendingIntent =
								PendingIntent.getActivity(
										context,
										1,
										resultIntent,
										PendingIntent.FLAG_UPDATE_CURRENT
								);
						mBuilder.setContentIntent(resultPendingIntent);
						// Builds the notification and issues it.
						notificationManager.notify(2, mBuilder.build());
					}
				};
				notificationHandler.postDelayed(notificationRunnable1, Session.current().getRingDurationOne() * 1000);
			} else {
				notificationRunnable1 = new Runnable() {
					public void run() {
						Log.i("com.zalbemex", Session.current().getRingDurationOne() + " seconds");
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(context)
										.setSmallIcon(R.drawable.ic_one_notif48)
										.setVibrate(new long[] { 1000, 1000 })
										.setAutoCancel(true);
						// Get an instance of the NotificationManager service
						notificationManager =
								(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// Creates an explicit intent for an Activity in your app
						Intent resultIntent = new Intent(context, SplashScreen.class);
						PendingIntent resultPendingIntent =
								PendingIntent.getActivity(
										context,
										1,
										resultIntent,
										PendingIntent.FLAG_UPDATE_CURRENT
								);
						mBuilder.setContentIntent(resultPendingIntent);
						// Builds the notification and issues it.
						notificationManager.notify(2, mBuilder.build());
					}
				};
				notificationRunnable2 = new Runnable() {
					public void run() {
						// Removes the first notification before id 3 is shown, so only one of them
						// is visible at a time.
						if(notificationManager != null)
							notificationManager.cancel(2);
						Log.i("com.zalbemex", Session.current().getRingDurationTwo() + " seconds");
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(context)
										.setSmallIcon(R.drawable.ic_two_notif48)
										.setVibrate(new long[] { 1000, 1000 })
										.setAutoCancel(true);
						// Get an instance of the NotificationManager service
						notificationManager =
								(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// Creates an explicit intent for an Activity in your app
						Intent resultIntent = new Intent(context, SplashScreen.class);
						PendingIntent resultPendingIntent =
								PendingIntent.getActivity(
										context,
										1,
										resultIntent,
										PendingIntent.FLAG_UPDATE_CURRENT
								);
						mBuilder.setContentIntent(resultPendingIntent);
						// Builds the notification and issues it.
						notificationManager.notify(3, mBuilder.build());
					}
				};
				// Both delays count from the start of ringing, not one after the other. For
				// example, durations 5 and 10 show id 2 at 5 s and id 3 at 10 s.
				notificationHandler.postDelayed(notificationRunnable1, Session.current().getRingDurationOne() * 1000);
				notificationHandler.postDelayed(notificationRunnable2, Session.current().getRingDurationTwo() * 1000);
			}
		}
	}

	private void onReceiverCallStateChanged(String state,
											String incomingNumber) {
		Session session = Session.get(callReceiverContext);
		switch (state) {
		case "OFFHOOK":
			// Only a pickup after ringing counts as an answered incoming call. An outgoing call
			// goes from IDLE to OFFHOOK and skips this block.
			if (lastState == TelephonyManager.CALL_STATE_RINGING) {
				callStartTime = System.currentTimeMillis();
				// How long the phone rang before pickup, e.g. a pickup 4.5 s after the first ring
				// gives 4500.
				final long duration = callStartTime - ringStartTime;

				if(callData != null) {
					// Each answered call lowers the star-call counter when neither the star-call
					// flag nor the point-policy flag is set. Once the counter is 0, the next
					// answered call sets the flag instead. Example: from 2, two answers bring it
					// to 0 and the third sets the flag.
					if (!session.isStarCall() && !session.isPointPolicyFlag()) {
						if (session.getStarCallValue() > 0)
							session.setStarCallValue(session.getStarCallValue() - 1);
						else if (session.getStarCallValue() == 0) {
							session.setStarCall(true);
						}
					}
					callData.put("ring_duration", duration);
					callData.put("call_type", "received");
				}
			}
			// Going off-hook also removes pending ring notifications and clears any that are
			// already shown.
			lastState = TelephonyManager.CALL_STATE_OFFHOOK;
			if (notificationHandler != null) {
				notificationHandler.removeCallbacks(notificationRunnable1);
				notificationHandler.removeCallbacks(notificationRunnable2);
			}
			if (notificationManager != null) {
				notificationManager.cancel(2);
				notificationManager.cancel(3);
			}
			break;
		case "RINGING":
			// A new record starts only on the first RINGING after IDLE. Repeated RINGING
			// broadcasts for the same call keep the existing record and start time.
			if (lastState == TelephonyManager.CALL_STATE_IDLE) {

				ringStartTime = System.currentTimeMillis();
				callData = new HashMap();
				String ringtoneId = session.getCurrentRingtoneId();
				Log.d("com.zalbemex", "Campaign id : " + ringtoneId);
				if (ringtoneId != null) {
					callData.put("ringtone_id",
							ringtoneId);
				}
				callData.put("timestamp", ringStartTime);
				callData.put("received_from", incomingNumber);
				callData.put("ring_volume", getRingVolume());
				callData.put("currentState", "" + session.getCurrentAppState());

				// Counts incoming calls across broadcasts. It is incremented before being stored,
				// so this call gets the previous value plus one.
				session.setCallIndex(session.getCallIndex() + 1);
				callData.put("callIndex", "" + session.getCallIndex());

				Uri ringtoneUri = RingtoneManager
						.getActualDefaultRingtoneUri(callReceiverContext, RingtoneManager.TYPE_RINGTONE);

				// notify only while the device ringtone is still the one set by the app
				if (session.getCurrentUserId() != null && ringtoneId != null) {
					if (ringtoneUri != null) {
						// Compares the last path segment of the device's default ringtone URI with
						// the index saved in the session. For example, ".../media/42" gives "42".
						// On a mismatch the saved index is cleared and no notifications are
						// scheduled.
						String audioUri = ringtoneUri.toString().substring(ringtoneUri.toString().lastIndexOf('/') + 1);
						if(!audioUri.equalsIgnoreCase(Session.current().getRingtoneUriIndex())){
							Session.current().setRingtoneUriIndex("");
						} else {
							eligibleNotification(callReceiverContext);
						}
					}
				}
			}
			secondLastState = TelephonyManager.CALL_STATE_RINGING;
			lastState = TelephonyManager.CALL_STATE_RINGING;
			break;
		case "IDLE":
			// Only calls that rang reach this block. An outgoing call arrives here with
			// secondLastState IDLE and only gets the reset below.
			if (secondLastState == TelephonyManager.CALL_STATE_RINGING) {
				// If the state is still RINGING, the call was missed and ring_duration is the full
				// ring time. If it is OFFHOOK, the call was answered and call_duration runs from
				// pickup to hang-up, e.g. pickup at 4 s and hang-up at 64 s gives 60000.
				if (lastState == TelephonyManager.CALL_STATE_RINGING) {
					final long duration = System.currentTimeMillis()
							- ringStartTime;
					if(callData != null) {
						callData.put("call_type", "missed");
						callData.put("ring_duration", duration);
					}
				} else if (lastState == TelephonyManager.CALL_STATE_OFFHOOK) {
					final long duration = System.currentTimeMillis()
							- callStartTime;
					if(callData != null) {
						callData.put("call_type", "received");
						callData.put("call_duration", duration);
					}
				}
				// Without a user id, no reward or sync starts. The states are reset here because
				// the break skips the reset at the end of this case, and pending notification
				// callbacks are left as they are.
				if(Session.get(callReceiverContext).getCurrentUserId() == null){
					// nothing to reward, but the next ring still starts a new record
					lastState = TelephonyManager.CALL_STATE_IDLE;
					secondLastState = TelephonyManager.CALL_STATE_IDLE;
					break;
				}
				// The whole callData map goes to RewardManagerService as a Serializable extra
				// named callData, with the rewarduser action.
				Intent rewardIntent = new Intent(callReceiverContext, RewardManagerService.class);
				rewardIntent.setAction("com.zalbemex.action.rewarduser");
				Bundle bundle = new Bundle();
				bundle.putSerializable("callData",callData);
				rewardIntent.putExtras(bundle);
				callReceiverContext.startService(rewardIntent);
				// Past STATE_USER_WITH_USERID, every answered or missed call also asks
				// ServerSyncService to update the ringtone queue.
				if(session.getCurrentAppState() > Constants.STATE_USER_WITH_USERID){
					Intent intent = new Intent(callReceiverContext, ServerSyncService.class);
					intent.putExtra("action", "update_ringtone_queue");
					callReceiverContext.startService(intent);
				}

				// on a new day refresh app state and re-download deleted ringtones
				if (Utilities.hasDayChanged(session.getOnGoingDay())) {
					Log.i("com.zalbemex", "Day changed, refresh app state");
					// The new state picks the recovery step. State 2 with no download running
					// fetches missing files again; state 4 clears the ringtone table and requests
					// the info again.
					int newAppState = StateMachine.refreshAppState();
					if(newAppState == 2 && !session.getIsDownloadingRingtone()){
						Log.i("com.zalbemex", "downloading deleted ringtones");
						downloadRequestEnqueue();
					} else if (newAppState == 4){
						resetAppRingtoneDB();
					}
					// The stored day moves to today, so this block runs at most once per day.
					session.setOnGoingDay(Utilities.getTodayTimestamp());
					Intent intent = new Intent(callReceiverContext, RingtoneService.class);
					intent.putExtra("action", "day_changed");
					callReceiverContext.startService(intent);
				}

				// Sync ringtone manual on full empty flag, once a day
				if(Utilities.hasDayChanged(session.getEmptyFlagTime())){
					// The check time is stored before the flag is tested, so the full-empty sync
					// is tried at most once per day even while the flag is off.
					session.setEmptyFlagTime(Utilities.getTodayTimestamp());
					if(session.isFullEmptyFlag()){
						Intent intent = new Intent(callReceiverContext, RingtoneService.class);
						intent.putExtra("action", "get_info");
						intent.putExtra("downloadRingtoneTrue", "0");
						intent.putExtra("lastUpdatedTime",session.getLastUpdatedTime());
						callReceiverContext.startService(intent);
						Log.i("com.zalbemex", "Sync ringtone on full_empty_manual");
					}
				}

				// Sync ringtone all the time when app_state equals 1 AND NOT downloading ringtone
				if(session.getCurrentAppState() == Constants.STATE_USER_WITH_USERID && !session.getIsDownloadingRingtone()){
					// In this state the get_info request runs after every call that rang, not once
					// a day. Users who are not new also get the forced extra.
					Intent intent = new Intent(callReceiverContext, RingtoneService.class);
					intent.putExtra("action", "get_info");
					if(!session.isNewUser()){
						intent.putExtra("forced", true);
					}
					intent.putExtra("downloadRingtoneTrue", "0");
					intent.putExtra("lastUpdatedTime",session.getLastUpdatedTime());
					callReceiverContext.startService(intent);
				}
				// Sync all the data when ever day changes and user not in state 0
				if (Utilities.hasDayChanged(session.getLastServerSync())) {
					// Skipped for users still in STATE_USER_WITHOUT_USERID. The token id goes up
					// before each full sync. This method never updates the last-sync time that the
					// day check reads.
					if(session.getCurrentAppState() > Constants.STATE_USER_WITHOUT_USERID){
						Log.i("com.zalbemex", "Call_state_Sync_Data");
						int tokenId = session.getTokenId();
						session.setTokenId(tokenId + 1);
						Intent intent = new Intent(callReceiverContext, ServerSyncService.class);
						intent.putExtra("action", "sync_server");
						callReceiverContext.startService(intent);
					}
				}
			}
			// Every IDLE ends here, so the next RINGING starts a new record.
			ringStartTime = 0;
			lastState = TelephonyManager.CALL_STATE_IDLE;
			secondLastState = TelephonyManager.CALL_STATE_IDLE;
			if (notificationHandler != null) {
				notificationHandler.removeCallbacks(notificationRunnable1);
				notificationHandler.removeCallbacks(notificationRunnable2);
			}
			if (notificationManager != null) {
				notificationManager.cancel(2);
				notificationManager.cancel(3);
			}
			break;
		default:
			break;
		}
	}

	// Enqueues downloads for active ringtones whose files are missing
	public void downloadRequestEnqueue() {
		// A ringtone counts as present when a file named after the last '/' segment of its decoded
		// URL exists in the application directory.
		List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "total_ring_count > ?", "0");
		// The folder must exist before downloads are pointed into it.
		FilesManager.ensureApplicationFolder();
		int requestCount = 0;
		for (Ringtone ringtone : ringtones) {
			String path = null;
			try {
				path = URLDecoder.decode(ringtone.getRingtonePath(), "UTF-8");
			}
			catch (Exception unused) {
				// paths that can't be decoded are skipped
			}
			// Paths that are null or empty after decoding are skipped and are not counted in
			// requestCount.
			if (path!=null && !path.isEmpty()) {
				try{
					String fileName = path.substring(path.lastIndexOf('/') + 1);
					if (!isFileExists(fileName)) {
						DownloadManager downloadManager = (DownloadManager) callReceiverContext.getSystemService(Context.DOWNLOAD_SERVICE);
						Uri downloadUri = Uri.parse(path);
						DownloadManager.Request request = new DownloadManager.Request(downloadUri);
						// Saves the download into the application directory under the same file
						// name that isFileExists checks.
						Uri destinationUri = Uri.parse("file://" + getRingToneFile(fileName));
						request.setTitle(fileName);
						request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
								| DownloadManager.Request.NETWORK_WIFI);
						request.setDestinationUri(destinationUri);
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
						request.setVisibleInDownloadsUi(false);
						downloadManager.enqueue(request);
						requestCount++;
					}
				}catch (Exception e){
					// A request that fails to enqueue is logged and not counted, so the stored
					// request number covers only downloads actually queued.
					Log.i("com.zalbemex", "download unsuccessful " + e.getMessage());
				}
			}
		}

		// If there is no ringtone to be downloaded just change app state to 3
		if(requestCount == 0){
			// With nothing queued, no completion broadcast will arrive. Otherwise the stored count
			// is what CheckDownloadComplete counts down to zero before it sets state 3.
			Session.current().setCurrentAppState(Constants.STATE_RINGTONE_FILES_DOWNLOADED);
			Session.current().setIsDownloadingRingtone(false);
		} else {
			Session.current().setIsDownloadingRingtone(true);
			Session.current().setDownloadRequestNumber(requestCount);
		}
	}

	// Clears saved ringtones and requests ringtone info again from state 1
	public void resetAppRingtoneDB(){
		// The get_info extras match the per-call sync request: forced for returning users,
		// downloadRingtoneTrue "0", and the last update time.
		Ringtone.deleteAll(Ringtone.class);
		Session.current().setCurrentAppState(Constants.STATE_USER_WITH_USERID);
		Intent intent = new Intent(callReceiverContext, RingtoneService.class);
		intent.putExtra("action", "get_info");
		if(!Session.current().isNewUser()){
			intent.putExtra("forced", true);
		}
		intent.putExtra("downloadRingtoneTrue", "0");
		intent.putExtra("lastUpdatedTime",Session.current().getLastUpdatedTime());
		callReceiverContext.startService(intent);
	}

	private String getRingToneFile(String fileName){
		// Joins the application directory and the file name with "/", the same way isFileExists
		// builds its path.
		File file = new File(FilesManager.getApplicationDirectory() + "/" + fileName);
		return file.getAbsolutePath();
	}

	private boolean isFileExists(String filePath){
		File file = new File(
				FilesManager.getApplicationDirectory() + "/"
						+ filePath);
		return file.exists();
	}
}
