/*
 * Exercises the planning map activity and the screens it starts under Robolectric, checking what
 * the map overlays, filter popover, river search, info panel, route planner and detail and summary
 * activities show, start or return. Each test opens a PlanningActivity and reaches the MapView
 * through its fragment. The keys and objectTypes helpers flatten the map's overlay list into cache
 * keys and river object types, so await can poll until asynchronous loads arrive. Route state
 * lives in the shared app().dataManager planner, so setRoute must choose a start before an end,
 * and later assertions read that same planner.
 */
package com.welnovel.canua.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welnovel.canua.R;
import com.welnovel.canua.ServerTest;
import com.welnovel.canua.custom.MapOverlayManager;
import com.welnovel.canua.custom.RiverObjectsOverlay;
import com.welnovel.canua.custom.WaypointMarker;
import com.welnovel.canua.custom.ZoomDependentMarker;
import com.welnovel.canua.fragments.MapViewFragment;
import com.welnovel.canua.helpers.StoragePaths;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.RoutePlanner;
import com.welnovel.canua.model.UserProfile;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.canua.model2.BoundingBox;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The planning map and the screens it opens, against the stand-in server. */
public class PlanningTest extends ServerTest {

    /**
     * Gson parses the single-quoted, unquoted-key JSON literals below because fromJson on a String
     * reads leniently; they become Place and Warehouse models.
     */
    private static final Gson GSON = new Gson();
    /**
     * All four places sit on water 4. START at km 0.4 and END at km 28.8 share that water, which
     * the end buttons require, and SCHLEUSE has type 7, the type the lock filter hides.
     */
    private static final String SCHLEUSE = "{obj_id:2004,wh_id:4,obj_name:'Schleuse Wesenberg',obj_type:7,pos_km:15.7,obj_lati:53.26964,obj_long:12.97993}";
    private static final String START = "{obj_id:2001,wh_id:4,obj_name:'Einsetzstelle Käbelicksee',obj_type:1,pos_km:0.4,obj_lati:53.40143,obj_long:13.01114}";
    private static final String END = "{obj_id:2009,wh_id:4,obj_name:'Aussetzstelle Fürstenberg',obj_type:2,pos_km:28.8,obj_lati:53.18833,obj_long:13.12}";
    /**
     * ZELTPLATZ carries address, phone and url fields but no email, so its details screen fills
     * some contact rows and leaves the email row collapsed.
     */
    private static final String ZELTPLATZ = "{obj_id:2003,wh_id:4,obj_name:'Zeltplatz Woblitz',obj_type:16,pos_km:13.0,obj_lati:53.29083,obj_long:12.97217,"
            + "obj_address:'Am Woblitzsee 1, 17255 Wesenberg',obj_phone:'039832 20000',obj_url:'www.zeltplatz-woblitz.example'}";

    /**
     * Runs before every test, since saving a route writes GPX and PNG files under the route plan
     * directory.
     */
    @Before
    public void storageAllowed() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static PlanningActivity planning() {
        return open(PlanningActivity.class, new Intent(app(), PlanningActivity.class));
    }

