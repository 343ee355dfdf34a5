/*
 * Works out the app's current state from the stored user, the ringtone table, the ringtone files
 * on disk and the recent received calls, then stores it in the session and returns it. A user
 * without a usable uid stops the check at once. Otherwise the state comes from whether ringtones
 * exist and whether their files are all present. When every file is present, more than one
 * ringtone with a positive ring count exists and the app is not disabled, the recent-call history
 * can change the state to rotation stopped.
 */
package com.zalbemex;

import android.util.Log;

import com.zalbemex.models.ReceivedCall;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.User;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class StateMachine {


    /**
     * Resolves fileName against the application directory and returns true only when that path
     * exists.
     */
    private static boolean isFileExists(String fileName){

        File file = new File(FilesManager.getApplicationDirectory() + "/" + fileName);
        if(file.exists()){
            return true;
        }else {
            return false;
        }

    }
    public static int refreshAppState(){
        //checks whether user is registered
        int appState = 0;
        User userObj = User.findById(User.class,Session.current().getDbUserId());
        String userId = null;
        if(userObj != null){
            userId = userObj.getUid();
        }
        // A missing user record, or a uid that is null, empty or "0", all count as unregistered,
        // and the method returns before any ringtone query.
        if (userId == null || userId.isEmpty() || "0".equals(userId)){
            Log.i("com.zalbemex", "Setting state 0");
            Session.current().setCurrentAppState(Constants.STATE_USER_WITHOUT_USERID);
            appState = Constants.STATE_USER_WITHOUT_USERID;
            return appState;
        }
        Log.i("com.zalbemex","Current state 1 " + userId);
        final List<Ringtone> allRingtones = Ringtone.listAll(Ringtone.class);
        if (allRingtones.size() > 0){
            Log.i("com.zalbemex","Current state 2 " + allRingtones.size());

            final List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "total_ring_count > ?", "0");
            // Only ringtones with a positive total ring count are checked. While a download is
            // running, or when none has a positive count, the file check is skipped and the files
            // still count as downloaded.
            if (Session.current().getIsDownloadingRingtone() || ringtones.size() <= 0){
                Log.i("com.zalbemex", "Current state 3 " + ringtones.size() + " total ringcount ");
                appState = Constants.STATE_RINGTONE_FILES_DOWNLOADED;
            }else {
                FilesManager.ensureApplicationFolder();
                float totalMaxCount = 0;
                int filesCount = 0;
                for (Ringtone ringtone : ringtones){
                    String rurl = null;
                    try {
                        // A failed decode leaves rurl null, so that ringtone is skipped and adds
                        // nothing to either total.
                        rurl = URLDecoder.decode(ringtone.getRingtonePath(),"UTF-8");
                    }catch (Exception ex){
                        Log.e("com.zalbemex", "zalbemex_ringtone_service" + ex.getMessage());
                    }
                    if (rurl == null || rurl.isEmpty()){
                        continue;
                    }
                    // The file name is the text after the last '/', e.g. "/tones/bell.mp3" gives
                    // "bell.mp3". A path without '/' is used whole.
                    String ringtone_file_name = rurl.substring(rurl.lastIndexOf('/') + 1);
                    totalMaxCount = totalMaxCount + ringtone.getTotalRingCount();
                    // filesCount counts the missing files, so zero means every checked ringtone is
                    // on disk.
                    if (!isFileExists(ringtone_file_name)){
                        filesCount = filesCount + 1;
                    }
                }
                if (filesCount == 0){
                    Log.i("com.zalbemex","all files already exists at State Machine");
                    Log.i("com.zalbemex","Current state 3 " + ringtones.size() + " total ringcount " + totalMaxCount);
                    appState = Constants.STATE_RINGTONE_FILES_DOWNLOADED;
                }else {
                    //all files not exists. Changing state to 2
                    appState = Constants.STATE_RINGTONE_DB_CREATED;
                }
            }
        }else {
            // logged in, but no ringtones yet
            appState = Constants.STATE_USER_WITH_USERID;
        }


        // This query runs again whatever branch ran above. Rotation is only judged when more than
        // one ringtone has a positive count.
        final List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "total_ring_count > ?", "0");
        if (!Session.current().isAppDisable() && appState == Constants.STATE_RINGTONE_FILES_DOWNLOADED && ringtones.size() > 1){
            //check recent calls, 15 more per page, while they all used the same ringtone
            int calledPage = 0;
            Boolean allSameRingtone = false;
            while (true){
                calledPage++;
                // The window grows 15, 30, 45 and so on. Each pass fetches that many of the newest
                // calls and stops when fewer exist.
                String paramValue = String.valueOf(15*calledPage);
                List<ReceivedCall> calls = ReceivedCall.find(ReceivedCall.class, null, null, null, "time_stamp DESC", paramValue);
                if (calls.size() < Integer.parseInt(paramValue)){
                    break;
                }
                //collect ringtones calls in set
                Set<Object> ringtonesKeys = new HashSet<Object>();
                for (ReceivedCall call : calls){
                    ringtonesKeys.add(call.getRingtoneId());
                }
                // The loop ends as soon as the window holds calls for more than one ringtone id.
                if (ringtonesKeys.size() != 1){
                    break;
                }
                // This is the span from the newest to the oldest call in the window. For example,
                // if the 15 newest calls share one ringtone and span 26 hours, then 26 > 25 sets
                // rotation stopped. At 20 hours the next pass checks 30 calls.
                long diff = calls.get(0).getTimeStamp() - calls.get(15*calledPage - 1).getTimeStamp();
                long hours = TimeUnit.MILLISECONDS.toHours(diff);
                if (hours > 25){
                    // same ringtone for too long
                    appState = Constants.STATE_RINGTONE_ROTATION_STOPPED;
                    allSameRingtone = true;
                    break;
                }
            }
        }

        // Every path except the unregistered early return reaches this line, so the session always
        // holds the state that is returned.
        Session.current().setCurrentAppState(appState);
        return appState;
    }
}
