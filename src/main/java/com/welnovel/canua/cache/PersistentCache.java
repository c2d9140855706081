/*
 * Keeps app data in a local SQLite database behind a single shared instance: a key-value table of
 * JSON objects that expire after two days, a table of river names, and a table for the user's
 * current recorded track. Each put method wraps its object in a small holder class, turns it into
 * JSON with Gson and stores it under the caller's key. Each get method reads the row back and
 * unwraps it, returning null when the row is missing, expired or unreadable. Recording starts with
 * startUserTrack, which recreates the track table; addTrackPoint then buffers locations in memory
 * and writes them in batches, and loadUserTrack or loadZoomSegments flush that buffer before
 * reading the rows. loadUserTrack turns the track into a GPX file in the cache directory, reports
 * it through TrackCallback and then deletes the recorded rows. The trackExists flag and the
 * pending buffer are shared between the outer class and the inner database helper.
 */
package com.welnovel.canua.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnovel.gpx.AuthorElement;
import com.welnovel.gpx.BoundsElement;
import com.welnovel.gpx.GpxBuilder;
import com.welnovel.gpx.Metadata;
import com.welnovel.gpx.SegmentLength;
import com.welnovel.gpx.Track;
import com.welnovel.gpx.TrackPoint;
import com.welnovel.gpx.TrackSegment;
import com.welnovel.canua.custom.TrackStatistics;
import com.welnovel.canua.custom.ZoomSegments;
import com.welnovel.canua.model.Place;
import com.welnovel.canua.model.RiverTile;
import com.welnovel.canua.model.Segment;
import com.welnovel.canua.model.SharedPrefs;
import com.welnovel.canua.model.Warehouse;
import com.welnovel.canua.model2.TrackObject;
import com.welnovel.canua.model2.WaterInfo;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PersistentCache {
    /**
     * Set once by create; getInstance returns null until then.
     */
    private static PersistentCache instance = null;

    /**
     * Returns the instance built by create, or null if create has not run yet, so create must come
     * first.
     */
    public static PersistentCache getInstance() {
        return instance;
    }

    /**
     * When true, loadUserTrack replaces each exported track point's description with its provider,
     * accuracy, coordinates and speed.
     */
    private static boolean debug = true;
    private Context context;
    private CacheDbHelper dbHelper;
    /**
     * Read by the helper's addTrackEntries, which writes nothing while it is false.
     * refreshTrackExists and startUserTrack set it, and dropUserTrack clears it.
     */
    private boolean trackExists = false;

    /**
     * A second call throws instead of returning the existing instance, so create belongs at one
     * startup point and all other code uses getInstance.
     */
    public static PersistentCache create(Context context) throws Exception {
        if (instance == null) {
            instance = new PersistentCache(context);
        } else {
            throw new Exception("Singleton already created. Use getInstance()");
        }
        return instance;
    }

    private PersistentCache(Context context) {
        this.context = context;
        dbHelper = new CacheDbHelper(context);
        // Opening the writable database here runs onCreate or onUpgrade when needed. The IF NOT
        // EXISTS statement makes this a no-op when the river names table is already there.
        dbHelper.createRiverNamesTable();
    }

    /** Whether the database is open. */
    public boolean isAvailable() {
        // The helper is assigned in the constructor, so this is true for any instance returned by
        // create.
        return dbHelper != null;
    }

    /**
     * Matches on a substring of the river name, or returns all rows for a null or empty filter.
     * Gives null rather than an empty list when nothing matches.
     */
    public List<Warehouse> findWarehouses(String filter) {
        return dbHelper.findWarehouses(filter);
    }

    /**
     * Null when no river row has that id or the query fails.
     */
    public Warehouse getWarehouse(int id) {
        return dbHelper.getWarehouseById(id);
    }

    public void saveWarehouses(List<Warehouse> warehouses) {
        for(Warehouse warehouse: warehouses) {
            // A missing or zero edition id becomes 1 before storing, since edi_id is declared NOT
            // NULL.
            if (warehouse.getEditionId() == null || warehouse.getEditionId() == 0)
                warehouse.setEditionId(1);
            // Rows are inserted with replace-on-conflict, so a warehouse whose id or name already
            // exists overwrites the old row.
            dbHelper.insertRiver(warehouse);
        }
        // Stored in seconds, to match the seconds comparison in isCacheValid.
        SharedPrefs.getInstance().setRiverListTime(System.currentTimeMillis()/1000);
    }

    /**
     * Reading the rows, building the GPX and writing the file all run on the calling thread before
     * this returns.
     */
    public void loadUserTrack(TrackCallback trackCallback) {
        dbHelper.loadUserTrack(trackCallback);
    }

    /**
     * Adds each stored track row's coordinates and segment number to zoomSegments; does nothing if
     * no track table exists.
     */
    public void loadZoomSegments(ZoomSegments zoomSegments) {
        dbHelper.loadZoomSegments(zoomSegments);
    }

    /**
     * The river list counts as valid only if it was saved, is at most seven days old, and the
     * lookup for "elbe" finds a row.
     */
    public boolean isCacheValid() {
        Long trackListTime = SharedPrefs.getInstance().getRiverListTime();
        // A stored time of zero is treated as no list ever saved.
        if (trackListTime == 0)
            return false;

        // 7*24*60*60 = 604800 seconds. A list saved at second 1,000,000 becomes stale once the
        // clock passes 1,604,800.
        if (trackListTime + 7L * 24L * 60L * 60L < System.currentTimeMillis()/1000)
            return false;

        // findWarehouses returns null, not an empty list, when no river name contains the text.
        // This check therefore fails on an empty or incomplete table.
        if (findWarehouses("elbe") == null)
            return false;

        return true;
    }

    /**
     * The object goes into a holder under a "content" field before serializing, and
     * getRiverObjectsInTileList reads the same shape back. A null cache key is only logged; the
     * object is still stored.
     */
    public void putTileList(String key, RiverObjectsInTileList riverObjects) {
        if (riverObjects.getCacheKey() == null)
            Log.e("canua:PersistentCache", "CacheKey is null!!!");

        CacheObjectHolder cacheObjectHolder = new CacheObjectHolder(riverObjects);
        Gson gson = new Gson();
        // Storing again under the same key replaces the row, which also resets its timestamp and
        // restarts the two-day expiry.
        String objectString = gson.toJson(cacheObjectHolder);
        dbHelper.putCachedObject(key, objectString);
    }

    /**
     * Returns null when the key is absent, the entry is older than two days, or the JSON cannot be
     * parsed. A parse failure is logged, not thrown.
     */
    public RiverObjectsInTileList getRiverObjectsInTileList(String key) {
        RiverObjectsInTileList riverObjectsInTileList = null;
        String s = dbHelper.getCachedObject(key);

        if (s != null) {
            Gson gson = new Gson();
            try {
                CacheObjectHolder cacheObjectHolder = gson.fromJson(s, CacheObjectHolder.class);
                riverObjectsInTileList = cacheObjectHolder.getContent();
                // The cache key is reassigned from the lookup key rather than taken from the
                // stored JSON.
                riverObjectsInTileList.setCacheKey(key);
                if (riverObjectsInTileList.getCacheKey() == null)
                    Log.e("canua:PersistentCache", "CachePrefix is null!!!");
            } catch (Exception e) {
                Log.e("canua:PersistentCache", "getRiverObjectsInTileList() Exception=" + e.toString());
            }
        }

        return riverObjectsInTileList;
    }

    /**
     * Makes sure the river names table exists so the DELETE can run, then empties it. It then
     * drops and recreates the cached items table; the user track table is left alone.
     */
    public void clearCache() {
        dbHelper.createRiverNamesTable();
        dbHelper.resetRiverNames();
        dbHelper.resetCachedItems();
    }

    /**
     * Same storage shape as putTileList, with a RiverTile in the holder; a null cache prefix is
     * only logged.
     */
    public void putRiverTile(String key, RiverTile riverTile) {
        if (riverTile.getCachePrefix() == null)
            Log.e("canua:PersistentCache", "CachePrefix is null!!!");
        RiverIdsHolder riverIdsHolder = new RiverIdsHolder(riverTile);
        Gson gson = new Gson();
        String objectString = gson.toJson(riverIdsHolder);
        dbHelper.putCachedObject(key, objectString);
    }

    /**
     * Null for a missing, expired or unparseable entry. Unlike getRiverObjectsInTileList, it sets
     * no field from the key.
     */
    public RiverTile getRiverTile(String key) {

        RiverTile riverTile = null;
        String s = dbHelper.getCachedObject(key);

        if (s != null) {
            Gson gson = new Gson();
            try {
                RiverIdsHolder riverIdsHolder = gson.fromJson(s, RiverIdsHolder.class);
                riverTile = riverIdsHolder.getContent();
                if(riverTile.getCachePrefix() == null)
                    Log.e("canua:PersistentCache", "cachePrefix is null!!!");
            } catch (Exception e) {
                Log.e("canua:PersistentCache", "getRiverIdsInOSMTile() Exception=" + e.toString());
            }
        }

        return riverTile;
    }


    /**
     * Serializes the segment list inside a holder. An empty list is stored as an empty JSON array
     * and reads back as an empty list, not null.
     */
    public void putNodes(String key, List<Segment> nodes) {
        NodesHolder nodesHolder = new NodesHolder(nodes);
        Gson gson = new Gson();
        String objectString = gson.toJson(nodesHolder);
        dbHelper.putCachedObject(key, objectString);
    }

    /**
     * Null when the entry is absent, expired or unreadable.
     */
    public List<Segment> getNodes(String key) {
        List<Segment> nodes = null;
        String s = dbHelper.getCachedObject(key);

        if (s != null) {
            Gson gson = new Gson();
            try {
                NodesHolder nodesHolder = gson.fromJson(s, NodesHolder.class);
                nodes = nodesHolder.getContent();
            } catch (Exception e) {
                Log.e("canua:PersistentCache", "getNodes() Exception=" + e.toString());
            }
        }

        return nodes;
    }


    /**
     * The flag starts false in a new instance even if a track table from an earlier session is
     * still in the database. This call re-reads the schema and brings the flag in line with it.
     */
    public boolean refreshTrackExists() {
        trackExists = dbHelper.trackTableExists();
        return trackExists;
    }

    /**
     * Static, so the buffer is shared by every instance; entries stay here until a flush writes
     * them.
     */
    private static ArrayList<TrackEntry> pendingEntries = null;
    /**
     * Number of upcoming addTrackPoint calls to ignore.
     */
    private int skipCount;

    /**
     * Recreating the table deletes any earlier recorded track. A skipCount of 1 drops the first
     * location after the start.
     */
    public void startUserTrack() {
        skipCount = 1;
        pendingEntries = new ArrayList<>();
        dbHelper.trackTableExists();
        dbHelper.createUserTrackTable();
        dbHelper.trackTableExists();
        // Set directly so that buffered points are written from the first flush on.
        trackExists = true;
    }

    public void addTrackPoint(int segment, Location location) {
        // Post-decrement: with skipCount 1, the first call sees 1, returns and leaves 0. Later
        // calls see 0 or less and go on.
        if (skipCount-- > 0)
            return;

        // A null location, or one at exactly latitude 0 and longitude 0, is treated as no fix and
        // ignored.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0))
            return;

        if (pendingEntries == null) {
            pendingEntries = new ArrayList<>();
        }
        // "TP" is the entry type that loadUserTrack exports as a GPX track point.
        TrackEntry trackEntry = new TrackEntry("TP", segment, location);
        pendingEntries.add(trackEntry);

        // Flushes once the buffer passes 60, that is on the 61st entry. The buffer is cleared even
        // when addTrackEntries wrote nothing because trackExists was false.
        if (pendingEntries.size() > 60) {
            dbHelper.addTrackEntries(pendingEntries);
            pendingEntries.clear();
        }
    }

    /**
     * Drops the track table and clears trackExists, so later flushes write nothing until
     * startUserTrack runs again.
     */
    public void resetUserTrack() {
        dbHelper.dropUserTrack();
    }

    /**
     * Same storage pattern as the other put methods, with a WaterInfo in the holder.
     */
    public void putWaterInfo(String key, WaterInfo waterInfo) {
        RiverDescriptionHolder riverDescriptionHolder = new RiverDescriptionHolder(waterInfo);
        Gson gson = new Gson();
        String objectString = gson.toJson(riverDescriptionHolder);
        dbHelper.putCachedObject(key, objectString);
    }

    /**
     * Null when the entry is absent, expired or unreadable; parse errors are logged.
     */
    public WaterInfo getWaterInfo(String key) {
        WaterInfo waterInfo = null;
        String s = dbHelper.getCachedObject(key);

        if (s != null) {
            Gson gson = new Gson();
            try {
                RiverDescriptionHolder riverDescriptionHolder = gson.fromJson(s, RiverDescriptionHolder.class);
                waterInfo = riverDescriptionHolder.getContent();
            } catch (Exception e) {
                Log.e("canua:PersistentCache", "getRiverDescription() Exception=" + e.toString());
            }
        }

        return waterInfo;
    }


    //
    // TRACKOBJECT
    //

    public void putTrackObject(String key, TrackObject trackObject) {
        // The TrackObject is stored as JSON inside a holder; getTrackObject reverses this.
        RiverTrackHolder riverTrackHolder = new RiverTrackHolder(trackObject);
        Gson gson = new Gson();
        String objectString = gson.toJson(riverTrackHolder);
        dbHelper.putCachedObject(key, objectString);
    }

    /**
     * Null when the entry is missing, older than two days or unparseable.
     */
    public TrackObject getTrackObject(String key) {
        TrackObject trackObject = null;
        String s = dbHelper.getCachedObject(key);

        if (s != null) {
            Gson gson = new Gson();
            try {
                RiverTrackHolder riverTrackHolder = gson.fromJson(s, RiverTrackHolder.class);
                trackObject = riverTrackHolder.getContent();
            } catch (Exception e) {
                Log.e("canua:PersistentCache", "getRiverTrack() Exception=" + e.toString());
            }
        }

        return trackObject;
    }

    //
    // PLACE OBJECTS
    //
    public void putRiverObjects(String key, List<Place> riverObjects) {
        // Stores the place list as JSON under the key, replacing any earlier entry and resetting
        // its age.
        RiverObjectsHolder riverObjectsHolder = new RiverObjectsHolder(riverObjects);
        Gson gson = new Gson();
        String objectString = gson.toJson(riverObjectsHolder);
        dbHelper.putCachedObject(key, objectString);
    }

    public List<Place> getRiverObjects(String key) {
        List<Place> riverObjects = null;
        String s = dbHelper.getCachedObject(key);

        if (s != null) {
            Gson gson = new Gson();
            try {
                RiverObjectsHolder riverObjectsHolder = gson.fromJson(s, RiverObjectsHolder.class);
                riverObjects = riverObjectsHolder.getContent();
            } catch (Exception e) {
                Log.e("canua:PersistentCache", "getRiverObjects() Exception=" + e.toString());
            }
        }

        return riverObjects;
    }

    //
    // CacheObjectHolder
    //

    private class CacheObjectHolder implements Serializable {
        @Expose
        @SerializedName("content")
        private RiverObjectsInTileList content;

        public CacheObjectHolder(RiverObjectsInTileList content) {
            this.content = content;
        }

        public RiverObjectsInTileList getContent() {
            return content;
        }
    }

    //
    // RiverTrackHolder
    //

    private class RiverTrackHolder implements Serializable {
        @Expose
        @SerializedName("content")
        private TrackObject content = null;

        public RiverTrackHolder(TrackObject content) {
            this.content = content;
        }
        public TrackObject getContent() {
            return content;
        }
    }

    //
    // RiverDescriptionHolder
    //

    private class RiverDescriptionHolder implements Serializable {
        @Expose
        @SerializedName("content")
        private WaterInfo content;

        public RiverDescriptionHolder(WaterInfo content) {
            this.content = content;
        }
        public WaterInfo getContent() {
            return content;
        }
    }

    //
    // RiverIdsHolder
    //

    private class RiverIdsHolder implements Serializable {
        @Expose
        @SerializedName("content")
        private RiverTile content;

        public RiverIdsHolder(RiverTile content) {
            this.content = content;
        }
        public RiverTile getContent() {
            return content;
        }
    }


    //
    // RiverObjectsHolder
    //

    private class RiverObjectsHolder implements Serializable {
        @Expose
        @SerializedName("content")
        private List<Place> content;

        public RiverObjectsHolder(List<Place> content) {
            this.content = content;
        }
        public List<Place> getContent() {
            return content;
        }
    }

    //
    // NodesHolder
    //

    private class NodesHolder implements Serializable {
        @Expose
        @SerializedName("content")
        private List<Segment> content;

        public NodesHolder(List<Segment> content) {
            this.content = content;
        }
        public List<Segment> getContent() {
            return content;
        }
    }

    //
    // TrackEntry
    //
    private class TrackEntry {
        /**
         * A buffered track row not yet written. type goes to the entryType column and segment to
         * tracksegment.
         */
        private String type;
        private int segment;
        private Location location;
        /**
         * No code here sets text, so addTrackEntries leaves the text column out for these entries.
         */
        private String text = null;

        public TrackEntry(String type, int segment, Location location) {
            this.type = type;
            this.segment = segment;
            this.location = location;
        }

        public String getType() {
            return type;
        }

        public int getSegment() {
            return segment;
        }

        public Location getLocation() {
            return location;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * An inner class, so it can read the outer context, trackExists and pendingEntries. The
     * database is opened under the name CanuaCache.
     */
    private class CacheDbHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on databases created with a lower
         * number.
         */
        private static final int DATABASE_VERSION = 3;

        public CacheDbHelper(Context context) {
            super(context, "CanuaCache", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database gets both cache tables; startUserTrack creates the user track table
            // later.
            createCachedItemsTable(db);
            createRiverNamesTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // drop and recreate the river names table
            dropRiverNames(db);
            // Only river names are rebuilt on upgrade; cachedItems rows and any recorded user
            // track are kept.
            createRiverNamesTable(db);
        }

        private void createCachedItemsTable(SQLiteDatabase db) {
            // Dropping first lets this double as the reset used by resetCachedItems.
            final String sql_drop = "DROP TABLE IF EXISTS cachedItems";
            // cacheKey is UNIQUE, which lets putCachedObject replace an existing entry for the
            // same key.
            final String sql = "CREATE TABLE cachedItems (id INTEGER PRIMARY KEY,cacheKey TEXT UNIQUE NOT NULL,object TEXT NOT NULL,timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP);CREATE UNIQUE INDEX iCacheKeys ON cachedItems(cacheKey)";
            db.execSQL(sql_drop);
            db.execSQL(sql);
        }

        private void createRiverNamesTable(SQLiteDatabase db) {
            // wh_id and riverName are both UNIQUE, so a replace-on-conflict insert removes any row
            // that clashes on either column.
            final String sql = "CREATE TABLE IF NOT EXISTS riverNames (id INTEGER PRIMARY KEY,wh_id INTEGER UNIQUE NOT NULL,riverName TEXT NOT NULL,nam_prio INTEGER NOT NULL,edi_id INTEGER NOT NULL,timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP);CREATE UNIQUE INDEX iRiverIds ON riverNames(wh_id);CREATE UNIQUE INDEX iRiverName ON riverNames(riverName)";
            db.execSQL(sql);
        }

        private void dropRiverNames(SQLiteDatabase db) {
            final String sql = "DROP TABLE IF EXISTS riverNames";
            db.execSQL(sql);
        }

        /**
         * Removes all rows but keeps the table.
         */
        private void clearRiverNames() {
            final String sql = "DELETE FROM riverNames";
            getWritableDatabase().execSQL(sql);
        }

        /**
         * Entry point for the outer class; getWritableDatabase opens or creates the database
         * first.
         */
        protected void createRiverNamesTable() {
            SQLiteDatabase db = getWritableDatabase();
            createRiverNamesTable(db);
        }

        public String getCachedObject(String key) {
            // Null or empty keys are rejected before the database is touched.
            if (key == null || key.length() <= 0) {
                Log.w("TAG", "get called with invalid key");
                return null;
            }

            SQLiteDatabase db = null;
            String string = null;

            try {
                db = getWritableDatabase();
            } catch (Exception e) {
                Log.e("SQLiteWrapper", "Open SQLite-db failed. Exception=" + e.toString());
                return null;
            }

            // The '%s' in the column list is passed as a format argument, so String.format copies
            // it unchanged. SQLite's strftime then returns the row timestamp as Unix seconds. The
            // key is bound as a parameter.
            String query = String.format("SELECT %s FROM %s WHERE %s=? %s",
                    "object, strftime('%s',timestamp), cacheKey",
                    "cachedItems", "cacheKey", "LIMIT 1");

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, new String[] {key});
            } catch (Exception e) {
                Log.e("SQLiteWrapper", "Sql query failed. exception=" + e.toString());
                return null;
            }
            if (cursor != null) {
                try {
                    if(cursor.moveToFirst()) {
                        try {
                            String object = cursor.getString(0);
                            // CURRENT_TIMESTAMP is UTC and strftime('%s') gives seconds since the
                            // epoch, so this compares directly with currentTimeMillis()/1000.
                            long timestamp = cursor.getLong(1);
                            // 2*24*60*60 = 172800 seconds. An entry written at second 1,000,000 is
                            // returned through second 1,172,800 and treated as missing after that.
                            // Expired rows are not deleted here.
                            long expiryTS = 2*24*60*60;
                            long currentTS = System.currentTimeMillis()/1000;
                            // entries older than the expiry time are not returned
                            if (timestamp + expiryTS >= currentTS) {
                                string = object;
                            }
                        } catch (Exception e) {
                            Log.e("SQLiteWrapper", e.toString());
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    Log.e("SQLiteWrapper", String.format("Exception in query '%s'. e=%s", query, e.toString()));
                }
            }

            return string;
        }

        /**
         * Rows are replaced by cacheKey, and the replacement row gets a fresh default timestamp.
         */
        public void putCachedObject(String key, String object) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues ctv = new ContentValues();
            ctv.put("object", object);
            ctv.put("cacheKey", key);
            db.insertWithOnConflict("cachedItems", null, ctv, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public Warehouse getWarehouseById(int warehouseId) {
            // The integer id is formatted straight into the SQL with %d, so no bound arguments are
            // needed.
            String query = String.format("SELECT wh_id,riverName,nam_prio,edi_id FROM riverNames WHERE wh_id=%d", warehouseId);

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, new String[]{});
            } catch (Exception e) {
                Log.e("SQLiteWrapper", "Sql query failed. exception=" + e.toString());
                return null;
            }
            Warehouse warehouse = null;
            if (cursor != null) {
                // Only the first row is read; wh_id is UNIQUE, so at most one row can match.
                if (cursor.moveToFirst()) {
                    try {
                        warehouse = new Warehouse();
                        warehouse.setWarehouseId(cursor.getInt(0));
                        warehouse.setName(cursor.getString(1));
                        warehouse.setPriority(cursor.getInt(2));
                        warehouse.setEditionId(cursor.getInt(3));

                    } catch (Exception e) {
                        Log.e("SQLiteWrapper", e.toString());
                    }
                }
                cursor.close();
            }
            return warehouse;
        }

        public List<Warehouse> findWarehouses(String filter) {
            ArrayList<Warehouse> warehouses = new ArrayList<>();
            String query;
            String[] args;

            // The filter is wrapped in % on both sides and bound as a parameter, so "elbe" matches
            // any name containing it. SQLite LIKE ignores case for ASCII letters.
            if (filter != null && filter.length() > 0) {
                query = "SELECT wh_id,riverName,nam_prio,edi_id FROM riverNames WHERE riverName LIKE ?;";
                args = new String[]{"%" + filter + "%"};
            } else {
                query = "SELECT wh_id,riverName,nam_prio,edi_id FROM riverNames;";
                args = new String[]{};
            }

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, args);
            } catch (Exception e) {
                Log.e("SQLiteWrapper", "Sql query failed. exception=" + e.toString());
                return null;
            }
            if (cursor != null) {
                if(cursor.moveToFirst()) {
                    do {
                        try {
                            Warehouse warehouse = new Warehouse();
                            warehouse.setWarehouseId(cursor.getInt(0));
                            warehouse.setName(cursor.getString(1));
                            warehouse.setPriority(cursor.getInt(2));
                            warehouse.setEditionId(cursor.getInt(3));
                            warehouses.add(warehouse);
                        } catch (Exception e) {
                            Log.e("SQLiteWrapper", e.toString());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Returning null for no matches is what isCacheValid checks for.
            return (warehouses.size() > 0 ? warehouses : null);
        }


        //
        //  dbHelper functions for User Track
        //
        public void createUserTrackTable() {
            // Dropping first means each start of recording discards the previous recorded track.
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS currentUserTrack");
            // loadUserTrack and loadZoomSegments read these columns by position (1 entryType, 2
            // tracksegment, 3 text, 4 provider, 5 lat, 6 lon, 7 speed, 8 accuracy, 9 time), so
            // their order must not change.
            final String sql = "CREATE TABLE currentUserTrack (" +
                    "id INTEGER PRIMARY KEY," +
                    "entryType TEXT NOT NULL," +
                    "tracksegment INTEGER," +
                    "text TEXT," +
                    "provider TEXT," +
                    "lat DOUBLE," +
                    "lon DOUBLE," +
                    "speed DOUBLE," +
                    "accuracy DOUBLE," +
                    "time LONG," +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ");";
            db.execSQL(sql);
        }

        public void dropUserTrack() {
            this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS currentUserTrack");
            // Clears the outer flag, so buffered points are not written again until startUserTrack
            // sets it.
            trackExists = false;
        }

        protected boolean trackTableExists() {
            // Looks up the table in SQLite's schema table rather than querying the track table and
            // catching a failure.
            final String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='currentUserTrack';";
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, new String[]{});
            } catch (Exception e) {
                Log.e("SQLiteWrapper", "Sql query failed. exception=" + e.toString());
                return false;
            }
            boolean exists = false;
            if (cursor != null) {
                try {
                    if(cursor.moveToFirst()) {
                        try {
                            String tableName = cursor.getString(0);
                            exists = tableName.equalsIgnoreCase("currentUserTrack");
                        } catch (Exception e) {
                            Log.e("SQLiteWrapper", e.toString());
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    Log.e("SQLiteWrapper", "Exception in trackTableExists: " + e.toString());
                }
            }
            return exists;
        }

        public void addTrackEntries(ArrayList<TrackEntry> pendingEntries) {
            // Returns without writing whenever the flag is false, even if the table exists;
            // callers still clear their buffer.
            if (!trackExists) {
                Log.w("SQLiteWrapper","addTrackEntries() without existing usertrack table");
                return;
            }
            
            SQLiteDatabase db = getWritableDatabase();

            // Each entry is inserted on its own, outside a transaction. A failed insert is logged
            // and the loop goes on with the next entry.
            for (int entryNo = 0; entryNo < pendingEntries.size(); entryNo++) {
                ContentValues ctv = new ContentValues();
                TrackEntry trackEntry = pendingEntries.get(entryNo);

                ctv.put("entryType", trackEntry.getType());
                ctv.put("tracksegment", trackEntry.getSegment());
                if (trackEntry.getText() != null) {
                    ctv.put("text", trackEntry.getText());
                }
                if (trackEntry.getLocation() != null) {
                    ctv.put("provider", trackEntry.getLocation().getProvider());
                    ctv.put("lat", trackEntry.getLocation().getLatitude());
                    ctv.put("lon", trackEntry.getLocation().getLongitude());
                    ctv.put("speed", trackEntry.getLocation().getSpeed());
                    // The accuracy column stays NULL when the fix has no accuracy.
                    if (trackEntry.getLocation().hasAccuracy()) {
                        ctv.put("accuracy", trackEntry.getLocation().getAccuracy());
                    }
                    ctv.put("time", trackEntry.getLocation().getTime());
                }

                try {
                    db.insertWithOnConflict("currentUserTrack", null, ctv, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (Exception e) {
                    Log.e("SQLiteWrapper", String.format("addTrackEntries() Exception! type=%s", trackEntry.getType()));
                }
            }
        }

        /**
         * Inserts or replaces one river row. edi_id is NOT NULL, which is why saveWarehouses fills
         * in a missing edition id first.
         */
        public void insertRiver(Warehouse warehouse) {
            final SQLiteDatabase db = getWritableDatabase();

            ContentValues ctv = new ContentValues();
            ctv.put("wh_id", warehouse.getWarehouseId());
            ctv.put("riverName", warehouse.getName());
            ctv.put("nam_prio", warehouse.getPriority());
            ctv.put("edi_id", warehouse.getEditionId());

            db.insertWithOnConflict("riverNames", null, ctv, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public void resetRiverNames() {
            this.getWritableDatabase();
            clearRiverNames();
        }

        /**
         * Removes every cached object, expired or not.
         */
        public void resetCachedItems() {
            final SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS cachedItems");
            createCachedItemsTable(db);
        }

        /**
         * Reads the whole recorded track in id order, builds GPX segments from its rows, writes
         * temp.gpx, and hands its path and the statistics to the callback. onComplete gets (null,
         * null) when there is no table, the database or query fails, the table has no rows, or
         * building throws.
         */
        public void loadUserTrack(final TrackCallback trackCallback) {
            if (!trackTableExists()) {
                trackCallback.onComplete(null, null);
                return;
            }

            // Buffered points are written first, so the export includes points not yet flushed by
            // addTrackPoint.
            if (pendingEntries != null && pendingEntries.size() > 0) {
                addTrackEntries(pendingEntries);
                pendingEntries.clear();
            }

            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
            } catch (Exception e) {
                Log.e("SQLiteWrapper", "Open SQLite-db failed. Exception=" + e.toString());
                trackCallback.onComplete(null, null);
                return;
            }

            String query = String.format("SELECT * FROM currentUserTrack ORDER BY id");

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, new String[] {});
            } catch (Exception e) {
                Log.e("SQLiteWrapper", "Sql query failed. exception=" + e.toString());
                trackCallback.onComplete(null, null);
                return;
            }

            TrackStatistics trackStatistics = new TrackStatistics();

            if (cursor != null) {
                try {

                    if(cursor.moveToFirst()) {
                        GpxBuilder gpxBuilder = GpxBuilder.create("Canua Android App");

                        Track track = gpxBuilder.getTrack();
                        // Segment numbers only move forward: a new GPX segment starts when a row's
                        // number is higher than the last one seen. Rows with segment 0 go into the
                        // segment created before the loop, which has no length extension.
                        int currentSegment = 0;
                        SegmentLength currentLengthSegment = null;
                        TrackSegment trackSegment = track.newSegment();

                        do {
                            String entryType = null;
                            int segment = 0;
                            String text = null;
                            String provider = null;
                            Double lat = 0.0;
                            Double lon = 0.0;
                            Double speed = 0.0;
                            Double accuracy = 0.0;
                            Long time = 0L;

                            try {
                                entryType = cursor.getString(1);
                                segment = cursor.getInt(2);
                                text = cursor.getString(3);
                                provider = cursor.getString(4);
                                lat = cursor.getDouble(5);
                                lon = cursor.getDouble(6);
                                speed = cursor.getDouble(7);
                                accuracy = cursor.getDouble(8);
                                time = cursor.getLong(9);
                            } catch (Exception e) {
                                Log.e("SQLiteWrapper", e.toString());
                            }

                            Location location = null;
                            // A row with zero latitude, zero longitude or no provider yields no
                            // location and so adds no point.
                            if (lat != 0 && lon != 0 && provider != null) {
                                location = new Location(provider);
                                location.setLatitude(lat);
                                location.setLongitude(lon);
                                location.setSpeed(speed.floatValue());
                                location.setAccuracy(accuracy.floatValue());
                                location.setTime(time);
                            }

                            // Example: rows with segments 0,0,1,1,3 give three GPX segments, one
                            // for both 0 rows, a new one at 1 and another at 3. A row with a lower
                            // number than the current one stays in the current segment.
                            if (segment > currentSegment) {
                                trackSegment = track.newSegment();
                                currentSegment = segment;
                                currentLengthSegment = new SegmentLength();
                                trackSegment.setExtensions(currentLengthSegment);
                            }

                            // Only "TP" rows become points; "I" and "%" rows are read but export
                            // nothing. Every row still updates the segment length and progress.
                            if (entryType.equalsIgnoreCase("TP")) {
                                if (location != null) {
                                    TrackPoint trackPoint = TrackPoint.create(location.getLatitude(), location.getLongitude());
                                    // Locations rebuilt from the table never get an altitude, so
                                    // the elevation written is the Location default of 0.
                                    trackPoint.setElevation(location.getAltitude());
                                    if (text != null)
                                        trackPoint.setDescription(text);
                                    Date trackPointDate = new Date();
                                    // Statistics are updated only for rows that become track
                                    // points.
                                    trackStatistics.update(location);
                                    trackPointDate.setTime(location.getTime());
                                    trackPoint.setTime(trackPointDate);
                                    // With debug on, this overwrites any description set from text
                                    // just above.
                                    if (debug)
                                        trackPoint.setDescription(String.format(Locale.US, "p=%s a=%.2f l=(%.5f;%.5f) s=%.1f",
                                                location.getProvider(), location.getAccuracy(),
                                                location.getLatitude(), location.getLongitude(), location.getSpeed()));
                                    trackSegment.addTrackPoint(trackPoint);
                                }
                            } else if (entryType.equalsIgnoreCase("I")) {
                                // nothing to export
                            } else if (entryType.equalsIgnoreCase("%")) {
                                // nothing to export
                            }

                            // Overwritten on every row, so the segment keeps the value after its
                            // last point.
                            if (currentLengthSegment != null) {
                                currentLengthSegment.setSegmentLength(trackStatistics.getDistance());
                            }

                            // The position is zero-based, so the last call reports current = total
                            // - 1.
                            trackCallback.onProgress(cursor.getCount(), cursor.getPosition());
                        } while (cursor.moveToNext());

                        Metadata metadata = new Metadata();

                        com.welnovel.gpx.TrackStatistics trackSummary = new com.welnovel.gpx.TrackStatistics();
                        // Track-wide totals go into the GPX metadata extension, while each segment
                        // carries its own length extension.
                        trackSummary.setLength(trackStatistics.getTotalDistance());
                        trackSummary.setDuration(trackStatistics.getDuration());
                        metadata.setExtensions(trackSummary);
                        gpxBuilder.setMetadata(metadata);
                        String appVersion = String.format("App: %s(%d)", "1.8.3", 61);
                        String androidVersion = String.format("OS: %s(%d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
                        String marketVersion = String.format("Dev: %s %s(%s)",
                                Build.MANUFACTURER, Build.DEVICE, Build.MODEL);
                        // The description joins the app build, the device maker, device and model,
                        // and the Android release and API level.
                        metadata.setDesc(String.format("%s - %s - %s", appVersion, marketVersion, androidVersion));
                        BoundsElement boundsElement = gpxBuilder.getBounds();
                        metadata.setBounds(boundsElement);
                        Date trackBuilderDate = new Date();
                        trackBuilderDate.setTime(trackStatistics.getStartTime());
                        // Formatted without a time zone, so the time is in the device's default
                        // zone.
                        metadata.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(trackBuilderDate));
                        metadata.setStartDate(trackBuilderDate);
                        trackBuilderDate = new Date();
                        trackBuilderDate.setTime(trackStatistics.getLastTime());
                        metadata.setEndDate(trackBuilderDate);

                        AuthorElement author = new AuthorElement();
                        author.setName("Canua Android App");
                        metadata.setAuthor(author);

                        // The track name is the export time, not the recording start, with the
                        // month name in the default locale.
                        String trackName = new SimpleDateFormat("dd'. 'MMM' 'yyyy', 'HH:mm").format(new Date());
                        metadata.setName(trackName);
                        gpxBuilder.setName(trackName);

                        String gpx = gpxBuilder.toGpx();

                        String gpxFile = null;

                        try {
                            if (context == null)
                                Log.e("SQLiteWrapper", "context = NULL !!!!!");
                            // The file name is the same on every export, so each call overwrites
                            // the previous temp.gpx. writeFile returns null on failure, and then
                            // the recorded rows are kept.
                            gpxFile = writeFile(new File(context.getCacheDir(), "temp.gpx"), gpx);
                        } catch (Exception e) {
                            Log.e("SQLiteWrapper", "saving gpx file failed with exception: " + e.toString());
                        }

                        // The builder returns its bounds as strings. osmdroid's BoundingBox takes
                        // north, east, south, west, hence max lat, max lon, min lat, min lon.
                        trackStatistics.boundingBox = new BoundingBox(Double.parseDouble(boundsElement.getMaxLat()),
                                Double.parseDouble(boundsElement.getMaxLon()),
                                Double.parseDouble(boundsElement.getMinLat()),
                                Double.parseDouble(boundsElement.getMinLon()));

                        trackCallback.onComplete(gpxFile, trackStatistics);
                        // The recorded track is deleted once the callback returns, if the GPX file
                        // was written. From then on the GPX file is the only copy.
                        if (gpxFile != null) {
                            dropUserTrack();
                        }

                    } else // track has no points
                    {
                        Log.i("SQLiteWrapper", "No points in user track");
                        // An empty table is dropped as well, which also clears trackExists.
                        resetUserTrack();
                        trackCallback.onComplete(null, null);
                    }

                    cursor.close();
                } catch (Exception e) {
                    Log.e("SQLiteWrapper", String.format("Exception in query '%s'. e=%s", query, e.toString()));
                    // On any exception while building, the track table is dropped, so the recorded
                    // points are discarded.
                    cursor.close();
                    trackCallback.onComplete(null, null);
                    dropUserTrack();
                }
            }
        }

        /**
         * Feeds each row's position and segment number to zoomSegments in id order, with no check
         * on entry type or on zero coordinates. A row whose values cannot be read is passed as 0,0
         * with segment 0.
         */
        public void loadZoomSegments(ZoomSegments zoomSegments) {
            if (!trackTableExists())
                return;

            if (pendingEntries != null && pendingEntries.size() > 0) {
                addTrackEntries(pendingEntries);
                pendingEntries.clear();
            }

            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
            } catch (Exception e) {
                Log.e("SQLiteWrapper", "Open SQLite-db failed. Exception=" + e.toString());
                return;
            }

            String query = String.format("SELECT * FROM currentUserTrack ORDER BY id");

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, new String[] {});
            } catch (Exception e) {
                Log.e("SQLiteWrapper", "Sql query failed. exception=" + e.toString());
                return;
            }

            if (cursor != null) {
                try {

                    if(cursor.moveToFirst()) {

                        do {
                            Double lat = 0.0;
                            Double lon = 0.0;
                            int segment = 0;

                            try {
                                segment = cursor.getInt(2);
                                lat = cursor.getDouble(5);
                                lon = cursor.getDouble(6);
                            } catch (Exception e) {
                                Log.e("SQLiteWrapper", e.toString());
                            }

                            zoomSegments.addPoint(new GeoPoint(lat, lon), segment);
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                } catch (Exception e) {
                    Log.e("SQLiteWrapper", String.format("Exception in query '%s'. e=%s", query, e.toString()));
                }
            }
        }

        /**
         * Writes the text in the platform default charset, truncating any existing file. Returns
         * the absolute path, or null if opening, writing or closing fails.
         */
        private String writeFile(File outputFile, String text) {
            FileOutputStream fop = null;
            String fileName = outputFile.getAbsolutePath();

            try {
                fop = new FileOutputStream(outputFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                fileName = null;
            }

            // get the content in bytes
            if (fop != null) {
                byte[] contentInBytes = text.getBytes();
                try {
                    fop.write(contentInBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    fileName = null;
                }
                try {
                    fop.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    fileName = null;
                }
            }

            return fileName;
        }

    }

    /**
     * loadUserTrack uses this to report progress and its result.
     */
    public interface TrackCallback {
        /**
         * total is the number of track rows, and current is the zero-based position of the row
         * just processed.
         */
        void onProgress(int total, int current);
        /**
         * Both arguments are null when there is no track or reading fails. gpxFile alone is null
         * when the statistics were built but the file could not be written.
         */
        void onComplete(String gpxFile, TrackStatistics trackStatistics);
    }

}
