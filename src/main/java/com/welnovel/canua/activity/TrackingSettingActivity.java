/*
 * Lets the user choose tracking options (voice notifications, display always on, and one of five
 * notification intervals) and then starts tracking. Switch changes and the chosen interval index
 * are written straight to the SharedPrefs singleton. The checked button's label and the voice flag
 * are kept in fields and passed as extras to TrackingStartActivity. On creation the activity asks
 * for location permission, showing an explanation dialog first and including background location
 * on Android Q and later. The start button needs an access token and storage permission, then
 * starts the location service and either the location settings check or the concerns screen.
 */
package com.welnovel.canua.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.R;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.UserProfile;
import com.welnovel.canua.custom.RealLocationService;

import java.util.ArrayList;
import java.util.List;

public class TrackingSettingActivity extends BottomMenuActivity {

    /**
     * Request code under which the system location settings dialog returns its answer;
     * onActivityResult below only switches on the concerns code.
     */
    private static final int REQUEST_CHECK_SETTINGS = 9000;

    /**
     * Label text of the checked interval button, passed as the "distance" extra; it stays null
     * until the radio group reports a change.
     */
    private String distance;
    private boolean stopped = false;
    /**
     * Mirrors the voice switch. onCreate does not load the switch state from prefs, so this stays
     * false until the user toggles it.
     */
    private boolean voiceOn;
    /**
     * Set from the OS version in onCreate and overwritten by the explanation dialog's buttons.
     */
    private boolean backgroundLocation;
    /**
     * Static, so every instance shares it; no code in this class assigns it.
     */
    public static PowerManager.WakeLock wakeLock;
    /**
     * Filled by the interval listener in the order one_min, ten_min, fivehundred_meter, one_km,
     * five_km, and that order fixes the index saved as the notification interval.
     */
    private List<RadioButton> radioButtons;

    public TrackingSettingActivity() {
        super();
    }

    public static Intent createIntent(Context packageContext) {
        return new Intent(packageContext, TrackingSettingActivity.class);
    }

    /**
     * Resets every button's text to the main colour and makes the given button white if it is
     * checked, then saves its position in radioButtons. The listener appends all five buttons
     * again on every change, but indexOf returns the first match, so the saved value stays in 0 to
     * 4; five_km, for example, is always 4.
     */
    private void highlightButton(RadioButton button) {
        int i;
        for (i = 0; i < radioButtons.size(); i++) {
            radioButtons.get(i).setTextColor(getResources().getColor(R.color.hauptfarbe));
            if (button.isChecked()) {
                button.setTextColor(getResources().getColor(R.color.white));
            }
        }
        SharedPrefs.getInstance().setNotificationInterval(radioButtons.indexOf(button));
    }

