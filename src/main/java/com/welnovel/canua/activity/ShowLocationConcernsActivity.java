/*
 * Checks the device's location mode on each resume and shows the matching warning: off, sensors
 * only, or the battery-optimization notice for high-accuracy and battery-saving modes. If no
 * battery-optimization intent is needed, it finishes at once with result 100. Otherwise it asks to
 * disable optimization and shows the hint. Cancel returns 102 and continue returns 101. Result 102
 * is set again on every resume, so leaving any other way also returns 102.
 */
package com.welnovel.canua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovel.canua.R;
import com.welnovel.canua.util.BatteryOptimizationHelper;

public class ShowLocationConcernsActivity extends AppCompatActivity
{
    private LinearLayout offGroup;
    private LinearLayout sensorsOnlyGroup;
    private LinearLayout batterySavingGroup;
    private int locationMode;
    private Intent batterySettingsIntent;
    private Intent resultIntent;
    private String packageName;

    /**
     * A null intent from the helper ends the screen with 100. Otherwise it requests the exemption,
     * shows the hint, and keeps the intent for showBatterieSaverSettings.
     */
    private void checkBatterySettings() {
        batterySettingsIntent = BatteryOptimizationHelper.getBatteryOptimizationIntent(this, packageName, false);

        if (batterySettingsIntent == null) {
            Log.i("ShowLocationConcerns", "App is whitelisted for batterie optimization or whitelisting is not supported");
            // User app is not affected by battery optimizations, return
            setResult(100, resultIntent);
            finish();
            return;
        }
        BatteryOptimizationHelper.requestDisableBatteryOptimization(ShowLocationConcernsActivity.this);
        BatteryOptimizationHelper.showBatteryOptimizationHint(ShowLocationConcernsActivity.this);
        batterySavingGroup.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_location_concerns);
        offGroup = (LinearLayout) findViewById(R.id.LocationModeOffGroup);
        sensorsOnlyGroup = (LinearLayout) findViewById(R.id.LocationModeSensorsOnlyGroup);
        batterySavingGroup = (LinearLayout) findViewById(R.id.LocationModeBatterySavingGroup);
        packageName = getApplicationContext().getPackageName();
    }

    public void btnCancelClicked(View view) {
        setResult(102, resultIntent);
        finish();
    }

    public void btnContinueWithConcerns(View view) {
        setResult(101, resultIntent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        batterySettingsIntent = null;
        // A new, empty result intent on each resume goes with every result code set later.
        resultIntent = new Intent();
        setResult(102, resultIntent);

        offGroup.setVisibility(View.GONE);
        sensorsOnlyGroup.setVisibility(View.GONE);
        batterySavingGroup.setVisibility(View.GONE);

        // If the setting cannot be read, -1 stays and the default branch logs it.
        locationMode = -1;
        try {
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("ShowLocationConcerns", "Exception while asking for LOCATION_MODE");
            e.printStackTrace();
        }
        switch (locationMode) {
            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                sensorsOnlyGroup.setVisibility(View.VISIBLE);
                break;
            case Settings.Secure.LOCATION_MODE_OFF:
                offGroup.setVisibility(View.VISIBLE);
                break;

            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                Log.i("ShowLocationConcerns", "Location mode is high accuracy");
            // High accuracy has no break above, so it falls through to the battery check here as
            // well.
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                checkBatterySettings();
                break;

            default:
                Log.e("ShowLocationConcerns", "Unexpected locationModeSetting: " + locationMode);
                break;
        }
    }

    public void showBatterieSaverSettings(View view) {
        // Works only after checkBatterySettings has stored an intent during this resume. Otherwise
        // it just logs.
        if (batterySettingsIntent != null) {
            BatteryOptimizationHelper.requestDisableBatteryOptimization(ShowLocationConcernsActivity.this);

            BatteryOptimizationHelper.showBatteryOptimizationHint(ShowLocationConcernsActivity.this);

            startActivity(batterySettingsIntent);
        } else {
            Log.i("ShowLocationConcerns", "App is whitelisted for batterie optimization or whitelisting is not supported");
        }
    }

    public void showLocationSettings(View view) {
        Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }
}
