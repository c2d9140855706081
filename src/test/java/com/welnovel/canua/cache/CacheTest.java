/*
 * Tests the two caches against the server that ServerTest provides. MapItemsCache keeps river
 * descriptions in the SQLite database CanuaCache and serves them there without the server, until
 * rows aged three days stop being used; the river network is answered from memory. PersistentCache
 * records the user's track in the currentUserTrack table in batches, exports it as GPX with
 * statistics and drops the table after the export. A track left behind is found again by a new
 * PersistentCache and can be discarded.
 */
package com.welnovel.canua.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.welnovel.canua.ServerTest;
import com.welnovel.canua.custom.TrackStatistics;
import com.welnovel.canua.model2.WaterInfo;
import com.welnovel.gpx.FastGpxScanner;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

public class CacheTest extends ServerTest {

    /**
     * Asks for one river's description and waits for the callback, returning what it got, null
     * included.
     */
    private WaterInfo description(MapItemsCache cache, int riverId) throws Exception {
        final AtomicReference<WaterInfo> info = new AtomicReference<>();
        final boolean[] answered = new boolean[1];
        cache.getRiverDescription(riverId, waterInfo -> { info.set(waterInfo); answered[0] = true; });
        await(() -> answered[0]);
        return info.get();
    }

    @Test
    public void secondFetchIsServedWithoutTheServerUntilItExpires() throws Exception {
        MapItemsCache cache = new MapItemsCache(app(), null);
        assertEquals(Integer.valueOf(4), description(cache, 4).getWhId());

        // Points the app at a port where nothing answers, so any answer must come from the cache.
        System.setProperty("server", "http://127.0.0.1:9");   // nothing answers there
        try {
            assertEquals(Integer.valueOf(4), description(cache, 4).getWhId());

            SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("CanuaCache").getPath(), null, 0);
            // Ages every cached row by three days; with the server still unreachable, the null
            // answer shows that old rows are no longer served.
            db.execSQL("UPDATE cachedItems SET timestamp = datetime('now', '-3 days')");
            db.close();
            assertNull(description(cache, 4));
        } finally {
            // Restored in finally, so a failure here leaves the server address right for later
            // tests.
            System.setProperty("server", server.url());
        }
        assertEquals(Integer.valueOf(4), description(cache, 4).getWhId());
    }

    @Test
    public void riverNetworkIsAnsweredOnceFromMemory() throws Exception {
        MapItemsCache cache = new MapItemsCache(app(), null);
        final int[] answers = new int[2];
        // The first request fills the memory, so the second, for river 7, can be answered from it.
        cache.getRiverList(4, nodes -> answers[0]++);
        await(() -> answers[0] == 1);
        cache.getRiverList(7, nodes -> answers[1]++);
        await(() -> answers[1] > 0);
        // Sleeping and then running the main looper gives a late second callback time to arrive,
        // so the count of exactly one is meaningful.
        Thread.sleep(200);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, answers[1]);
    }

    /**
     * A position with coordinates and time only, as addTrackPoint needs here.
     */
    private static Location fix(double lat, double lon, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    /**
     * Counts the rows of a table through its own connection to the cache database.
     */
    private static int rows(String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("CanuaCache").getPath(), null, 0);
        try (android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void userTrackIsWrittenInBatchesAndExportedAsGpx() throws Exception {
        PersistentCache cache = PersistentCache.getInstance();
        cache.startUserTrack();
        cache.addTrackPoint(1, fix(53.30, 12.97, 1000));   // the first fix after a start is skipped
        for (int i = 0; i < 61; i++) {
            // 61 positions 10 s apart, 0.001 degrees further south each, from 53.30 to 53.24; the
            // first 30 in segment 1, the rest in segment 2.
            cache.addTrackPoint(i < 30 ? 1 : 2, fix(53.30 - i * 0.001, 12.97, 1000 + i * 10000L));
        }
        // 61 rows for the 61 positions after the skipped first one.
        assertEquals(61, rows("currentUserTrack"));
        cache.addTrackPoint(2, fix(53.20, 12.97, 700000));
        // Still 61 rows: the 62nd position is held in memory until the next batch is written.
        assertEquals(61, rows("currentUserTrack"));

        final AtomicReference<String> gpx = new AtomicReference<>("not called");
        final AtomicReference<TrackStatistics> stats = new AtomicReference<>();
        // a GPX that cannot be written keeps the recorded track
        File temp = new File(app().getCacheDir(), "temp.gpx");
        // A directory in place of temp.gpx keeps the GPX from being written.
        assertTrue(temp.mkdirs());
        cache.loadUserTrack(new PersistentCache.TrackCallback() {
            public void onProgress(int total, int current) { }
            public void onComplete(String gpxFile, TrackStatistics statistics) { gpx.set(gpxFile); }
        });
        // A failed export passes null to onComplete.
        assertNull(gpx.get());
        assertTrue(cache.refreshTrackExists());
        assertTrue(temp.delete());

        cache.loadUserTrack(new PersistentCache.TrackCallback() {
            public void onProgress(int total, int current) { }
            public void onComplete(String gpxFile, TrackStatistics statistics) { gpx.set(gpxFile); stats.set(statistics); }
        });
        // The track runs from 53.30 down to 53.20, 0.1 degrees of latitude, about 0.1 × 111195 =
        // 11120 m.
        assertEquals(0.1 * 111195, stats.get().getTotalDistance(), 20);   // 0.1 degrees of latitude
        assertEquals(53.30, stats.get().boundingBox.getLatNorth(), 1e-9);
        assertEquals(53.20, stats.get().boundingBox.getLatSouth(), 1e-9);
        FastGpxScanner scanner = new FastGpxScanner();
        scanner.scan(gpx.get(), false);
        // The length written into the GPX metadata, in rounded metres, matches the statistics.
        assertEquals(Math.round(stats.get().getTotalDistance()), Math.round(scanner.getTrackMetaData().getStatistics().getLength()));
        assertEquals(stats.get().getDuration(), scanner.getTrackMetaData().getStatistics().getDuration());
        int points = 0;
        for (java.util.List<?> segment : scanner.getTracks()) {
            points += segment.size();
        }
        // 62 points: the 61 stored rows plus the one held in memory, written at export.
        assertEquals(62, points);
        assertFalse("the table is dropped after the export", cache.refreshTrackExists());
    }

    @Test
    public void leftTrackIsFoundAfterARestartAndDiscarded() throws Exception {
        PersistentCache.getInstance().startUserTrack();
        // Clears the singleton by reflection, as a new process would start without it, while the
        // database remains.
        Field instance = PersistentCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PersistentCache restarted = PersistentCache.create(app());
        assertTrue(restarted.refreshTrackExists());
        restarted.resetUserTrack();
        assertFalse(restarted.refreshTrackExists());
        // create must also make the new cache the shared instance.
        assertNotNull(PersistentCache.getInstance());
    }
}
