/*
 * Shows the live tracking screen while a bound location service records a paddling track. onStart
 * binds the service. Once connected, the activity registers itself as track listener and draws the
 * current track on the map fragment. While resumed, a handler loop reads elapsed time, speed,
 * distance and last fix from the service's static getters every 200 ms and refreshes the info
 * panel. Pause and stop go through confirmation popups. Stopping lets the persistent cache write
 * the track with a progress bar and then opens the result screen, whose result code 10 closes this
 * one. mapViewFragment is used by the connection callback and most handlers, so registerFragment
 * must have run before them.
 */
package com.welnovel.canua.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welnovel.canua.R;
import com.welnovel.canua.RiverObjectIcons;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.custom.AddMomentPopup;
import com.welnovel.canua.custom.NoExternalPowerPopup;
import com.welnovel.canua.custom.PauseTrackPopup;
import com.welnovel.canua.custom.RealLocationService;
import com.welnovel.canua.custom.TrackStatistics;
import com.welnovel.canua.custom.UserTrackOverlay;
import com.welnovel.canua.custom.ZoomSegments;
import com.welnovel.canua.helpers.CameraHelper;
import com.welnovel.canua.helpers.InfoFormatter;
import com.welnovel.canua.helpers.LocationHelper;
import com.welnovel.canua.helpers.TrackFormatter;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.canua.model2.BoundingBox;
import com.welnovel.canua.fragments.MapViewFragment;

import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Acts both as the service's track listener, receiving position updates, and as the map fragment's
 * interaction listener, receiving river and place selections and button clicks.
 */
public class TrackingStartActivity extends AppCompatActivity implements RealLocationService.TrackingListener, MapViewFragment.MapInteractionListener {
    /**
     * Holds this activity, set in onCreate; it is cast back to the activity type for the popups
     * and the permission request.
     */
    private Context context;
    private AppCompatActivity activity;
    private CameraHelper photoCapture = null;
    private AddMomentPopup pictureDialog;
    /**
     * Null means no pause popup has been built yet; updateRunningControls uses this to decide
     * between opening the popup and restoring the running controls.
     */
    PauseTrackPopup trackingControlDialog = null;
    private GoogleApiClient locationClient = null;

    private MapViewFragment mapViewFragment;
    /**
     * Turned on by the center button; any touch on the map turns it off again, so manual panning
     * is not undone by the next position update.
     */
    private boolean followUser;	// should the map be centered to user location

    private LinearLayout includeLayout;
    private RelativeLayout infoLayout;
    private RelativeLayout runningControlLayout;
    private LinearLayout saveTrackLayout;
    private TextView exportStatusText;
    private ProgressBar exportStatusProgressBar;
    private TextView travelTimeText;
    private TextView currentSpeedText;
    private TextView distanceText;

    private LinearLayout noPosGroup;
    private TextView noPosText;
    private TextView noPosDurationText;
    private ImageView gpsSignalImage;

    private RiverObjectIcons iconProvider;
    private LinearLayout riverPointInfoLayout;
    private ImageView riverObjectIcon;
    private TextView riverObjectTitle;
    private TextView riverObjectDescription;
    private ImageButton infoButton;

    /**
     * Only valid after onServiceConnected; code that calls into it checks isServiceBound first.
     */
    RealLocationService locationService;
    boolean isServiceBound = false;
    boolean isSavingTrack = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            RealLocationService.LocalBinder binder = (RealLocationService.LocalBinder)iBinder;
            locationService = binder.getService();
            // Registers for onLocationUpdated callbacks; onStop removes the listener again before
            // unbinding.
            locationService.setTrackListener(TrackingStartActivity.this);

            // Draws the track recorded so far right away, so the map is not empty until the next
            // position arrives.
            ZoomSegments segments = locationService.getCurrentTrack();
            mapViewFragment.updateRiverOverlays(segments);
            mapViewFragment.enterRouteMode();

            isServiceBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            isServiceBound = false;
        }
    };

    /**
     * Static, so they are shared by every instance of this activity; isResumed gates the refresh
     * loop and all location callbacks.
     */
    private static PowerManager.WakeLock wakeLock;
    private static boolean isResumed;

    private Handler handler = new Handler();
    /**
     * Reschedules itself only while isResumed is true, so once onPause clears the flag the next
     * run ends the loop; onResume posts it again.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isResumed) {
                String txt = TrackFormatter.formatDuration(RealLocationService.getElapsedSeconds());
                travelTimeText.setText(txt);
                double speed = RealLocationService.getSpeed();
                updateSpeed(speed);
                updateGpsSignal(RealLocationService.getLastLocation());
                String distanceTxt = TrackFormatter.formatDistance(RealLocationService.getDistance());
                showDistance(distanceTxt);
                // 200 ms gives about five refreshes per second.
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Negative speed is treated as unknown and shows a placeholder. Otherwise m/s becomes km/h
     * with one decimal in German format, e.g. 2.5 m/s × 3.6 = 9.0, shown as "9,0 km/h".
     */
    private void updateSpeed(double speed) {
        String txt;

        if (speed >= 0) {
            // from m / s to km / h
            speed = speed * 3.6;
            txt = String.format(Locale.GERMANY, "%.1f km/h", speed);
        }
        else
            txt = "--.- Km/h";

        currentSpeedText.setText(txt);
    }

    /**
     * The panel starts hidden; tapping it calls onRouteChosen(null), which hides it again and
     * restores the info layout.
     */
    private void setupRiverPointInfo(LinearLayout layout) {
        layout.setVisibility(View.GONE);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRouteChosen(null);
            }
        });

        riverObjectIcon = layout.findViewById(R.id.riverObjectIcon);
        riverObjectTitle = layout.findViewById(R.id.riverObjectTitle);
        riverObjectDescription = layout.findViewById(R.id.riverObjectDescription);
        infoButton = layout.findViewById(R.id.infoButton);
    }

    private void showDistance(String distance) {
        String txt = String.format("Dist: %s", distance);
        distanceText.setText(txt);
    }

    /**
     * collapse or restore the info layout above the map.
     * @param hidden true to collapse the layout to zero height
     */
    private void setInfoLayoutHidden(boolean hidden) {
        // Collapses by height instead of visibility; returns silently if the layout has no such
        // view.
        ViewGroup infoGroup = (ViewGroup) findViewById(R.id.infoLayout);
        if (infoGroup == null)
            return;
        ViewGroup.LayoutParams params = infoGroup.getLayoutParams();
        params.height = hidden ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        infoGroup.setLayoutParams(params);
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns the last battery intent
     * without subscribing. Only AC and USB count as charging; unplugged or any other source gives
     * false.
     */
    private boolean isCharging(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * copy an image file to the a destination folder.
     * @param sourcePath the file to copy
     * @param destinationFolder the folder where to copy the source file
     * @return the path to the newly created file, or null when the copy failed
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private String copyImageToFolder(String sourcePath, String destinationFolder) {
        // First tries the original file name; on a name clash it appends a counter and a .jpg
        // extension, e.g. IMG.jpg exists, so IMG_1.jpg is tried, then IMG_2.jpg, until a free name
        // is found.
        String srcFilename = new File(sourcePath).getName();
        File pictureFolder = new File(destinationFolder);
        if (!pictureFolder.exists())
            pictureFolder.mkdirs();
        int counter = 0;
        String destPath;
        do {
            if (counter == 0)
                destPath = String.format("%s/%s", destinationFolder, srcFilename);
            else {
                String srcWithoutExtension = srcFilename.substring(0, srcFilename.lastIndexOf("."));
                destPath = String.format("%s/%s_%d.jpg", destinationFolder, srcWithoutExtension, counter);
            }
            counter++;
        } while (new File(destPath).exists());
        // copyFile deletes the source after copying, so this is a move; null means the copy failed
        // and the source is left in place.
        return copyFile(sourcePath, destPath) ? destPath : null;
    }

    /**
     * Works as a move. The source is deleted only after the whole copy has finished. If an
     * exception occurs, it is logged, not thrown, the source file stays and the result is false.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private boolean copyFile(String sourcePath, String destPath) {
        try {
            new File(sourcePath).getName();
            // try-with-resources closes both streams before the source is deleted below, so the
            // destination is complete on disk first.
            try (InputStream in = new FileInputStream(sourcePath);
                 OutputStream out = new FileOutputStream(destPath)) {

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file; only the len bytes actually read are written
                // each pass.
                while ((len = in.read(buf)) != -1){
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            // delete original file
            new File(sourcePath).delete();
            return true;
        }
        catch(FileNotFoundException ex){
            Log.e("tag", ex.getMessage());
        }
        catch(Exception e){
            Log.e("tag", e.getMessage());
        }
        return false;
    }

    /**
     * Asks the media scanner to index the new file so it appears in gallery apps.
     */
    private void scanMediaFile(String path) {
        // scan index by new picture.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * release the wake lock, which prevents this application from automatic suspending.
     */
    private void releaseWakeLock() {
        // Releases only a lock still held and then drops the reference; onResume creates a new
        // lock each time.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void showBackDisabledMessage() {
        Toast.makeText(this, "Zurücktaste ist deaktiviert. Um das Tracking zu verlassen bitte Pause und dann Stop betätigen.", Toast.LENGTH_SHORT).show();
    }

    private void stopUpdates() {
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * The helper is created lazily and set back to null when a capture is cancelled or processed,
     * so each picture uses a fresh helper. onActivityResult forwards request 101 only while one
     * exists.
     */
    private void takePicture() {
        if (photoCapture == null)
            photoCapture = new CameraHelper(this);

        // check / request CAMERA permission
        if (photoCapture.requestCameraPermission()) {
            CameraHelper.CameraCallback callback = new CameraHelper.CameraCallback() {
                @Override
                public void onCancelled() {
                    photoCapture = null;
                }

                @Override
                public void onPictureTaken(Bitmap bmp, String imagePath) {
                    // Pictures are moved out of the helper's path into a Canua folder under the
                    // public Documents directory.
                    File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    File directory = new File(sdCard, "Canua/Canua Pictures");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    // copy image to directory
                    String newPath = copyImageToFolder(imagePath, directory.getAbsolutePath());
                    // scan index by new picture.
                    if (newPath != null)
                        scanMediaFile(newPath);
                    // finished processing
                    photoCapture = null;
                }
            };
            photoCapture.startCapture(callback);
        }
    }

    /**
     * Runs when the window regains focus while the service is paused. The first time, the running
     * controls are hidden and the pause popup is built. On a later call with the popup already
     * built, the controls are shown again.
     */
    private void updateRunningControls() {
        runningControlLayout.setVisibility(View.GONE);
        mapViewFragment.setSearchUnfocused(true);

        if (trackingControlDialog != null) {
            // we are here, because user already presses the pause button! now reenable the original controls
            runningControlLayout.setVisibility(View.VISIBLE);
            mapViewFragment.setSearchUnfocused(false);
        } else {
            // Continuing resumes the service and restores the controls; stopping runs the same
            // path as the stop button.
            trackingControlDialog = new PauseTrackPopup((TrackingStartActivity) context, context, new PauseTrackPopup.PauseListener() {
                @Override
                public void onContinueTracking() {
                    RealLocationService.resumeTracking(getApplicationContext());
                    runningControlLayout.setVisibility(View.VISIBLE);
                    mapViewFragment.setSearchUnfocused(false);

                    // locationService is only usable while bound, so without a binding the track
                    // is not redrawn here.
                    if (isServiceBound) {
                        // update gpx track
                        ZoomSegments segments = locationService.getCurrentTrack();
                        mapViewFragment.updateRiverOverlays(segments);
                    }
                }

                @Override
                public void onStopTracking() {
                    trackingStopButtonClick(null);
                }
            });
        }
    }

    /**
     * report GPS signal to user
     * @param location the current location
     */
    public void updateGpsSignal(Location location) {
        // Skips all work unless resumed. With no fix at all, it shows the level 0 icon and a "no
        // position" message.
        if (!isResumed)
            return;

        if (location == null) {
            noPosGroup.setVisibility(View.VISIBLE);
            String imageName = String.format("gps_level_%d", 0);
            int resId = getResources().getIdentifier(imageName, "drawable", getPackageName());
            gpsSignalImage.setImageResource(resId);
            noPosText.setText("Keine Position");
            noPosDurationText.setText("bisher empfangen");
            return;
        }

        // Both times are in whole seconds, so the 15-minute limit below is 900 s. A stale fix
        // shows the message but leaves the icon as it was.
        long timeLocation = location.getTime() / 1000;
        long timeCurrent = System.currentTimeMillis() / 1000;

        // more than 15 min no gps signal
        if (timeCurrent - timeLocation > 15 * 60) {
            noPosGroup.setVisibility(View.VISIBLE);
            noPosText.setText("Keine Position empfangen");
            noPosDurationText.setText("");
        }
        else {
            noPosGroup.setVisibility(View.GONE);
            gpsSignalImage.setVisibility(View.VISIBLE);

            /*
                +--------------+-----------+--------------+
                | accuracy (m) | gps_level | signal image |
                +--------------+-----------+--------------+
                | 0 - 15       | 4         | ▁▃▅▇       |
                | 15 - 25      | 3         | ▁▃▅_       |
                | 25 - 35      | 2         | ▁▃▁_       |
                | 35 - 60      | 1         | ▁▁▁_       |
                | > 60         | 0         | ▁__▁       |
                +--------------+-----------+--------------+
             */

            float accuracy = location.getAccuracy();
            int gps_level;

            // Upper bounds are inclusive: 15.0 m gives level 4, 15.1 m gives level 3, and 61 m
            // gives level 0.
            if (accuracy <= 15.0f)
                gps_level = 4;
            else if (accuracy <= 25.0f)
                gps_level = 3;
            else if (accuracy <= 35.0f)
                gps_level = 2;
            else if (accuracy <= 60.0f)
                gps_level = 1;
            else
                gps_level = 0;

            // The icon is looked up by name, e.g. level 3 gives drawable "gps_level_3".
            String imageName = String.format("gps_level_%d", gps_level);
            int resId = getResources().getIdentifier(imageName, "drawable", getPackageName());
	        gpsSignalImage.setImageResource(resId);
        }
    }

    @Override
    public void onRiverSelected(Warehouse river) {
        // Request code 1 is handled in onActivityResult, which zooms the map to the river if the
        // detail screen returns result code 1.
        Intent intent = new Intent(this, RiverDetailActivity.class);
        intent.putExtra("riverName", river);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRouteChosen(final Place selectedPlace) {
        // Acts as a toggle: a null place, a place of type 2000, or any selection while the panel
        // is already open closes the panel and restores the info layout instead of showing the new
        // place.
        if (selectedPlace == null || selectedPlace.getType() == 2000 || riverPointInfoLayout.getVisibility() == View.VISIBLE) {
            riverPointInfoLayout.setVisibility(View.GONE);
            setInfoLayoutHidden(false);
            return;
        }

        setInfoLayoutHidden(true);
        riverPointInfoLayout.setVisibility(View.VISIBLE);

        String title = InfoFormatter.stripMarkup(selectedPlace.getName());
        String type = InfoFormatter.formatPlaceName(selectedPlace);
        // One decimal of the river kilometre in the default locale, e.g. 12.34 gives "km 12.3"
        // followed by the formatted type name.
        String subTitle = String.format("km %.1f %s", selectedPlace.getPosKm(), type);
        int typeId = selectedPlace.getType();
        final Drawable icon = iconProvider.largeIcon(typeId);

        riverObjectTitle.setText(title);
        riverObjectDescription.setText(subTitle);
        riverObjectIcon.setImageDrawable(icon);

        // The listener is replaced on every selection so it always opens the details for the place
        // now shown.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TrackingStartActivity.this, RiverObjectDetailsActivity.class);
                intent.putExtra("riverObject", selectedPlace);
                startActivityForResult(intent, 12234);
            }
        });
    }

    @Override
    public void onLocationUpdate(org.osmdroid.events.ScrollEvent loc) {
    }

    @Override
    public void onLocationUpdated(GeoPoint loc, ZoomSegments segments) {
        // location update received
        if (isResumed) {
            mapViewFragment.updateRiverOverlays(segments);
            mapViewFragment.centerMap(loc, followUser);
        }
    }

    @Override
    public void registerFragment(MapViewFragment fragment) {
        mapViewFragment = fragment;
        fragment.setSearchEnabled(false);
        fragment.setTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (followUser)
                    followUser = false;
                return false;
            }
        });
    }

    @Override
    public List<UserTrackOverlay> clearHighlights() {
        return null;
    }

    @Override
    public void openRouteSummary(View view) {
    }

    @SuppressWarnings("deprecation")
    public void cameraButtonClicked(View view) {

        // check permission for camera
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // request camera permission
            ActivityCompat.requestPermissions((AppCompatActivity) context, new String[] {Manifest.permission.CAMERA}, 555);
        }
        else {
            pictureDialog = new AddMomentPopup((TrackingStartActivity) context, context, new AddMomentPopup.AddMomentListener() {
                @Override
                public void onTakePicture() {
                    takePicture();
                }

                @Override
                public void onSelectPhoto() {
                    Intent intent = new Intent(context, SelectPictureActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onNoteAdded(String note) {
                }
            });
        }
    }

    @Override
    public void centerMapToCurrentPosition(View view) {
        if (isResumed) {
            final FloatingActionButton fButton = (FloatingActionButton) view;
            followUser = !followUser;
            if (followUser)
            {
                Location currentLocation = LocationHelper.getBestLocation(this, locationClient);

                if (currentLocation != null) {
                    GeoPoint userGeoPoint = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                    mapViewFragment.centerMap(userGeoPoint, true);
                }

                fButton.setImageResource(R.drawable.user_position_map_down);
                fButton.setActivated(true);
            }
            else {
                fButton.setImageResource(R.drawable.user_position_map);
                fButton.setActivated(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 1:
            case 12234:
                if (resultCode == 1) {
                    Bundle b = data.getExtras();
                    if (b != null) {
                        BoundingBox box = (BoundingBox) b.get("boundingBox");
                        int riverId = b.getInt("riverId");
                        mapViewFragment.zoomToRiver(riverId, box);
                    }
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    if (photoCapture != null) {
                        photoCapture.onActivityResult(resultCode, data);
                    }
                }
                break;
            case 8765:
                if (resultCode == 10) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // warn the user when the device is not connected to external power
        if (!isCharging(this) && !SharedPrefs.getInstance().isHideNoExternalPowerWarning()) {
            new NoExternalPowerPopup(this, this);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getIntent().getExtras();
        context = this;
        activity = this;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tracking_start);
        includeLayout = (LinearLayout) findViewById(R.id.include);
        saveTrackLayout = (LinearLayout) findViewById(R.id.saveTrackProgress);
        exportStatusText = (TextView) findViewById(R.id.exportStatusText);
        exportStatusProgressBar = (ProgressBar) findViewById(R.id.exportStatusProgressBar);
        saveTrackLayout.setVisibility(View.GONE);
        infoLayout = (RelativeLayout) findViewById(R.id.infoLayout);
        travelTimeText = (TextView) infoLayout.findViewById(R.id.travelTime);
        currentSpeedText = (TextView) infoLayout.findViewById(R.id.currentSpeed);
        distanceText = (TextView) infoLayout.findViewById(R.id.distanceToDestination);
        noPosGroup = (LinearLayout) findViewById(R.id.NoPosGroup);
        noPosText = (TextView) findViewById(R.id.NoPosTextView);
        noPosDurationText = (TextView) findViewById(R.id.NoPosDurationTextView);
        gpsSignalImage = (ImageView) findViewById(R.id.gpsSignal);
        gpsSignalImage.setVisibility(View.GONE);
        runningControlLayout = (RelativeLayout) findViewById(R.id.tracking_crtl_isrunning_layout);

        iconProvider = new RiverObjectIcons(this);
        riverPointInfoLayout = (LinearLayout) findViewById(R.id.riverpointinfo2);
        setupRiverPointInfo(riverPointInfoLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, RealLocationService.class);
        // Paired with the unbind in onStop; BIND_AUTO_CREATE starts the service if it is not
        // running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        Log.i("canua:TrackingStart", "onStart()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.i("canua:TrackingStart", "onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        Log.i("canua:TrackingStart", "onResume()");

        // With the always-on setting, the window keeps the screen on and a dim wake lock with a
        // 60-second timeout is taken. Without it, the flag is cleared.
        if (SharedPrefs.getInstance().isDisplayAlwaysOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "canua:TrackingStart");
            if (wakeLock != null) {
                Log.wtf("canua:TrackingStart", "acquire mScreenOnWakeLock");
                wakeLock.acquire(60 * 1000L /* 1 minutes */);
            }
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            wakeLock = null;
        }

        // A delay of 0 runs the first refresh on the next message loop pass.
        handler.postDelayed(updateRunnable, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag ends the refresh loop at its next tick and silences location and GPS
        // updates.
        isResumed = false;

        Log.i("canua:TrackingStart", "onPause()");

        releaseWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (isServiceBound) {
            // The listener is removed before unbinding so the service no longer calls into a
            // stopped activity.
            locationService.setTrackListener(null);
            unbindService(serviceConnection);
        }

        Log.i("canua:TrackingStart", "onStop()");
    }



    @Override
    public void onTrimMemory(int level) {
        Log.i("canua:TrackingStart",String.format("PlanningActivity::onTrimMemory(%d) was called", level));
        switch(level) {
            // Moderate pressure is ignored; every other listed level is passed to the map fragment
            // to free memory.
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                // release some memory
                mapViewFragment.handleTrimMemory(level);
                break;
            default:
                Log.i("canua:TrackingStart", String.format("Unknown level %d in onTrimMemory", level));
                break;
        }
    }

    @Override
    public void onDestroy() {
        Log.i("canua:TrackingStart", "onDestroy()");
        // Removes any pending refresh so the handler no longer holds the runnable after
        // destruction.
        stopUpdates();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (isResumed) {
            // Only a focus gain while resumed and paused updates the controls, e.g. when the pause
            // confirmation dialog closes.
            if (hasFocus && RealLocationService.isPaused()) {
                updateRunningControls();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The back key is consumed here and in onBackPressed, so tracking can only be left
            // through pause and then stop.
            case KeyEvent.KEYCODE_BACK:
                showBackDisabledMessage();
                return true; // consumes the event
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        showBackDisabledMessage();
    }

    /**
     * After confirmation, the service is paused and trackingControlDialog is reset to null, so
     * updateRunningControls builds a new pause popup.
     */
    public void trackingPauseButtonClick(View view) {
	new AlertDialog.Builder(context)
                .setTitle("Pause")
                .setMessage("Wollen Sie die Aufzeichnung pausieren?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        RealLocationService.pauseTracking(getApplicationContext());
                        trackingControlDialog = null;
                        updateRunningControls();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Only acts while resumed. It stops the service, then has the persistent cache write the user
     * track and report progress and completion through the callback.
     */
    public void trackingStopButtonClick(View view) {
        if (isResumed) {
            RealLocationService.stopTracking(getApplicationContext());

            PersistentCache pc = PersistentCache.getInstance();
            pc.loadUserTrack(new PersistentCache.TrackCallback() {
                @Override
                public void onProgress(final int max, final int progress) {
                    // Progress is posted to the UI thread. The first report swaps the info panel
                    // for the save progress panel, and later ones only move the bar.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (saveTrackLayout.getVisibility() != View.VISIBLE) {
                                saveTrackLayout.setVisibility(View.VISIBLE);
                                exportStatusText.setText("Track wird gespeichert");
                                exportStatusProgressBar.setProgress(0);
                                infoLayout.setVisibility(View.GONE);
                            }

                            exportStatusProgressBar.setMax(max);
                            exportStatusProgressBar.setProgress(progress);
                        }
                    });
                }

                @Override
                public void onComplete(String gpxName, TrackStatistics stats) {
                    // A null name means no track file was written, so the user is told and the
                    // screen closes.
                    if (gpxName != null) {
                        isSavingTrack = false;

                        // start the track analyze activity
                        Intent intent = new Intent(TrackingStartActivity.this, TrackResultActivity.class);
                        Bundle bundle = new Bundle();

                        bundle.putString("Caller", "TrackingStartActivity");
                        bundle.putBoolean("AllowTrackDelete", false);
                        bundle.putBoolean("AllowTrackSave", true);
                        bundle.putString("GPXTempFile", gpxName);
                        bundle.putParcelable("BoundingBox", stats.boundingBox);
                        // Length and duration come from the service's static getters after
                        // stopping, so they describe the finished track.
                        bundle.putDouble("trackLength", RealLocationService.getDistance());
                        bundle.putLong("trackDuration", RealLocationService.getElapsedSeconds());
                        intent.putExtra("bundle", bundle);

                        // Request 8765 is matched in onActivityResult, where result code 10
                        // finishes this activity.
                        startActivityForResult(intent, 8765);
                    }
                    else {
                        Log.e("canua:TrackingStart", "trackingStopButtonClick(): gpxPath is NULL????");
                        Toast.makeText(TrackingStartActivity.this, "Es wurden keine Trackingpositionen aufgezeichnet.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }
    }

}
