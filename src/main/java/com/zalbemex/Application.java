/*
 * Sets up process-wide services when the app starts: crash reporting, a REST client for the
 * service API, the session, the app folder and analytics. The REST adapter is a static built in
 * onCreate. Before that runs, getRestAdapter returns null and getRestInterface cannot build a
 * proxy. Screens reach analytics through getDefaultTracker.
 */
package com.zalbemex;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.orm.SugarApp;
import com.orm.SugarConfig;
import com.zalbemex.rest.RestInterface;
import com.squareup.okhttp.OkHttpClient;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

@SuppressWarnings("ALL")
public class Application extends SugarApp {

    private static RestAdapter restAdapter;
    private Tracker analyticsTracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so that classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    /**
     * Synchronized lazy creation yields a single tracker even if two threads ask at once.
     */
    synchronized public Tracker getDefaultTracker() {
        if (analyticsTracker == null) {
            analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        }
        return analyticsTracker;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        OkHttpClient okHttpClient = new OkHttpClient();
        // Requests wait up to 60 seconds to connect and up to 60 seconds to read before failing.
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);
        restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(Constants.API_URL)
                .setClient(new OkClient(okHttpClient))
                .build();

        Session.get(this);
        FilesManager.ensureApplicationFolder();

        Tracker t = getDefaultTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("app").setAction("open").build());

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated processes, so this database close does not
        // run on real devices.
        new DBAdapter().closeDB();
    }

    public static RestAdapter getRestAdapter() {
        return restAdapter;
    }

    public static RestInterface getRestInterface() {
        // Builds a new RestInterface proxy on each call.
        return restAdapter.create(RestInterface.class);
    }


    public static String getDBName() {
        return getSugarContext().getDatabasePath(SugarConfig.getDatabaseName(getSugarContext())).getAbsolutePath();
    }
}
