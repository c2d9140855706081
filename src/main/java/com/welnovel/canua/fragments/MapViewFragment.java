/*
 * Shows an osmdroid map of rivers with a search box, floating buttons and track overlays, and
 * passes user actions to the hosting activity through MapInteractionListener. onAttach stores the
 * host as listener and activity, and onCreateView builds the views, the MapOverlayManager and the
 * map configuration, so most public methods expect both to have run. Overlays are matched across
 * calls by the cache keys that every map overlay must provide, and each view change is moved onto
 * the UI thread. The map center and zoom are saved to SharedPrefs in onPause and restored in
 * configureMap. showMapSnapshot resizes the view to 16:9, waits for tiles and returns a bitmap.
 */
package com.welnovel.canua.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welnovel.canua.R;
import com.welnovel.canua.RiverObjectIcons;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.cache.MapItemsCache;
import com.welnovel.canua.custom.CurrentPositionOverlay;
import com.welnovel.canua.custom.MapOverlayManager;
import com.welnovel.canua.custom.UserTrackOverlay;
import com.welnovel.canua.custom.ZoomSegments;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.canua.model2.BoundingBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;

/**
 * Fragment whose host activity must implement MapInteractionListener. Search visibility, button
 * visibility and the current-position overlay are each recomputed from the boolean fields below
 * whenever one of their setters runs.
 */
public class MapViewFragment extends Fragment {

    static String TAG = "MapViewFragment";
    private static String EMPTY = "";

    private View rootView;
    MapView							mapView;
    private Context		            context;
    private androidx.appcompat.app.AppCompatActivity activity;
    private RiverObjectIcons        objectIcons;

    /**
     * Applied first in configureMap but then replaced by the zoom stored in SharedPrefs, so it
     * only counts until that stored value takes over.
     */
    private int		                    defaultZoomLevel = 10;
    /**
     * Both this and searchEnabled must be true for the search layout to show; see
     * updateSearchLayoutVisibility.
     */
    private boolean		                searchLayoutVisible = false;
    private boolean		                searchEnabled = false;
    private boolean                     showCurrentPosition = true;
    /**
     * Set by showError, which also disables the floating buttons.
     */
    private String                      pendingError = null;

    /**
     * These three flags feed updateFabVisibility. controlsEnabled false hides both buttons
     * whatever the other two hold.
     */
    private boolean                     controlsEnabled = true;
    private boolean                     searchUnfocused = true;
    private boolean                     routeAvailable = true;

    private ListView                    riverSearchListView;
    private RiverSearchAdapter          riverSearchAdapter;
    private SearchView                  riverSearchView;
    private FloatingActionButton        centerMapButton;
    private FloatingActionButton        showRouteButton;
    private ProgressBar                 progressBar;

    private MapInteractionListener      interactionListener;
    /**
     * Supplied by the host through setTouchListener; the map forwards only ACTION_UP events to it.
     */
    private View.OnTouchListener        touchListener;
    /**
     * Created in onCreateView; methods that use it without a null check must not run before the
     * view exists.
     */
    private MapOverlayManager           routeOverlayManager;

    // Methods for Fragment interaction with activities host
    public interface MapInteractionListener {

        void onRiverSelected(Warehouse river);  // a river was picked from the search list
        /**
         * Gets the Place of a marker tapped on the map; called without a null check on the
         * listener.
         */
        void onRouteChosen(Place route);
        /**
         * Called once from onAttach so the host can keep a reference to this fragment.
         */
        void registerFragment(MapViewFragment fragment);
        /**
         * Gets every map scroll event after the tile provider's data-connection flag has been
         * updated.
         */
        void onLocationUpdate(org.osmdroid.events.ScrollEvent location);
        void centerMapToCurrentPosition(View view);
        /**
         * The returned list is handed back to MapOverlayManager as its extra overlays; null is
         * passed through when no listener is set.
         */
        List<UserTrackOverlay> clearHighlights();
        /**
         * Bound to the show-route button, which is visible only while a route is active.
         */
        void openRouteSummary(View view);
    }

