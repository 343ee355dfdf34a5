/*
 * Picks and installs the device's default phone ringtone from ad campaign audio stored as Ringtone
 * rows, falling back to a user-saved default or a bundled asset. rotateRingtone first updates the
 * counts of the campaign that just played, then either restores the default or selects the next
 * campaign. Selection tries hour-limited windows before whole-day ones, ordered by last_played_ts,
 * and takes the first eligible row whose file has content. Installing a campaign registers its
 * file in MediaStore, makes it the actual default ringtone and records the campaign ID and media
 * ID in Session; restoring a default clears that campaign ID. Files are looked up in the
 * application directory by the last segment of their decoded path.
 */
package com.zalbemex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.zalbemex.models.Ringtone;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RingtoneManager {

    private Context context;

    public RingtoneManager(Context ctx){
        context = ctx;
    }

    /**
     * A null campaignId skips the count update but still installs a ringtone. Session's
     * app-disable flag decides between the default ringtone and the next campaign.
     */
    public void rotateRingtone(String campaignId, int friendsRingCount){
        boolean isDefaultAppRingtoneDisabled = Session.get(context).isAppDisable();
        if(campaignId != null){
            updateLastPlayedRingtone(campaignId, friendsRingCount);
        }
        if(isDefaultAppRingtoneDisabled){
            setDefaultRingtone(context);
        }else{
            setNextRingTone(context);
        }
    }

    /**
     * Only the first row matching the campaign is updated. For example, with daily 2 and total 5,
     * a friendsRingCount of 3 gives daily 3 and total 4, while a friendsRingCount of 0 leaves both
     * counts unchanged and only refreshes the timestamp.
     */
    private void updateLastPlayedRingtone(String campaignId, int friendsRingCount){
        List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "campaign_id = ?", campaignId);

        if(!ringtones.isEmpty() && ringtones.get(0) != null){
            ringtones.get(0).setLastPlayedTS(System.currentTimeMillis());
            float daily_ring_count = ringtones.get(0).getDailyRingCount();
            float incrementCount = friendsRingCount > 0 ? 1 : 0;
            float dCount = daily_ring_count + incrementCount;
            float total_ring_count = ringtones.get(0).getTotalRingCount();
            float tCount = total_ring_count - incrementCount;
            ringtones.get(0).setDailyRingCount(dCount);
            ringtones.get(0).setTotalRingCount(tCount);
            // Once no plays remain, the campaign is marked expired and its audio and notification
            // image are removed from the application directory.
            if(tCount <= 0){
                ringtones.get(0).setExpiredOn(System.currentTimeMillis());
                try {
                    // The stored path is URL-decoded before the file name is cut out, so encoded
                    // characters match the name on disk; for example, "x/y/tone.mp3" gives
                    // "tone.mp3".
                    String url = URLDecoder.decode(ringtones.get(0).getRingtonePath(), "UTF-8");
                    String filename = url.substring(url.lastIndexOf('/') + 1);
                    File file;
                    boolean status;

                    file = getRingToneFile(filename);
                    status = file.delete();
                    Log.i("com.zalbemex","ringtone deleted "+status);

                    if(!ringtones.get(0).getNotificationImage().isEmpty()){
                        url = URLDecoder.decode(ringtones.get(0).getNotificationImage(), "UTF-8");
                        filename = url.substring(url.lastIndexOf('/') + 1);
                        file = getRingToneFile(filename);
                        status = file.delete();
                        Log.i("com.zalbemex","image deleted "+status);
                    }

                } catch (Exception e) {
                    Log.i("com.zalbemex", "error ringtone delete ringtone manager activity", e);
                }
            }

            // The row is saved whether or not it expired.
            ringtones.get(0).save();
        }else{
            Log.i("com.zalbemex", "Ringtone manager, updateLastPlayedRingtone null");
        }

    }

    public static void setNextRingTone(Context context){
        setRingtone(getNextRingtone(), context);
    }

    private static Ringtone getNextRingtone(){
        Ringtone ringtone = null;
        Class klass = Ringtone.class;

        Calendar cal = Calendar.getInstance();
        int dayOfWeek= cal.get(Calendar.DAY_OF_WEEK);
        int hourOfDay= cal.get(Calendar.HOUR_OF_DAY);
        // This is the current time in epoch seconds, compared against start_date in both queries.
        long today = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        String whereQuery;
        String[] conditions ;
        String orderBy = "last_played_ts";

        //Searching hourly ringtones
        whereQuery = "(end_time - start_time) < 24 and total_ring_count > ? and start_time <= ? and end_time > ? and start_date <= ? and week_days LIKE ?";
        // A window matches when start_time <= hour < end_time; for example, hour 14 matches 9–17
        // and 14–17 but not 9–14. week_days is a substring match on Calendar's day number (1 for
        // Sunday through 7), so Tuesday (3) matches "2,3,5".
        conditions = new String[]{"0", ""+hourOfDay, ""+hourOfDay, ""+today, "%"+dayOfWeek+"%"};

        // Rows are sorted by last_played_ts ascending, so the least recently played candidate is
        // tried first.
        Iterator ringtoneIterator = Ringtone.find(klass, whereQuery, conditions, null, orderBy, null).iterator();
        while(ringtoneIterator.hasNext()){
            Ringtone r = (Ringtone) ringtoneIterator.next();
            // Besides having plays left, a row must also be under its daily cap; a row with daily
            // 5 and max 5 is skipped.
            if(r.getTotalRingCount() > 0 && r.getDailyRingCount() < r.getMaxDailyRingCount()){
                String path = null;
                try {
                    path = URLDecoder.decode(r.getRingtonePath(), "UTF-8");
                } catch (Exception e) {
                    Log.e("com.zalbemex", "getNextRingtone " + e.getMessage());
                    continue;
                }
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                File f = getRingToneFile(fileName);
                // File.length returns 0 for a missing file, so campaigns whose audio is absent or
                // empty are passed over.
                if(f.length() > 0) {
                    ringtone = r;
                    break;
                }
            }
        }

        // Whole-day campaigns are only considered when no hour-limited one qualified.
        if(ringtone == null) {

            //Searching daily ringtones
            whereQuery = "(end_time - start_time) = 24 and total_ring_count > ? and start_date <= ? and week_days LIKE ?";
            conditions = new String[]{"0", "" + today, "%" + dayOfWeek + "%"};

            ringtoneIterator = Ringtone.find(klass, whereQuery, conditions, null, orderBy, null).iterator();
            while (ringtoneIterator.hasNext()) {
                Ringtone r = (Ringtone) ringtoneIterator.next();
                if (r.getTotalRingCount() > 0 && r.getDailyRingCount() < r.getMaxDailyRingCount()) {
                    String path = null;
                    try {
                        path = URLDecoder.decode(r.getRingtonePath(), "UTF-8");
                    } catch (Exception e) {
                        Log.e("com.zalbemex", "getNextRingtone " + e.getMessage());
                        continue;
                    }

                    String fileName = path.substring(path.lastIndexOf('/') + 1);
                    File f = getRingToneFile(fileName);
                    if (f.length() > 0) {
                        ringtone = r;
                        break;
                    }
                }
            }
        }
        return ringtone;
    }
    private static void setRingtone(Ringtone ringtone, Context context){
        // A null result from getNextRingtone means no campaign is playable, so the default is
        // restored instead.
        if(ringtone == null){
            setDefaultRingtone(context);
        }else {
            String path = null;
            try {
                path = URLDecoder.decode(ringtone.getRingtonePath(), "UTF-8");
                if (path != null && !path.isEmpty()) {
                    String fileName = path.substring(path.lastIndexOf('/') + 1);
                    File file = getRingToneFile(fileName);

                    ContentValues values = new ContentValues();
                    ContentResolver mCr = context.getContentResolver();

                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                    values.put(MediaStore.MediaColumns.SIZE, file.length());
                    values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                    //Insert it into the database
                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                    // Any earlier MediaStore row for the same path is removed first, so each
                    // install leaves a single entry pointing to this file.
                    mCr.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                    final Uri newUri = mCr.insert(uri, values);

                    android.media.RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            android.media.RingtoneManager.TYPE_RINGTONE,
                            newUri
                    );

                    Session session = Session.get(context);
                    session.setCurrentRingtoneId(ringtone.getCampaignID());
                    // Only the trailing ID of the new media URI is stored; for example, a URI
                    // ending in "/42" stores "42".
                    session.setRingtoneUriIndex(newUri.toString().substring((newUri.toString().lastIndexOf('/') + 1)));
                }

            } catch (Throwable t) {
                Log.e("com.zalbemex", "error at ringtone manager ", t);
            }
        }
    }

    public static String getUserActualRingtone(Context context){
        Uri userRingtone = android.media.RingtoneManager.getActualDefaultRingtoneUri(context, android.media.RingtoneManager.TYPE_RINGTONE);
        // Returns null when the system has no default ringtone set.
        return userRingtone == null ? null : userRingtone.toString();
    }

    public static void setDefaultRingtone(Context context){
        Session session = Session.get(context);
        String defaultRingtoneUri = session.getDefaultRingtoneUri();
        // A saved default is used only if MediaStore still resolves it to a file that exists on
        // disk; otherwise the method continues to the bundled file.
        if(defaultRingtoneUri != null && !defaultRingtoneUri.isEmpty()) {

            ContentResolver cursorResolver = context.getContentResolver();
            String[] uriFilters = {MediaStore.Audio.Media.DATA};
            Cursor ringtoneCursor = cursorResolver.query(Uri.parse(defaultRingtoneUri), uriFilters, null, null, null);

            if(ringtoneCursor != null){
                if (ringtoneCursor.moveToFirst()) {
                    String currentRingtonePath = ringtoneCursor.getString(0);
                    File currentRingtoneFile = new File(currentRingtonePath);
                    if(currentRingtoneFile.exists()){
                        // The cursor is closed here because this path returns before the close
                        // further down.
                        ringtoneCursor.close();
                        setActualDefaultRingtone(context, defaultRingtoneUri);
                        return;
                    }
                }


                ringtoneCursor.close();
            }
        }

        // fall back to the bundled ringtone
        try {
            // The bundled audio is copied from the assets into the application directory only the
            // first time it is needed, and the existing copy is reused afterwards.
            File file = getRingToneFile("themos.mp3");
            if (!file.exists()) {
                AssetManager assetManager = context.getAssets();
                InputStream in = assetManager.open("themos.mp3");
                // The buffer is sized by available() and filled with a single read call.
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                FileUtils.saveBytesToFile(buffer, file.getAbsolutePath());
            }

            ContentValues values = new ContentValues();
            ContentResolver mCr = context.getContentResolver();

            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, "themos.mp3");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            //Insert it into the database
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Unlike setRingtone, this passes the path quoted inside the selection string instead
            // of as an argument, but it serves the same purpose of clearing any earlier row for
            // this file.
            mCr.delete(uri, MediaStore.MediaColumns.DATA + "=\"" + file.getAbsolutePath() + "\"", null);
            final Uri newUri = mCr.insert(uri, values);

            android.media.RingtoneManager.setActualDefaultRingtoneUri(
                    context,
                    android.media.RingtoneManager.TYPE_RINGTONE,
                    newUri
            );
            // A null ID records that no campaign ringtone is currently active.
            session.setCurrentRingtoneId(null);

        }catch(Throwable t){
            Log.e("com.zalbemex", "ringtoneLog ", t);
        }
    }

    public static void setActualDefaultRingtone(Context context, String roingtoneStrUri){
        android.media.RingtoneManager.setActualDefaultRingtoneUri(context, android.media.RingtoneManager.TYPE_RINGTONE, Uri.parse(roingtoneStrUri));
        // This clears the campaign ID through Session.current(), not Session.get(context), so the
        // current session must already exist when this is called.
        Session.current().setCurrentRingtoneId(null);
    }

    private static File getRingToneFile(String fileName){
        // All ringtone and image files share one flat directory, so two URLs ending in the same
        // file name map to the same file.
        return new File(FilesManager.getApplicationDirectory() + "/" + fileName);
    }
}
