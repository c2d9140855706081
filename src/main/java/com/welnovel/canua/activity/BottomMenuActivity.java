/*
 * Base activity for screens that share a four-entry bottom menu. A subclass calls setupBottomMenu
 * with its own menu code (101 to 104) after its layout is set. That call looks up the four menu
 * views, highlights the current one and wires each click to navigateTo. navigateTo starts the
 * activity for the chosen code unless it is already the current screen, then finishes the current
 * screen unless it is the home screen (101), so home stays at the bottom of the back stack. Entry
 * 104 is guarded by a storage-permission check whose answer arrives in onRequestPermissionsResult
 * under request code 888.
 */
package com.welnovel.canua.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.welnovel.canua.R;
import com.welnovel.canua.fragments.MapViewFragment;

@SuppressLint("Registered")
public class BottomMenuActivity extends AppCompatActivity {
    private static final String TAG = "a";
    /**
     * Menu code of this screen, 0 until setupBottomMenu runs; navigateTo compares against it so
     * the current screen is never started again.
     */
    private int currentMenu = 0;
    private LinearLayout homeMenu;
    private LinearLayout collectionMenu;
    private LinearLayout feedMenu;
    private LinearLayout accountMenu;
    private Context context = this;

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Marks exactly one entry as selected; any code outside 101 to 104, such as the initial 0,
     * returns after clearing and leaves none selected. The menu views must already have been
     * looked up by setupBottomMenu, or clearHighlights dereferences null.
     */
    private void highlightMenu(int c) {
        clearHighlights();
        LinearLayout highlightMenu = null;
        switch (c) {
            case 101:
                highlightMenu = homeMenu;
                break;
            case 102:
                highlightMenu = collectionMenu;
                break;
            case 103:
                highlightMenu = feedMenu;
                break;
            case 104:
                highlightMenu = accountMenu;
                break;
            default:
                return;
        }
        highlightMenu.setSelected(true);
    }

    private void clearHighlights() {
        homeMenu.setSelected(false);
        collectionMenu.setSelected(false);
        feedMenu.setSelected(false);
        accountMenu.setSelected(false);
    }

    /**
     * Must run after the content view holding the four bottom_menu views is set, since
     * findViewById would otherwise return null and highlightMenu would fail on the first entry.
     */
    void setupBottomMenu(int currentMenu) {
        this.currentMenu = currentMenu;
        homeMenu = findViewById(R.id.bottom_menu_home);
        collectionMenu = findViewById(R.id.bottom_menu_collection);
        feedMenu = findViewById(R.id.bottom_menu_feed);
        accountMenu = findViewById(R.id.bottom_menu_account);

        highlightMenu(currentMenu);

        homeMenu.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                navigateTo(101);
            }
        });

        collectionMenu.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The collection entry only navigates when the MapViewFragment storage check
                // returns true; otherwise the tap does nothing here.
                if (MapViewFragment.checkStoragePermission(BottomMenuActivity.this)) {
                    navigateTo(102);
                }
            }
        });

        feedMenu.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                navigateTo(103);
            }
        });

        accountMenu.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                navigateTo(104);
            }
        });
    }

    protected void navigateTo(int destinationPage) {
        Intent intent;
        // The target is highlighted up front; the path that ends up not leaving, the denied
        // permission below, restores the highlight itself.
        highlightMenu(destinationPage);
        // doFinish is cleared whenever no activity is started, so tapping the current entry leaves
        // the screen open.
        boolean doFinish = true;
        switch (destinationPage) {
            case 101:
                if (currentMenu != 101) {
                    intent = TourenActivity.newIntent(context);
                    startActivity(intent);
                } else {
                    doFinish = false;
                }

                break;
            case 102:
                if (currentMenu != 102) {
                    intent = PlanningActivity.createIntent(context);
                    startActivity(intent);
                } else {
                    doFinish = false;
                }

                break;
            case 103:
                if (currentMenu != 103) {
                    intent = TrackingSettingActivity.createIntent(context);
                    startActivity(intent);
                } else {
                    doFinish = false;
                }
                break;
            case 104:
                if (currentMenu != 104) {
                    // Runtime permissions exist only from Android 6.0 (API 23); on older versions
                    // the check is skipped and navigation proceeds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // When a rationale should be shown, only a toast appears and no
                            // request is made; otherwise the system dialog is requested with code
                            // 888.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Toast.makeText(getApplicationContext(), "Um die gespeicherten Tracks anzuzeigen muß der Zugriff auf Dateien erteilt werden.", Toast.LENGTH_SHORT).show();
                            } else {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        888);
                            }
                            // Navigation is abandoned in both cases, so the highlight returns to
                            // this screen's own entry and neither finish nor the transition
                            // override runs.
                            highlightMenu(currentMenu);
                            return;
                        }
                    }
                    intent = MyToursActivity.createIntent(context);
                    startActivity(intent);
                } else {
                    doFinish = false;
                }
                break;
            default:
                doFinish = false;
        }
        // Home is never finished: going from 101 to 103 keeps home beneath, while going from 103
        // to 102 replaces the 103 screen.
        if (doFinish && currentMenu != 101) {
            finish();
        }
        // Zero for both animations switches screens without a transition; this also runs when
        // nothing was started.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Non-home screens finish after the default back handling, matching navigateTo, which
        // keeps only home on the stack.
        if (currentMenu != 101) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //Shows a hint when the read/write permission was not granted
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 888) {        // If request is cancelled, the result arrays are empty.
            // A cancelled request gives empty arrays, treated as a denial; only the first result
            // is read because one permission was requested.
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,R.string.MISSING_PERMISSION_READWRITE,Toast.LENGTH_SHORT).show();
            }
        }
    }

}