    /**
     * Gets the finished snapshot from showMapSnapshot once. The call comes from a Handler callback
     * or, after the timeout, from a Timer thread, so implementations must switch threads
     * themselves before touching views.
     */
    public interface BitmapCallback {

        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * Sets zoom limits, restores the saved center and zoom, installs the tile source and hooks
     * touch events. Runs at the end of onCreateView, once the overlay manager exists.
     */
    private void configureMap(MapView map) {

        map.setTilesScaledToDpi(true);
        map.setBuiltInZoomControls(true);

        map.getController().setZoom(defaultZoomLevel);
        map.setMinZoomLevel(2);
        map.setMaxZoomLevel(20);

        // The stored center and zoom come from onPause, so the map reopens where the user left it.
        SharedPrefs.getInstance();
        map.getController().setCenter(SharedPrefs.getInstance().getMapCenter());
        map.getController().setZoom(SharedPrefs.getInstance().getZoom());

        String tileServerUrl;

        // The choice of scheme depends only on the Android version: below API 22 the tile server
        // is reached over plain http, from API 22 on over https.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            tileServerUrl = TCCApplication.serverUrl("http://maps.tileserver.example/tiles/");
        } else {
            tileServerUrl = TCCApplication.serverUrl("https://maps.tileserver.example/tiles/");
        }

        // Arguments are the source name, zoom range 2 to 20, 512-pixel tiles and the ".png"
        // suffix, matching the map's own zoom limits set above.
        OnlineTileSourceBase tileSource =
                new OnlineTileSourceBase("tileservermaps",
                        2, 20, 512, ".png",
                        new String[] {tileServerUrl}, "Example Maps") {
                    @Override
                    public String getTileURLString(final MapTile aTile)
                    {

                        // Builds base/zoom/x/y.png; for example zoom 10, x 550, y 335 gives base +
                        // "10/550/335.png".
                        return getBaseUrl()+ aTile.getZoomLevel()+"/"+ aTile.getX()+"/"+ aTile.getY()+".png";
                    }
                };

        map.setTileSource(tileSource);
        map.setMultiTouchControls(true);

