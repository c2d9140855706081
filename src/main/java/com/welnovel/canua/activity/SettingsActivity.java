/*
 * Settings screen that ties six checkboxes to SharedPrefs, shows the app version, and manages the
 * account and EFB area. setupCheckBox picks the preference for each checkbox from its view id,
 * loads the stored value, then writes every later change back. The offline switch also updates
 * TCCApplication straight away. refreshEfbSection re-reads UserProfile and online state and sets
 * the EFB texts and visibility. It runs in onCreate, in onResume, and after
 * AddAuthenticatorActivity returns RESULT_OK. The screen also clears both caches and opens a
 * pre-filled feedback form.
 */
package com.welnovel.canua.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welnovel.canua.R;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.cache.MapItemsCache;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.UserProfile;

/**
 * Settings screen: switches backed by SharedPrefs, app version, the account and EFB section, cache
 * clearing and feedback.
 */
public class SettingsActivity extends AppCompatActivity
{
    private CheckBox pushCheckBox;
    private CheckBox autoUpdateCheckBox;
    private CheckBox offlineCheckBox;
    private CheckBox altitudeCheckBox;
    private CheckBox locationSettingsCheckBox;
    private CheckBox networkLocationCheckBox;
    private TextView appVersionText;
    private TextView loginUserNameText;
    private TextView efbLinkOptionText;
    private TextView efbAuthLinkText;
    private TextView efbAccessText;
    private TextView efbIsActiveText;
    private TextView efbLoginText;
    private TextView efbUserNameText;
    private TextView efbUpdateInfoText;

    private View profileLine1;
    private View profileLine2;
    private View profileLine3;

