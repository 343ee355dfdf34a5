/*
 * Checks how RingtoneManager.rotateRingtone chooses a stored campaign as the phone's ringtone,
 * counts its plays and falls back when nothing is left, and checks DBAdapter's direct column
 * updates. Tests seed Ringtone rows and, for downloaded campaigns, c<id>.mp3 and n<id>.png files
 * in the application folder. They then call rotateRingtone and read back Session's current
 * ringtone id together with the path DeviceMediaStore maps the RINGTONE setting to. setUp records
 * the current hour and weekday so campaigns can be placed inside or outside today's windows.
 * Called as rotateRingtone(null, 0), it chooses without counting a play. With an id and 1 or 2 a
 * play is counted, while with 0 it is not.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDebug;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.zalbemex.models.Ringtone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** J23/J24: which campaign the rotation makes the phone's ringtone, its counts, and the fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneManagerTest {

    private Context context;
    private DeviceMediaStore media;
    private Session session;
    /**
     * Read once in setUp from the same Calendar, so hour windows and weekday strings match the
     * moment the test began.
     */
    private int hour, today;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        session = TestSupport.newProcess();
        TestSupport.prepareDevice();
        // phoneRingtonePath resolves the RINGTONE setting through this store, so it must be
        // installed before any rotation.
        media = DeviceMediaStore.install();
        FilesManager.ensureApplicationFolder();
        Calendar now = Calendar.getInstance();
        hour = now.get(Calendar.HOUR_OF_DAY);
        today = now.get(Calendar.DAY_OF_WEEK);
    }

    @Test
    public void rotationPicksTheHourWindowCampaignThenTheLeastRecentlyPlayedEligibleOne() throws Exception {
        // The hour window runs from now to the next hour; every other campaign here runs all day.
        // Campaign 10 wins although its last-played 900 is the largest, so the hour window takes
        // priority over play order.
        Ringtone window = campaign("10", hour, hour + 1, "1234567", 900, true);
        campaign("11", 0, 24, "1234567", 500, true);
        campaign("12", 0, 24, "1234567", 100, false);                    // not downloaded
        // today % 7 + 1 is tomorrow's DAY_OF_WEEK. For Saturday it gives 7 % 7 + 1 = 1, which is
        // Sunday; for Monday it gives 2 % 7 + 1 = 3, which is Tuesday.
        campaign("13", 0, 24, "" + (today % 7 + 1), 50, true);           // not today
        Ringtone capped = campaign("14", 0, 24, "1234567", 40, true);
        capped.setDailyRingCount(capped.getMaxDailyRingCount());
        capped.save();
        Ringtone later = campaign("15", 0, 24, "1234567", 30, true);
        // Start dates are in seconds, so this is now plus 86400 seconds.
        later.setStartDate(System.currentTimeMillis() / 1000 + 24 * 3600); // starts tomorrow
        later.save();
        Ringtone spent = campaign("16", 0, 24, "1234567", 20, true);
        spent.setTotalRingCount(0);
        spent.save();
        campaign("17", 0, 24, "1234567", 600, true);

        new RingtoneManager(context).rotateRingtone(null, 0);
        assertRingtoneIs("10");

        // With campaign 10 capped for today, the choice falls to the all-day campaigns. Campaign
        // 11 (500) beats 17 (600) as the least recently played. Campaigns 12 to 16 have smaller
        // timestamps still, so each is shown to be excluded by its own rule.
        window.setDailyRingCount(window.getMaxDailyRingCount());
        window.save();
        new RingtoneManager(context).rotateRingtone(null, 0);
        assertRingtoneIs("11");
    }

    @Test
    public void aRewardedPlayCountsAndASpentCampaignExpiresWithItsFiles() throws Exception {
        campaign("20", 0, 24, "1234567", 0, true);
        Ringtone r = find("20");
        r.setTotalRingCount(2);
        r.save();
        // campaign("20", …, true) already wrote this image, so it exists until the campaign
        // expires.
        File image = file("n20.png");

        // Passing 2 moves each count by one: daily from 0 to 1 and total from 2 to 1.
        new RingtoneManager(context).rotateRingtone("20", 2);
        r = find("20");
        assertEquals(1, r.getDailyRingCount(), 0);
        assertEquals(1, r.getTotalRingCount(), 0);
        assertTrue(r.getLastPlayedTS() > 0);
        assertRingtoneIs("20");

        new RingtoneManager(context).rotateRingtone("20", 0);
        assertEquals(1, find("20").getTotalRingCount(), 0);

        // This play spends the last ring. The campaign gets an expiry time, both of its files are
        // deleted, and with nothing left the phone gets the bundled themos.mp3.
        new RingtoneManager(context).rotateRingtone("20", 1);
        r = find("20");
        assertEquals(0, r.getTotalRingCount(), 0);
        assertTrue(r.getExpiredOn() > 0);
        assertFalse(file("c20.mp3").exists());
        assertFalse(image.exists());
        // nothing left to play: the bundled ringtone
        assertNull(session.getCurrentRingtoneId());
        assertTrue(phoneRingtonePath().endsWith("/themos.mp3"));
    }

    @Test
    public void disabledAppGetsTheUsersOwnRingtoneOrElseThemos() throws Exception {
        // Campaign 30 is eligible, yet with the app disabled the user's saved ringtone is set
        // instead and no campaign id is current.
        campaign("30", 0, 24, "1234567", 0, true);
        File own = file("own.mp3");
        write(own);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, own.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        Uri ownUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        session.setDefaultRingtoneUri(ownUri.toString());
        session.setDisableApp(true);

        new RingtoneManager(context).rotateRingtone(null, 0);
        assertEquals(own.getAbsolutePath(), phoneRingtonePath());
        assertNull(session.getCurrentRingtoneId());

        // Once the user's own file is gone, the fallback is a non-empty themos.mp3.
        assertTrue(own.delete());
        new RingtoneManager(context).rotateRingtone(null, 0);
        File themos = new File(phoneRingtonePath());
        assertEquals("themos.mp3", themos.getName());
        assertTrue(themos.length() > 0);
    }

    @Test
    public void aCampaignWhosePathCannotBeDecodedIsPassedOver() throws Exception {
        Ringtone hourly = campaign("40", hour, hour + 1, "1234567", 10, true);
        // A lone "%" not followed by two hex digits cannot be percent-decoded. Campaign 40 is
        // therefore skipped despite its hour window, and campaign 41 is skipped for its null path,
        // which leaves 42.
        hourly.setRingtonePath("http://files.example/ads/c40%.mp3");
        hourly.save();
        Ringtone daily = campaign("41", 0, 24, "1234567", 20, true);
        daily.setRingtonePath(null);
        daily.save();
        campaign("42", 0, 24, "1234567", 30, true);

        new RingtoneManager(context).rotateRingtone(null, 0);
        assertRingtoneIs("42");
    }

    @Test
    public void dbAdapterSetsTheRowsItIsToldOverOneConnectionThatCloseDBCloses() throws Exception {
        // Files are not needed here, so neither campaign is downloaded.
        campaign("50", 0, 24, "1234567", 0, false);
        campaign("51", 0, 24, "1234567", 0, false);
        // Counts open database connections first, so the final check proves closeDB released the
        // connection DBAdapter opened.
        int open = SQLiteDebug.getDatabaseInfo().dbStats.size();
        DBAdapter db = new DBAdapter();
        String table = Ringtone.getTableName(Ringtone.class);
        db.setColumnIntValue(context, "daily_ring_count", 2, table, "campaign_id = ?", new String[]{"50"});
        // sumQuery with no selection adds the column over all rows: 2 + 0 = 2. This also shows
        // that only the row matching "50" was changed.
        assertEquals(2, db.sumQuery(context, "daily_ring_count", table, null, null));
        assertEquals(2, find("50").getDailyRingCount(), 0);
        assertEquals(0, find("51").getDailyRingCount(), 0);
        db.closeDB();
        assertEquals(open, SQLiteDebug.getDatabaseInfo().dbStats.size());
    }

    /**
     * The file name c<id>.mp3 ties the phone's ringtone to the same campaign that Session names.
     */
    private void assertRingtoneIs(String campaignId) {
        assertEquals(campaignId, session.getCurrentRingtoneId());
        assertEquals("c" + campaignId + ".mp3", new File(phoneRingtonePath()).getName());
    }

    private String phoneRingtonePath() {
        return media.pathOf(Uri.parse(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE)));
    }

    private Ringtone campaign(String id, int startTime, int endTime, String weekDays, long lastPlayed, boolean downloaded) throws Exception {
        Ringtone r = new Ringtone();
        r.setCampaignID(id);
        r.setRingtonePath("http://files.example/ads/c" + id + ".mp3");
        r.setNotificationImage("http://files.example/ads/n" + id + ".png");
        r.setStartTime(startTime);
        r.setEndTime(endTime);
        r.setWeekDays(weekDays);
        r.setTotalRingCount(10);
        r.setMaxDailyRingCount(3);
        r.setLastPlayedTS(lastPlayed);
        r.save();
        if (downloaded) {
            write(file("c" + id + ".mp3"));
            write(file("n" + id + ".png"));
        }
        return r;
    }

    private static Ringtone find(String id) {
        // Takes the first match, so a missing campaign fails the test with an index error.
        return Ringtone.find(Ringtone.class, "campaign_id = ?", id).get(0);
    }

    private static File file(String name) {
        return new File(FilesManager.getApplicationDirectory(), name);
    }

    private static void write(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // A few bytes make the file non-empty.
        out.write(new byte[]{'I', 'D', '3', 3, 0});
        out.close();
    }
}
