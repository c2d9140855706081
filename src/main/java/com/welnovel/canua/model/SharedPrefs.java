/*
 * Persists app settings in the private SharedPreferences file com.welnovel.canua through one
 * shared instance, created by initialize or lazily by getInstance. The constructor seeds the map
 * center and zoom on the very first launch. Setters write through apply(), which updates the
 * in-memory values at once and writes to disk in the background. Getters supply defaults for
 * missing keys, and the zoom and map-center getters also correct out-of-range values.
 */
package com.welnovel.canua.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.welnovel.canua.app.TCCApplication;

import org.osmdroid.util.GeoPoint;

public class SharedPrefs {

    /**
     * Set by initialize or by the first getInstance call, then shared by all callers.
     */
    private static SharedPrefs instance;
    private final Context context;
    private SharedPreferences prefs;

    /**
     * The firstLaunch flag runs the seeding block only once per install; after it is stored as
     * false, later constructions leave the saved map position and zoom untouched.
     */
    private SharedPrefs(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences(
                "com.welnovel.canua", Context.MODE_PRIVATE);

        if (prefs.getBoolean("firstLaunch", true)) {
            Editor e = prefs.edit();
            e.putBoolean("firstLaunch", false);
            float defaultCenterLatitude = 53.35208f;
            float defaultCenterLongitude = 12.938590f;
            int defaultZoom = 7;
            e.putFloat("lastMapCenterLatitude", defaultCenterLatitude);
            e.putFloat("lastMapCenterLongitude", defaultCenterLongitude);
            e.putInt("zoom", defaultZoom);
            e.apply();
        }
    }

    /**
     * Falls back to the application object as Context, so it works even if initialize was never
     * called.
     */
    public static SharedPrefs getInstance() {
        if (null == instance) {
            instance = new SharedPrefs(TCCApplication.getInstance());
        }
        return instance;
    }

    /**
     * A second call only logs an error and returns the existing instance; the passed Context is
     * ignored.
     */
    public static SharedPrefs initialize(Context c) {
        if (null != instance) {
            Log.e("TCCSharedPrefs", "TCCSharedPrefs was already initialized at application start!!!! Use getInstance() instead");
        } else {
            instance = new SharedPrefs(c);
        }
        return instance;
    }

    /**
     * Values below 8 are raised to 8, so the seeded zoom of 7 is returned as 8; after setZoom(5),
     * getZoom also returns 8.
     */
    public int getZoom() {
        int result = prefs.getInt("zoom", 7);
        if (result < 8) {
            result = 8;
        }
        return result;
    }

    public void setZoom(int zoom) {
        Editor e = prefs.edit();
        e.putInt("zoom", zoom);
        e.apply();
    }

    /**
     * The Long is unboxed for putLong, so a null value throws NullPointerException.
     */
    public void setRiverListTime(Long val) {
        Editor e = prefs.edit();
        e.putLong("RiverListTime", val);
        e.apply();
    }

    /**
     * Returns 0 when the time was never set.
     */
    public Long getRiverListTime() {
        return prefs.getLong("RiverListTime", 0);
    }

    /**
     * Coordinates are narrowed to float, which keeps about seven significant digits.
     */
    public void setMapCenter(GeoPoint center) {
        Editor e = prefs.edit();
        e.putFloat("lastMapCenterLatitude", (float) center.getLatitude());
        e.putFloat("lastMapCenterLongitude", (float) center.getLongitude());
        e.apply();
    }

    public void setAllowPushNotification(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("allow_push_notification", value);
        e.apply();
    }

    public void setNotificationInterval(int value) {
        Editor e = prefs.edit();
        e.putInt("notification_interval", value);
        e.apply();
    }

    /**
     * A latitude below 10 or a longitude below 5 is replaced by (53.00, 13.00); a stored (0, 0) or
     * a longitude of -3 both fall back, while the seeded defaults pass unchanged.
     */
    public GeoPoint getMapCenter() {
        GeoPoint center = new GeoPoint(prefs.getFloat("lastMapCenterLatitude", 53.35208f), prefs.getFloat("lastMapCenterLongitude", 12.938590f));

        if (center.getLatitude() < 10.0 || center.getLongitude() < 5.0) {
            center.setCoords(53.00, 13.00);
        }
        return center;
    }

    public void setAutoUpdate(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("auto_update", value);
        e.apply();
    }

    public void setSimulateOffline(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("simulate_offline", value);
        e.apply();
    }

    public void setShowAltitude(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("show_altitude", value);
        e.apply();
    }

    public boolean isAllowPushNotification() {
        return prefs.getBoolean("allow_push_notification", false);
    }

    public void setCheckLocation(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("check_location", value);
        e.apply();
    }

    public boolean isAutoUpdate() {
        return prefs.getBoolean("auto_update", false);
    }

    public void setDisplayAlwaysOn(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("display_always_on", value);
        e.apply();
    }

    public boolean isSimulateOffline() {
        return prefs.getBoolean("simulate_offline", false);
    }

    public void setAllowSpeechNotification(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("allow_speach_notification", value);
        e.apply();
    }

    public boolean isShowAltitude() {
        return prefs.getBoolean("show_altitude", false);
    }

    public void setHideNoExternalPowerWarning(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("hide_no_external_power_warning", value);
        e.apply();
    }

    /**
     * Defaults to true, unlike the other flags in this class, which default to false.
     */
    public boolean isCheckLocation() {
        return prefs.getBoolean("check_location", true);
    }

    public void setEnableNetworkLocation(boolean value) {
        Editor e = prefs.edit();
        e.putBoolean("Enable_Network_Location", value);
        e.apply();
    }

    public boolean isEnableNetworkLocation() {
        return prefs.getBoolean("Enable_Network_Location", false);
    }

    public boolean isDisplayAlwaysOn() {
        return prefs.getBoolean("display_always_on", false);
    }

    public boolean isHideNoExternalPowerWarning() {
        return prefs.getBoolean("hide_no_external_power_warning", false);
    }
}
