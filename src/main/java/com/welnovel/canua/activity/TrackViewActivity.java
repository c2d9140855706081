/*
 * Shows one GPX file in a full-screen, portrait map whose path comes from the "GPXFile" extra.
 * Once the map fragment registers itself, its clearHighlights call scans the file a single time,
 * caches one overlay per non-empty segment, zooms to the scanned bounds and hides the progress
 * group. Memory-trim callbacks at the lower levels are forwarded to the fragment.
 */
package com.welnovel.canua.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovel.canua.R;
import com.welnovel.canua.custom.UserTrackOverlay;
import com.welnovel.canua.fragments.MapViewFragment;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.gpx.FastGpxScanner;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class TrackViewActivity extends AppCompatActivity implements MapViewFragment.MapInteractionListener {

    private BoundingBox boundingBox = null;
    private MapViewFragment mapFragment;
    private String gpxPath;
    /**
     * Null means not built yet, or the file had no non-empty segment; in both cases the next
     * clearHighlights call scans again.
     */
    private ArrayList<UserTrackOverlay> trackOverlays;
    private LinearLayout progressGroup;

    @Override
    public void onRiverSelected(Warehouse warehouse) {}

    @Override
    public void onRouteChosen(Place toPlace) {}

    /**
     * mapFragment must be set here before clearHighlights or onTrimMemory uses it.
     */
    @Override
    public void registerFragment(MapViewFragment fragment) {
        mapFragment = fragment;
        fragment.setSearchLayoutVisible(false);
        fragment.setControlsEnabled(false);
        fragment.showError(gpxPath);
    }

    @Override
    public void onLocationUpdate(org.osmdroid.events.ScrollEvent currentPos) {}

    @Override
    public void openRouteSummary(View view) {}

    public void backButtonClicked(View view) {
        finish();
    }

    @Override
    public void centerMapToCurrentPosition(View view) {}

    @Override
    public List<UserTrackOverlay> clearHighlights() {
        // Later calls reuse the cached overlays without scanning the file again.
        if (trackOverlays != null) {
            return trackOverlays;
        }
        trackOverlays = new ArrayList<>();     // fresh new overlay-list

        FastGpxScanner gpxParser;
        gpxParser = new FastGpxScanner();
        boolean fullAltShown = false;

        String gpxPath = this.gpxPath;
        int graphicCounter = 0;
        gpxParser.scan(gpxPath, fullAltShown);
        FastGpxScanner.Bounds trackBounds = gpxParser.getTrackMetaData().getBounds();
        boundingBox = new BoundingBox(trackBounds.getMaxLat(), trackBounds.getMaxLon(),
                trackBounds.getMinLat(), trackBounds.getMinLon());
        ArrayList<ArrayList<GeoPoint>> tracks = gpxParser.getTracks();

        for (int i = 0; i < tracks.size(); i++) {
            ArrayList<GeoPoint> currentTrack = tracks.get(i);
            if (currentTrack.size() > 0) {
                // create new polyline overlay from trackpoints
                UserTrackOverlay polyLine = new UserTrackOverlay(graphicCounter);
                polyLine.setPoints(currentTrack);
                trackOverlays.add(polyLine);
                graphicCounter++;
            }
        }

        // An empty list is turned into null, so the fragment gets null instead of an empty list.
        if (trackOverlays.size() <= 0) {
            trackOverlays = null;
        }

        // The zoom to the scanned bounds runs even when no overlays were built, and hiding the
        // progress group marks loading as done.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapFragment.zoomToBoundingBox(boundingBox);
                progressGroup.setVisibility(View.GONE);
            }
        });

        return trackOverlays;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle extras = getIntent().getExtras();
        gpxPath = extras.getString("GPXFile");

        Context context = getApplicationContext();
        // The osmdroid configuration is loaded from the default preferences before setContentView
        // inflates the map.
        Configuration
                .getInstance()
                .load(context,  PreferenceManager.getDefaultSharedPreferences(context));

        setContentView(R.layout.activity_track_view);
        progressGroup = findViewById(R.id.progressGroup);
    }

    @Override
    protected void onResume() {
        super.onResume();
        }

    @Override
    public void onLowMemory() {
        String msg = "onLowMemory() was called";
        Log.i("TrackViewActivity", msg);
    }

    @Override
    public void onTrimMemory(int level){
        String msg = String.format("onTrimMemory(%d) was called", level);
        Log.i("TrackViewActivity", msg);

        // Moderate pressure is ignored; the foreground-low, hidden and background levels are
        // passed to the fragment, which throws if it has not registered yet.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                break;

            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                mapFragment.handleTrimMemory(level);
                break;

            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_BACKGROUND:
                mapFragment.handleTrimMemory(level);
                break;

            default:
                msg = String.format("Unknown level %d in onTrimMemory", level);
                Log.i("TrackViewActivity", msg);
                break;
        }

    }

}