    private static MapViewFragment map(androidx.fragment.app.FragmentActivity activity) {
        // Returns null if no fragment is registered under R.id.mapFragment, so a later getMapView
        // call would throw.
        return (MapViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
    }

    private static List<String> keys(MapView mapView) {
        List<String> keys = new ArrayList<>();
        // Iterates over a copy so overlays added or removed during the loop cause no
        // ConcurrentModificationException; every overlay is cast to CacheKeyProvider, so one
        // without that interface throws ClassCastException.
        for (Overlay overlay : new ArrayList<>(mapView.getOverlays())) {
            keys.add(((MapOverlayManager.CacheKeyProvider) overlay).getCacheKey());
        }
        return keys;
    }

    private static List<Integer> objectTypes(MapView mapView) {
        List<Integer> types = new ArrayList<>();
        for (Overlay overlay : new ArrayList<>(mapView.getOverlays())) {
            // Only RiverObjectsOverlay instances contribute, and each item is cast to
            // ZoomDependentMarker to reach its Place type; an empty list therefore means no object
            // overlay holds items at the current zoom.
            if (overlay instanceof RiverObjectsOverlay) {
                RiverObjectsOverlay<?> objects = (RiverObjectsOverlay<?>) overlay;
                for (int i = 0; i < objects.size(); i++) {
                    types.add(((ZoomDependentMarker) objects.getItem(i)).getItem().getType());
                }
            }
        }
        return types;
    }

    private static void zoomTo(MapView mapView, int zoom) {
        // The centre 53.28, 12.97 lies between the Zeltplatz and Schleuse coordinates, so objects
        // on water 4 fall inside the visible area at each zoom used.
        mapView.getController().setZoom(zoom);
        mapView.getController().setCenter(new GeoPoint(53.28, 12.97));
    }

    private static Place place(String json) {
        return GSON.fromJson(json, Place.class);
    }

    @Test
    public void mapShowsTilesRiversAndObjectsByZoom() throws Exception {
        PlanningActivity activity = planning();
        MapView mapView = map(activity).getMapView();
        // For zoom 12, x 2197 and y 1329 the tile source must yield server.url() plus
        // /tiles/12/2197/1329.png, and opening that URL must report image/png.
        String tile = ((OnlineTileSourceBase) mapView.getTileProvider().getTileSource()).getTileURLString(new MapTile(12, 2197, 1329));
        assertEquals(server.url() + "/tiles/12/2197/1329.png", tile);
        HttpURLConnection tileRequest = (HttpURLConnection) new URL(tile).openConnection();
        assertEquals("image/png", tileRequest.getContentType());

        zoomTo(mapView, 12);
        // At zoom 12 the tracks of waters 4 and 7 load along with objects; type 7 is present but
        // type 23 is not yet.
        await(() -> keys(mapView).contains("RiverTrack_4") && keys(mapView).contains("RiverTrack_7") && !objectTypes(mapView).isEmpty());
        assertTrue(objectTypes(mapView).contains(7));
        assertFalse("bridges only from zoom 13", objectTypes(mapView).contains(23));

        zoomTo(mapView, 13);
        await(() -> objectTypes(mapView).contains(23));

        // Dropping to zoom 9 removes every river object, while the current-position overlay stays
        // on the map.
        zoomTo(mapView, 9);
        await(() -> !objectTypes(mapView).contains(23) && objectTypes(mapView).isEmpty());
        assertTrue(keys(mapView).contains("CurrentPositionIcon"));
    }

    @Test
    public void filtersHideTheirObjectsAndAreKept() throws Exception {
        PlanningActivity activity = planning();
        MapView mapView = map(activity).getMapView();
        zoomTo(mapView, 12);
        await(() -> objectTypes(mapView).contains(7));

        activity.findViewById(R.id.menuButton).performClick();
        LinearLayout filters = activity.findViewById(R.id.filterSelectView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popoverContainer).getVisibility());
        // The popover holds nine filter checkboxes; index 5 carries the lock group label and
        // starts checked.
        assertEquals(9, filters.getChildCount());
        CheckBox locks = (CheckBox) filters.getChildAt(5);
        assertEquals("Wehr, Schleuse, Fähre, Kraftwerk", locks.getText().toString());
        assertTrue(locks.isChecked());
        locks.setChecked(false);
        // Unchecking that box removes type 7 objects while other types stay, so each box hides
        // only its own group.
        await(() -> !objectTypes(mapView).contains(7) && !objectTypes(mapView).isEmpty());
        activity.findViewById(R.id.menuButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.popoverContainer).getVisibility());
        // Once a filter is off and the popover is closed, the menu button has a colour filter set.
        assertNotNull(((ImageButton) activity.findViewById(R.id.menuButton)).getColorFilter());

