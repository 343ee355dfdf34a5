/*
 * An activity that lists the ad ringtones the server returns for the campaigns still stored on the
 * device. On create and again on restart, it reads local Ringtone rows with plays left and sends
 * their campaign IDs, the user ID and the app version through UserAdapter, showing a loading
 * layout meanwhile. The reply comes back on the EventBus: a RingtoneListEvent fills the list,
 * while a RetrofitError shows a toast, and both hide the loading layout. The activity is
 * registered on the bus only between onStart and onStop, so only events posted in that span reach
 * it. Tapping a row opens RingtoneDetailActivity with that row's ad ID.
 */
package com.zalbemex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalbemex.adapters.RingtoneListAdapter;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.RingtoneListEvent;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.RingtoneListModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

public class RingtoneListFragment extends ZalbeMexActivity {

    private ListView listView;
    private RingtoneListAdapter adapter;
    /**
     * Starts empty and is replaced by every list event; the click listeners index it by row
     * position, so it must be the same list the current adapter was built from.
     */
    private List<RingtoneListModel> myAdList=new ArrayList<RingtoneListModel>();
    private ConnectionDetector connectionDetector;
    /**
     * Stays null if the package lookup fails, and that null is then sent to getAdsList.
     */
    private String app_version;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_list);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setIcon(R.drawable.ic_refer_logo);
            bar.setLogo(R.drawable.ic_refer_logo);
            bar.setDisplayUseLogoEnabled(true);
            bar.setHomeAsUpIndicator(R.drawable.ic_refer_logo);
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
        }
        connectionDetector=new ConnectionDetector(RingtoneListFragment.this);
        listView = (ListView) findViewById(R.id.myads_listview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                Intent ringToneDetailIntent = new Intent(getBaseContext(), RingtoneDetailActivity.class);
                // The position is valid for myAdList because onEvent builds the adapter from that
                // same list.
                ringToneDetailIntent.putExtra("AdId", myAdList.get(position).getAdId());
                startActivity(ringToneDetailIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

            }
        });

        if(connectionDetector.isConnectingToInternet()){
            // Only campaigns with remaining plays are reported; if none qualify, no request is
            // made and the loading layout is never shown.
            List<Ringtone> ringtoneList = Ringtone.find(Ringtone.class, "total_ring_count > ?", "0");
            ArrayList<String> campaignIds = new ArrayList<String>();
            if(ringtoneList.size()>0){

                findViewById(R.id.myads_loading_layout).setVisibility(View.VISIBLE);
                for (Ringtone ringtone: ringtoneList) {
                    campaignIds.add(ringtone.getCampaignID());
                }
                // ArrayList.toString gives the bracketed, comma-separated form, e.g. IDs c1 and c2
                // become "[c1, c2]", and that same string is what the server receives.
                Log.i("com.zalbemex","current campaigns >> "+campaignIds.toString());


                String userId = Session.current().getCurrentUserId();
                try {
                    app_version = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The result is delivered asynchronously as a bus event handled by one of the
                // onEvent methods below.
                UserAdapter.get().getAdsList(userId, campaignIds.toString(), app_version);
            }


        } else{
            Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Each reply builds a fresh adapter over the new list rather than updating the old one, so the
     * list and myAdList always change together.
     */
    @Subscribe
    public void onEvent(RingtoneListEvent ringtoneListEvent){

        myAdList =ringtoneListEvent.ringtoneListModelList;

        adapter = new RingtoneListAdapter(getApplicationContext(), myAdList);
        listView.setAdapter(adapter);

        findViewById(R.id.myads_loading_layout).setVisibility(View.GONE);
    }
    /**
     * A network failure arrives as a RetrofitError posted on the bus; hiding the loading layout
     * here keeps the spinner from staying up after a failed request.
     */
    @Subscribe
    public void onEvent(RetrofitError retrofitError){

        findViewById(R.id.myads_loading_layout).setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();

    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop pairs the two calls, so a second
        // registration never happens while the activity is already registered.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRestart() {
        // When the user comes back to this activity, it repeats the onCreate request so the list
        // reflects ring counts that changed meanwhile.
        super.onRestart();
        // the adapter only exists once a list event has arrived
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        listView = (ListView) findViewById(R.id.myads_listview);

        // This replaces the listener set in onCreate; the new one logs the ad ID and starts the
        // detail screen without the fade transition.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                Log.i("com.zalbemex",myAdList.get(position).getAdId());

                Intent ringToneDetailIntent = new Intent(RingtoneListFragment.this, RingtoneDetailActivity.class);
                ringToneDetailIntent.putExtra("AdId", myAdList.get(position).getAdId());
                startActivity(ringToneDetailIntent);

            }
        });

        if(connectionDetector.isConnectingToInternet()){
            List<Ringtone> ringtoneList = Ringtone.find(Ringtone.class, "total_ring_count > ?", "0");
            ArrayList<String> campaignIds = new ArrayList<String>();
            if(ringtoneList.size()>0){

                findViewById(R.id.myads_loading_layout).setVisibility(View.VISIBLE);
                for (Ringtone ringtone: ringtoneList) {
                    campaignIds.add(ringtone.getCampaignID());
                }
                Log.i("com.zalbemex","current campaigns >> "+campaignIds.toString());


                String userId = Session.current().getCurrentUserId();
                try {
                    // Same lookup as in onCreate, with the package name taken directly from the
                    // activity.
                    app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                UserAdapter.get().getAdsList(userId, campaignIds.toString(), app_version);
            }


        } else{
            Toast.makeText(getApplicationContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // After navigating up, the method still falls through to the superclass, whose
                // return value is passed back.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Applies the fade to the transition started by the back navigation.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

    }


}