    /**
     * Does nothing when the permission is already granted. Otherwise it shows the rationale dialog
     * if the system asks for one, or requests directly under code 777, which
     * onRequestPermissionsResult handles.
     */
    private void requestPermission(final String permission) {
        if (!hasPermission(permission)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showRationaleDialog(permission, getTitleResId(permission), getTextResId(permission));
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 777);
            }
        }
    }

    /**
     * OK requests the single permission again under 777; Cancel only closes, so no request is made
     * on that path.
     */
    private void showRationaleDialog(final String permission, int titleResId, int textResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId);
        builder.setMessage(textResId);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(TrackingSettingActivity.this, new String[]{permission}, 777);
            }
        });
        builder.show();
    }

    /**
     * Both permissions are requested together if either one is missing. The rationale check looks
     * only at the fine permission, and the rationale dialog then re-requests only the fine
     * permission.
     */
    private void requestPermissionWithRationale(String permissionBackground, String permissionFine) {
        if (!hasPermission(permissionBackground) || !hasPermission(permissionFine)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionFine)) {
                showRationaleDialog(permissionFine, getTitleResId(permissionFine), getTextResId(permissionFine));
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permissionBackground, permissionFine}, 777);
            }
        }
    }

    /**
     * Cancel drops background tracking and asks only for fine location. OK keeps the passed flag
     * and asks for background plus fine when it is true, otherwise only fine. Both buttons end in
     * a permission request.
     */
    private void showBackgroundLocationDialog(final boolean background) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_background_explain_title);
        builder.setMessage(R.string.location_background_explain_text);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                backgroundLocation = false;
                requestPermission("android.permission.ACCESS_FINE_LOCATION");
                dialog.cancel();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                backgroundLocation = background;
                if (background) {
                    requestPermissionWithRationale("android.permission.ACCESS_BACKGROUND_LOCATION",
                            "android.permission.ACCESS_FINE_LOCATION");
                } else {
                    requestPermission("android.permission.ACCESS_FINE_LOCATION");
                }
            }
        });
        builder.show();
    }

    /**
     * Below Q there is no separate background permission, so the generic location title is always
     * used. On Q and later only the background permission string maps to the background title.
     */
    private int getTitleResId(String permissionBackground) {
        if (!isQOrLater()) {
            return R.string.location_explain_title;
        }
        switch (permissionBackground) {
            case "android.permission.ACCESS_BACKGROUND_LOCATION":
                return R.string.location_background_explain_title;
            default:
                return R.string.location_explain_title;
        }
    }

    /**
     * Same mapping as getTitleResId, for the message text.
     */
    private int getTextResId(String permissionBackground) {
        if (!isQOrLater()) {
            return R.string.location_explain_text;
        }
        switch (permissionBackground) {
            case "android.permission.ACCESS_BACKGROUND_LOCATION":
                return R.string.location_background_explain_text;
            default:
                return R.string.location_explain_text;
        }
    }

    private boolean hasPermission(String permission) {
        // Before Marshmallow, permissions are granted at install time, so every permission is
        // reported as held.
        return !isMarshmallowOrLater() ||
                ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isMarshmallowOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    private boolean isQOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private CompoundButton.OnCheckedChangeListener createDisplayListener() {

        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Written straight through to prefs; no field in this activity keeps the value.
                SharedPrefs.getInstance().setDisplayAlwaysOn(isChecked);
            }
        };
    }

    private void releaseWakeLock() {
        // The lock is static and stays null unless other code sets it.
        if (wakeLock != null) {
            wakeLock.isHeld();
        }
    }

    private RadioGroup.OnCheckedChangeListener createDistanceListener() {

        // On every change the listener looks up the five buttons again, maps the checked id to its
        // button, stores that button's label and highlights it.
        return new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton oneMin = (RadioButton) findViewById(R.id.one_min);
                RadioButton tenMin = (RadioButton) findViewById(R.id.ten_min);
                RadioButton fiveHundMeter = (RadioButton) findViewById(R.id.fivehundred_meter);
                RadioButton oneKM = (RadioButton) findViewById(R.id.one_km);
                RadioButton fiveKM = (RadioButton) findViewById(R.id.five_km);
                radioButtons.add(oneMin);
                radioButtons.add(tenMin);
                radioButtons.add(fiveHundMeter);
                radioButtons.add(oneKM);
                radioButtons.add(fiveKM);

                switch (checkedId) {
                    case R.id.one_km:
                        highlightButton(oneKM);
                        distance = oneKM.getText().toString();
                        break;
                    case R.id.five_km:
                        highlightButton(fiveKM);
                        distance = fiveKM.getText().toString();
                        break;
                    case R.id.ten_min:
                        highlightButton(tenMin);
                        distance = tenMin.getText().toString();
                        break;
                    case R.id.fivehundred_meter:
                        highlightButton(fiveHundMeter);
                        distance = fiveHundMeter.getText().toString();
                        break;
                    case R.id.one_min:
                        highlightButton(oneMin);
                        distance = oneMin.getText().toString();
                        break;
                    default:
                        // Any other id, such as -1 when the group's check is cleared, falls back
                        // to the 500 metre button.
                        distance = fiveHundMeter.getText().toString();
                        highlightButton(fiveHundMeter);
                        break;
                }
                Log.d("TrackingSettingActivity", distance);
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener createVoiceListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                voiceOn = isChecked;
                // The field feeds the isVoiceOn extra, while prefs keep the value for speech
                // notifications.
                SharedPrefs.getInstance().setAllowSpeechNotification(isChecked);
            }
        };
    }

    private void startLocationService() {
        // Uses the application context, so the service start does not hold on to this activity.
        RealLocationService.startTracking(getApplicationContext());
    }

    private boolean isPlayServicesAvailable() {
        // Only SUCCESS counts; a missing, outdated or disabled Play Services is treated as
        // unavailable and leads to the concerns branch.
        return GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * If Play Services is missing, the concerns screen opens when prefs.isCheckLocation() is set;
     * otherwise the tracking screen opens as after its "no problem" answer. With Play Services,
     * the settings check runs asynchronously and TrackingStartActivity is started right after it is
     * issued, not from its callbacks.
     */
    private void startTracking() {

        // check the location settings and start the tracking activity
        SharedPrefs prefs = SharedPrefs.getInstance();

        if (isPlayServicesAvailable()) {
            final LocationRequest locationRequest = LocationRequest.create();
            // These values describe what the settings check must satisfy (10 s interval, 5 s
            // fastest, high accuracy). No location updates are requested here.
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Create LocationSettingsRequest object using location request
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            // Makes the resolution dialog appear without a "never" choice.
            builder.setAlwaysShow(true);// Check whether location settings are satisfied
            SettingsClient settingsClient = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
            // Success needs no action, because the tracking screen is started below whatever the
            // outcome.
            task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                }
            });
            task.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Only resolvable failures prompt the user, with the answer returned under
                    // REQUEST_CHECK_SETTINGS. Other failures and a failed intent send are dropped
                    // silently.
                    if (e instanceof ResolvableApiException) {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        try {
                            resolvable.startResolutionForResult(TrackingSettingActivity.this,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException ignore) {
                            // Ignore the error.
                        }
                    }
                }
            });

            // distance may still be null here if no interval button was ever checked.
            Intent intent = new Intent(TrackingSettingActivity.this, TrackingStartActivity.class);
            intent.putExtra("distance", distance);
            intent.putExtra("isVoiceOn", voiceOn);
            startActivity(intent);
        } else if (prefs.isCheckLocation()) {
                Intent intentWarn = new Intent(this, ShowLocationConcernsActivity.class);
                startActivityForResult(intentWarn, REQUEST_CODE_LOCATION_CONCERNS);
        } else {
            // Calls the result handler directly with the no-problem code, so this path and the
            // concerns screen share one launch routine; here the extra startTrackingWithConcerns
            // is false.
            onActivityResult(REQUEST_CODE_LOCATION_CONCERNS, REQUEST_CODE_LOCATION_CONCERNS_NO_PROBLEM, null);
        }
    }

    /**
     * Asks only for fine location, through the explanation dialog with background turned off; does
     * nothing once fine location is granted.
     */
    public void clearHighlights() {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            showBackgroundLocationDialog(false);
        }
    }

    public void requestBackgroundLocation() {
        // Background location exists only from Q onward; on older versions this method does
        // nothing.
        if (isQOrLater()) {
            // Without fine location both are asked for via the dialog. With fine location already
            // granted, only the background permission is requested.
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                backgroundLocation = true;
                showBackgroundLocationDialog(true);
            } else {
                requestPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the concerns request code is handled. DO_TRACK starts tracking with
        // startTrackingWithConcerns true and NO_PROBLEM with false. Any other result code, such as
        // RESULT_CANCELED (0) after a back press, starts nothing.
        switch (requestCode) {
            // Result of ShowLocationConcernsActivity
            case REQUEST_CODE_LOCATION_CONCERNS:
                switch (resultCode) {
                    case REQUEST_CODE_LOCATION_CONCERNS_DO_TRACK:
                        Log.i("TrackSettingActivity","ShowLocationConcernsActivity with concers, but user want to track. His/Her risk. We will get blamed in any case :)");
                        Intent intentTrack = new Intent(TrackingSettingActivity.this, TrackingStartActivity.class);
                        intentTrack.putExtra("distance", distance);
                        intentTrack.putExtra("isVoiceOn", voiceOn);
                        intentTrack.putExtra("startTrackingWithConcerns", true);
                        startActivity(intentTrack);
                        break;
                    case REQUEST_CODE_LOCATION_CONCERNS_NO_PROBLEM:
                        Log.i("TrackSettingActivity","ShowLocationConcernsActivity returned without conscerns. Great!!!");
                        Intent intent = new Intent(TrackingSettingActivity.this, TrackingStartActivity.class);
                        intent.putExtra("distance", distance);
                        intent.putExtra("isVoiceOn", voiceOn);
                        intent.putExtra("startTrackingWithConcerns", false);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tracking_settings);

        // Must exist before the radio group listener is registered, since that listener appends to
        // it.
        radioButtons = new ArrayList<RadioButton>();

        LinearLayout layout = (LinearLayout) findViewById(R.id.include);

        SwitchCompat voiceSwitch = (SwitchCompat) findViewById(R.id.voice_switch);
        voiceSwitch.setOnCheckedChangeListener(createVoiceListener());

        SwitchCompat displaySwitch = (SwitchCompat) findViewById(R.id.display_switch);
        // The display switch is restored from prefs before its listener is attached, so restoring
        // it does not write the value back.
        displaySwitch.setChecked(SharedPrefs.getInstance().isDisplayAlwaysOn());
        displaySwitch.setOnCheckedChangeListener(createDisplayListener());

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_card_selector);
        radioGroup.setOnCheckedChangeListener(createDistanceListener());

        final Button button = (Button) findViewById(R.id.tracking_start_button);

        // Picks the permission path by OS version: Q and later go through
        // requestBackgroundLocation, Marshmallow to P through clearHighlights, and older versions
        // ask for nothing.
        backgroundLocation = isQOrLater();

        if(isMarshmallowOrLater()) {
              if (backgroundLocation) {
                  requestBackgroundLocation();
              } else {
                  clearHighlights();
              }
        }
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy so the static lock is looked at while the activity is still
        // alive.
        releaseWakeLock();
        super.onDestroy();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the location request code 777 is handled; the storage request (88) gets no response
        // here.
        if (requestCode == 777 && permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                // grantResults can be shorter than permissions, for example empty when the request
                // is interrupted, so indices past its end are skipped.
                if (i < grantResults.length) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    // Only a refused fine location permission shows the warning; a refused
                    // background permission passes silently.
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            // Warn that the location permission was denied
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.location_rejected_warn_title);
                            builder.setMessage(R.string.MISSING_PERMISSION_LOCATION);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so the bottom menu is rebuilt after returning from other screens.
        setupBottomMenu(103);
    }

    /**
     * Request code for ShowLocationConcernsActivity. The two result codes below must match what
     * that screen returns.
     */
    private static final int REQUEST_CODE_LOCATION_CONCERNS = 4325;

    private static final int REQUEST_CODE_LOCATION_CONCERNS_DO_TRACK = 101;
    private static final int REQUEST_CODE_LOCATION_CONCERNS_NO_PROBLEM = 100;

    public void trackingStartButtonClicked(View view) {
        UserProfile userProfile = UserProfile.sharedInstance();

        // Without an access token the user gets a login dialog and tracking does not start.
        if (userProfile.hasAccessToken()) {
            // check for permissions
            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When storage permission is missing, this press only requests it; tracking starts
                // on a later press once it is granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 88);
            } else {
                    // The location service starts before the settings check or concerns screen, so
                    // it is already running whatever those later decide.
                    startLocationService();

                    startTracking();
            }
        } else {
            // login first
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.login_required_title);
            builder.setMessage(R.string.login_required_text);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The login screen gets a fixed bar title and the registration address built
                    // by TCCApplication.serverUrl.
                    Intent intent = new Intent(TrackingSettingActivity.this, LoginActivity.class);
                    intent.putExtra("barTitle", "Registrieren");
                    intent.putExtra("uri", TCCApplication.serverUrl("https://accounts.example/register"));
                    startActivity(intent);
                }
            });
            builder.show();


        }
    }

}