        // A fresh activity must still show box 5 unchecked and box 0 checked, so filter choices
        // outlive the activity instance.
        PlanningActivity again = planning();
        again.findViewById(R.id.menuButton).performClick();
        assertFalse(((CheckBox) ((LinearLayout) again.findViewById(R.id.filterSelectView)).getChildAt(5)).isChecked());
        assertTrue(((CheckBox) ((LinearLayout) again.findViewById(R.id.filterSelectView)).getChildAt(0)).isChecked());
    }

    @Test
    public void searchListsRiversAndOpensTheirDetails() throws Exception {
        PlanningActivity activity = planning();
        SearchView search = activity.findViewById(R.id.riverSearchView);
        search.setQuery("Mü", false);
        ListView results = activity.findViewById(R.id.riverSearchListView);
        // Two letters leave the adapter empty; with three letters, "Mür", the search returns two
        // rivers, Müritz first.
        assertEquals("fewer than three letters search nothing", 0, results.getAdapter().getCount());
        search.setQuery("Mür", false);
        await(() -> results.getAdapter().getCount() == 2);
        assertEquals("Müritz", ((Warehouse) results.getAdapter().getItem(0)).getName());
        // The row comes straight from getView with a null convertView; clicking its riverName view
        // starts RiverDetailActivity for a result, with the Warehouse as the serializable extra
        // "riverName".
        View row = results.getAdapter().getView(0, null, results);
        row.findViewById(R.id.riverName).performClick();
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RiverDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Müritz", ((Warehouse) details.getSerializableExtra("riverName")).getName());
    }

    @Test
    public void markerTapShowsThePlaceAndItsDetails() throws Exception {
        PlanningActivity activity = planning();
        // Passing a Place fills the info panel with its name, an icon and a description beginning
        // "km 15.7"; the regex accepts a comma or a point so the check holds under either decimal
        // locale.
        activity.onRouteChosen(place(SCHLEUSE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.riverpointinfo1).getVisibility());
        assertEquals("Schleuse Wesenberg", ((TextView) activity.findViewById(R.id.riverObjectTitle)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.riverObjectDescription)).getText().toString().matches("km 15[.,]7 .*"));
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.riverObjectIcon)).getDrawable());
        activity.findViewById(R.id.infoButton).performClick();
        Intent objectDetails = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RiverObjectDetailsActivity.class.getName(), objectDetails.getComponent().getClassName());

        // A null place hides the panel again.
        activity.onRouteChosen(null);
        assertEquals(View.GONE, activity.findViewById(R.id.riverpointinfo1).getVisibility());
        // A place of type 2000 on wh_id 4 is titled with the cached river name, so Havel is saved
        // to PersistentCache first; for it the start button is hidden and the info button opens
        // RiverDetailActivity.
        Warehouse havel = GSON.fromJson("{wh_id:4,edi_id:1,name:'Havel',nam_prio:1}", Warehouse.class);
        com.welnovel.canua.cache.PersistentCache.getInstance().saveWarehouses(java.util.Collections.singletonList(havel));
        activity.onRouteChosen(place("{wh_id:4,obj_type:2000,obj_name:'Fluss'}"));
        assertEquals("Havel", ((TextView) activity.findViewById(R.id.riverObjectTitle)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.routeStartbutton).getVisibility());
        activity.findViewById(R.id.infoButton).performClick();
        assertEquals(RiverDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * The end button stays disabled until a start on the same water exists. Clicking start
     * computes a partial route asynchronously, awaited through isNodeOnRoute(7), before END is
     * chosen, and hasActiveRoute then waits for the finished route in the shared planner.
     */
    private static void setRoute(PlanningActivity activity) throws Exception {
        RoutePlanner planner = app().dataManager;
        activity.onRouteChosen(place(START));
        assertFalse("END needs a start on the same water", activity.findViewById(R.id.routeEndButton).isEnabled());
        activity.findViewById(R.id.routeStartbutton).performClick();
        await(() -> planner.isNodeOnRoute(7));
        activity.onRouteChosen(place(END));
        assertTrue(activity.findViewById(R.id.routeEndButton).isEnabled());
        activity.findViewById(R.id.routeEndButton).performClick();
        await(planner::hasActiveRoute);
    }

    @Test
    public void startAndEndMakeARouteThatOpensItsSummary() throws Exception {
        PlanningActivity activity = planning();
        setRoute(activity);
        MapView mapView = map(activity).getMapView();
        // Once RouteOverlay_0 appears, exactly two WaypointMarker overlays must exist, one for
        // each chosen end.
        await(() -> keys(mapView).contains("RouteOverlay_0"));
        int markers = 0;
        for (Overlay overlay : mapView.getOverlays()) {
            markers += overlay instanceof WaypointMarker ? 1 : 0;
        }
        assertEquals(2, markers);

        // Without an access token the summary request shows a dialog; after a token is set, the
        // same call starts RouteSummaryActivity for a result.
        activity.openRouteSummary(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        UserProfile.sharedInstance().setAccessToken("token");
        activity.openRouteSummary(null);
        Intent summary = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RouteSummaryActivity.class.getName(), summary.getComponent().getClassName());

        // Returning result code 11 from the summary clears the planner's route and removes the
        // route overlay from the map.
        shadowOf(activity).receiveResult(summary, 11, null);
        assertNull(app().dataManager.getRoute());
        await(() -> !keys(mapView).contains("RouteOverlay_0"));
    }

    @Test
    public void riverDetailsShowTheRiverAndItsMapBox() throws Exception {
        planning();
        await(() -> com.welnovel.canua.cache.PersistentCache.getInstance().getWarehouse(1) != null);   // the map loads the river names
        Warehouse havel = GSON.fromJson("{wh_id:4,edi_id:1,name:'Havel',nam_prio:1}", Warehouse.class);
        RiverDetailActivity details = open(RiverDetailActivity.class, new Intent(app(), RiverDetailActivity.class).putExtra("riverName", havel));
        await(() -> ((LinearLayout) details.findViewById(R.id.riverObjectsLayout)).getChildCount() == 10);   // one section, nine objects
        await(() -> details.findViewById(R.id.showOnMapGroup).getVisibility() == View.VISIBLE);
        await(() -> details.findViewById(R.id.advertisingGroup).getVisibility() == View.VISIBLE);
        // Havel's data leaves the problems group hidden but shows the restrictions, parent river
        // and course groups.
        assertEquals("Havel", ((TextView) details.findViewById(R.id.riverNameTextView)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.riverDescriptionTextView)).getText().toString().startsWith("Obere Havel"));
        assertEquals(View.GONE, details.findViewById(R.id.problemsGroup).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.restrictionsGroup).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.showParentRiverGroup).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.verlaufGroup).getVisibility());

        // The map button sets result code 1 and a BoundingBox extra whose maximum latitude is
        // about 53.405, just north of START's 53.40143.
        details.findViewById(R.id.showOnMapButton).performClick();
        assertEquals(1, shadowOf(details).getResultCode());
        Intent result = shadowOf(details).getResultIntent();
        BoundingBox box = (BoundingBox) result.getExtras().get("boundingBox");
        assertEquals(53.405, box.getMaxLat(), 0.001);

        PlanningActivity activity = planning();
        MapView mapView = map(activity).getMapView();
        // Passing that intent to the fragment with request code 12234 and result 1 adds
        // SearchedRiverOverlay and centres the map within 0.05 of latitude 53.29.
        map(activity).onActivityResult(12234, 1, result);
        await(() -> keys(mapView).contains("SearchedRiverOverlay"));
        assertEquals(53.29, mapView.getMapCenter().getLatitude(), 0.05);
    }

    @Test
    public void objectDetailsShowRowsOpenAppsAndSetTheRoute() throws Exception {
        planning();
        RiverObjectDetailsActivity details = open(RiverObjectDetailsActivity.class,
                new Intent(app(), RiverObjectDetailsActivity.class).putExtra("riverObject", place(ZELTPLATZ)));
        assertEquals("Zeltplatz Woblitz", ((TextView) details.findViewById(R.id.title)).getText().toString());
        // Rows for present fields keep a height, while the email row, with no email in the place,
        // has a layout height of 0.
        assertTrue(details.findViewById(R.id.objDetailAdressGroup).getHeight() > 0 || details.findViewById(R.id.objDetailAdressGroup).getLayoutParams().height != 0);
        assertEquals(0, details.findViewById(R.id.objDetailEmailGroup).getLayoutParams().height);

        // The dial intent's data is decoded before comparing because the space in the number
        // arrives URI-encoded.
        details.telephoneTextViewClicked(details.findViewById(R.id.telephoneText));
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:039832 20000", Uri.decode(dial.getDataString()));
        details.websiteTextViewClicked(details.findViewById(R.id.websiteText));
        assertEquals("https://www.zeltplatz-woblitz.example", shadowOf(details).getNextStartedActivity().getDataString());

        // The start button sets result code 3 and makes the object, on water 4, the first
        // waypoint, after which a route node on water 7 is awaited.
        details.findViewById(R.id.tourStartButton).performClick();
        assertEquals(3, shadowOf(details).getResultCode());
        assertEquals(4, app().dataManager.getWaypoints().get(0).getWhId());
        await(() -> app().dataManager.isNodeOnRoute(7));
        RiverObjectDetailsActivity end = open(RiverObjectDetailsActivity.class,
                new Intent(app(), RiverObjectDetailsActivity.class).putExtra("riverObject", place(END)));
        // A second details screen for END sees the start already set, so its end button is enabled
        // and completes the route.
        assertTrue(end.findViewById(R.id.tourEndButton).isEnabled());
        end.findViewById(R.id.tourEndButton).performClick();
        await(app().dataManager::hasActiveRoute);

        // an object of a river that is not cached shows; without an object the screen closes
        RiverObjectDetailsActivity uncached = open(RiverObjectDetailsActivity.class, new Intent(app(), RiverObjectDetailsActivity.class)
                .putExtra("riverObject", place("{obj_id:2010,wh_id:99,obj_name:'Steg',obj_type:2,pos_km:1.0,obj_lati:53.2,obj_long:13.1}")));
        assertEquals("Steg", ((TextView) uncached.findViewById(R.id.title)).getText().toString());
        // Without a riverObject extra the activity finishes immediately.
        assertTrue(open(RiverObjectDetailsActivity.class, new Intent(app(), RiverObjectDetailsActivity.class)).isFinishing());
    }

    @Test
    public void routeSummarySavesMailsSharesAndStartsTracking() throws Exception {
        final boolean[] done = new boolean[1];
        // The login goes through the UserProfile singleton, so its state carries over to the
        // activities opened afterwards.
        UserProfile.sharedInstance().login(Uri.parse(signIn("staff@example.org")), () -> done[0] = true);
        PlanningActivity planning = planning();
        await(() -> com.welnovel.canua.cache.PersistentCache.getInstance().getWarehouse(4) != null);   // the map loads the river names
        setRoute(planning);
        RouteSummaryActivity summary = open(RouteSummaryActivity.class, new Intent(app(), RouteSummaryActivity.class));
        String distance = ((TextView) summary.findViewById(R.id.distValueLabel)).getText().toString();
        // From km 0.4 to km 28.8 is 28.4 km, so the label must read 28 and two decimals after a
        // comma, while the default name keeps the start km with a point, "Havel ab km 0.4".
        assertTrue(distance, distance.matches("28,\\d\\d km"));
        assertEquals("Havel ab km 0.4", ((TextView) summary.findViewById(R.id.editRouteName)).getText().toString());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.saveRouteButton).getVisibility());

        // Saving writes a GPX file whose rte name is the route name and a PNG named "route"
        // followed by that name into the route plan directory; both must exist.
        summary.saveRoute(summary.findViewById(R.id.saveRouteButton));
        File[] saved = new File(StoragePaths.getRoutePlanDirectory()).listFiles();
        assertNotNull(saved);
        boolean gpx = false, png = false;
        for (File file : saved) {
            gpx |= file.getName().endsWith(".gpx") && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .matches("(?s).*<rte>\\s*<name>Havel ab km 0.4</name>.*");
            png |= file.getName().equals("routeHavel ab km 0.4.png");
        }
        assertTrue(gpx && png);

        // The mail chooser wraps a send intent with two attachments, each a content URI under the
        // app's file provider authority.
        summary.sendRouteByEmail(null);
        Intent chooser = shadowOf(summary).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, attachments.size());
        for (Uri uri : attachments) {
            assertEquals("content", uri.getScheme());
            assertEquals("com.welnovel.canua.fileprovider", uri.getAuthority());
        }
        summary.shareRouteSocialMediaClicked(null);
        Intent share = shadowOf(summary).getNextStartedActivity();
        // The share intent may arrive wrapped in a chooser or bare; both are unwrapped to a send
        // intent whose text mentions canua.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("canua"));
        summary.startTracking(null);
        // Starting tracking from the summary opens TrackingSettingActivity.
        assertEquals(TrackingSettingActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedRouteFromMyToursIsShownOnTheMap() throws Exception {
        UserProfile.sharedInstance().setStaffAccount(true);
        setRoute(planning());
        // The route is saved to a file and then cleared, so the next map can only show it by
        // loading that file.
        String path = app().dataManager.saveRoute();
        app().dataManager.clearRoute();
        Bundle bundle = new Bundle();
        bundle.putString("Caller", "MyToursActivity");
        bundle.putString("GPXFile", new File(path).getName());
        // The bundle names MyToursActivity as caller and the saved GPX file name, which makes the
        // map load it as UserTrackOverlay_0 and centre near latitude 53.29 at zoom 9 or more.
        PlanningActivity activity = open(PlanningActivity.class, new Intent(app(), PlanningActivity.class).putExtra("bundle", bundle));
        MapView mapView = map(activity).getMapView();
        zoomTo(mapView, 9);
        await(() -> keys(mapView).contains("UserTrackOverlay_0"));
        assertEquals(53.29, mapView.getMapCenter().getLatitude(), 0.05);
        assertTrue(mapView.getZoomLevel() >= 9);
    }
}
