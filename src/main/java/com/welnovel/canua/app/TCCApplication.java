/*
 * Application singleton created before any activity. onCreate publishes the instance for
 * getInstance, creates the persistent cache, initializes shared preferences and the user profile,
 * seeds the offline flag from the simulate-offline preference and builds the route planner.
 * isOnline combines that flag with the system connectivity state, so setting offline makes every
 * online check report false.
 */
package com.welnovel.canua.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.model.RoutePlanner;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.UserProfile;

public class TCCApplication extends Application {

    /**
     * Assigned in onCreate; getInstance returns null before then.
     */
    private static TCCApplication instance;
    public RoutePlanner dataManager;
    public boolean enabled = false;

    private boolean offline = false;

    public static TCCApplication getInstance() {
        return instance;
    }

    /**
     * The address with its scheme and host replaced by the system property "server" (such as
     * http://127.0.0.1:8080) when it is set; otherwise the address as it is.
     */
    public static String serverUrl(String address) {
        String server = System.getProperty("server");
        // The pattern only matches a lowercase scheme at the very start, and a port counts as part
        // of the host. The rest is kept, so an address ending in /api/x becomes the server value
        // followed by /api/x.
        return server == null ? address : address.replaceFirst("^[a-z]+://[^/]+", server);
    }

    public void setOffline(boolean value) {
        this.offline = value;
    }

    public boolean isOffline() {
        return offline;
    }

    //Checks whether a network connection is available, unless offline mode is set
    public boolean isOnline() {
        Context context = getApplicationContext();

        if (offline) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null)
            return false;

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null)
            return false;
        return netInfo.isConnectedOrConnecting();
    }

    protected void initDatabase() {
        // Failures while creating the cache are only printed, so startup continues even if the
        // cache could not be created.
        try {
            PersistentCache.create(getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        initDatabase();

        // init the utility classes.
        SharedPrefs.initialize(this.getApplicationContext());
        // Read only after SharedPrefs.initialize has run on the line above.
        offline = SharedPrefs.getInstance().isSimulateOffline();
        UserProfile.initialize(this.getApplicationContext());
        this.dataManager = new RoutePlanner();
    }
}
