/*
 * Covers the ads list reached from MainActivity's menu, the detail screen for one ad, and how list
 * rows and ringtone cards render when campaign data goes missing. Tests sign in, seed Ringtone
 * rows and matching audio files with campaign, build the activities under Robolectric, and wait
 * for either the list's adapter to be set or the detail screen's loading layout to be hidden
 * before asserting. Some asserted values are not seeded here, such as the title "Tea House" and
 * the ad id "78"; they arrive through the screens' own loading. Local rows and files decide what
 * the detail screen removes and which cards can play.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.google.gson.Gson;
import com.zalbemex.adapters.RingtoneCardAdapter;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.RingtoneListModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** J14: the ringtone ads list from the menu, and what an ad's detail screen offers. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneAdsScreensTest {

    /**
     * Assigned in setUp so that every test reads the application of its own Robolectric run.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.newProcess();
        // the device creates the manifest's providers at start; Robolectric does not
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.zalbemex.FacebookInitProvider");
    }

    @Test
    public void adsListFromTheMenuOpensAnAdsDetail() {
        TestSupport.signIn();
        // Two campaigns are seeded, and the list is expected to show exactly two rows.
        campaign("12");
        campaign("34");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu item starts RingtoneListFragment, which is then built as an activity from the
        // started intent.
        shadowOf(main).clickMenuItem(R.id.menu_ringtones);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RingtoneListFragment.class.getName(), opened.getComponent().getClassName());

        RingtoneListFragment list = Robolectric.buildActivity(RingtoneListFragment.class, opened).setup().get();
        // Declared final so the anonymous Callable can read it. The adapter stays null until the
        // list has loaded.
        final ListView rows = (ListView) list.findViewById(R.id.myads_listview);
        TestSupport.await("the ads list", new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter() != null;
            }
        });
        assertEquals(2, rows.getAdapter().getCount());
        // Once rows are shown, the loading layout is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.myads_loading_layout).getVisibility());
        // Clicking the second row (index 1) must open the detail screen with AdId "78". That value
        // comes from the loaded list, not from the campaign ids 12 and 34 seeded above.
        shadowOf(rows).performItemClick(1);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(RingtoneDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("78", detail.getStringExtra("AdId"));

        final RingtoneDetailActivity screen = Robolectric.buildActivity(RingtoneDetailActivity.class, detail).setup().get();
        awaitDetail(screen);
        assertEquals("Tea House", screen.getSupportActionBar().getTitle());
        // The preview is a WebView filled through loadDataWithBaseURL, so the last data passed to
        // it is checked for the ad's text.
        assertTrue(shadowOf((android.webkit.WebView) screen.findViewById(R.id.view_custom_preview)).getLastLoadDataWithBaseURL().data.contains("free tasting"));
    }

    @Test
    public void adsDetailOffersReminderPreviewAndRemoval() throws Exception {
        TestSupport.signIn();
        final Ringtone ad = campaign("34");
        // Same name as the file campaign("34") wrote, so the screen and this check see one file.
        File file = new File(FilesManager.getApplicationDirectory(), "c34.mp3");
        // the device's part: the media player knows the downloaded file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file://" + file.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The duration of 3000 ms is registered under both forms of data source, a file URI and a
        // plain path, so the shadow player knows the file however it is opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // This screen is opened by "ClassId" instead of "AdId".
        final RingtoneDetailActivity screen = Robolectric.buildActivity(RingtoneDetailActivity.class,
                new Intent(app, RingtoneDetailActivity.class).putExtra("ClassId", "34")).setup().get();
        awaitDetail(screen);

        // The reminder button starts a calendar ACTION_EDIT intent. Its begin time, converted to
        // local time, falls in the 17:00 hour.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_reminder).getVisibility());
        screen.findViewById(R.id.button_reminder).performClick();
        Intent reminder = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, reminder.getAction());
        assertEquals("Tea House tasting", reminder.getStringExtra(CalendarContract.Events.TITLE));
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(reminder.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(17, begin.get(Calendar.HOUR_OF_DAY));

        // Each click on the speaker toggles its alpha: 0.5 after the first click, 1 after the
        // second.
        View speaker = screen.findViewById(R.id.button_speaker_logo);
        speaker.performClick();
        assertEquals(0.5f, speaker.getAlpha(), 0);
        speaker.performClick();
        assertEquals(1f, speaker.getAlpha(), 0);

        // Removal needs the confirming positive button of the alert dialog; only then does the
        // screen finish.
        screen.findViewById(R.id.button_remove_it).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await("the ad removed", new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // The Ringtone row is kept with its total ring count set to 0, while the downloaded file
        // is deleted.
        assertEquals(0, Ringtone.findById(Ringtone.class, ad.getId()).getTotalRingCount(), 0);
        assertFalse(file.exists());
    }

    /**
     * Checks that a row is bound safely after the stored ringtones are cleared while the list is
     * showing.
     */
    @Test
    public void adsRowOfACampaignWhoseRingtoneWasClearedShowsNoDailyLimit() {
        TestSupport.signIn();
        campaign("12");
        campaign("34");
        RingtoneListFragment list = Robolectric.buildActivity(RingtoneListFragment.class).setup().get();
        final ListView rows = (ListView) list.findViewById(R.id.myads_listview);
        TestSupport.await("the ads list", new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter() != null;
            }
        });
        Adapter ads = rows.getAdapter();
        // Building row 0 from scratch shows daily-limit text while its ringtone row still exists.
        View row = ads.getView(0, null, rows);
        assertFalse(((TextView) row.findViewById(R.id.ad_details)).getText().toString().isEmpty());
        // the server's state-four message clears the stored ringtones while the list is shown
        Ringtone.deleteAll(Ringtone.class);
        // Row 1 reuses the same view, as a scrolling list would. With no stored ringtone its
        // details must become "" rather than keep row 0's text.
        row = ads.getView(1, row, rows);
        assertEquals("", ((TextView) row.findViewById(R.id.ad_details)).getText().toString());
    }

    @Test
    public void recycledCardOfACampaignWithoutStoredRingtoneOffersNoPlay() {
        TestSupport.signIn();
        campaign("34");
        // Gson builds the two list models from JSON with campaign_id, title and logo. Only
        // campaign 34 has a stored Ringtone row.
        Gson gson = new Gson();
        RecyclerView.Adapter cards = new RingtoneCardAdapter(app, Arrays.asList(
                gson.fromJson("{\"campaign_id\":\"34\",\"title\":\"Tea House\",\"logo\":\"\"}", RingtoneListModel.class),
                gson.fromJson("{\"campaign_id\":\"56\",\"title\":\"Book Fair\",\"logo\":\"\"}", RingtoneListModel.class)));
        // One holder is bound to both positions, as a recycled card would be. So the play button's
        // alpha has to be set on every bind: 1 for campaign 34, then 0.3 for campaign 56.
        RecyclerView.ViewHolder card = cards.createViewHolder(new FrameLayout(app), 0);
        View play = card.itemView.findViewById(R.id.card_ringtone_play);
        cards.bindViewHolder(card, 0);
        assertEquals(1f, play.getAlpha(), 0);
        cards.bindViewHolder(card, 1);
        assertEquals(0.3f, play.getAlpha(), 0.001);
    }

    /**
     * A hidden loading layout is taken as the sign that the detail data has been applied.
     */
    private static void awaitDetail(final RingtoneDetailActivity screen) {
        TestSupport.await("the ad's detail", new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.ad_detail_loading_layout).getVisibility() == View.GONE;
            }
        });
    }

    /**
     * Saves a campaign with a total of 6 rings and an empty notification image, then writes a
     * short file named after the last segment of its ringtone path. For id "34" that is c34.mp3.
     * The application folder is created first so the write has a directory.
     */
    private static Ringtone campaign(String id) {
        Ringtone r = new Ringtone();
        r.setCampaignID(id);
        r.setRingtonePath("http://files.example/ads/c" + id + ".mp3");
        r.setNotificationImage("");
        r.setTotalRingCount(6);
        r.save();
        try {
            FilesManager.ensureApplicationFolder();
            FileOutputStream out = new FileOutputStream(new File(FilesManager.getApplicationDirectory(), "c" + id + ".mp3"));
            out.write(new byte[]{'I', 'D', '3'});
            out.close();
        } catch (java.io.IOException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new RuntimeException(e);
        }
        return r;
    }
}
