/*
 * Lists app campaigns the user can earn points from, plus a collapsible horizontal row of trending
 * apps. The work starts in setUserVisibleHint, not onCreateView. Each time the fragment becomes
 * visible, it wires the list's click handler, requests campaigns of type "0" from UserAdapter and
 * sets up the row's layout manager, all on the view stored by onCreateView. Results come back as
 * an AppListEvent or a RetrofitError on the default EventBus, received only between onStart and
 * onStop. Clicking a list row opens AppDetailActivity for that campaign.
 */
package com.zalbemex;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalbemex.adapters.AppListAdapter;
import com.zalbemex.adapters.InstallCardAdapter;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.events.AppListEvent;
import com.zalbemex.models.AppListModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

@SuppressWarnings("ResourceType")
public class AppListFragment extends Fragment implements View.OnClickListener {

    private ListView listView;
    private String appVersion;
    /**
     * Assigned in setUserVisibleHint. The trending adapter is attached to it when an AppListEvent
     * arrives.
     */
    RecyclerView installRecyclerView;
    /**
     * Root view inflated in onCreateView. Every view lookup here goes through it, so it must exist
     * before setUserVisibleHint(true) runs.
     */
    View localView;


    /**
     * Backing list for row clicks. A click at position p opens the campaign at myAppList.get(p),
     * so this must be the same list the adapter shows.
     */
    private List<AppListModel> myAppList = new ArrayList<>();
    /**
     * Whether the trending row is expanded. It starts false and flips on each tap of the expand
     * control.
     */
    boolean isBig = false;

    public AppListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        localView = inflater.inflate(R.layout.activity_more_points,container,false);
        return localView;
    }

    @Subscribe
    public void onEvent(AppListEvent appListEvent){
        Log.i(Constants.TAG, "data fetched to app list fragment!");

        // When isContainValue is false nothing is replaced, but the loading layout below is still
        // hidden.
        if(appListEvent.isContainValue) {
            // An empty list leaves the list view's current adapter, and the list it shows, in
            // place.
            if(appListEvent.appListModels.size()>0) {
                myAppList = appListEvent.appListModels;
                AppListAdapter appListAdapter = new AppListAdapter(getActivity(), myAppList);
                listView.setAdapter(appListAdapter);
            }
            // Trending apps are handled apart from the main list, so the row can appear even when
            // the main list is empty.
            List<AppListModel> trendingListModels = appListEvent.trendingListModels;
            if(trendingListModels.size()>0){
                localView.findViewById(R.id.linear_install_view).setVisibility(View.VISIBLE);
                InstallCardAdapter installCardAdapter = new InstallCardAdapter(getContext(),trendingListModels);
                installRecyclerView.setAdapter(installCardAdapter);
            }

        }
        localView.findViewById(R.id.myapps_loading_layout).setVisibility(View.GONE);
    }

    @Subscribe
    public void onEvent(RetrofitError error){
        // Acts only when MainActivity.getPage() returns 2. On any other page the error is ignored
        // here and the loading layout keeps its state.
        if(((MainActivity)getActivity()).getPage()==2){
            localView.findViewById(R.id.myapps_loading_layout).setVisibility(View.GONE);
            Toast.makeText(getContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

            final Session session = Session.current();
            ConnectionDetector connectionDetector = new ConnectionDetector(getContext());
            // The list view is looked up again and its click listener reattached on every visible
            // transition; each call replaces the previous listener.
            listView = (ListView)localView.findViewById(R.id.myapps_listview);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Any failure while opening the detail screen, such as a position past the end
                    // of myAppList, is logged and skipped.
                    try {

                        Intent myIntent = new Intent(getContext(), AppDetailActivity.class);
                        myIntent.putExtra("ClassId", myAppList.get(position).getId());
                        startActivity(myIntent);
                        getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                        // Recorded after the detail screen opens. Once it is set, the more-points
                        // info text below is no longer made visible.
                        session.setDownloadApp(true);
                    } catch (Exception e) {
                        Log.i(Constants.TAG, "App error is > " + e.getMessage());
                    }
                }
            });

            if (connectionDetector.isConnectingToInternet()) {

                localView.findViewById(R.id.myapps_loading_layout).setVisibility(View.VISIBLE);
                try {
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    appVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }


                String userId = session.getCurrentUserId();
                String type = "0";
                UserAdapter.get().getAppsCampaign(userId, type, appVersion);
                // Shown only while the session has no record of a row being opened.
                if(!session.isDownloadApp()) {
                    localView.findViewById(R.id.tv_more_points_info).setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(getContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
            }
            // Each visible transition gives the row a new horizontal layout manager. Setup errors
            // are logged, and the rest of the screen still loads.
            try{
                LinearLayoutManager horizontalLayoutManager
                        = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                installRecyclerView = (RecyclerView)localView.findViewById(R.id.install_recycler_view);
                installRecyclerView.setLayoutManager(horizontalLayoutManager);
                localView.findViewById(R.id.expand_install_app).setOnClickListener(this);
            }catch( Exception e )
            {
                Log.e("com.zalbemex", "error", e);
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.expand_install_app:{
                ImageView toggle = (ImageView)localView.findViewById(R.id.install_view_toggle);
                // When expanded, this hides the row and shows the up arrow; when collapsed, it
                // shows the row and the down arrow.
                if(isBig){
                    isBig=false;
                    localView.findViewById(R.id.install_recycler_view).setVisibility(View.GONE);
                    toggle.setImageDrawable(null);
                    toggle.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);

                    Log.i(Constants.TAG,""+isBig);
                }
                else {
                    isBig=true;
                    localView.findViewById(R.id.install_recycler_view).setVisibility(View.VISIBLE);
                    toggle.setImageDrawable(null);
                    toggle.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
                    Log.i(Constants.TAG,""+isBig);
                }

            }
        }
    }

}