        //	onTouchListener map
        map.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_UP events reach touchListener; all others skip it.
                if(null!= touchListener){

                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        touchListener.onTouch(v, event);
                    }
                }
                // Returning false lets the MapView keep handling the gesture, so pan and pinch
                // still work while the host listener watches for finger-up.
                return false;
            }
        });
    }

    /**
     * On API 23 and up, returns false whenever either storage permission is missing and passes
     * both to ActivityCompat.requestPermissions with request code 123. The answer arrives later at the
     * activity, so callers should re-check then. Below API 23 these permissions are granted at
     * install and true is returned.
     */
    public static boolean checkStoragePermission(androidx.appcompat.app.AppCompatActivity activity) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG,"READ/WRITE_EXTERNAL_STORAGE Permission is revoked");

                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                         Manifest.permission.READ_EXTERNAL_STORAGE };

                // The user's answer comes back to the host activity, not to this method.
                androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, 123);

                return false;
            }
            else {

                Log.v(TAG,"READ/WRITE_EXTERNAL_STORAGE Permission is granted");
                return true;
            }
        }
        else {

            Log.v(TAG,"PREAD/WRITE_EXTERNAL_STORAGE permission is granted");
            return true;

        }
    }

    /**
     * Moves the position overlay from the manager to the top of the overlay list: the first
     * overlay whose key matches is removed and, when showCurrentPosition is set, the overlay is
     * added again at the end. Every overlay on the map must implement CacheKeyProvider, or the
     * cast throws ClassCastException.
     */
    private void updateCurrentPositionOverlay() {

        CurrentPositionOverlay positionOverlay = routeOverlayManager.getPositionProvider();

        if (null != positionOverlay) {

            org.osmdroid.views.overlay.Overlay remOverlay = null;

            for(org.osmdroid.views.overlay.Overlay overlay : mapView.getOverlays()){

                String cacheKey = ((MapOverlayManager.CacheKeyProvider) overlay).getCacheKey();

                // Keys are compared case-insensitively, and the loop stops at the first match, so
                // any further overlays with the same key stay on the map.
                if (cacheKey.equalsIgnoreCase(positionOverlay.getCacheKey())) {

                    remOverlay = overlay;
                    break;
                }
            }

            if (remOverlay != null) {

                try {
                    mapView.getOverlayManager().remove(remOverlay);
                }
                catch(Exception ex){

                    Log.e(TAG, "Removing overlay raised Exception");
                }
            }

            // With showCurrentPosition false the overlay is only removed, which hides the position
            // marker until the flag is set and a refresh runs again.
            if (showCurrentPosition && (null != positionOverlay)) {

                try {
                    mapView.getOverlayManager().add(positionOverlay);
                }
                catch(Exception ex){

                    Log.e(TAG, "Adding currentPositionOverlay raised Exception");
                }
            }
        }

        // Redraws the map even when the manager has no position overlay.
        mapView.invalidate();
    }

    /**
     * The search layout is visible only when search is enabled and the layout is marked visible;
     * any other combination gives GONE. Nothing happens before onCreateView has set rootView.
     */
    private void updateSearchLayoutVisibility() {

        int vis;

        if (searchEnabled) {

            vis = searchLayoutVisible ? View.VISIBLE : View.GONE;
        }
        else {

            vis = View.GONE;
        }

        if (null != rootView) {

            final int finalVis = vis;

            // Posted to the UI thread because the setters that call this may run on callback
            // threads.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout searchViewLayout = (LinearLayout) rootView.findViewById(R.id.searchViewLayout);
                    searchViewLayout.setVisibility(finalVis);
                }
            });
        }
    }

    /* Initialize Fragment-onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_map_view, container, false);
        mapView = (MapView) rootView.findViewById(R.id.fragmapview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // Stays visible until the overlay manager asks for extra overlays or the river-name
        // preload below returns results.
        progressBar.setVisibility(View.VISIBLE);

        centerMapButton = (FloatingActionButton) rootView.findViewById(R.id.centerMapButton);

        // Exceptions from the host are caught and logged so a failing center request does not
        // crash the fragment.
        centerMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(null!= interactionListener){
                    try {
                        interactionListener.centerMapToCurrentPosition(view);
                    }
                    catch(Exception ex){

                        Log.e(TAG,"onCenterClick(): "+ ex.toString());
                    }
                }
            }
        });

        Button osmbutton = (Button) rootView.findViewById(R.id.osmbutton);

        osmbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent osmLinkIntent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright"));

                startActivity(osmLinkIntent);
            }
        });


        showRouteButton = (FloatingActionButton) rootView.findViewById(R.id.showRouteButton);

        // Shares its log tag text with the center button, so log lines from either button read
        // "onCenterClick()".
        showRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(null!= interactionListener){
                    try {
                        interactionListener.openRouteSummary(view);
                    }
                    catch(Exception ex){

                        Log.e(TAG,"onCenterClick(): "+ ex.toString());
                    }
                }
            }
        });

        // Runs after both buttons are found, since updateFabVisibility needs them. Passing false
        // leaves searchUnfocused true, so the buttons start visible if the other flags allow it.
        setSearchUnfocused(false);

        routeOverlayManager = new MapOverlayManager(context, mapView, new MapOverlayManager.OverlayListener() {

            @Override
            public void onOverlaysChanged() {
                // Called whenever the manager changes overlays, so the position overlay is moved
                // back to the top.
                postOverlayRefresh();
            }

            @Override
            public void onMarkerClicked(Place place) {

                interactionListener.onRouteChosen(place);
            }

            @Override
            public void onMapScrolled(org.osmdroid.events.ScrollEvent location) {

                org.osmdroid.tileprovider.MapTileProviderBase tileProvider = mapView.getTileProvider();

                if (null != tileProvider) {

                    // Tile downloads are turned off while the application reports offline mode, so
                    // only cached tiles are drawn.
                    tileProvider.setUseDataConnection(!TCCApplication.getInstance().isOffline());
                }

                if (null != interactionListener) {

                    interactionListener.onLocationUpdate(location);
                }
            }

            @Override
            public List<UserTrackOverlay> getExtraOverlays() {

                // The first request for extra overlays is treated as the end of map loading, so
                // the progress bar is hidden here.
                Activity activity = getActivity();

                if (null != activity) {

                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                if (null != interactionListener) {

                    return interactionListener.clearHighlights();
                }

                return null;
            }
        });

        riverSearchView = (SearchView) rootView.findViewById(R.id.riverSearchView);

        // Getting focus passes true, which clears searchUnfocused and hides the buttons; losing
        // focus shows them again. The result list is cleared either way.
        riverSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                int viewId = view.getId();

                if (viewId == R.id.riverSearchView) {

                    setSearchUnfocused(hasFocus);
                    riverSearchAdapter.clear();
                }
            }
        });

        updateSearchLayoutVisibility();

        // After 250 ms, asks the cache for rivers matching "elb" with the progress bar shown and
        // search hidden; search is shown only once that request returns a non-empty list. An empty
        // or null result leaves search hidden and the progress bar showing.
        final MapItemsCache dataCache = MapItemsCache.getInstance();

        if (null!= dataCache) {

            // A Handler built here uses the looper of the calling thread, which is the main thread
            // during onCreateView, so the delayed task runs there.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                public void run() {

                    Activity activity = getActivity();

                    if (null != activity) {

                        activity.runOnUiThread(new Runnable() {

                            public void run() {

                                progressBar.setVisibility(View.VISIBLE);
                                setSearchLayoutVisible(false);
                            }
                        });
                    }

                    dataCache.getRiverNames("elb", new MapItemsCache.RiverNamesCallback() {

                        @Override
                        public void onRiverNames(List<Warehouse> foundRivers) {

                            if ((foundRivers != null) && (foundRivers.size() > 0)) {

                                Activity activity = getActivity();

                                if (null != activity) {

                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {

                                            progressBar.setVisibility(View.INVISIBLE);
                                            setSearchLayoutVisible(true);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }, 250);
        }

        riverSearchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Tapping the collapsed search icon expands it so text can be entered.
                riverSearchView.setIconified(false);
            }
        });

        riverSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                Log.i(TAG, "onQueryTextChange() called");

                // Queries shorter than three characters clear the list instead of searching; for
                // example "el" clears it and "elb" starts a lookup.
                if (newText.length() >= 3) {

                    final MapItemsCache dataCache = MapItemsCache.getInstance();
                    final String s = newText;

                    dataCache.getRiverNames(newText, new MapItemsCache.RiverNamesCallback() {

                        @Override
                        public void onRiverNames(final List<Warehouse> list) {

                            Log.d(TAG, "onRiverNames() called");

                            // Uses the activity saved in onAttach rather than getActivity(), so
                            // results are still posted after the fragment has been detached.
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {

                                        riverSearchAdapter.clear();

                                        if ((list != null) && (list.size() > 0)) {


                                            // Sorts the cache's list in place before showing it.
                                            java.util.Collections.sort(list, new Comparator() {

                                                public int compare(Object obj1, Object obj2) {

                                                    return compareRivers((Warehouse) obj1, (Warehouse) obj2);
                                                }

                                                public int compareRivers(Warehouse river1, Warehouse river2) {

                                                    String name1 = river1.getName();
                                                    String name2 = river2.getName();

                                                    // names starting with the query get a '!' prefix so they sort first
                                                    if (name1.toLowerCase().regionMatches(0, s.toLowerCase(), 0,
                                                            s.toLowerCase().length())) {

                                                        name1 = String.format("!%s", name1);
                                                    }

                                                    if (name2.toLowerCase().regionMatches(0, s.toLowerCase(), 0,
                                                                s.toLowerCase().length())) {

                                                        name2 = String.format("!%s", name2);
                                                    }

                                                    // Matching names are ordered among themselves, and
                                                    // so are non-matching ones, by plain
                                                    // case-insensitive comparison.
                                                    return name1.compareToIgnoreCase(name2);
                                                }
                                            });

                                            for (int i = 0; i < list.size(); i++) {

                                                riverSearchAdapter.add(list.get(i));
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });

                }
                else {

                    riverSearchAdapter.clear();
                }

                // Returning false keeps the SearchView's default handling of the text.
                return false;
            }
        });

        riverSearchListView = (ListView) rootView.findViewById(R.id.riverSearchListView);
        riverSearchListView.setVisibility(View.VISIBLE);
        // The adapter is built after the query listener is set, but that listener only uses it
        // when text changes, which is after this method returns.
        riverSearchAdapter = new RiverSearchAdapter(context, R.id.tableCellSearchRivers);
        riverSearchListView.setAdapter(riverSearchAdapter);


        // Do the MapView-Magic
        configureMap(mapView);
        return rootView;
    }

    /**
     * With controls enabled, the center button follows searchUnfocused alone, and the route button
     * also needs routeAvailable and an active route in the data manager. With controls disabled
     * both are hidden. A button that is still null is skipped.
     */
    public void updateFabVisibility() {

        if (controlsEnabled) {

            if (null != centerMapButton) {

                centerMapButton.setVisibility(searchUnfocused ? View.VISIBLE : View.GONE);
            }

            if (null == showRouteButton) {
                return;
            }

            // For example, with search unfocused but after enterRouteMode set routeAvailable
            // false, the route button is hidden even when a route is active.
            showRouteButton.setVisibility(((searchUnfocused) && (routeAvailable) && (TCCApplication.getInstance().dataManager.hasActiveRoute())
                                                   ? View.VISIBLE
                                                   : View.GONE));
        }
        else {

            if (null != centerMapButton) {

                centerMapButton.setVisibility(View.GONE);
            }

            if (null == showRouteButton) {
                return;
            }

            showRouteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 12234 with result code 1 leads to zooming; every other combination is
        // just logged.
        if (requestCode == 12234) {
            // zoom to the chosen river

            if (resultCode != 1) {

                Log.e(TAG, String.format("onActivityResult: unknown resultCode (%d)", resultCode));

            }
            else {

                Bundle bundle = data.getExtras();

                if (null != bundle) {

                    // The extras must hold a BoundingBox under "boundingBox" and an int under
                    // "riverId". A missing box is passed on as null and fails in zoomToRiver.
                    BoundingBox bbox = (BoundingBox) bundle.get("boundingBox");
                    zoomToRiver(bundle.getInt("riverId"), bbox);
                }
            }
        }
        else {

            Log.e(TAG, String.format("onActivityResult: unknown Activity/requestCode (%d)", requestCode));
        }
    }

    /**
     * Zooms straight to the river's box, then lets the overlay manager focus that river's track.
     * When the manager reports the final box, the search is cleared and collapsed and the map is
     * centered on that box.
     */
    public void zoomToRiver(int riverId, BoundingBox wgsPolyBBox) {

        // osmdroid takes the box edges in north, east, south, west order, so max lat, max lon, min
        // lat, min lon.
        final org.osmdroid.util.BoundingBox bboxTrack = new org.osmdroid.util.BoundingBox(wgsPolyBBox.getMaxLat(), wgsPolyBBox.getMaxLon(),
                wgsPolyBBox.getMinLat(), wgsPolyBBox.getMinLon());

        mapView.zoomToBoundingBox(bboxTrack, false);
        routeOverlayManager.focusOnTrackItem(riverId, bboxTrack, new MapOverlayManager.BoundingBoxCallback() {

            @Override
            public void onBoundingBoxReady(org.osmdroid.util.BoundingBox bbox) {

                riverSearchAdapter.clear();
                riverSearchView.setQuery("", false);
                riverSearchView.setIconified(true);

                mapView.getController().setCenter(bbox.getCenter());
            }
        });
    }

    /**
     * Fields are set before calling super. The host must implement MapInteractionListener,
     * otherwise a RuntimeException is thrown, and it must also be an androidx.appcompat.app.AppCompatActivity for
     * the cast below.
     */
    @Override
    public void onAttach(Context context) {

        this.context = context;
        this.showCurrentPosition = true;
        this.objectIcons = new RiverObjectIcons(this.context);

        super.onAttach(context);

        if (context instanceof MapInteractionListener) {

            interactionListener = (MapInteractionListener) context;
            interactionListener.registerFragment(this);
        }
        else {

            throw new RuntimeException(context.toString()
                                               + " must implement IOnMapViewFragmentInteractionListener");
        }

        this.activity = (androidx.appcompat.app.AppCompatActivity) context;

        // The map exists here only when the fragment is attached again after its view was built;
        // the tile provider is then set to follow the current offline state.
        if (null != mapView) {

            org.osmdroid.tileprovider.MapTileProviderBase tileProvider = mapView.getTileProvider();

            if (null != tileProvider) {

                tileProvider.setUseDataConnection(!TCCApplication.getInstance().isOffline());
            }
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getArguments();
	}

    public MapView getMapView() {
        return mapView;
    }

    public void setTouchListener(View.OnTouchListener listener) {

        touchListener = listener;
    }

    /**
     * Keeps one overlay with key number 1 for the current segment and one overlay per segment
     * numbered from 2. For three segments, ids 2, 3 and 4 are checked; only those not already on
     * the map get new overlays with points. Returns early when the track or its current segment is
     * null.
     */
    public void updateRiverOverlays(ZoomSegments fullTrack) {

        if (fullTrack == null) {
            return;
        }
        if (fullTrack.getCurrentSegment() == null) {
            return;
        }

        final ArrayList<org.osmdroid.views.overlay.Overlay> newOverlays = new ArrayList<>();
        final ArrayList<org.osmdroid.views.overlay.Overlay> oldOverlays = new ArrayList<>();
        boolean handled = false;
        UserTrackOverlay segOverlay;
        UserTrackOverlay currentTrackOverlay = new UserTrackOverlay(1);
        String currentTrackKey = currentTrackOverlay.getCacheKey();

        for (org.osmdroid.views.overlay.Overlay overlay : mapView.getOverlays()) {

            String cacheKey = ((MapOverlayManager.CacheKeyProvider) overlay).getCacheKey();

            // The first overlay with the current-track key is reused and given the new points; any
            // later duplicates are queued for removal.
            if (cacheKey.equalsIgnoreCase(currentTrackKey)) {

                if (!handled) {

                    currentTrackOverlay = (UserTrackOverlay) overlay;
                    handled = true;
                }
                else {
                    oldOverlays.add(overlay);
                }
            }
        }

        currentTrackOverlay.setPoints(fullTrack.getCurrentSegment());

        // A new current-track overlay is added only when none was found on the map.
        if (!handled) {
            newOverlays.add(currentTrackOverlay);
        }

        for (int i = 0; i < fullTrack.size(); i += 1) {

            segOverlay = new UserTrackOverlay(i + 2);
            boolean found = false;

            for (org.osmdroid.views.overlay.Overlay overlay : mapView.getOverlays()) {

                String cacheKey = ((MapOverlayManager.CacheKeyProvider) overlay).getCacheKey();

                if (cacheKey.equalsIgnoreCase(segOverlay.getCacheKey())) {

                    found = true;
                    break;
                }
            }
            // Segments that already have an overlay keep their old points; only missing ones are
            // filled.
            if (!found) {

                List segment = (List) fullTrack.get(i);

                segOverlay.setPoints(segment);
                newOverlays.add(segOverlay);
            }
        }

        androidx.fragment.app.FragmentActivity activity = getActivity();

        if (null != activity) {

            // Overlay list changes are posted to the UI thread, and the position overlay is moved
            // back on top afterwards. When the fragment has no activity, nothing is changed.
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    for (org.osmdroid.views.overlay.Overlay oldOverlay : oldOverlays) {

                        try {
                            mapView.getOverlayManager().remove(oldOverlay);
                        }
                        catch (Exception ex) {

                            Log.e(TAG, "removing overlay - Exception: " + ex.toString());
                        }
                    }

                    for (org.osmdroid.views.overlay.Overlay newOverlay : newOverlays) {

                        try {
                            mapView.getOverlayManager().add(newOverlay);
                        }
                        catch (Exception ex) {

                            Log.e(TAG, "adding overlay - Exception: " + ex.toString());
                        }
                    }

                    postOverlayRefresh();
                }
            });
        }
    }

    public void scrollToBoundingBox(org.osmdroid.util.BoundingBox bbox) {

        Activity activity = getActivity();

        if (null != activity) {

            final org.osmdroid.util.BoundingBox box = bbox;
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    mapView.zoomToBoundingBox(box, false);
                }
            });
        }
    }

    /**
     * Resizes the root and map to the current width by 16:9, then waits for the resulting layout
     * pass before capturing. After that pass, tile-complete messages are intercepted until the
     * tile queue is empty, and a 12000 ms timer captures anyway if tiles are still missing. The
     * captured flag makes sure the callback gets a bitmap at most once.
     */
    public void showMapSnapshot(final org.osmdroid.util.BoundingBox bboxTrack, final BitmapCallback callback) {

        final FrameLayout layout = (FrameLayout) rootView;
        final int width;
        final int height;
        final View.OnLayoutChangeListener layoutChangeListener;
        final boolean[] captured = {false};

        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // hide the map buttons for the snapshot
        setSearchUnfocused(true);

        width = rootView.getWidth();
        // For example, a width of 1080 gives 1080 / 16 * 9 = 607.5, truncated to 607.
        height = (int) ((double) width / 16.0 * 9.0);

        layoutChangeListener = new View.OnLayoutChangeListener() {

            boolean layoutHandled = false;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (!layoutHandled) {

                    final boolean [] timedOut = {false};
                    final Timer timer = new Timer();
                    org.osmdroid.util.GeoPoint tracksCenter = bboxTrack.getCenter();

                    layoutHandled = true;
                    // Removed at once so the resize below triggers only one capture setup.
                    v.removeOnLayoutChangeListener(this);
                    // The original handler is kept so that tile redraws still happen and so it can
                    // be put back after capture.
                    final Handler tileRequestCompleteHandler = mapView.getTileRequestCompleteHandler();

                    Handler.Callback mapSnapshotCallback = new Handler.Callback() {

                        public boolean handleMessage(Message msg) {

                            long missingTiles = mapView.getTileProvider().getQueueSize();

                            Log.d(TAG, String.format("getMissingTilesHandler: missingtiles=%d", missingTiles));

                            // While tiles are queued and the timer has not fired, messages are
                            // only passed on, so the map keeps redrawing as tiles arrive.
                            if ((missingTiles > 0) && !timedOut[0]) {

                                tileRequestCompleteHandler.handleMessage(msg);
                            }
                            else {

                                if (timedOut[0]) {

                                    timer.purge();
                                    timer.cancel();
                                }

                                if (!captured[0]) {

                                    captured[0] = true;
                                    // The original handler is restored before drawing, so later
                                    // tile loads no longer go through this callback.
                                    mapView.getTileProvider().setTileRequestCompleteHandler(tileRequestCompleteHandler);

                                    // The bitmap is filled with the view's background, or with
                                    // white when there is none, and the layout is drawn on top.
                                    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(b);
                                    Drawable background = v.getBackground();

                                    if (background != null) {

                                        background.draw(canvas);

                                    }
                                    else {

                                        canvas.drawColor(Color.WHITE);
                                    }

                                    layout.draw(canvas);
                                    tileRequestCompleteHandler.handleMessage(msg);

                                    callback.onBitmapReady(b);
                                }
                            }

                            return true;
                        }

                    };

                    Log.d(TAG, "Create timeout fuse");

                    // Fallback that captures whatever tiles have loaded once 12 seconds have
                    // passed without an empty queue.
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            timedOut[0] = true;
                            timer.purge();
                            timer.cancel();

                            Log.i(TAG, "MapFinish timeout fuse blown");

                            if (!captured[0]) {

                                captured[0] = true;
                                mapView.getTileProvider().setTileRequestCompleteHandler(tileRequestCompleteHandler);

                                Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(b);
                                Drawable background = v.getBackground();

                                if (background != null) {

                                    background.draw(canvas);
                                }
                                else {

                                    canvas.drawColor(Color.WHITE);
                                }

                                layout.draw(canvas);
                                captured[0] = true;

                                callback.onBitmapReady(b);
                                layoutHandled = true;
                            }
                        }
                    }, 12000);

                    final Handler handler = new Handler(mapSnapshotCallback);

                    // The intercepting handler is installed before zooming, so the tile requests
                    // caused by the zoom report back through it.
                    mapView.getTileProvider().setTileRequestCompleteHandler(handler);
                    mapView.zoomToBoundingBox(bboxTrack, false);
                    mapView.getController().setCenter(tracksCenter);

                    org.osmdroid.util.BoundingBox bboxMap = mapView.getBoundingBox();

                    Log.i(TAG, String.format("\n\ntracksBBox:%s", bboxTrack.toString()));
                    Log.i(TAG, String.format("mapBBox:%s", bboxMap.toString()));
                    Log.i(TAG, String.format("pCenter:%s\n\n", tracksCenter.toString()));
                }
            }
        };

        // Added before the resize is posted, so the layout pass caused by the new size is not
        // missed.
        mapView.addOnLayoutChangeListener(layoutChangeListener);

        Activity activity = getActivity();

        if (null != activity) {

            // Changing the layout params on the UI thread starts the layout pass that the listener
            // above waits for.
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    ViewGroup.LayoutParams params = layout.getLayoutParams();

                    params.width = width;
                    params.height = height;
                    layout.setLayoutParams(params);

                    params = mapView.getLayoutParams();
                    params.width = width;
                    params.height = height;
                    mapView.setLayoutParams(params);
                }
            });
        }
    }

    /**
     * Always records the center in the overlay manager when it exists. The map itself is moved
     * only when animate is true, a listener is set and an activity is present; with animate false
     * the view stays where it is.
     */
    public void centerMap(org.osmdroid.util.GeoPoint mapCenter, boolean animate) {

        if (null!= routeOverlayManager) {
            routeOverlayManager.setLastMapCenter(mapCenter);
        }

        if(null!= interactionListener){

            androidx.fragment.app.FragmentActivity activity = getActivity();

            if (null != activity) {

                final org.osmdroid.util.GeoPoint mapCenterFinal = mapCenter;

                if (animate) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            mapView.getController().setCenter(mapCenterFinal);
                        }
                    });
                }
            }
        }
    }

    public void setControlsEnabled(boolean enabled) {

        controlsEnabled = enabled;
        updateFabVisibility();
    }

    /**
     * Reloads the user tracks into the overlays and then recomputes button visibility.
     */
    public void startLocationTracking() {

        assert(null!= routeOverlayManager);
        routeOverlayManager.reloadUserTracks();
        updateFabVisibility();
    }

    /**
     * Clears the overlays held by the overlay manager.
     */
    public void stopLocationTracking() {

        assert(null!= routeOverlayManager);
        routeOverlayManager.clearOverlays();
    }

    /**
     * Runs the position-overlay update directly on the main thread and posts it there from any
     * other thread. The posting path uses the activity saved in onAttach.
     */
    public void postOverlayRefresh() {

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

            updateCurrentPositionOverlay();
        }
        else {

            activity.runOnUiThread(new Runnable() {
                public void run() {

                    updateCurrentPositionOverlay();
                }
            });
        }
    }

    /**
     * Returns null before onCreateView has created the overlay manager.
     */
    public MapOverlayManager.MapFilterSettings getRouteOverlay() {

        if (null != routeOverlayManager) {

            return routeOverlayManager.filterSettings;
        }

        return null;
    }

    /**
     * Zooms to level 17 and narrows the zoom range to 8 through 20. Setting routeAvailable false
     * then hides the route button.
     */
    public void enterRouteMode() {

        mapView.getController().setZoom(17);
        mapView.setMinZoomLevel(8);
        mapView.setMaxZoomLevel(20);
        SharedPrefs.getInstance();

        routeAvailable = false;
        updateFabVisibility();
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Removes every overlay from the map. The map view itself stays, so later calls that use
        // it find an empty overlay list.
        mapView.getOverlays().clear();

        this.interactionListener = null;
    }

    /**
     * Disabling controls hides both floating buttons; the text is kept in pendingError.
     */
    public void showError(String errorText) {

        setControlsEnabled(false);
        pendingError = errorText;

        Log.i(TAG, "Und wat nu???");
    }

    /**
     * Centers on the box first and then zooms to fit it, on the UI thread; nothing happens without
     * an activity.
     */
    public void zoomToBoundingBox(org.osmdroid.util.BoundingBox box) {

        Activity activity = getActivity();

        if (null != activity) {

            final org.osmdroid.util.BoundingBox bbox = box;
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    mapView.getController().setCenter(bbox.getCenter());
                    mapView.zoomToBoundingBox(bbox, false);
                }
            });
        }
    }

    /**
     * The stored value is the inverse of the argument, so the argument works as "search has
     * focus": true hides the floating buttons and false shows them, subject to the other flags.
     */
    public void setSearchUnfocused(boolean unfocused) {

        searchUnfocused = unfocused;
        searchUnfocused = !searchUnfocused;

        updateFabVisibility();
    }

    /**
     * TRIM_MEMORY_RUNNING_MODERATE and levels not listed are ignored. The listed levels are
     * forwarded to the overlay manager, which must already exist.
     */
    public void handleTrimMemory(int level) {

        Log.i(TAG, String.format("onTrimMemory(%d) was called", level));

        switch (level) {
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:

                    break;

                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                    routeOverlayManager.onTrimMemory(level);
                    break;
                }
    }

    /**
     * Takes effect at the next postOverlayRefresh, which adds or leaves out the position overlay.
     */
    public void setShowCurrentPosition(boolean showCurrentPosition) {

        this.showCurrentPosition = showCurrentPosition;
    }

    public void setSearchEnabled(boolean seachEnabled) {

        searchEnabled = seachEnabled;
        updateSearchLayoutVisibility();
    }

    public void setSearchLayoutVisible(boolean layoutVisible) {

        searchLayoutVisible = layoutVisible;
        updateSearchLayoutVisibility();
    }

    /**
     * Saves center and zoom so configureMap can restore them when the view is built again.
     */
    @Override
    public void onPause() {

        super.onPause();

        org.osmdroid.util.GeoPoint mapLocation = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
        SharedPrefs sharedPrefs = SharedPrefs.getInstance();

        sharedPrefs.setMapCenter(mapLocation);
        sharedPrefs.setZoom(mapView.getZoomLevel());
    }

    /*
     * search adpter
     * */

    public class RiverSearchAdapter extends ArrayAdapter<Warehouse> {

        public RiverSearchAdapter(Context context, int resource) {

            super(context, resource);
        }

        /**
         * Recycles the row view when one is given. Each call sets fresh click listeners for the
         * river at this position on both the name and the next button. Both report the same river
         * to the host's onRiverSelected.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            final int pos = position;
            final Warehouse river = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (view == null) {

                LayoutInflater inflater = LayoutInflater.from(getContext());

                view = inflater.inflate(R.layout.tablecell_search_rivers, parent, false);
            }

            View.OnClickListener listener = new View.OnClickListener() {

                // Captures the river when the listener is created, so a later click reports the
                // river this row showed when it was bound.
                private final Warehouse selected;

                {
                    selected = river;
                }

                @Override
                public void onClick(View view) {

                    Log.i(TAG, String.format("%s (#%d) clicked", selected.getName(), pos));
                    // Uses the interaction listener without a null check; onDetach sets it to
                    // null.
                    interactionListener.onRiverSelected(selected);
                }
            };
            TextView riverName = (TextView) view.findViewById(R.id.riverName);

            riverName.setOnClickListener(listener);

            ImageButton nxtButton = (ImageButton) view.findViewById(R.id.nextButton);

            nxtButton.setOnClickListener(listener);

            // Populate the data into the template view using the data object
            if (null != river) {

                riverName.setText(river.getName());
            }

            // Return the completed view to render on screen
            return (view);
        }
    }
}
