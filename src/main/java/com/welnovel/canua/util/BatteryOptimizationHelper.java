package com.welnovel.canua.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import com.welnovel.canua.R;

/**
 * Android's battery optimisation can stop location fixes while the screen is off; these helpers
 * ask the user to exempt the app.
 */
public class BatteryOptimizationHelper {

    // The screen that was last asked and hinted: callers run on every resume, and each screen is
    // asked once, so returning from the system dialog does not open it again.
    private static Activity requestedFor;
    private static Activity hintedFor;

    /**
     * Null when the app is already exempt or the system has no such exemption (below API 23);
     * otherwise the request for this package (request) or the list of battery settings.
     */
    public static Intent getBatteryOptimizationIntent(Context context, String packageName, boolean request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return null;
        }
        if (request) {
            return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
        }
        return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    }

    public static void requestDisableBatteryOptimization(Activity activity) {
        if (requestedFor == activity) {
            return;
        }
        Intent intent = getBatteryOptimizationIntent(activity, activity.getPackageName(), true);
        if (intent != null && intent.resolveActivity(activity.getPackageManager()) != null) {
            requestedFor = activity;
            activity.startActivity(intent);
        }
    }

    public static void showBatteryOptimizationHint(Activity activity) {
        if (hintedFor == activity) {
            return;
        }
        hintedFor = activity;
        Toast.makeText(activity, R.string.battery_optimization_hint, Toast.LENGTH_LONG).show();
    }
}
