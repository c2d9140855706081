/*
 * Serves map data by river id or map tile, checking caches before calling ApiClient and storing
 * what comes back in PersistentCache. Overlays live only in an in-memory LRU cache of 1024
 * entries, which onTrimMemory shrinks or replaces under memory pressure; node lists are also kept
 * in a per-river map filled from fetched results. Each lookup hands its result to a callback,
 * directly on a cache hit and from the ApiClient callback on a miss; tile and track lookups merge
 * cached and fetched items into one list. The constructor reads PersistentCache.getInstance(), so
 * that cache should exist first, as TCCApplication.onCreate arranges.
 */
package com.welnovel.canua.cache;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;

import com.welnovel.canua.custom.RiverTrackOverlay;
import com.welnovel.canua.helpers.TileMath;
import com.welnovel.canua.helpers.TileMath.Tile;
import com.welnovel.canua.model.ApiClient;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.RiverTile;
import com.welnovel.canua.model.Segment;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.canua.model2.GroupResultList;
import com.welnovel.canua.model2.TrackObject;
import com.welnovel.canua.model2.WaterInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.views.MapView;

/**
 * The MapItemsCache is a centralized Cache and Resource manager for important items on the map.
 * Uses an in-memory LRU cache and the persistent cache to keep items available.
 */
@SuppressLint("DefaultLocale")
public class MapItemsCache {

    private static MapItemsCache instance;
    /**
     * Keyed by overlayKey strings; the capacity counts entries, because sizeOf is not overridden
     * and each entry counts as one.
     */
    private LruCache<String, Object> lruCache;
    private PersistentCache persistentCache;

    private MapView mapView;
    /**
     * Created lazily by getRiverList; one node list may be stored under several river ids.
     */
    private HashMap<Integer, List<Segment>> riverListsById;

    public MapItemsCache(Context context, MapView mapView) {
        this.mapView = mapView;
        this.instance = this;
        this.lruCache = new LruCache<>(1024);
        this.persistentCache = PersistentCache.getInstance();
    }

    public static MapItemsCache getInstance() {
        return instance;
    }


    /**
     * For example, zoom 12, x 2200, y 1400 gives RiverAnnotations_12_2200_1400;
     * getRiverObjectsInTiles rebuilds this key for fetched tiles from the map key.
     */
    private  String riverAnnotationKey(TileMath.Tile tile) {
        return String.format("RiverAnnotations_%d_%d_%d", tile.getZoom(), tile.getTileX(), tile.getTileY());
    }
    private  String riverIdsInTileKey(String riverTileKey) {
        return String.format("riverIdsInTile%s", riverTileKey);
    }
    private  String riverDescriptionKey(int riverId) {
        return String.format("RiverDescription_%d", riverId);
    }
    private  String riverListKey(int riverId) {
        return String.format("NdRvr_%d", riverId);
    }
    private  String overlayKey(int riverId, int zoom) {
        // The key puts the zoom before the river id, e.g. overlayKey(3, 7) gives "Overlay_7_3".
        return String.format("Overlay_%d_%d", zoom, riverId);
    }
    private  String riverObjectsForRiverKey(int riverId) {
        return String.format("RiverObjectsForRiver_%d", riverId);
    }
    private  String riverTrackKey(int riverId) {
        return String.format("riverTrack_%d", riverId);
    }

    /**
     * Builds the comma-separated id list for fetchTracks: null and 5 give "5", then "5" and 9 give
     * "5,9".
     */
    private  String appendId(String current, Integer riverId) {
        if (current == null)
            return String.format("%d", riverId);
        return String.format("%s,%d", current, riverId);
    }

    /**
     * Returns null when nothing is cached for this river and zoom, including after clear or an
     * eviction by a trim.
     */
    public RiverTrackOverlay getOverlay(int riverId, int zoom) {
        String key = this.overlayKey(riverId, zoom);
        return (RiverTrackOverlay) this.lruCache.get(key);
    }

    public void clear() {
        // Drops every overlay at once; the persistent cache is untouched.
        this.lruCache = new LruCache<>(1024);
    }

