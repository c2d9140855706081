/*
 * Robolectric tests that drive GPS tracking from the settings screen through the recording service
 * to the tracking, result and track view screens. Before each test, phone() grants the
 * permissions, reports a battery that is not plugged in, creates one RealLocationService and
 * routes bindService to it. Commands sent with startService wait in the shadow application until
 * deliverCommands passes them to onStartCommand. Each simulated GPS position first moves the main
 * looper and a private clock on by 3 s, so the service sees positions 3 s apart. After each test,
 * stopService resets the service's static state by reflection so the next test starts idle.
 */
package com.welnovel.canua.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.welnovel.canua.R;
import com.welnovel.canua.ServerTest;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.custom.MapOverlayManager;
import com.welnovel.canua.custom.RealLocationService;
import com.welnovel.canua.custom.TrackStatistics;
import com.welnovel.canua.fragments.MapViewFragment;
import com.welnovel.canua.helpers.StoragePaths;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.UserProfile;
import com.welnovel.gpx.FastGpxScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** GPS tracking: settings, the recording service fed with fixes along the Havel, and the result. */
public class TrackingTest extends ServerTest {

    // points of the Havel between Wesenberg and Priepert, about 400 m apart
    private static final double[][] HAVEL = {{53.2825, 12.9665}, {53.2791, 12.9699}, {53.2757, 12.9733},
            {53.2723, 12.9766}, {53.2689, 12.9800}, {53.2655, 12.9834}, {53.2621, 12.9868}};

    /**
     * Created anew for each test in phone(); Robolectric only records startService intents, so
     * this instance gets its commands from deliverCommands.
     */
    private RealLocationService service;
    /**
     * Time in ms for the next simulated position; each position adds 3000 first, so they carry
     * 3001, 6001, 9001 and so on.
     */
    private long clock = 1;

    @Before
    public void phone() {
        // Lets the permission checks pass; locationPermissionIsAskedWithItsExplanation denies fine
        // location again after this.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // EXTRA_PLUGGED 0 means no external power, which is what makes the power warning popup
        // show in powerWarningCanBeHiddenForGood.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Only onCreate runs here; onStartCommand comes later through deliverCommands.
        service = Robolectric.buildService(RealLocationService.class).create().get();
        // Any bind to this component gets this instance's binder, so the screens talk to the same
        // service that the test feeds.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), RealLocationService.class), service.onBind(null));
    }

    @After
    public void stopService() throws Exception {
        service.onDestroy();
        // trackingState and lastLocation are static and outlive the destroyed instance; without
        // resetting them the next test would begin with the old state and last position. The raw
        // Enum cast lets valueOf work with a type known only at run time.
        Field state = RealLocationService.class.getDeclaredField("trackingState");
        state.setAccessible(true);
        state.set(null, Enum.valueOf((Class<Enum>) state.getType(), "TRACKING_IDLE"));
        Field last = RealLocationService.class.getDeclaredField("lastLocation");
        last.setAccessible(true);
        last.set(null, null);
    }

    /** Hands the commands that the app sent with startService to the running service, as Android does. */
    private void deliverCommands() {
        // getNextStartedService removes each intent it returns, so every command is delivered once
        // and a later call delivers only newer ones.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    private static LocationManager locationManager() {
        return app().getSystemService(LocationManager.class);
    }

