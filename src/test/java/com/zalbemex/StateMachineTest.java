/*
 * Checks the number StateMachine.refreshAppState returns as the user, campaign, file and call
 * records change. Records are saved straight to the database through Sugar, and campaign files are
 * written into the app folder. Each test builds state step by step and re-reads the state after
 * each step, so every assertion depends on all records saved before it.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;

import com.zalbemex.models.ReceivedCall;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The app states the call engine steers by: 0 no user, 1 no campaigns, 2 files missing, 3 ready, 4 stuck. */
@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    private Session session;

    @Before
    public void setUp() {
        // The Session is kept so tests can set the user id and the downloading flag.
        // ensureApplicationFolder runs next, so that download() has a folder to write into.
        session = TestSupport.newProcess();
        FilesManager.ensureApplicationFolder();
    }

    @Test
    public void statesFollowTheUserTheCampaignsAndTheirFiles() throws Exception {
        assertEquals(0, StateMachine.refreshAppState());

        User user = new User();
        user.setUid("4001");
        user.save();
        // Linking the saved user's database id into the session moves the state from 0 to 1.
        session.setDbUserId(user.getId());
        assertEquals(1, StateMachine.refreshAppState());

        campaign("41");
        campaign("42");
        assertEquals(2, StateMachine.refreshAppState());
        session.setIsDownloadingRingtone(true);
        // While the session says a ringtone is downloading, the same records with missing files
        // give 3 rather than 2.
        assertEquals(3, StateMachine.refreshAppState());
        session.setIsDownloadingRingtone(false);

        download("41");
        // The state stays at 2 until every campaign has its file; one of two is not enough.
        assertEquals(2, StateMachine.refreshAppState());
        download("42");
        assertEquals(3, StateMachine.refreshAppState());
        // After refreshAppState, the session's getCurrentAppState holds the same result.
        assertEquals(3, session.getCurrentAppState());
    }

    @Test
    public void theSameRingtoneForMoreThan25HoursIsState4() throws Exception {
        User user = new User();
        user.setUid("4002");
        user.save();
        session.setDbUserId(user.getId());
        campaign("43");
        campaign("44");
        download("43");
        download("44");
        long now = System.currentTimeMillis();
        for (int i = 0; i < 15; i++)
            call("43", now - i * 2 * 3600 * 1000L); // the newest 10 span 18 hours, all 15 span 28
        assertEquals(4, StateMachine.refreshAppState());

        // One newer call on a different campaign is enough to bring the state back from 4 to 3.
        call("44", now + 1000);
        assertEquals(3, StateMachine.refreshAppState());
    }

    private static void campaign(String id) {
        Ringtone r = new Ringtone();
        r.setCampaignID(id);
        // download() writes a file named like the end of this path, for example s41.mp3 for
        // campaign 41, and writing it is what moves the state on.
        r.setRingtonePath("http://files.example/ads/s" + id + ".mp3");
        r.setTotalRingCount(5);
        r.save();
    }

    private static void download(String id) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(FilesManager.getApplicationDirectory(), "s" + id + ".mp3"));
        // The file holds one byte; these tests use only its presence under the expected name.
        out.write(1);
        out.close();
    }

    private static void call(String campaignId, long timeStamp) {
        ReceivedCall call = new ReceivedCall();
        // The call is tied to its campaign through the campaign id.
        call.setRingtoneId(campaignId);
        call.setTimeStamp(timeStamp);
        call.save();
    }
}