    @SuppressLint("ObsoleteSdkInt")
    public void onTrimMemory(int finalLevel) {
        Log.i("MapItemsCache", String.format("onTrimMemory(%d) was called", finalLevel));
        switch (finalLevel) {
            // Critical pressure evicts least recently used entries down to 256 of the 1024 slots.
            // On versions below API 17 the trim is skipped and the cache keeps its size.
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Log.i("MapItemsCache", "onTrimMemory(TRIM_MEMORY_RUNNING_LOW) called. Trim cache to 25%");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    return;
                }

                // keep 25% of the cache
                this.lruCache.trimToSize(256);
                break;


            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                Log.i("MapItemsCache", "onTrimMemory(TRIM_MEMORY_RUNNING_LOW) called. Trim cache to 75%");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    return;
                }
                // Low pressure keeps 768 entries, again only from API 17 on.
                this.lruCache.trimToSize(768);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                // Moderate pressure while running leaves the cache as it is.
                break;

            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                // For UI-hidden, background, moderate and complete levels, the whole cache is
                // replaced by an empty one with capacity 1000, dropping all overlays.
                Log.i("MapItemsCache", "onTrimMemory() releasing, what is possible");
                //lowmemory
                this.lruCache = new LruCache<>(1000);
                break;
        }
    }
    public void putOverlay(int riverId, int zoom, RiverTrackOverlay overlay) {
        String key = this.overlayKey(riverId, zoom);
        this.lruCache.put(key, overlay);
    }

    public interface RiverDescriptionCallback {
        void onDescription(WaterInfo info);
    }

    //
    // River Description
    //
    public void getRiverDescription(final int riverId, final RiverDescriptionCallback callback) {
        // A persistent-cache hit calls back at once. Otherwise the fetched description is stored
        // only when non-null, and a failure or a null result reaches the callback as null.
        final String key = this.riverDescriptionKey(riverId);

        WaterInfo info = this.persistentCache.getWaterInfo(key);
        if (info != null) {
            callback.onDescription(info);
            return;
        }

        ApiClient.getInstance().fetchRiverDescription(riverId, new ApiClient.RiverDescriptionCallback() {
            @Override
            public void onDescription(WaterInfo info) {
                if (info != null)
                    persistentCache.putWaterInfo(key, info);

                callback.onDescription(info);
            }

            @Override
            public void onFailure() {
                callback.onDescription(null);
            }
        });
    }
    //
    // River List For River id
    //
    @SuppressLint("UseSparseArrays")
    public void getRiverList(final int riverId, final ApiClient.NodeListCallback callback) {
        // Checks the in-memory map first, then the persistent cache, then the network. Only
        // fetched lists enter the map: each segment's two warehouse ids map to the whole list, and
        // existing entries are not overwritten, so a later request for any of those ids is served
        // from memory. Lists found in the persistent cache are passed on without being added to
        // the map. Null or empty results are neither stored nor mapped but still reach the
        // callback.
        if (this.riverListsById == null) {
            this.riverListsById = new HashMap<>();
        }
        if (this.riverListsById.containsKey(riverId)) {
            callback.onNodes(this.riverListsById.get(riverId));
            return;
        }
        final String key = this.riverListKey(riverId);

        List<Segment> results = this.persistentCache.getNodes(key);
        if (results != null) {
            callback.onNodes(results);
        } else {
            ApiClient.getInstance().fetchNodes(riverId, new ApiClient.NodeListCallback() {
                @Override
                public void onNodes(List<Segment> points) {
                    if (points != null && points.size() > 0) {
                        for (Segment point : points) {
                            //put both ids in Map if not already there
                            if (!riverListsById.containsKey(point.getWarehouseId()))
                                riverListsById.put(point.getWarehouseId(), points);
                            if (!riverListsById.containsKey(point.getWarehouseId2()))
                                riverListsById.put(point.getWarehouseId2(), points);
                        }
                        persistentCache.putNodes(key, points);
                    }
                    callback.onNodes(points);
                }
            });
        }
    }


    //
    // River Objects
    //
    // based on the river id, get the applicable objects
    public void getRiverObjects(int riverId, final ApiClient.ObjectListCallback callback) {
        // Follows the same read-through order: a persistent hit is returned, otherwise the list is
        // fetched, stored only when non-empty, and passed on even when null.
        final String key = this.riverObjectsForRiverKey(riverId);

        List<Place> objects = this.persistentCache.getRiverObjects(key);
        if (objects != null) {
            callback.onObjects(objects);
        } else {
            ApiClient.getInstance().fetchObjects(riverId, new ApiClient.ObjectListCallback() {
                @Override
                public void onObjects(List<Place> objects) {
                    if (objects != null && objects.size() > 0) {
                        persistentCache.putRiverObjects(key, objects);
                    }
                    callback.onObjects(objects);
                }
            });
        }
    }

    public interface RiverNamesCallback {
        void onRiverNames(List<Warehouse> rivers);
    }

    /**
     * nameFilter queries the persistent cache. On a miss, all river names are fetched with an
     * empty filter, stored, and the same nameFilter is looked up again. On that path the callback runs on a new
     * background thread, not the caller's thread. The callback never receives null.
     */
    public void getRiverNames(final String nameFilter, final RiverNamesCallback callback) {
        // When the persistent cache is unavailable, every call goes to the network.
        if (this.persistentCache.isAvailable()) {
            List<Warehouse> dataItems = persistentCache.findWarehouses(nameFilter);
            if (dataItems != null) {
                callback.onRiverNames(dataItems);
                return;
            }
        }

        ApiClient.getInstance().fetchRiverNames("", new ApiClient.RiverNamesCallback() {
            @Override
            public void onFailure() {
                callback.onRiverNames(new ArrayList<Warehouse>());
            }

            @Override
            public void onRiverNames(final GroupResultList resultList) {
                // Make a background thread
                Thread t = new Thread(new Runnable() {
                    // Saving and the second lookup run here, off the thread of the ApiClient
                    // callback; nothing posts the result back to the main thread.
                    public void run() {
                        //add in persistent cache
                        persistentCache.saveWarehouses(resultList.getResults());
                        //rebuild model after caching
                        final List<Warehouse> warehouses = persistentCache.findWarehouses(nameFilter);
                        if (warehouses != null) callback.onRiverNames(warehouses);
                        else callback.onRiverNames(new ArrayList<Warehouse>());
                    }
                });

                t.start();
            }
        });
    }


    public interface RiverAnnotationCallback {
        void onRiverTiles(List<RiverTile> riverTiles);
    }

    /**
     * Each tile is looked up under riverIdsInTileKey of its tile key, and only the misses go out
     * in one fetch. Cached tiles come first in the result and fetched ones after them.
     */
    public void getRiverAnnotations(ArrayList<Tile> tiles, final RiverAnnotationCallback callback) {
        final ArrayList<RiverTile> riverTiles = new ArrayList<>();
        ArrayList<Tile> missingTiles = new ArrayList<>();
        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = tiles.get(i);
            String key = this.riverIdsInTileKey(tile.toKey());
            RiverTile riverTile = this.persistentCache.getRiverTile(key);
            if (riverTile == null) {
                missingTiles.add(tile);
            } else {
                riverTiles.add(riverTile);
            }
        }

        if (missingTiles.size() == 0) {
            callback.onRiverTiles(riverTiles);
            return;
        }

        ApiClient.getInstance().fetchRiverIdsForTiles(missingTiles, new ApiClient.RiverIdListCallback() {
            @Override
            public void onRiverIds(List<RiverTile> riverTilesFetched) {
                // A null fetch result still calls back with just the cached tiles.
                if (riverTilesFetched != null) {
                    for (int iRiverTiles = 0; iRiverTiles < riverTilesFetched.size(); iRiverTiles++) {
                        RiverTile riverTile = riverTilesFetched.get(iRiverTiles);
                        // Stored under the key each RiverTile reports, not one built here, so a
                        // later read finds it only if that key equals riverIdsInTileKey for its
                        // tile.
                        persistentCache.putRiverTile(riverTile.getRiverCacheKey(), riverTile);
                        riverTiles.add(riverTile);
                    }
                }

                callback.onRiverTiles(riverTiles);
            }
        });
    }


    //
    // River Tracks
    //


    public interface RiverTrackCallback {
        void onTrackObjects(List<TrackObject> trackObjects);
    }

    /**
     * Cached tracks are collected and missing ids joined for one fetch; for example, ids 4, 7 and
     * 9 with only 7 cached give "4,9".
     */
    public void getRiverTracks(final List<Integer> riverIds, final RiverTrackCallback callback) {
        final List<TrackObject> trackObjects = new ArrayList<>();

        String fetchRiverIds = null;
        for (int iRiverIds = 0; iRiverIds < riverIds.size(); iRiverIds++) {
            int riverId = riverIds.get(iRiverIds);

            String key = this.riverTrackKey(riverId);

            TrackObject obj = this.persistentCache.getTrackObject(key);
            if (obj != null) {
                trackObjects.add(obj);
            } else {
                fetchRiverIds = appendId(fetchRiverIds, riverId);
            }
        }
        // Covers both an empty id list and the case where every track was cached; the callback
        // then gets the cached tracks at once.
        if (fetchRiverIds == null || fetchRiverIds.length() == 0) {
            callback.onTrackObjects(trackObjects);
            return;
        }

        ApiClient.getInstance().fetchTracks(fetchRiverIds, new ApiClient.TrackListCallback() {
            @Override
            public void onTracks(List<TrackObject> tracks) {
                for (int k = 0; k < tracks.size(); k++) {
                    TrackObject trackObject = tracks.get(k);
                    // Each fetched track is cached under the id it reports through
                    // getWhIdAsInteger.
                    String key = riverTrackKey(trackObject.getWhIdAsInteger());
                    persistentCache.putTrackObject(key, trackObject);
                    trackObjects.add(trackObject);
                }
                callback.onTrackObjects(trackObjects);
            }
        });
    }

    //
    // River Objects in Tiles
    //
    public interface RiverObjectsInTileCallback {
        void onObjectsInTiles(List<RiverObjectsInTileList> riverObjects);
    }

    /**
     * Uses the same cached-versus-missing split as getRiverAnnotations, keyed by
     * riverAnnotationKey.
     */
    public void getRiverObjectsInTiles(ArrayList<Tile> tiles, final RiverObjectsInTileCallback callback) {
        final ArrayList<RiverObjectsInTileList> riverObjects = new ArrayList<>();
        ArrayList<Tile> missingTiles = new ArrayList<>();
        for (Tile tile : tiles) {
            String key = this.riverAnnotationKey(tile);

            RiverObjectsInTileList riverObjectsInTile = this.persistentCache.getRiverObjectsInTileList(key);
            if (riverObjectsInTile == null) {
                missingTiles.add(tile);
            } else {
                riverObjects.add(riverObjectsInTile);
            }
        }

        if (missingTiles.size() == 0) {
            callback.onObjectsInTiles(riverObjects);
        } else {
            ApiClient.getInstance().fetchRiverObjectsForTiles(missingTiles, new ApiClient.RiverObjectMapCallback() {
                @Override
                public void onRiverObjects(HashMap<String, RiverObjectsInTileList> objectMap) {
                    for (String key : objectMap.keySet()) {
                        RiverObjectsInTileList riverObjectsInTileList = objectMap.get(key);
                        // Fetched map keys are tile strings parsed by the Tile constructor. The
                        // rebuilt cache key is stored in the list too, so the list carries the key
                        // it is saved under.
                        Tile tile = new Tile(key);
                        String cacheKey = riverAnnotationKey(tile);
                        riverObjectsInTileList.setCacheKey(cacheKey);
                        persistentCache.putTileList(cacheKey, riverObjectsInTileList);
                        riverObjects.add(riverObjectsInTileList);
                    }
                    callback.onObjectsInTiles(riverObjects);
                }
            });
        }
    }
}