    /**
     * Uses the view id to pick which SharedPrefs flag the checkbox mirrors. An id not listed
     * leaves the box as it is, and its listener ignores changes.
     */
    private void setupCheckBox(final CheckBox checkBox) {
        final SharedPrefs prefs = SharedPrefs.getInstance();
        boolean checked;
        switch (checkBox.getId()) {
            case R.id.pushSwitch:
                checked = prefs.isAllowPushNotification();
                checkBox.setChecked(checked);
                break;
            case R.id.autoUpdateSwitch:
                checked = prefs.isAutoUpdate();
                checkBox.setChecked(checked);
                break;
            case R.id.offlineSwitch2:
                checked = prefs.isSimulateOffline();
                checkBox.setChecked(checked);
                break;
            case R.id.altitudeSwitch:
                checked = prefs.isShowAltitude();
                checkBox.setChecked(checked);
                break;
            case R.id.checkLocationSettingsSwitch:
                checked = prefs.isCheckLocation();
                checkBox.setChecked(checked);
                break;
            case R.id.enableNetworkLocation:
                checked = prefs.isEnableNetworkLocation();
                checkBox.setChecked(checked);
                break;
        }


        // The listener is added after the initial setChecked, so loading the stored value does not
        // write it back.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (checkBox.getId())
                {
                    case R.id.pushSwitch:
                        prefs.setAllowPushNotification(isChecked);
                        break;
                    case R.id.autoUpdateSwitch:
                        prefs.setAutoUpdate(isChecked);
                        break;
                    case R.id.offlineSwitch2:
                        prefs.setSimulateOffline(isChecked);
                        // Simulated offline mode also switches the application's online state at
                        // once, not only the stored preference.
                        TCCApplication.getInstance().setOffline(isChecked);
                        break;

                    case R.id.altitudeSwitch:
                        prefs.setShowAltitude(isChecked);
                        break;
                    case R.id.checkLocationSettingsSwitch:
                        prefs.setCheckLocation(isChecked);
                        break;
                    case R.id.enableNetworkLocation:
                        prefs.setEnableNetworkLocation(isChecked);
                        break;
                }
            }
        });
    }


    /**
     * Looks up the EFB views again on each call, then sets texts and visibility from the profile.
     * All of this, including the link's click handler, runs only when an access token exists.
     * Otherwise the views keep their layout or earlier state.
     */
    private void refreshEfbSection() {

        final UserProfile user = UserProfile.sharedInstance();
        loginUserNameText = (TextView)findViewById(R.id.loginProviderUserName);
        efbLinkOptionText = (TextView)findViewById(R.id.efbLinkOption);
        efbAuthLinkText =(TextView) findViewById(R.id.efbAuthLink);
        efbIsActiveText = (TextView) findViewById(R.id.efbIsActive);
        efbLoginText = (TextView) findViewById(R.id.efBLogin);
        efbUserNameText = (TextView)findViewById(R.id.efbUserName);
        efbUpdateInfoText = (TextView) findViewById(R.id.efbUpdateInfo);
        efbAccessText = (TextView) findViewById(R.id.efbAccess);
        profileLine1 = findViewById(R.id.view_profile_line1);
        profileLine2 = findViewById(R.id.view_profile_line2);
        profileLine3 = findViewById(R.id.view_profile_line3);

    if (user.getAccessToken() != null) {
        efbUpdateInfoText.setVisibility(View.VISIBLE);
        efbAuthLinkText.setVisibility(View.VISIBLE);
        efbLinkOptionText.setVisibility(View.VISIBLE);
        efbAccessText.setVisibility(View.VISIBLE);
        efbIsActiveText.setVisibility(View.VISIBLE);
        profileLine1.setVisibility(View.VISIBLE);
        profileLine2.setVisibility(View.VISIBLE);

         // With a token, the login user name is shown. Offline, the EFB login lines are hidden and
         // a toast explains why. Online with an EFB id, the EFB name is shown in lower case with
         // the active and update texts. Online without an id, nothing more changes here.
         if (user.hasAccessToken()) {
                loginUserNameText.setText(user.getUsername());

                if ( TCCApplication.getInstance().isOnline() == false ) {
                    profileLine3.setVisibility(View.GONE);
                    efbLoginText.setVisibility(View.GONE);
                    efbUserNameText.setVisibility(View.GONE);
                    efbUpdateInfoText.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.YOU_ARE_OFFLINE, Toast.LENGTH_LONG).show();
                }else {
                    if ((user.hasEfbId()) && TCCApplication.getInstance().isOnline() ) {
                        efbUserNameText.setText(user.getEfbName().toLowerCase());
                        efbIsActiveText.setText(R.string.profile_efb_access_true);
                        efbLinkOptionText.setText(R.string.profile_efb_uodate_text);
                        efbAuthLinkText.setText(R.string.profile_efb_update_link);
                        profileLine3.setVisibility(View.VISIBLE);
                        efbLoginText.setVisibility(View.VISIBLE);
                        efbUserNameText.setVisibility(View.VISIBLE);
                        efbUpdateInfoText.setVisibility(View.VISIBLE);
                    }
                }
         }
            else {
                    // Shows the default user text when hasAccessToken is false even though
                    // getAccessToken is non-null.
                    loginUserNameText.setText(R.string.profile_login_defaultuser);
         }

        efbAuthLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Online, it opens the authenticator with a title and the EFB auth address from
                // serverUrl. The result comes back to onActivityResult through authRequestCode.
                if (TCCApplication.getInstance().isOnline()) {

                    Intent intent = new Intent(SettingsActivity.this, AddAuthenticatorActivity.class);
                    intent.putExtra("barTitle", "Anmelden");
                    intent.putExtra("uri", TCCApplication.serverUrl("https://user.kanu.example/auth/efb"));
                    startActivityForResult(intent, AddAuthenticatorActivity.authRequestCode);
                }
                else {
                    String offline_toast = getString(R.string.OFFLINE_CANNOT_LOGIN);
                    // The offline notice is put before the cannot-login text in a single toast.
                    offline_toast = getString(R.string.YOU_ARE_OFFLINE)+offline_toast;
                    Toast.makeText(SettingsActivity.this, offline_toast, Toast.LENGTH_SHORT).show();
                }
            }
    });
    }
    }

    /**
     * Always clears the persistent cache. The map items cache is cleared only when an instance
     * exists.
     */
    public void clearCache(View view) {
        PersistentCache.getInstance().clearCache();
        MapItemsCache mapItemsCache = MapItemsCache.getInstance();
        if (mapItemsCache != null) {
            mapItemsCache.clear();
        }
    }



    public void feedbackClicked(View view) {

        Intent i = new Intent(this, FeedbackActivity.class);
        UserProfile user = UserProfile.sharedInstance();
        i.putExtra("Email", user.getUsername());
        // Puts the Android codename and the version text shown on screen into the prefilled
        // question. It relies on onCreate having filled appVersionText.
        i.putExtra("Question",String.format("(Android " + Build.VERSION.CODENAME + " Version " + appVersionText.getText() + ")"));
        i.putExtra("UserName",user.getDisplayName());
        i.putExtra("formular","Feedback zur canua App");
        startActivity(i);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the authenticator's request is handled. Success refreshes the EFB section, cancel
        // shows a toast, and any other result code is ignored.
        if (requestCode == AddAuthenticatorActivity.authRequestCode) {
            switch (resultCode) {
                case RESULT_OK:
                    refreshEfbSection();
                    break;
                case RESULT_CANCELED:
                    Toast.makeText(getApplicationContext(), R.string.cant_link_efb, Toast.LENGTH_LONG).show();
                    break;
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        pushCheckBox = findViewById(R.id.pushSwitch);
        setupCheckBox(pushCheckBox);

        autoUpdateCheckBox = findViewById(R.id.autoUpdateSwitch);
        setupCheckBox(autoUpdateCheckBox);

        offlineCheckBox = findViewById(R.id.offlineSwitch2);
        setupCheckBox(offlineCheckBox);

        altitudeCheckBox = findViewById(R.id.altitudeSwitch);
        setupCheckBox(altitudeCheckBox);

        locationSettingsCheckBox = findViewById(R.id.checkLocationSettingsSwitch);
        setupCheckBox(locationSettingsCheckBox);

        networkLocationCheckBox = findViewById(R.id.enableNetworkLocation);
        setupCheckBox(networkLocationCheckBox);

        appVersionText = (TextView)findViewById(R.id.appVersionText);
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
            // Shows the version name with the version code in parentheses, for example "2.3 (45)".
            // If the package lookup fails, the text stays empty.
            String versionNumber= String.format("%s (%d)",pinfo.versionName, pinfo.versionCode);
            appVersionText.setText(versionNumber);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Runs here and again in onResume, so the section is built twice when the screen first
        // opens.
        refreshEfbSection();

        Toolbar toolbar = (Toolbar)findViewById(R.id.settingsToolbar);

        setSupportActionBar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected turns into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setSupportActionBar(toolbar);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on each return, for example after logging in on another screen.
        refreshEfbSection();
    }

}