    /** A GPS fix, as the location manager gives it. */
    private void fix(double[] point, float accuracy) {
        // Builds one GPS position at the given point and accuracy, 2.5 m/s fast, and feeds it to
        // the location listeners.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        location.setAccuracy(accuracy);
        location.setSpeed(2.5f);
        // Pre-increment, so the time grows before it is stored.
        location.setTime(clock += 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the updates come every 2 s at most
        // Set after the idle so that the elapsed realtime matches the clock that the idle just
        // moved on.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Reaches only listeners registered with the location manager, which is why startRecording
        // waits for one.
        shadowOf(locationManager()).simulateLocation(location);
    }

    /**
     * Starts tracking and blocks until the service has registered a location listener; positions
     * sent before that would reach nobody.
     */
    private void startRecording() throws Exception {
        RealLocationService.startTracking(app());
        deliverCommands();
        await(() -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void settingsAreSavedAndStartGoesThroughTheConcerns() throws Exception {
        // Without a login the start button shows a dialog and sends no command; with an access
        // token it sends StartTracking and opens the concerns screen, whose answer opens the
        // tracking screen with the concerns and voice flags set.
        TrackingSettingActivity settings = open(TrackingSettingActivity.class, new Intent(app(), TrackingSettingActivity.class));
        ((SwitchCompat) settings.findViewById(R.id.voice_switch)).setChecked(true);
        ((SwitchCompat) settings.findViewById(R.id.display_switch)).setChecked(true);
        // The display switch is saved as soon as it is checked, with no save button.
        assertTrue(SharedPrefs.getInstance().isDisplayAlwaysOn());
        RadioButton oneKm = settings.findViewById(R.id.one_km);
        oneKm.setChecked(true);
        // The background's current state shows whether the checked radio button is drawn on the
        // main colour.
        assertEquals("the white label of the chosen interval stands on the main colour", app().getColor(R.color.hauptfarbe),
                ((ColorDrawable) oneKm.getBackground().getCurrent()).getColor());
        // The intervals are saved as a zero-based index, so 1 km is stored as 3.
        assertEquals("1 km is the fourth interval", 3, app().getSharedPreferences("com.welnovel.canua", 0).getInt("notification_interval", -1));

        settings.findViewById(R.id.tracking_start_button).performClick();
        assertTrue("without a login the dialog asks to register", ShadowDialog.getLatestDialog().isShowing());
        // Null means the refused start sent no command to the service.
        assertNull(shadowOf(app()).getNextStartedService());

        // A token alone is enough here for the start button to count the user as logged in.
        UserProfile.sharedInstance().setAccessToken("token");
        settings.findViewById(R.id.tracking_start_button).performClick();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals("StartTracking", started.getAction());
        // With the location check left on, the start first opens the concerns screen for a result.
        Intent concerns = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ShowLocationConcernsActivity.class.getName(), concerns.getComponent().getClassName());
        // Answers the concerns screen with result code 101, after which the settings screen goes
        // on to the tracking screen.
        shadowOf(settings).receiveResult(concerns, 101, new Intent());
        Intent tracking = shadowOf(settings).getNextStartedActivity();
        assertEquals(TrackingStartActivity.class.getName(), tracking.getComponent().getClassName());
        assertTrue(tracking.getBooleanExtra("startTrackingWithConcerns", false));
        assertTrue(tracking.getBooleanExtra("isVoiceOn", false));
    }

    @Test
    public void startWithoutTheLocationCheckOpensTheTrackingScreen() {
        ((CheckBox) open(SettingsActivity.class, new Intent(app(), SettingsActivity.class)).findViewById(R.id.checkLocationSettingsSwitch)).setChecked(false);
        UserProfile.sharedInstance().setAccessToken("token");
        TrackingSettingActivity settings = open(TrackingSettingActivity.class, new Intent(app(), TrackingSettingActivity.class));
        settings.findViewById(R.id.tracking_start_button).performClick();
        assertEquals("StartTracking", shadowOf(app()).getNextStartedService().getAction());
        assertEquals(TrackingStartActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationPermissionIsAskedWithItsExplanation() {
        // Takes back fine location, so that opening the settings screen starts with the
        // explanation dialog.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingSettingActivity settings = open(TrackingSettingActivity.class, new Intent(app(), TrackingSettingActivity.class));
        androidx.appcompat.app.AlertDialog explanation = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        // Only the positive answer to the explanation goes on to the system permission request.
        clickYes();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // 777 is the request code the settings screen uses for this request, and
        // onRequestPermissionsResult below answers with the same code.
        assertEquals(777, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Hands the screen a refusal directly, as the system would after the user says no.
        settings.onRequestPermissionsResult(777, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // A new showing dialog, not the first one, proves the refusal got its own explanation.
        assertTrue("the refusal is explained", ShadowDialog.getLatestDialog() != explanation && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serviceRecordsTheFilteredFixesInTheForeground() throws Exception {
        startRecording();
        // A foreground notification must exist as soon as recording starts.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        fix(HAVEL[0], 10);
        fix(HAVEL[1], 10);
        fix(new double[]{53.27912, 12.96992}, 10);   // 2 m: inside half the accuracy, dropped
        fix(HAVEL[2], 10);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Waits for notification 789 to show a length of 8xx m: three kept positions are two steps
        // of about 440 m, so the service's distance counts the first position too.
        await(() -> shadowOf(shadowOf(notifications).getNotification(789)).getContentText().toString().contains("Länge: 8"));
        // Two steps of about 440 m each, with 90 m of slack for the rounded coordinates.
        assertEquals(2 * 440, RealLocationService.getDistance(), 90);
        assertTrue(shadowOf(shadowOf(notifications).getNotification(789)).getContentText().toString().startsWith("Dauer: "));

        final List<String> files = new ArrayList<>();
        final List<TrackStatistics> stats = new ArrayList<>();
        // files.get(0) is read right after this call, so the test expects onComplete to have run
        // before loadUserTrack returns.
        PersistentCache.getInstance().loadUserTrack(new PersistentCache.TrackCallback() {
            public void onProgress(int total, int current) { }
            public void onComplete(String gpxFile, TrackStatistics statistics) { files.add(gpxFile); stats.add(statistics); }
        });
        FastGpxScanner scanner = new FastGpxScanner();
        scanner.scan(files.get(0), false);
        int points = 0;
        for (List<?> segment : scanner.getTracks()) {
            points += segment.size();
        }
        // HAVEL[1] and HAVEL[2] remain: HAVEL[0] is the skipped first position and the 2 m
        // position was dropped.
        assertEquals("the first fix after the start is skipped", 2, points);
        // With HAVEL[0] skipped, the stored track is a single step of about 440 m, half of the 880
        // m that the service counted.
        assertEquals(440, stats.get(0).getTotalDistance(), 50);
        // The north bound is HAVEL[1], not HAVEL[0], which lies further north, because the skipped
        // position is not in the stored track.
        assertEquals(HAVEL[1][0], stats.get(0).boundingBox.getLatNorth(), 1e-6);
    }

    /**
     * Opens a new TrackingStartActivity on each call, so a second call shows the screen as it
     * opens again.
     */
    private TrackingStartActivity trackingScreen() {
        return open(TrackingStartActivity.class, new Intent(app(), TrackingStartActivity.class));
    }

    /**
     * Copies the overlay list before reading it, since the map may change its overlays meanwhile;
     * every overlay is cast to CacheKeyProvider.
     */
    private static List<String> keys(MapViewFragment map) {
        List<String> keys = new ArrayList<>();
        for (Overlay overlay : new ArrayList<>(map.getMapView().getOverlays())) {
            keys.add(((MapOverlayManager.CacheKeyProvider) overlay).getCacheKey());
        }
        return keys;
    }

    @Test
    public void trackingScreenShowsTheFixesTheTrackAndThePowerWarning() throws Exception {
        startRecording();
        TrackingStartActivity screen = trackingScreen();
        MapViewFragment map = (MapViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        for (int i = 0; i < 4; i++) {
            // Four positions with 8 m accuracy, so none falls inside half the accuracy of the one
            // before.
            fix(HAVEL[i], 8);
        }
        // 1320 m is three steps of about 440 m: unlike the stored track, the screen's distance
        // counts all four positions.
        await(() -> keys(map).contains("UserTrackOverlay_1")
                && ((TextView) screen.findViewById(R.id.distanceToDestination)).getText().toString().equals("Dist: 1320 m"));
        // 2.5 m/s times 3.6 is 9.0 km/h, shown with a decimal comma.
        assertEquals("9,0 km/h", ((TextView) screen.findViewById(R.id.currentSpeed)).getText().toString());
        await(() -> screen.findViewById(R.id.gpsSignal).getVisibility() == View.VISIBLE);
        String time = ((TextView) screen.findViewById(R.id.travelTime)).getText().toString();
        // The travel time is a whole number of seconds or minutes in German, singular or plural.
        assertTrue(time, time.matches("\\d+ (Sekunden?|Minuten)"));
        assertEquals(View.GONE, screen.findViewById(R.id.NoPosGroup).getVisibility());

        // Turns on following the current position, so the next position should move the map.
        screen.centerMapToCurrentPosition(screen.findViewById(R.id.centerMapButton));
        fix(HAVEL[5], 8);
        // 1e-4 degrees of latitude is about 11 m, so the map must be centred on HAVEL[5].
        await(() -> Math.abs(map.getMapView().getMapCenter().getLatitude() - HAVEL[5][0]) < 1e-4);
    }

    @Test
    public void powerWarningCanBeHiddenForGood() throws Exception {
        startRecording();
        trackingScreen();
        // The warning shows because phone() reported a battery that is not plugged in.
        CheckBox hide = findPopupView(R.id.hideWarningCheckBox);   // not charging: the warning shows
        hide.setChecked(true);
        findPopupView(R.id.okButton).performClick();
        assertTrue(SharedPrefs.getInstance().isHideNoExternalPowerWarning());
        // Opening the screen again makes it read the saved setting.
        trackingScreen();
        // popupView returns null where findPopupView would fail, which lets this check that no
        // popup shows.
        assertNull("hidden for good", popupView(R.id.hideWarningCheckBox));
    }

    /** Answers the dialog that shows now with its positive button. */
    private static void clickYes() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted, so the next dialog or command exists before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of a window that shows now, such as a popup. */
    private static <T extends View> T popupView(int id) {
        // Runs posted work first, so popups shown in the meantime are attached.
        shadowOf(Looper.getMainLooper()).idle();
        // Searches every window, not only the activity's, since popups sit in windows of their
        // own; views found in windows no longer attached are skipped.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            T found = window.findViewById(id);
            if (found != null && window.isAttachedToWindow()) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T findPopupView(int id) {
        T view = popupView(id);
        assertNotNull("no window shows view " + id, view);
        return view;
    }

    /** Pause on the running controls, confirmed: the pause popup shows. */
    private void pause(TrackingStartActivity screen) throws Exception {
        // The button handler is called directly with a null view, as the other handlers in these
        // tests are.
        screen.trackingPauseButtonClick(null);
        clickYes();
        // Pause reaches the service as a command, so it must be delivered before isPaused can turn
        // true.
        deliverCommands();
        await(RealLocationService::isPaused);
    }

    /**
     * Reads the static tracking state by reflection and returns its enum constant name, such as
     * TRACKING_IDLE.
     */
    private static String state() throws Exception {
        Field state = RealLocationService.class.getDeclaredField("trackingState");
        state.setAccessible(true);
        return ((Enum<?>) state.get(null)).name();
    }

    @Test
    public void pauseContinueAndStopMakeSegmentsAndOpenTheResult() throws Exception {
        startRecording();
        TrackingStartActivity screen = trackingScreen();
        for (int i = 0; i < 3; i++) {
            fix(HAVEL[i], 8);
        }
        // Three positions give two steps of about 440 m, so more than 800 m shows that both were
        // counted.
        await(() -> RealLocationService.getDistance() > 800);

        pause(screen);
        findPopupView(R.id.continueTrackingButton).performClick();
        // Continue is a command too and needs delivering before the service resumes.
        deliverCommands();
        await(() -> !RealLocationService.isPaused());
        for (int i = 3; i < 6; i++) {
            fix(HAVEL[i], 8);
        }
        // Six positions give five steps of about 440 m, about 2200 m, so more than 2000 m means
        // the positions after the pause count as well.
        await(() -> RealLocationService.getDistance() > 2000);

        pause(screen);
        findPopupView(R.id.stopTrackingButton).performClick();
        deliverCommands();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // After the stop the service must be idle, its notification gone and its location listener
        // removed.
        await(() -> state().equals("TRACKING_IDLE") && shadowOf(notifications).getNotification(789) == null
                && shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        double length = RealLocationService.getDistance();
        // Sent while no listener is left, so the distance must stay exactly the same.
        fix(HAVEL[6], 8);
        assertEquals("no fix is recorded after the stop", length, RealLocationService.getDistance(), 0);
        Intent result = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TrackResultActivity.class.getName(), result.getComponent().getClassName());
        Bundle bundle = result.getBundleExtra("bundle");
        assertEquals("TrackingStartActivity", bundle.getString("Caller"));
        FastGpxScanner scanner = new FastGpxScanner();
        scanner.scan(bundle.getString("GPXTempFile"), false);
        List<Integer> sizes = new ArrayList<>();
        for (List<?> segment : scanner.getTracks()) {
            // Empty segments are left out, so only segments with points are compared.
            if (!segment.isEmpty()) {
                sizes.add(segment.size());
            }
        }
        // First segment HAVEL[1] and HAVEL[2], since the first position after the start is
        // skipped; second segment HAVEL[3] to HAVEL[5], with none skipped after continuing.
        assertEquals("one segment before the pause, one after", "[2, 3]", sizes.toString());
        // 2200 m is five steps of about 440 m, HAVEL[0] to HAVEL[5], so the length counts the
        // skipped first position and the step across the pause.
        assertEquals(2200, bundle.getDouble("trackLength"), 100);
    }

    @Test
    public void stopWithoutFixesOnlyTells() throws Exception {
        startRecording();
        TrackingStartActivity screen = trackingScreen();
        pause(screen);
        findPopupView(R.id.stopTrackingButton).performClick();
        // With no positions recorded, the stop only shows this toast and closes the screen,
        // opening no result screen.
        assertEquals("Es wurden keine Trackingpositionen aufgezeichnet.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void momentsPutPicturesIntoThePhotoFolder() throws Exception {
        // Registers a camera activity, so that the capture intent resolves and the photo popup can
        // start it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        startRecording();
        TrackingStartActivity screen = trackingScreen();
        screen.cameraButtonClicked(null);
        findPopupView(R.id.takePictureButton).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo address must come from the app's file provider, so the camera app can write to
        // it.
        assertEquals("com.welnovel.canua.fileprovider", output.getAuthority());
        // the camera app writes the photo into the file behind that address
        File photo = new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // Three bytes are enough; only the file's presence matters to the copy that follows.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // An OK result makes the screen copy the photo into the public photo folder.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Canua/Canua Pictures");
        // Exactly one file, the copied photo.
        assertEquals(1, pictures.list().length);

        screen.cameraButtonClicked(null);
        findPopupView(R.id.selectPhotoButton).performClick();
        Intent select = shadowOf(screen).getNextStartedActivity();
        // The select button only starts SelectPictureActivity; the picker has to be built from
        // that intent to follow the flow on.
        SelectPictureActivity picker = Robolectric.buildActivity(SelectPictureActivity.class, select).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://com.example.gallery/images/havel.jpg");
        // The content resolver returns these bytes for the picked address, standing in for the
        // gallery.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{4, 5}));
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(picker.isFinishing());
        // The copy keeps the last path segment of the picked address as its name.
        assertTrue(new File(pictures, "havel.jpg").exists());
    }

    /**
     * A GPX file with all seven HAVEL points in one segment, a name, bounds and length and
     * duration extensions.
     */
    private static String gpx() {
        StringBuilder points = new StringBuilder();
        for (double[] p : HAVEL) {
            points.append("<trkpt lat=\"").append(p[0]).append("\" lon=\"").append(p[1]).append("\"></trkpt>");
        }
        // The bounds are the smallest and largest latitude and longitude among the HAVEL points.
        return "<gpx><metadata><name>Havel</name><bounds minlat=\"53.2621\" minlon=\"12.9665\" maxlat=\"53.2825\" maxlon=\"12.9868\"></bounds>"
                + "<extensions><length>2640</length><duration>1200</duration></extensions></metadata>"
                + "<trk><trkseg>" + points + "</trkseg></trk></gpx>";
    }

    /**
     * Builds the intent that the tracking screen or the tour list sends to TrackResultActivity:
     * delete is allowed only for MyToursActivity, save only for the others.
     */
    private static Intent result(String caller, String fileKey, String file) {
        Bundle bundle = new Bundle();
        bundle.putString("Caller", caller);
        bundle.putBoolean("AllowTrackDelete", caller.equals("MyToursActivity"));
        bundle.putBoolean("AllowTrackSave", !caller.equals("MyToursActivity"));
        bundle.putString(fileKey, file);
        // The same 2640 m and 1200 s as in the GPX metadata.
        bundle.putDouble("trackLength", 2640);
        bundle.putLong("trackDuration", 1200);
        return new Intent(app(), TrackResultActivity.class).putExtra("bundle", bundle);
    }

    @Test
    public void trackResultSavesSendsAndUploads() throws Exception {
        File temp = new File(app().getCacheDir(), "temp.gpx");
        Files.write(temp.toPath(), gpx().getBytes(StandardCharsets.UTF_8));
        TrackResultActivity result = open(TrackResultActivity.class, result("TrackingStartActivity", "GPXTempFile", temp.getPath()));
        // 2640 m is shown as 2,64 km, with a decimal comma.
        assertTrue(((TextView) result.findViewById(R.id.trackMeasuresTextView)).getText().toString().contains("2,64 km"));

        result.saveTrack(null);   // as a tap on the map saves, before the Save button
        result.saveTrack(result.findViewById(R.id.saveTrackButton));
        String[] saved = new File(StoragePaths.getTrackDirectory()).list();
        assertNotNull(saved);
        boolean gpx = false, png = false;
        for (String name : saved) {
            gpx |= name.endsWith(".gpx");
            // The picture must have content, not just exist.
            png |= name.endsWith(".png") && new File(StoragePaths.getTrackDirectory(), name).length() > 0;
        }
        assertTrue(gpx && png);

        result.sendTrackByEmail(null);
        Intent mail = shadowOf(result).getNextStartedActivity();
        // The mail intent may come wrapped in a chooser, so the inner intent is taken out when it
        // is.
        if (Intent.ACTION_CHOOSER.equals(mail.getAction())) {
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welnovel.canua.fileprovider", attachments.get(0).getAuthority());

        result.sendTrackToEfbClicked(null);
        // Without a login, sending shows an information popup in place of an upload.
        assertNotNull("without a login there is no upload", findPopupView(R.id.popup_efb_info_text));

        final boolean[] loggedIn = new boolean[1];
        // Logs in through ServerTest's sign-in address and waits for the callback before sending.
        UserProfile.sharedInstance().login(Uri.parse(signIn("hanna@kanu.example")), () -> loggedIn[0] = true);
        await(() -> loggedIn[0]);
        // Counted first, so that earlier uploads to the server do not count.
        int before = server.uploads().size();
        result.sendTrackToEfbClicked(null);
        await(() -> server.uploads().size() == before + 1);
        // The uploaded file must be the track's GPX, which carries the name Havel.
        assertTrue(new String(Files.readAllBytes(server.uploads().get(before).toPath()), StandardCharsets.UTF_8).contains("<name>Havel</name>"));
    }

    @Test
    public void trackFromMyToursIsDeleted() throws Exception {
        // The directory may not exist yet, hence mkdirs below.
        File track = new File(StoragePaths.getTrackDirectory(), "20200601_1000.gpx");
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), gpx().getBytes(StandardCharsets.UTF_8));
        File image = new File(track.getParentFile(), "20200601_1000.png");   // saved beside it
        Files.write(image.toPath(), new byte[]{1});
        // From the tour list the file is passed by name only, under GPXFile, and found within the
        // track directory.
        TrackResultActivity result = open(TrackResultActivity.class, result("MyToursActivity", "GPXFile", track.getName()));
        result.deleteTrack(null);
        // Deleting asks first; only the positive answer removes the files.
        clickYes();
        assertFalse(track.exists() || image.exists());
        // 11 is the result code the screen must return after a delete.
        assertEquals(11, shadowOf(result).getResultCode());
    }

    @Test
    public void trackViewShowsTheFileZoomedToIt() throws Exception {
        File file = new File(app().getCacheDir(), "havel.gpx");
        Files.write(file.toPath(), gpx().getBytes(StandardCharsets.UTF_8));
        TrackViewActivity view = open(TrackViewActivity.class, new Intent(app(), TrackViewActivity.class).putExtra("GPXFile", file.getPath()));
        MapViewFragment map = (MapViewFragment) view.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // Moves the map away first, so that the screen has to zoom to the file by itself.
        map.getMapView().getController().setZoom(12);
        map.getMapView().getController().setCenter(new GeoPoint(53.0, 12.0));
        // UserTrackOverlay_0 is the file's track; the hidden progress group shows that loading has
        // ended.
        await(() -> keys(map).contains("UserTrackOverlay_0") && view.findViewById(R.id.progressGroup).getVisibility() == View.GONE);
        // 53.2723 is the middle of the bounds, (53.2621 + 53.2825) / 2.
        assertEquals(53.2723, map.getMapView().getMapCenter().getLatitude(), 0.01);
        // the refresh after a move to the Müritz keeps the file's track once
        map.getMapView().getController().setCenter(new GeoPoint(53.47, 12.695));
        // RiverTrack_12 appears once the map has refreshed at the new position.
        await(() -> keys(map).contains("RiverTrack_12"));
        // The key list is the message, so a failure shows every overlay on the map.
        assertEquals(keys(map).toString(), 1, Collections.frequency(keys(map), "UserTrackOverlay_0"));
    }
}
