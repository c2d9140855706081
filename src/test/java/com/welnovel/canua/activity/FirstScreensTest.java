/*
 * Drives the app's first screens end to end under Robolectric against RiverServer. Each test opens
 * real activities, clicks their views or calls their click handlers, and checks the next started
 * intent, result codes, what the server received and what the singletons hold afterwards. The
 * helpers build on ServerTest: open creates and shows an activity, started takes the last intent
 * it launched, screen shortens its class name, and signInAs runs the server's login redirect
 * through UserProfile. The base classes reset the app singletons after each test and wait for map
 * timers to settle.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.welnovel.canua.R;
import com.welnovel.canua.ServerTest;
import com.welnovel.canua.adapter.CardAdapter;
import com.welnovel.canua.cache.MapItemsCache;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.custom.RiverTrackOverlay;
import com.welnovel.canua.helpers.StoragePaths;
import com.welnovel.canua.model.MenuItem2;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.UserProfile;
import com.welnovel.canua.model2.TrackObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/** The start and the first screens, driven through their views against the stand-in server. */
public class FirstScreensTest extends ServerTest {

    /**
     * Grants both storage permissions before every test, so screens that use the Documents folders
     * run as on a device where the user has allowed them.
     */
    @Before
    public void storageAllowed() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(app(), cls));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the following start;
     * the assertion turns "nothing started" into a clear failure message.
     */
    private static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        return intent;
    }

    /**
     * Turns a short class name such as ".activity.LoginActivity" into "LoginActivity";
     * getShortClassName is relative to the package, hence the leading dot.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getShortClassName().replace(".activity.", "");
    }

    /**
     * The one-element array is a flag the lambda can set; await runs the main looper, where the
     * login answer arrives, until the callback has set it.
     */
    private static void signInAs(String username) throws Exception {
        final boolean[] done = new boolean[1];
        UserProfile.sharedInstance().login(Uri.parse(signIn(username)), () -> done[0] = true);
        await(() -> done[0]);
    }

    @Test
    public void launchOpensSignInRegisterAndLater() {
        LaunchActivity launch = open(LaunchActivity.class);
        // The launch screen's ViewPager holds five pages.
        assertEquals(5, ((ViewPager) launch.findViewById(R.id.container)).getAdapter().getCount());

        launch.findViewById(R.id.registerButton).performClick();
        Intent register = started(launch);
        assertEquals("LoginActivity", screen(register));
        assertEquals("Registrieren", register.getStringExtra("barTitle"));
        // The register screen's address starts with the server URL set by ServerTest, which shows
        // the app takes its server from the "server" setting.
        assertEquals(server.url() + "/register", register.getStringExtra("uri"));

        launch.findViewById(R.id.anmeldenButton).performClick();
        assertEquals(server.url() + "/login/email", started(launch).getStringExtra("uri"));

        // The handler is called directly with a null view; signing in later starts the home screen
        // and leaves the launch screen open.
        launch.anmeldenLaterClicked(null);
        assertEquals("TourenActivity", screen(started(launch)));
        assertFalse(launch.isFinishing());
    }

    @Test
    public void launchOfflineOnlyTellsAndWithATokenGoesHome() {
        // Offline, sign-in is refused: no screen starts and a toast explains why.
        app().setOffline(true);
        LaunchActivity launch = open(LaunchActivity.class);
        launch.findViewById(R.id.anmeldenButton).performClick();
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertEquals("Sie sind offline. Anmelden ist nur online möglich.", ShadowToast.getTextOfLatestToast());

        // With a stored access token, the launch screen starts home at once and finishes itself.
        UserProfile.sharedInstance().setAccessToken("token");
        LaunchActivity again = open(LaunchActivity.class);
        assertEquals("TourenActivity", screen(started(again)));
        assertTrue(again.isFinishing());
    }

    @Test
    public void signInFromThePageStoresTheUserAndGoesHome() throws Exception {
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class, new Intent(app(), LoginActivity.class)
                .putExtra("barTitle", "Anmelden").putExtra("uri", server.url() + "/login/email")).setup().visible();
        LoginActivity login = page.get();
        assertEquals("Anmelden", ((TextView) login.findViewById(R.id.barTitle)).getText().toString());
        WebView webView = login.findViewById(R.id.webView);
        // the page is there again when the user comes back from another app
        page.pause().resume();
        assertFalse(shadowOf(webView).wasDestroyCalled());
        assertEquals(server.url() + "/login/email", shadowOf(webView).getLastLoadedUrl());

        String callback = signIn("dora@kanu.example");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        assertEquals("TourenActivity", screen(started(login)));
        assertEquals("dora@kanu.example", UserProfile.sharedInstance().getUsername());
        // The efb name arrives in a later server answer on the main looper, so the test waits for
        // the screen to finish before checking RESULT_OK and that name.
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("dora@kanu.example", UserProfile.sharedInstance().getEfbName());

        // a sign-in that brings no efb id ends the screen too
        LoginActivity social = open(LoginActivity.class, login.getIntent());
        WebView socialView = social.findViewById(R.id.webView);
        // This callback carries its own token and user name but no efb id; the screen still
        // finishes with RESULT_OK without waiting for the looper.
        shadowOf(socialView).getWebViewClient().shouldOverrideUrlLoading(socialView, "tourapp-login://login?access_token=t2&username=Fritz");
        assertTrue(social.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(social).getResultCode());
    }

    @Test
    public void efbAccountIsLinkedFromTheSettings() throws Exception {
        signInAs("emil@kanu.example");
        // An efb id of "0" and no efb name put the profile in the unlinked state that the settings
        // screen offers to link.
        UserProfile.sharedInstance().setEfbId("0");
        UserProfile.sharedInstance().setEfbName(null);
        SettingsActivity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.efbAuthLink).performClick();
        Intent link = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("AddAuthenticatorActivity", screen(link));

        ActivityController<AddAuthenticatorActivity> authPage = Robolectric.buildActivity(AddAuthenticatorActivity.class, link).setup().visible();
        AddAuthenticatorActivity auth = authPage.get();
        WebView webView = auth.findViewById(R.id.webView);
        authPage.pause().resume();
        assertFalse(shadowOf(webView).wasDestroyCalled());
        // The linking page answers with a redirect; reading its Location header without following
        // it gives the callback the WebView would have been sent to.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        await(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

        // receiveResult hands the linking screen's RESULT_OK back to settings by hand, and
        // settings then shows the linked efb name.
        shadowOf(settings).receiveResult(link, Activity.RESULT_OK, null);
        assertEquals("emil@kanu.example", ((TextView) settings.findViewById(R.id.efbUserName)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.efbUserName).getVisibility());
    }

    @Test
    public void homeShowsFreeToursAndTheStoryAndNavigates() throws Exception {
        TourenActivity home = open(TourenActivity.class);
        RecyclerView cards = home.findViewById(R.id.touren_recycler_view);
        // The cards come from a server answer, so the test waits until both are there: the free
        // tour and the story.
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 2);
        // Without measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 2000);
        assertNotNull("the free tour shows its cover", ((ImageView) cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.backgroundImage)).getDrawable());
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        Intent tour = started(home);
        assertEquals("HtmlViewActivity", screen(tour));
        assertEquals("file:///android_asset/tours/havel/obere-havel/index/index.html", tour.getStringExtra("string_params"));
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardView).performClick();
        Intent story = started(home);
        assertEquals(Intent.ACTION_VIEW, story.getAction());
        // The story opens in a browser, either through a URL that wraps the encoded ad page
        // address or directly on the server.
        assertTrue(story.getDataString().contains(Uri.encode(server.url() + "/ads/page")) || story.getDataString().contains(server.url()));
        // a wide ad picture that is not too high fills its card, cropped
        MenuItem2.Builder wide = new MenuItem2.Builder(app());
        // An 800 by 300 bitmap is wide and low, the case in which the card shows the picture with
        // CENTER_CROP.
        wide.setImageBitmap(Bitmap.createBitmap(800, 300, Bitmap.Config.ARGB_8888));
        CardAdapter adapter = new CardAdapter(app(), Collections.singletonList(wide.build()));
        RecyclerView.ViewHolder card = adapter.onCreateViewHolder(new FrameLayout(app()), 0);
        adapter.onBindViewHolder(card, 0);
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) card.itemView.findViewById(R.id.backgroundImage)).getScaleType());
        // a forward item made with the application's context opens the browser too
        new MenuItem2.Builder(app()).setForward("tour").build().getClickListener().onClick(null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());

        ListView drawer = home.findViewById(R.id.lv_activity_main_nav_list);
        // Drawer positions 0, 2 and 4 open the map legend, the settings and sign-out; sign-out
        // clears the token and returns to the launch screen.
        drawer.performItemClick(null, 0, 0);
        assertEquals("file:///android_asset/html/kartenlegende.html", started(home).getStringExtra("string_params"));
        drawer.performItemClick(null, 2, 2);
        assertEquals("SettingsActivity", screen(started(home)));
        UserProfile.sharedInstance().setAccessToken("token");
        drawer.performItemClick(null, 4, 4);
        assertEquals("LaunchActivity", screen(started(home)));
        assertFalse(UserProfile.sharedInstance().hasAccessToken());

        home.findViewById(R.id.mapButton).performClick();
        assertEquals("PlanningActivity", screen(started(home)));
        home.findViewById(R.id.bottom_menu_feed).performClick();
        assertEquals("TrackingSettingActivity", screen(started(home)));
        home.findViewById(R.id.bottom_menu_account).performClick();
        assertEquals("MyToursActivity", screen(started(home)));
    }

    @Test
    public void settingsAreKeptAndOfflineHoldsAfterARestart() throws Exception {
        signInAs("fritz@kanu.example");
        SettingsActivity settings = open(SettingsActivity.class);
        // Five switches are turned on and the location-settings check off, then read back from a
        // newly opened screen to show that each change was stored.
        int[] boxes = {R.id.pushSwitch, R.id.autoUpdateSwitch, R.id.altitudeSwitch, R.id.enableNetworkLocation, R.id.offlineSwitch2};
        for (int id : boxes) {
            ((CheckBox) settings.findViewById(id)).setChecked(true);
        }
        ((CheckBox) settings.findViewById(R.id.checkLocationSettingsSwitch)).setChecked(false);
        // The offline switch takes effect as soon as it is checked, not only after a restart.
        assertTrue("offline at once", app().isOffline());
        assertEquals("1.8.3 (61)", ((TextView) settings.findViewById(R.id.appVersionText)).getText().toString());
        assertEquals("fritz@kanu.example", ((TextView) settings.findViewById(R.id.loginProviderUserName)).getText().toString());

        SettingsActivity again = open(SettingsActivity.class);
        for (int id : boxes) {
            assertTrue(((CheckBox) again.findViewById(id)).isChecked());
        }
        assertFalse(((CheckBox) again.findViewById(R.id.checkLocationSettingsSwitch)).isChecked());

        // Clearing the singletons and running the application's onCreate again acts like a process
        // restart, so offline mode and network location must come back from stored preferences.
        clearSingletons();
        app().setOffline(false);
        app().onCreate();
        assertTrue("offline after a restart", app().isOffline());
        assertTrue(SharedPrefs.getInstance().isEnableNetworkLocation());

        again.feedbackClicked(null);
        Intent feedback = started(again);
        assertEquals("FeedbackActivity", screen(feedback));
        assertEquals("fritz@kanu.example", feedback.getStringExtra("Email"));
    }

    @Test
    public void clearCacheEmptiesBothCaches() throws Exception {
        // Loading the description of water 4 from the server stores it in PersistentCache under
        // "RiverDescription_4". putOverlay then adds an overlay kept by MapItemsCache, and the
        // clear-cache handler must empty both.
        MapItemsCache mapCache = new MapItemsCache(app(), null);
        final boolean[] loaded = new boolean[1];
        mapCache.getRiverDescription(4, info -> loaded[0] = true);
        await(() -> loaded[0]);
        mapCache.putOverlay(4, 12, new RiverTrackOverlay(new Gson().fromJson("{wh_id:'4',trackpoints:{latitudes:[53.0,53.1],"
                + "longitudes:[13.0,13.1]},bbox:{minLat:53.0,minLon:13.0,maxLat:53.1,maxLon:13.1}}", TrackObject.class), 12));
        assertNotNull(mapCache.getOverlay(4, 12));
        open(SettingsActivity.class).clearCache(null);
        assertNull(PersistentCache.getInstance().getWaterInfo("RiverDescription_4"));
        assertNull(mapCache.getOverlay(4, 12));
    }

    /**
     * Fills a feedback form with the given question and email plus fixed details and river 4, then
     * presses the send action; the caller checks whether a dialog, a sent result or a failure
     * followed.
     */
    private FeedbackActivity feedback(String question, String email) {
        FeedbackActivity form = open(FeedbackActivity.class, new Intent(app(), FeedbackActivity.class)
                .putExtra("Question", question).putExtra("Email", email).putExtra("UserName", "Gerda")
                .putExtra("formular", "Feedback zur canua App").putExtra("riverId", 4));
        ((EditText) form.findViewById(R.id.detail_edit)).setText("Die Schleuse ist gesperrt.");
        shadowOf(form).clickMenuItem(R.id.action_user);
        return form;
    }

    @Test
    public void feedbackIsCheckedAndSent() throws Exception {
        // An empty question, and then an email without "@", each show an error dialog and send
        // nothing, as the server's empty feedback list shows.
        FeedbackActivity noQuestion = feedback("", "gerda@kanu.example");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(noQuestion.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        feedback("Schleuse", "gerda-kanu.example");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.feedback().isEmpty());

        FeedbackActivity sent = feedback("Schleuse", "gerda@kanu.example");
        await(sent::isFinishing);
        // 101 is the form's result after a successful send and 102 after a failed upload. The
        // server records the posted fields, including wh_id "4" from the riverId extra.
        assertEquals(101, shadowOf(sent).getResultCode());
        Map<String, String> fields = server.feedback().get(0);
        assertEquals("Schleuse", fields.get("question"));
        assertEquals("Die Schleuse ist gesperrt.", fields.get("details"));
        assertEquals("gerda@kanu.example", fields.get("email"));
        assertEquals("4", fields.get("wh_id"));
        assertEquals("Feedback zur canua App", fields.get("formular"));

        // The failure switch is reset in finally, so a failed assertion does not leave the static
        // server refusing feedback in later tests of the class.
        server.setFailFeedback(true);
        try {
            FeedbackActivity failed = feedback("Schleuse", "gerda@kanu.example");
            await(failed::isFinishing);
            assertEquals(102, shadowOf(failed).getResultCode());
        } finally {
            server.setFailFeedback(false);
        }
    }

    /**
     * Starts a user track in the persistent cache and adds three GPS fixes one second apart at
     * latitudes 53.300, 53.299 and 53.298, the state an interrupted recording leaves behind.
     */
    private static void leaveTrack() {
        PersistentCache cache = PersistentCache.getInstance();
        cache.startUserTrack();
        for (int i = 0; i < 3; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(53.30 - i * 0.001);
            fix.setLongitude(12.97);
            fix.setTime(1000 + i * 1000L);
            cache.addTrackPoint(1, fix);
        }
    }

    @Test
    public void trackLeftByACrashIsStoredKeptOrDropped() throws Exception {
        leaveTrack();
        // On opening, the home screen finds the left-over track and asks for a decision with
        // startActivityForResult.
        TourenActivity home = open(TourenActivity.class);
        Intent recover = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("RecoverTrackAfterCrashActivity", screen(recover));

        RecoverTrackAfterCrashActivity dialog = open(RecoverTrackAfterCrashActivity.class, recover);
        String first = ((TextView) dialog.findViewById(R.id.autoRecoveryTextView)).getText().toString();
        // The dialog starts its countdown at 60 seconds.
        assertTrue(first, first.contains("60"));
        // Two real seconds pass, so that the looper time await moves along with the wall clock is
        // at least one countdown step later.
        Thread.sleep(2100);
        // the countdown reads Robolectric's clock, which await moves on: any count below 60 shows it ran
        await(() -> ((TextView) dialog.findViewById(R.id.autoRecoveryTextView)).getText().toString().matches(".*In [1-5]?\\d Sekunden.*"));
        dialog.continueTrackButtonClicked(null);
        // Result code 2 means continue the track; the home screen's handling of 2, 1 and 0 is then
        // checked in turn through receiveResult.
        assertEquals(2, shadowOf(dialog).getResultCode());

        // Code 2 keeps the track in the cache. Code 1 writes it to a temporary GPX file, opens
        // TrackResultActivity with it and removes it from the cache.
        shadowOf(home).receiveResult(recover, 2, null);
        assertTrue(PersistentCache.getInstance().refreshTrackExists());
        shadowOf(home).receiveResult(recover, 1, null);
        Intent result = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("TrackResultActivity", screen(result));
        Bundle bundle = result.getBundleExtra("bundle");
        assertEquals("TourenActivity", bundle.getString("Caller"));
        assertTrue(new File(bundle.getString("GPXTempFile")).exists());
        assertFalse(PersistentCache.getInstance().refreshTrackExists());

        // A new track is left behind, and code 0 drops it from the cache.
        leaveTrack();
        shadowOf(home).receiveResult(recover, 0, null);
        assertFalse(PersistentCache.getInstance().refreshTrackExists());
    }

    @Test
    public void locationConcernsShowTheModeAndAnswer() {
        // Each screen reads the location mode written to the secure settings before it opens and
        // shows the matching group: off, sensors only, or high accuracy, which shows the
        // battery-saving group.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        ShowLocationConcernsActivity off = open(ShowLocationConcernsActivity.class);
        assertEquals(View.VISIBLE, off.findViewById(R.id.LocationModeOffGroup).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.LocationModeBatterySavingGroup).getVisibility());
        off.btnContinueWithConcerns(null);
        // The screen answers 101 for continuing despite the concern, 102 for cancel, and 100 when
        // there is nothing to warn about.
        assertEquals(101, shadowOf(off).getResultCode());

        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        ShowLocationConcernsActivity sensors = open(ShowLocationConcernsActivity.class);
        assertEquals(View.VISIBLE, sensors.findViewById(R.id.LocationModeSensorsOnlyGroup).getVisibility());
        sensors.btnCancelClicked(null);
        assertEquals(102, shadowOf(sensors).getResultCode());

        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        ShowLocationConcernsActivity battery = open(ShowLocationConcernsActivity.class);
        assertEquals(View.VISIBLE, battery.findViewById(R.id.LocationModeBatterySavingGroup).getVisibility());
        // Once the app is exempt from battery optimisation, high-accuracy mode raises no concern,
        // and the screen finishes by itself with 100.
        shadowOf(app().getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        ShowLocationConcernsActivity exempt = open(ShowLocationConcernsActivity.class);
        assertTrue(exempt.isFinishing());
        assertEquals(100, shadowOf(exempt).getResultCode());
    }

    /**
     * Writes a minimal GPX file with a metadata name, length and duration, and sets its modified
     * time so that files have a defined order.
     */
    private static File gpx(String dir, String name, String title, long modified) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<gpx><metadata><name>" + title + "</name><extensions><length>1200</length>"
                + "<duration>900</duration></extensions></metadata></gpx>").getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void myToursListsNewestFirstAndOpensThem() throws Exception {
        gpx(StoragePaths.getTrackDirectory(), "20200501_1000.gpx", "Alte Tour", 1000000L);
        File newer = gpx(StoragePaths.getTrackDirectory(), "20200601_1000.gpx", "Neue Tour", 2000000L);
        // The newer file is rewritten with start and end dates so its item shows a date range;
        // setLastModified is repeated because the write replaced the time.
        Files.write(newer.toPath(), ("<gpx><metadata><name>Neue Tour</name><startDate>2020-06-21T10:00:00Z</startDate>"
                + "<endDate>2020-06-21T11:00:00Z</endDate><extensions><length>1200</length><duration>900</duration>"
                + "</extensions></metadata></gpx>").getBytes(StandardCharsets.UTF_8));
        newer.setLastModified(2000000L);
        gpx(StoragePaths.getRoutePlanDirectory(), "20200701_1000.gpx", "Havel ab km 0.4", 3000000L);
        MyToursActivity tours = open(MyToursActivity.class);
        RecyclerView tracks = tours.findViewById(R.id.myTracksView);
        tracks.measure(0, 0);
        tracks.layout(0, 0, 480, 800);
        View newest = tracks.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Neue Tour", ((TextView) newest.findViewById(R.id.trackName)).getText().toString());
        // The start date is shown as day.month.year, so 2020-06-21 appears as 21.06.2020.
        assertTrue(((TextView) newest.findViewById(R.id.trackFromToView)).getText().toString().startsWith("21.06.2020 "));
        newest.performClick();
        Intent result = shadowOf(tours).getNextStartedActivityForResult().intent;
        assertEquals("TrackResultActivity", screen(result));
        // The bundle carries only the file name, not the full path.
        assertEquals("20200601_1000.gpx", result.getBundleExtra("bundle").getString("GPXFile"));

        RecyclerView routes = tours.findViewById(R.id.myRoutesView);
        routes.measure(0, 0);
        routes.layout(0, 0, 480, 800);
        // A route item opens the planning screen with the route's file name, not the result
        // screen.
        routes.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent planning = started(tours);
        assertEquals("PlanningActivity", screen(planning));
        assertEquals("20200701_1000.gpx", planning.getBundleExtra("bundle").getString("GPXFile"));
    }

    @Test
    public void gpxFileFromAnotherAppIsImportedAndShown() throws Exception {
        // The file lies in the app's cache folder, outside the import folder, as one sent from
        // another app would.
        File outside = gpx(app().getCacheDir().getPath(), "Havel.gpx", "Havel", 1000L);
        OpenGPXfile open = open(OpenGPXfile.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside)));
        Intent view = shadowOf(open).getNextStartedActivityForResult().intent;
        assertEquals("TrackViewActivity", screen(view));
        File imported = new File(StoragePaths.getImportPath(), "Havel.gpx");
        // Opening copies the file into the import folder under its own name and passes the copy's
        // path to TrackViewActivity, and the copy keeps the original content.
        assertEquals(imported.getPath(), view.getStringExtra("GPXFile"));
        assertTrue(new String(Files.readAllBytes(imported.toPath()), StandardCharsets.UTF_8).contains("<name>Havel</name>"));
    }
}
