/*
 * Keeps an osmdroid MapView's overlays in step with the area on screen. Scroll and zoom events go
 * through a 500 ms debounce timer, and updateOverlays then runs on the UI thread. It chains
 * loadRiverTracks, loadRiverObjects and diffOverlays through callbacks that fill one OverlayBatch,
 * and applies the removals and additions that diffOverlays finds by cache key. A MapItemsCache
 * supplies tiles, tracks and per-zoom track overlays. MapFilterSettings holds a category bit mask
 * kept in default shared preferences, and changing it reruns the update. The update and diff code
 * casts every map overlay to CacheKeyProvider.
 */
package com.welnovel.canua.custom;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welnovel.canua.RiverObjectIcons;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.cache.MapItemsCache;
import com.welnovel.canua.cache.RiverObjectsInTileList;
import com.welnovel.canua.helpers.TileMath;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.RiverTile;
import com.welnovel.canua.model2.TrackObject;
import com.welnovel.gpx.Waypoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlayManager {
    /**
     * this class is responsible for drawing icons on the map for each river and river object.
     */
    private static IGeoPoint lastMapCenter;
    /**
     * Supplies the icons for river-object markers; loadRiverObjects skips places whose type has no
     * icon here.
     */
    private RiverObjectIcons objectIcons;
    /**
     * Public so other code can toggle category bits. Each toggle fires the FilterChangeListener
     * built in the constructor, which drops object overlays and redraws.
     */
    public MapFilterSettings filterSettings;

    /**
     * Fills overlayBatch with track overlays for the rivers in the given tiles, then calls
     * tileLoadCallback once. It reuses cached overlays for the current zoom and fetches only the
     * tracks that are missing. The zoom comes from the map view itself.
     */
    private void loadRiverTracks(int i, ArrayList<TileMath.Tile> arrayList, OverlayBatch overlayBatch, OverlayListener overlayListener, TileLoadCallback tileLoadCallback) {
        final int zoom = this.mapView.getZoomLevel(true);
        // LOLLIPOP_MR1 is API 22. Older devices skip tracks up to zoom 9, newer ones up to zoom 7.
        // Example: at zoom 8, an API 21 device returns the empty batch, while an API 23 device
        // loads tracks.
        if (zoom <= (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ? 9 : 7)) {
            tileLoadCallback.onTilesLoaded(overlayBatch);
        } else {
            this.dataLoader.getRiverAnnotations(arrayList, new MapItemsCache.RiverAnnotationCallback() {
                @Override
                public void onRiverTiles(List<RiverTile> list) {
                    // The tiles can list the same river more than once; the contains check keeps
                    // each river id only once.
                    ArrayList<Integer> riverIds = new ArrayList<>();
                    ArrayList<Integer> riverIdsNotInCache = new ArrayList<>();
                    ArrayList<RiverTrackOverlay> tracksInCache = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        RiverTile riverTile = list.get(i);
                        for (int i2 = 0; i2 < riverTile.getRivers().size(); i2++) {
                            Integer num = riverTile.getRivers().get(i2);
                            if (!riverIds.contains(num)) {
                                riverIds.add(num);
                            }
                        }
                    }
                    for (int riverIdCount = 0; riverIdCount < riverIds.size(); riverIdCount++) {
                        int riverId = riverIds.get(riverIdCount);
                        // The cache key is river id plus zoom, so a river cached at zoom 11 is
                        // fetched again at zoom 12.
                        RiverTrackOverlay cachedOverlay = MapOverlayManager.this.dataLoader.getOverlay(riverId, zoom);
                        if (cachedOverlay == null) {
                            riverIdsNotInCache.add(riverId);
                        } else {
                            tracksInCache.add(cachedOverlay);
                        }
                    }

                    MapOverlayManager.this.dataLoader.getRiverTracks(riverIdsNotInCache, new MapItemsCache.RiverTrackCallback() {

                        @Override
                        public void onTrackObjects(List<TrackObject> list) {
                            // Keeps two overlays with the same cache key out of the batch, both
                            // among cached overlays and between cached and newly built ones.
                            ArrayList<String> addedKeys = new ArrayList<>();
                            for (int i = 0; i < tracksInCache.size(); i++) {
                                RiverTrackOverlay riverTrackOverlay = tracksInCache.get(i);
                                String cacheKey = riverTrackOverlay.getCacheKey();
                                if (!MapOverlayManager.this.isOutsideView(riverTrackOverlay) && !addedKeys.contains(cacheKey)) {
                                    addedKeys.add(cacheKey);
                                    overlayBatch.addMarker(riverTrackOverlay);
                                }
                            }
                            for (int i = 0; i < list.size(); i++) {
                                TrackObject trackObject = list.get(i);
                                // Each track gets its own overlay, built for the current zoom.
                                RiverTrackOverlay newOverlay = new RiverTrackOverlay(trackObject, zoom);
                                newOverlay.setOnClickListener(new org.osmdroid.views.overlay.Polyline.OnClickListener() {
                                    @Override
                                    public boolean onClick(org.osmdroid.views.overlay.Polyline polyline, MapView mapView, org.osmdroid.util.GeoPoint geoPoint) {
                                        // A tap on a river line reaches the listener as a Place of
                                        // type 2000 whose warehouse id is the track id. The
                                        // handler returns false, so the tap is not consumed and
                                        // other overlays still see it.
                                        if (polyline instanceof RiverTrackOverlay) {
                                            Place place = new Place();
                                            place.setType(2000);
                                            place.setName("Fluss");
                                            place.setWarehouseId(((RiverTrackOverlay) polyline).getTrackId());
                                            overlayListener.onMarkerClicked(place);
                                        }
                                        return false;
                                    }
                                });
                                // The overlay is cached even when it lies outside the view, so a
                                // later pan to it needs no fetch.
                                MapOverlayManager.this.dataLoader.putOverlay(trackObject.getWhIdAsInteger(), zoom, newOverlay);
                                if (!isOutsideView(newOverlay)) {
                                    String cacheKey = newOverlay.getCacheKey();
                                    if (!addedKeys.contains(cacheKey)) {
                                        addedKeys.add(cacheKey);
                                        overlayBatch.addMarker(newOverlay);
                                    }
                                }
                            }

                            // Runs once, after cached and new overlays are in the batch, so the
                            // next stage sees the complete track set.
                            tileLoadCallback.onTilesLoaded(overlayBatch);
                        }
                    });

                }
            });
        }
    }

    /**
     * From zoom 10 up, adds one RiverObjectsOverlay per tile list to the batch. It reuses the
     * overlay already on the map with the same cache key, or else builds one from the places that
     * pass the category filter and have an icon. annotationLoadCallback runs once in every branch,
     * including a null result and zooms below 10.
     */
    private void loadRiverObjects(final int zoom, ArrayList<TileMath.Tile> arrayList, final OverlayBatch overlayBatch, final AnnotationLoadCallback annotationLoadCallback) {
        if (zoom >= 10) {
            this.dataLoader.getRiverObjectsInTiles(arrayList, new MapItemsCache.RiverObjectsInTileCallback() {
                @Override
                public void onObjectsInTiles(List<RiverObjectsInTileList> list) {
                    if (list == null) {
                        Log.w("CanuaOverlayManager", String.format("getRiverAnnotationsForTiles() returns NULL for required river objects."));
                    } else {
                        for (RiverObjectsInTileList riverObjectsInTileList : list) {
                            String tileCacheKey = riverObjectsInTileList.getCacheKey();
                            List<Overlay> overlays = MapOverlayManager.this.mapView.getOverlays();
                            RiverObjectsOverlay riverObjectsOverlay = null;
                            for (Overlay overlay : overlays) {
                                // Plain Marker instances are skipped before the cast. Every other
                                // overlay is matched by cache key, ignoring case.
                                if (overlay.getClass() != org.osmdroid.views.overlay.Marker.class && ((CacheKeyProvider) overlay).getCacheKey().equalsIgnoreCase(tileCacheKey)) {
                                    riverObjectsOverlay = (RiverObjectsOverlay) overlay;
                                    break;
                                }
                            }
                            if (riverObjectsOverlay != null) {
                                overlayBatch.addCluster(riverObjectsOverlay);
                            } else {
                                ArrayList<ZoomDependentMarker> markers = new ArrayList<>();
                                if (riverObjectsInTileList != null) {
                                    for (int i = 0; i < riverObjectsInTileList.size(); i++) {
                                        Place place = riverObjectsInTileList.get(i);
                                        // Example: a place whose category maps to flag 4 becomes a
                                        // marker only while bit 4 is set in the filter and the
                                        // icon set has its type.
                                        if (MapOverlayManager.this.isCategoryAllowed(place.getType().intValue(), zoom) && MapOverlayManager.this.objectIcons.hasIcon(place.getType())) {
                                            org.osmdroid.util.GeoPoint geoPoint = new org.osmdroid.util.GeoPoint(place.getLat(), place.getLon());
                                            markers.add(new ZoomDependentMarker(geoPoint, place, MapOverlayManager.this.mapView, MapOverlayManager.this.objectIcons));
                                        }
                                    }

                                    // A tap forwards the marker's Place to the manager's listener
                                    // and returns true to consume it. Long presses are not
                                    // consumed.
                                    RiverObjectsOverlay newOverlay = new RiverObjectsOverlay(markers, tileCacheKey, MapOverlayManager.this.context, new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener() {
                                        @Override
                                        public boolean onItemSingleTapUp(int i, Object obj) {
                                            Place place = ((ZoomDependentMarker) obj).getItem();
                                            MapOverlayManager.this.callback.onMarkerClicked(place);
                                            return true;
                                        }

                                        @Override
                                        public boolean onItemLongPress(int i, Object obj) {
                                            return false;
                                        }
                                    });
                                    newOverlay.setCacheKey(tileCacheKey);
                                    overlayBatch.addCluster(newOverlay);
                                }
                            }
                        }
                    }
                    annotationLoadCallback.onAnnotationsLoaded(overlayBatch);
                }
            });
        } else {
            annotationLoadCallback.onAnnotationsLoaded(overlayBatch);
        }
    }


    /**
     * Debounces map movement. Nothing happens unless zoom or center changed since the last call.
     * Each new call cancels the pending timer, so a burst of events yields one update with the
     * last values. Example: scrolls at t=0 ms and t=300 ms cancel the first timer, and one update
     * runs near t=800 ms with the second center.
     */
    private void scheduleOverlayUpdate(int zoom, IGeoPoint geoPoint, org.osmdroid.util.BoundingBox boundingBox) {
        if (zoom != this.lastZoom || geoPoint.getLatitude() != this.lastCenterLat || geoPoint.getLongitude() != this.lastCenterLon) {
            // The last values are stored before the timer fires, so a repeat event with the same
            // zoom and center during the wait schedules nothing new.
            this.lastZoom = zoom;
            this.lastCenterLat = geoPoint.getLatitude();
            this.lastCenterLon = geoPoint.getLongitude();
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
            }
            final Timer timer = new Timer();
            this.refreshTimer = timer;

            this.refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Only this task's own timer ends here, and the field is cleared only while it
                    // still holds that timer, so a scroll meanwhile keeps its fresh timer. The
                    // update itself runs on the UI thread, where the map view is drawn.
                    timer.purge();
                    timer.cancel();
                    if (MapOverlayManager.this.refreshTimer == timer)
                        MapOverlayManager.this.refreshTimer = null;
                    MapOverlayManager.this.mapView.post(new Runnable() {
                        @Override
                        public void run() {
                            MapOverlayManager.this.updateOverlays(zoom, geoPoint, boundingBox);
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Tests whether the overlay's box lies fully beyond one edge of the visible box. A null
     * overlay, box or map view counts as inside, so such overlays are kept. Example: track west
     * edge 10.2 and view east edge 10.0 means outside. Boxes that only touch at an edge count as
     * inside, because the comparisons are strict.
     */
    private boolean isOutsideView(RiverTrackOverlay riverTrackOverlay) {
        if (!(riverTrackOverlay == null || riverTrackOverlay.getBoundingBox() == null || this.mapView == null)) {
            org.osmdroid.util.BoundingBox bb = riverTrackOverlay.getBoundingBox();
            org.osmdroid.util.BoundingBox boundingBox = this.mapView.getBoundingBox();
            if (bb.getLonWest() > boundingBox.getLonEast()) {
                return true;
            }
            if (bb.getLatSouth() > boundingBox.getLatNorth()) {
                return true;
            }
            if (bb.getLonEast() < boundingBox.getLonWest()) {
                return true;
            }
            if (bb.getLatNorth() < boundingBox.getLatSouth()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works out the changes and passes them to diffCallback in the same call. Map overlays whose
     * key is in neither batch list are removed, except user tracks, waypoint markers, the
     * current-position icon and searched-river overlays. Batch overlays whose key is not yet on
     * the map are added.
     */
    private void diffOverlays(List<Overlay> list, OverlayBatch overlayBatch, DiffCallback diffCallback) {
        ArrayList<String> mapKeys = new ArrayList<>();
        mapKeys.addAll(collectCacheKeys(list));

        ArrayList collectClusterKeys;
        ArrayList collectMarkerKeys = collectMarkerKeys(overlayBatch.getMarkers(), 0);
        collectClusterKeys = collectClusterKeys(overlayBatch.getClusters(), 0);
        List<Overlay> toRemove = new ArrayList<>();
        List<RiverTrackOverlay> trackOverlaysToAdd = new ArrayList<>();
        List<RiverObjectsOverlay> objectOverlaysToAdd = new ArrayList<>();
        for (Overlay next : list) {
            CacheKeyProvider cacheKeyInstance = (CacheKeyProvider) next;
            String cacheKey = cacheKeyInstance.getCacheKey();
            // These overlays are not managed by the tile update, so they survive every diff.
            if (!(cacheKey.contains("UserTrackOverlay") ||  cacheKeyInstance instanceof WaypointMarker || cacheKey.equalsIgnoreCase("CurrentPositionIcon"))) {
                if (!(collectMarkerKeys.contains(cacheKey) || collectClusterKeys.contains(cacheKey)  || (next instanceof SearchedRiverOverlay))) {
                    toRemove.add(next);
                }
            }
        }


        for (RiverTrackOverlay riverTrackOverlay : overlayBatch.getMarkers()) {
            if (!mapKeys.contains(riverTrackOverlay.getCacheKey())) {
                trackOverlaysToAdd.add(riverTrackOverlay);
            }
        }

        for (RiverObjectsOverlay riverObjectsOverlay : overlayBatch.getClusters()) {
            if (!mapKeys.contains(riverObjectsOverlay.getCacheKey())) {
                objectOverlaysToAdd.add(riverObjectsOverlay);
            }
        }
        diffCallback.onDiffComputed(toRemove, trackOverlaysToAdd, objectOverlaysToAdd);
    }

    /**
     * Fetches one river's track and zooms the map to its box. It then removes every overlay except
     * searched-river overlays, adds a new SearchedRiverOverlay built at the new zoom and reports
     * that overlay's box. Only the first track returned is used; a null or empty result changes
     * nothing and the callback is not called.
     */
    public void focusOnTrackItem(int riverId, org.osmdroid.util.BoundingBox boundingBox, final BoundingBoxCallback boundingBoxCallback) {
        ArrayList<Integer> riverIds = new ArrayList<>();
        riverIds.add(riverId);
        this.dataLoader.getRiverTracks(riverIds, new MapItemsCache.RiverTrackCallback() {
            @Override
            public void onTrackObjects(List<TrackObject> list) {
                if (list != null) {
                    if (list.size() > 0) {
                        MapOverlayManager.this.mapView.zoomToBoundingBox(list.get(0).getBbox().toOsmBoundingBox(), false);
                        List<Overlay> overlays = MapOverlayManager.this.mapView.getOverlays();
                        for (Overlay overlay : overlays) {
                            CacheKeyProvider cacheKeyProvider = (CacheKeyProvider) overlay;
                            if (!(overlay instanceof SearchedRiverOverlay)) {
                                MapOverlayManager.this.mapView.getOverlayManager().remove(overlay);
                            }
                        }
                        // The overlay is built after zoomToBoundingBox, so it takes the zoom the
                        // map has just moved to.
                        SearchedRiverOverlay searchedRiverOverlay = new SearchedRiverOverlay(list.get(0), MapOverlayManager.this.mapView.getZoomLevel(true));
                        MapOverlayManager.this.mapView.getOverlayManager().add(searchedRiverOverlay);
                        boundingBoxCallback.onBoundingBoxReady(searchedRiverOverlay.getBoundingBox());
                    }
                }
            }
        });
    }

    /**
     * Adds the listener's extra track overlays. The contains check keeps repeated calls after each
     * update from adding the same overlay twice.
     */
    private void addExtraOverlays()
    {
        List<UserTrackOverlay> overlays = this.callback.getExtraOverlays();
        if(overlays!=null)
        {
            for(UserTrackOverlay utOverlay : overlays)
            {
                if (!this.mapView.getOverlays().contains(utOverlay))
                    this.mapView.getOverlays().add(utOverlay);
            }
        }
    }

    public void setLastMapCenter(IGeoPoint geoPoint)
    {
        lastMapCenter=geoPoint;
    }

    /**
     * The zoom the current track overlays were built for. The constructor sets it to -1, so the
     * first update above zoom 7 always clears old track overlays; onZoom compares event zooms
     * against it.
     */
    private int lastOverlayZoom;
    public interface  BoundingBoxCallback {
        void onBoundingBoxReady(org.osmdroid.util.BoundingBox boundingBox);
    }

    private interface DiffCallback {
        void onDiffComputed(List<Overlay> toRemove,
                            List<RiverTrackOverlay> trackOverlaysToAdd,
                            List<RiverObjectsOverlay> objectOverlaysToAdd);
    }

    private interface TileLoadCallback {
        void onTilesLoaded(OverlayBatch overlayBatch);
    }
    private interface AnnotationLoadCallback {
        void onAnnotationsLoaded(OverlayBatch overlayBatch);
    }

    /**
     * The accumulator handed from loadRiverTracks to loadRiverObjects to diffOverlays: markers
     * hold track overlays, clusters hold object overlays. Null entries are dropped on add.
     */
    private class OverlayBatch {
        private ArrayList<RiverTrackOverlay> markers;

        public List<RiverTrackOverlay> getMarkers()
        {
            return markers;
        }

        public List<RiverObjectsOverlay> getClusters() {
            return clusters;
        }

        private ArrayList<RiverObjectsOverlay> clusters;

        public OverlayBatch(){
            markers = new ArrayList<>();
            clusters = new ArrayList<>();
        }

        public void addCluster(RiverObjectsOverlay cluster) {
            if(cluster!=null){
                this.clusters.add(cluster);
            }
        }

        public void addMarker(RiverTrackOverlay marker) {
            if(marker!=null){
                this.markers.add(marker);
            }
        }

    }

    /**
     * Implemented by the map's host. It gets scroll and tap events, is told after each overlay
     * change and supplies extra user-track overlays.
     */
    public interface OverlayListener{
        void onMapScrolled(org.osmdroid.events.ScrollEvent scrollEvent);
        void onMarkerClicked(Place place);
        void onOverlaysChanged();
        List<UserTrackOverlay> getExtraOverlays();
    }

    private MapItemsCache dataLoader;
    private OverlayListener callback;
    /**
     * updateOverlays runs its whole body while holding this object.
     */
    private Object lock;
    /**
     * Zoom and center from the last scheduled update. They start at 0, so the first real movement
     * always schedules one.
     */
    private int lastZoom = 0;
    private double lastCenterLon=0;
    private double lastCenterLat=0;
    private CurrentPositionOverlay positionProvider;
    private Context context;
    private MapView mapView;
    private Timer refreshTimer;
    private long lastRefreshTime = 0;
    /**
     * The route overlay of the user track. reloadUserTracks replaces it and clearOverlays removes
     * it from the map.
     */
    private RouteOverlay statusOverlay = null;
    /**
     * The waypoint markers this class put on the map. Both reloadUserTracks and clearOverlays
     * remove them before replacing the list.
     */
    private ArrayList<WaypointMarker> userTrackOverlays = new ArrayList<>();

    public MapOverlayManager(Context context,MapView mapView, OverlayListener callback)
    {
        // The cache gets the map view from the parameter, because the mapView field is only
        // assigned further down.
        this.dataLoader =new MapItemsCache(context,mapView);
        this.context=context;

        this.callback=callback;
        this.lock=new Object();

        this.positionProvider=new CurrentPositionOverlay(context);

        // The filter listener reads mapView only when a filter changes, so creating it before the
        // field is set is fine.
        this.filterSettings=new MapFilterSettings(context,new FilterChangeListener(){
            @Override
            public void onFilterChanged() {
                // remove all riverObjects from mapView.
                for(Overlay overlay : MapOverlayManager.this.mapView.getOverlays()) {
                    if(overlay instanceof RiverObjectsOverlay) {
                        MapOverlayManager.this.mapView.getOverlayManager().remove(overlay);
                    }
                }
                MapOverlayManager.this.updateOverlays(MapOverlayManager.this.mapView.getZoomLevel(true), MapOverlayManager.this.mapView.getMapCenter(), MapOverlayManager.this.mapView.getBoundingBox());

            }
        });

        refreshTimer =null;
        lastRefreshTime=0;
        this.objectIcons=new RiverObjectIcons(context);
        lastOverlayZoom=-1;

            this.mapView=mapView;
            this.mapView.setMapListener(new org.osmdroid.events.MapListener() {
                @Override
                public boolean onScroll(org.osmdroid.events.ScrollEvent scrollEvent) {
                    // A move with zero offset is ignored and not reported as handled.
                    if (scrollEvent.getX() == 0 && scrollEvent.getY() == 0) {
                        return false;
                    }
                    int zoom = MapOverlayManager.this.mapView.getZoomLevel(true);
                    // The update uses the map's state at the time of the event; the timer applies
                    // the last such state.
                    MapOverlayManager.this.scheduleOverlayUpdate(zoom, MapOverlayManager.this.mapView.getMapCenter(), MapOverlayManager.this.mapView.getBoundingBox());
                    callback.onMapScrolled(scrollEvent);
                    return true;
                }

                @Override
                public boolean onZoom(org.osmdroid.events.ZoomEvent zoomEvent) {
                    // Only acts when the event's zoom differs from the zoom last drawn. Object
                    // overlays are dropped because which markers they hold depends on zoom; for
                    // example category 23 appears only from zoom 13.
                    if (MapOverlayManager.this.lastOverlayZoom != zoomEvent.getZoomLevel()) {

                        MapOverlayManager.this.scheduleOverlayUpdate(MapOverlayManager.this.mapView.getZoomLevel(), MapOverlayManager.this.mapView.getMapCenter(), MapOverlayManager.this.mapView.getBoundingBox());

                        for(Overlay overlay : MapOverlayManager.this.mapView.getOverlays()) {
                            if(overlay instanceof RiverObjectsOverlay) {
                                MapOverlayManager.this.mapView.getOverlayManager().remove(overlay);
                            }
                        }

                    }
                    return true;
                }
            });
    }

    /**
     * Returns each distinct cache key among the overlays once, in list order.
     */
    private ArrayList<String> collectCacheKeys(List<Overlay> list) {
        ArrayList<String> keys = new ArrayList<>();
        Iterator<Overlay> it = list.iterator();
        while (it.hasNext()) {
            CacheKeyProvider cacheKeyProvider = (CacheKeyProvider) it.next();
            String sCacheKey = cacheKeyProvider.getCacheKey();
            if (!keys.contains(sCacheKey)) {
                keys.add(sCacheKey);
            }
        }

        return keys;
    }

    /**
     * Distinct cache keys of the track overlays, in list order.
     */
    private ArrayList<String> collectMarkerKeys(List<RiverTrackOverlay> markers, double d) {
        ArrayList<String> keys = new ArrayList<>();
        for (CacheKeyProvider marker : markers) {
            String cacheKey = marker.getCacheKey();
            if (!keys.contains(cacheKey)) {
                keys.add(cacheKey);
            }
        }
        return keys;
    }

    /**
     * Distinct cache keys of the object overlays, skipping any that are exactly of class Marker.
     */
    private ArrayList<String> collectClusterKeys(List<RiverObjectsOverlay> list, int i) {
        ArrayList<String> keys = new ArrayList<>();
        for (Overlay overlay : list) {
            if (overlay.getClass() != org.osmdroid.views.overlay.Marker.class) {
                String sCacheKey = ((CacheKeyProvider) overlay).getCacheKey();
                if (!keys.contains(sCacheKey)) {
                    keys.add(sCacheKey);
                }
            }
        }

        return keys;
    }

    /**
     * loads the river tracks and river objects for the visible tiles and
     * replaces the outdated overlays on the map with them.
     *
     * @param zoom
     * @param geoPoint
     * @param boundingBox
     */
    private void updateOverlays(int zoom, IGeoPoint geoPoint, org.osmdroid.util.BoundingBox boundingBox) {
        // The whole update, including the callbacks when they complete inside this call, runs
        // under the lock.
        synchronized (this.lock) {
            // Above zoom 7 the tiles are loaded and diffed. At 7 or below, the else branch strips
            // the map down to searched rivers and waypoint markers.
            if (zoom > 7) {
                // Track overlays are built for one zoom, so a zoom change drops all of them. The
                // continue keeps searched-river overlays even if they are also track overlays.
                if (zoom != this.lastOverlayZoom) {
                    this.lastOverlayZoom = zoom;
                    for (Overlay overlay : this.mapView.getOverlays()) {
                        if (overlay instanceof SearchedRiverOverlay) {
                            continue;
                        }
                        if (overlay instanceof RiverTrackOverlay) {
                            this.mapView.getOverlayManager().remove(overlay);
                        }
                    }
                }

                // Tiles are always taken at level 10 from the map's current box, so tile cache
                // keys stay the same for every zoom above 7.
                ArrayList<TileMath.Tile> tilesCovering = TileMath.tilesCovering(this.mapView.getBoundingBox(), 10);

                // Tracks load first, then objects fill the same batch, then the diff runs against
                // the map's overlays at that moment.
                loadRiverTracks(zoom, tilesCovering, new OverlayBatch(), this.callback, new TileLoadCallback() {
                    @Override
                    public void onTilesLoaded(OverlayBatch overlayBatch) {

                        MapOverlayManager.this.loadRiverObjects(zoom, tilesCovering, overlayBatch, new AnnotationLoadCallback() {
                            @Override
                            public void onAnnotationsLoaded(OverlayBatch overlayBatch) {
                                MapOverlayManager.this.diffOverlays(MapOverlayManager.this.mapView.getOverlays(), overlayBatch, new DiffCallback() {
                                    @Override
                                    public void onDiffComputed(List<Overlay> toRemove, List<RiverTrackOverlay> trackOverlaysToAdd, List<RiverObjectsOverlay> objectOverlaysToAdd) {
                                        ArrayList<String> presentKeys = new ArrayList<>();

                                        //for toRemove
                                        for (Overlay remove : toRemove) {
                                            // Each removal has its own try, so one failing overlay
                                            // does not stop the rest.
                                            try {
                                                MapOverlayManager.this.mapView.getOverlayManager().remove(remove);

                                            }
                                            catch (Exception e) {
                                                Log.e("CanuaOverlayManager", "removing overlay failed. " + e.toString());
                                            }
                                        }

                                        // The key list is built after the removals, so additions
                                        // are checked against what is left. The adds below extend
                                        // it, so two overlays with the same key are never both
                                        // added in one pass.
                                        for (Overlay overlay : MapOverlayManager.this.mapView.getOverlays()) {
                                            try {
                                                presentKeys.add(((CacheKeyProvider) overlay).getCacheKey());
                                            } catch (Exception e2) {
                                                Log.e("CanuaOverlayManager", "Exception when getting sCacheKey:" + e2.toString());
                                            }
                                        }

                                        //for toAdd
                                        String cacheKey;
                                        for (RiverTrackOverlay trackOverlay : trackOverlaysToAdd) {
                                            cacheKey = trackOverlay.getCacheKey();


                                            if (!presentKeys.contains(cacheKey)) {
                                                presentKeys.add(cacheKey);
                                                try {
                                                    MapOverlayManager.this.mapView.getOverlayManager().add(trackOverlay);
                                                } catch (Exception e3) {
                                                    Log.e("CanuaOverlayManager", "adding overlay failed. " + e3.toString());
                                                }
                                            }
                                        }

                                        for (RiverObjectsOverlay riverObjectsOverlay : objectOverlaysToAdd) {
                                            cacheKey = riverObjectsOverlay.getCacheKey();
                                            // A null key is only logged and still goes through;
                                            // after the first null-keyed overlay is added, a later
                                            // one is skipped.
                                            if (cacheKey == null) {
                                                Log.w("OverlayDiff", "CacheKey is null !!!");
                                            }
                                            if (!presentKeys.contains(cacheKey)) {
                                                presentKeys.add(cacheKey);
                                                try {
                                                    MapOverlayManager.this.mapView.getOverlayManager().add(riverObjectsOverlay);
                                                } catch (Exception e4) {
                                                    Log.e("CanuaOverlayManager", "adding overlay failed. " + e4.toString());
                                                }
                                            }
                                        }

                                        // Extra overlays are added after the diff, so that diff
                                        // never removes them again.
                                        MapOverlayManager.this.addExtraOverlays();

                                        /**
                                         * Checking for doubled river overlays.
                                         */
                                        List<Overlay> overlays =  MapOverlayManager.this.mapView.getOverlays();
                                        // This check only logs duplicates; it removes nothing.
                                        ArrayList<String> seenKeys=new ArrayList<>();
                                        for(Overlay fOverlay : overlays){
                                            String cacheKeyToFind=null;
                                            if(fOverlay instanceof RiverTrackOverlay){
                                                cacheKeyToFind = ((RiverTrackOverlay)fOverlay).getCacheKey();
                                            }
                                            else if(fOverlay instanceof RiverObjectsOverlay){
                                                cacheKeyToFind = ((RiverObjectsOverlay)fOverlay).getCacheKey();
                                            }

                                            if(cacheKeyToFind!=null) {
                                                if (seenKeys.contains(cacheKeyToFind)) {
                                                    Log.e("OverlayDiff", String.format("Overlay %s exists more than once in overlays. This is an error", cacheKeyToFind));
                                                } else {
                                                    seenKeys.add(cacheKeyToFind);
                                                }
                                            }
                                        }

                                        // re-add the RiverAnnotations overlays at the end of the overlay list
                                        ArrayList<Overlay> annotationOverlays = new ArrayList<>();
                                        // Keys starting with "RiverAnnotations", ignoring case,
                                        // move to the end of the list. osmdroid draws overlays in
                                        // list order, so these are drawn last and appear on top.
                                        int length = "RiverAnnotations".length();
                                        for (Overlay annotationOverlay : MapOverlayManager.this.mapView.getOverlays()) {
                                            String annotationKey = ((CacheKeyProvider) annotationOverlay).getCacheKey();
                                            if (annotationKey.length() >= length && annotationKey.substring(0, length).equalsIgnoreCase("RiverAnnotations")) {
                                                annotationOverlays.add(annotationOverlay);
                                                try {
                                                    MapOverlayManager.this.mapView.getOverlayManager().remove(annotationOverlay);
                                                } catch (Exception e5) {
                                                }
                                            }
                                        }

                                        for (Overlay annotationOverlay : annotationOverlays) {
                                            MapOverlayManager.this.mapView.getOverlayManager().add(annotationOverlay);
                                        }

                                        // User-track markers and route are rebuilt after the tile
                                        // overlays, then the listener learns that the overlays
                                        // changed.
                                        MapOverlayManager.this.reloadUserTracks();
                                        MapOverlayManager.this.callback.onOverlaysChanged();
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                for (Overlay overlay : this.mapView.getOverlays()) {
                    try {
                        // The searched river is matched by its cache key, ignoring case, and
                        // waypoint markers by type. The try is per overlay, so one bad overlay
                        // does not end the loop.
                        if (!(((CacheKeyProvider) overlay).getCacheKey().equalsIgnoreCase("SearchedRiverOverlay") || (overlay instanceof WaypointMarker))) {
                            this.mapView.getOverlayManager().remove(overlay);
                        }
                        // This sits inside the loop, so the listener is told once for each overlay
                        // examined.
                        this.callback.onOverlaysChanged();
                    } catch (Exception e) {
                        Log.e("CanuaOverlayManager", "Exception in updateOverlays: " + e.toString());
                    }

                }
            }
        }
    }

    /**
     * Maps the category to its filter flag and asks filterSettings whether that bit is set.
     * Category 23 is also cut off below zoom 13. Example: category 16 maps to flag 2, so it shows
     * only while bit 2 is set; an unmapped category maps to -1, which matchesFilter always
     * rejects.
     */
    private boolean isCategoryAllowed(int category, int zoom) {
        int filterFlag = toFilterFlag(category);
        if (category == 23) {
            if (zoom < 13) {
                return false;
            }
        }
        return this.filterSettings.matchesFilter(filterFlag);
    }

    /**
     * Maps each known category to one filter bit from 1 to 256, categories 1000 to 1002 to 255 and
     * anything else to -1. 255 covers bits 1 to 128, so those three categories pass whenever any
     * of those eight bits is set. Category 30 is checked before the switch and maps to 8.
     */
    private int toFilterFlag(int category) {
        if (category == 30) {
            return 8;
        }
        switch (category) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 9:
            case 12:
            case 15:
                return 8;
            case 3:
            case 21:
                return 128;
            case 5:
            case 20:
                return 16;
            case 6:
            case 7:
            case 8:
            case 14:
                return 32;
            case 10:
            case 13:
            case 19:
                return 1;
            case 11:
                return 4;
            case 16:
            case 17:
            case 18:
                return 2;
            case 23:
                return 256;
            case 24:
            case 25:
            case 26:
            case 27:
            case 32:
            case 33:
            case 34:
            case 35:
            case 39:
                return 8;
            case 36:
            case 37:
                return 1;
            case 38:
                return 4;
            case 40:
            case 41:
                return 64;
            case 1000:
            case 1001:
            case 1002:
                return 255;
            default:
                return -1;
        }
    }

    /**
     * Besides returning the overlay, this draws its icon at the shared last map center, once a
     * center has been set.
     */
    public CurrentPositionOverlay getPositionProvider() {
        if ((this.positionProvider != null) && (lastMapCenter!=null))
        {
            positionProvider.drawIcon(lastMapCenter);
        }
        return this.positionProvider;
    }

    /**
     * Only RUNNING_LOW, RUNNING_CRITICAL, UI_HIDDEN, BACKGROUND, MODERATE and COMPLETE reach the
     * cache. RUNNING_MODERATE and any other level are only logged.
     */
    public void onTrimMemory(int level) {
        Log.i("CanuaOverlayManager", String.format("onTrimMemory(%d) was called", level));
        if (level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE && (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                || level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE
                || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE)) {
            this.dataLoader.onTrimMemory(level);
        }
    }

    /**
     * Holds the category bit mask, read from the default preference "map_filter_settings". It
     * defaults to -1, where all bits are set and every mapped category passes. Each setter flips
     * one bit, saves the mask and notifies the listener; each getter tests one bit.
     */
    public class MapFilterSettings {
        private Context context;
        private FilterChangeListener listener;
        /**
         * bit mask of the river object categories to draw.
         */
        private int filterFlags;

        public MapFilterSettings(Context context, FilterChangeListener filterChangeListener) {
            this.context = context;
            this.listener = filterChangeListener;
            this.filterFlags = PreferenceManager.getDefaultSharedPreferences(context).getInt("map_filter_settings", -1);
        }

        private void applyFilterBits(int filterBits, boolean enable) {
            if (enable) {
                // Example: flags 507 with bit 4 enabled give 511.
                this.filterFlags = filterBits | this.filterFlags;
            } else {
                // XOR with -1 inverts all bits. Example: clearing 4 from 511 ANDs it with ~4,
                // giving 507.
                this.filterFlags = (filterBits ^ -1) & this.filterFlags;
            }
            // here write in the app settings "map_filter_settings"
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            edit.putInt("map_filter_settings", this.filterFlags);
            // apply writes in the background; the new mask is already in memory before the
            // listener runs.
            edit.apply();
            this.listener.onFilterChanged();
        }

        public void setFilterBit1(boolean enable) {
            applyFilterBits(1, enable);
        }

        public boolean isFilterBit1() {
            if ((this.filterFlags & 1) != 0) {
                return true;
            }
            return false;
        }

        public void setFilterBit2(boolean enable) {
            applyFilterBits(2, enable);
        }

        public boolean isFilterBit2() {
            if ((this.filterFlags & 2) != 0) {
                return true;
            }
            return false;
        }

        public void setFilterBit4(boolean enable) {
            applyFilterBits(4, enable);
        }

        public boolean isFilterBit4() {
            if ((this.filterFlags & 4) != 0) {
                return true;
            }
            return false;
        }

        public void setFilterBit8(boolean enable) {
            applyFilterBits(8, enable);
        }

        public boolean isFilterBit8() {
            if ((this.filterFlags & 8) != 0) {
                return true;
            }
            return false;
        }

        public void setFilterBit16(boolean enable) {
            applyFilterBits(16, enable);
        }

        public boolean isFilterBit16() {
            if ((this.filterFlags & 16) != 0) {
                return true;
            }
            return false;
        }

        public void setFilterBit32(boolean enable) {
            applyFilterBits(32, enable);
        }

        public boolean isFilterBit32() {
            if ((this.filterFlags & 32) != 0) {
                return true;
            }
            return false;
        }

        public void setFilterBit64(boolean enable) {
            applyFilterBits(64, enable);
        }

        public boolean isFilterBit64() {
            if ((this.filterFlags & 64) != 0) {
                return true;
            }
            return false;
        }

        public void setFilterBit128(boolean enable) {
            applyFilterBits(128, enable);
        }

        public boolean isFilterBit128() {
            if ((this.filterFlags & 128) != 0) {
                return true;
            }
            return false;
        }

        public void setFilterBit256(boolean enable) {
            applyFilterBits(256, enable);
        }

        public boolean isFilterBit256() {
            if ((this.filterFlags & 256) != 0) {
                return true;
            }
            return false;
        }

        public boolean hasActiveFilters() {
            // The nine bits 1 to 256 add up to 511, so -1 or 511 and above means no category is
            // hidden. Example: 507 reports an active filter because bit 4 is clear.
            if (this.filterFlags == -1 || this.filterFlags >= 511) {
                return false;
            }
            return true;
        }

        /**
         * True when the category flag shares any bit with the mask. Example: flag 255 against a
         * mask of 256 shares none and fails; flag 8 against -1 passes.
         */
        public boolean matchesFilter(int categoryFlag) {
            if (categoryFlag == -1) {
                return false;
            }
            if ((categoryFlag & this.filterFlags) != 0) {
                return true;
            }
            return false;
        }
    }

    public interface CacheKeyProvider {
        String getCacheKey();
    }

    public interface FilterChangeListener {
        void onFilterChanged();
    }

    /**
     * Removes the route overlay and this class's waypoint markers, then invalidates the view so it
     * redraws without them.
     */
    public void clearOverlays()
    {
        if(this.statusOverlay!=null) {
            this.mapView.getOverlays().remove(this.statusOverlay);
        }
        for (WaypointMarker overlay : this.userTrackOverlays) {
            this.mapView.getOverlayManager().remove(overlay);
        }
        this.userTrackOverlays=new ArrayList<>();

        this.mapView.invalidate();
    }

    /**
     * adds the waypoint markers and the route overlay of the current user track to the mapView.
     */
    public void reloadUserTracks()
    {
        // Set when at least one waypoint has symbol "A", "B" or "Foto". Only then are the route
        // and markers redrawn and the listener notified.
        boolean userTrackExists=false;
        // Old markers go first, so repeated calls after each update do not stack copies. When no
        // matching waypoint exists, the markers stay removed but the route overlay is left as it
        // was.
        for (WaypointMarker overlay : this.userTrackOverlays) {
            this.mapView.getOverlayManager().remove(overlay);
        }
        this.userTrackOverlays=new ArrayList<>();

        for(Waypoint waypoint : TCCApplication.getInstance().dataManager.getWaypoints()) {
            if (waypoint.getSymbol().equals("A") || waypoint.getSymbol().equals("B")
                    || waypoint.getSymbol().equals("Foto"))
            {
                WaypointMarker overlay=new WaypointMarker(waypoint,MapOverlayManager.this.mapView);
                this.userTrackOverlays.add(overlay);
                userTrackExists=true;
            }
        }

        if(userTrackExists && (this.callback!=null)) {
            if (this.statusOverlay != null) {
                this.mapView.getOverlays().remove(this.statusOverlay);
            }
            // The route overlay is rebuilt at the current zoom each time, replacing the previous
            // one.
            this.statusOverlay = new RouteOverlay(TCCApplication.getInstance().dataManager.getRoute(), this.mapView.getZoomLevel());
            this.mapView.getOverlays().add(this.statusOverlay);

            // Markers are added after the route, so they are drawn over it.
            for (WaypointMarker overlay : this.userTrackOverlays) {
                this.mapView.getOverlays().add(overlay);
            }

            this.callback.onOverlaysChanged();
        }
    }
}
