/*
 * Checks ApiClient against a running test server. Each test starts several asynchronous fetches
 * whose callbacks put their answers into AtomicReferences or a list, then blocks in await until
 * every answer is in before asserting. For the profile and upload calls, the access token on the
 * shared com.welnovel.canua.model.UserProfile decides which user the server sees. The offline test
 * instead asserts right after the calls return, without awaiting, and expects empty lists, an
 * empty map, null or onFailure from each call.
 */
package com.welnovel.canua.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.welnovel.canua.ServerTest;
import com.welnovel.canua.cache.RiverObjectsInTileList;
import com.welnovel.canua.helpers.TileMath;
import com.welnovel.canua.model2.GroupResultList;
import com.welnovel.canua.model2.ImageLink;
import com.welnovel.canua.model2.TrackObject;
import com.welnovel.canua.model2.UserProfile;
import com.welnovel.canua.model2.WaterInfo;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ApiClientTest extends ServerTest {

    private final ApiClient api = ApiClient.getInstance();

    /**
     * Builds a fresh one-element list on each call, so no test can change the list another one
     * uses. By the usual slippy-map formula, longitude 12.97 gives x = floor((12.97 + 180) / 360 *
     * 1024) = floor(548.9) = 548, and latitude 53.28 gives y = 332.
     */
    private static ArrayList<TileMath.Tile> wesenbergTile() {
        // the z10 tile of Wesenberg on the Havel
        return new ArrayList<>(Arrays.asList(new TileMath.Tile(TileMath.longitudeToTileX(12.97, 10),
                TileMath.latitudeToTileY(53.28, 10), 10)));
    }

    @Test
    public void riverDataComesFromTheServer() throws Exception {
        // A callback may run on another thread, so each answer is handed over in an
        // AtomicReference. Null means "no answer yet", which is what the await condition below
        // tests for.
        final AtomicReference<WaterInfo> info = new AtomicReference<>();
        api.fetchRiverDescription(4, new ApiClient.RiverDescriptionCallback() {
            public void onDescription(WaterInfo waterInfo) { info.set(waterInfo); }
            // A failure leaves the reference null, so the await condition stays false instead of
            // an assertion failing.
            public void onFailure() { }
        });
        final AtomicReference<List<Segment>> nodes = new AtomicReference<>();
        api.fetchNodes(4, nodes::set);
        final AtomicReference<List<Place>> objects = new AtomicReference<>();
        api.fetchObjects(7, objects::set);
        final AtomicReference<List<TrackObject>> tracks = new AtomicReference<>();
        // The river ids go as one comma-separated string, and each id asks for one track, which is
        // why two tracks are expected.
        api.fetchTracks("4,7", tracks::set);
        final AtomicReference<GroupResultList> names = new AtomicReference<>();
        api.fetchRiverNames("m", new ApiClient.RiverNamesCallback() {
            public void onRiverNames(GroupResultList object) { names.set(object); }
            public void onFailure() { }
        });
        // All five requests are started before this single wait, and the assertions read the
        // references only once every one of them is set.
        await(() -> info.get() != null && nodes.get() != null && objects.get() != null && tracks.get() != null && names.get() != null);

        assertEquals(Integer.valueOf(1), info.get().getParentWaterId());
        assertEquals(2, nodes.get().size());
        // Every returned place must belong to river 7, the id that was asked for, not just be near
        // it.
        for (Place place : objects.get()) {
            assertEquals(Integer.valueOf(7), place.getWarehouseId());
        }
        assertEquals(4, objects.get().size());
        assertEquals(2, tracks.get().size());
        // More than ten latitudes shows the point list was filled from the track, not only from
        // its bounding box.
        assertTrue(tracks.get().get(0).getTrackPoints().getLatitudes().size() > 10);
        assertEquals(2, names.get().getResults().size());
    }

    @Test
    public void tilesHoldTheirRiversAndObjects() throws Exception {
        final AtomicReference<List<RiverTile>> riverTiles = new AtomicReference<>();
        // Both tile calls get separate lists for the same single tile, so the answers below each
        // hold exactly one tile.
        api.fetchRiverIdsForTiles(wesenbergTile(), riverTiles::set);
        final AtomicReference<HashMap<String, RiverObjectsInTileList>> objects = new AtomicReference<>();
        api.fetchRiverObjectsForTiles(wesenbergTile(), objects::set);
        await(() -> riverTiles.get() != null && objects.get() != null);

        // Rivers 4 and 7 cross this tile and river 1 does not, so the id list must be filtered by
        // tile, not a list of all rivers.
        List<Integer> rivers = riverTiles.get().get(0).getRivers();
        assertTrue(rivers.containsAll(Arrays.asList(4, 7)));
        assertFalse(rivers.contains(1));
        // The map is keyed by tile. Only one tile was asked for, so its first value is that tile's
        // object list.
        RiverObjectsInTileList places = objects.get().values().iterator().next();
        assertFalse(places.isEmpty());
        TileMath.Tile tile = wesenbergTile().get(0);
        // Each object's coordinates must convert back to the requested zoom-10 tile, which rules
        // out objects from neighbouring tiles.
        for (Place place : places) {
            assertEquals(tile.getTileX(), TileMath.longitudeToTileX(place.getLon(), 10));
            assertEquals(tile.getTileY(), TileMath.latitudeToTileY(place.getLat(), 10));
        }
    }

    @Test
    public void profileUploadAndAdNeedTheSignedInUser() throws Exception {
        // The model UserProfile is named in full because the simple name UserProfile here means
        // the imported model2 type. signIn gives a callback URL whose access_token parameter
        // becomes the token for the requests below.
        com.welnovel.canua.model.UserProfile.sharedInstance().setAccessToken(Uri.parse(signIn("anna@canoe.example")).getQueryParameter("access_token"));
        final AtomicReference<UserProfile> profile = new AtomicReference<>();
        api.fetchProfile(profile::set);
        // A tiny known GPX body is written so the bytes the server stored can be compared exactly
        // further down.
        File gpx = File.createTempFile("track", ".gpx");
        Files.write(gpx.toPath(), "<gpx></gpx>".getBytes("UTF-8"));
        final AtomicReference<Boolean> uploaded = new AtomicReference<>();
        api.uploadTrack(gpx.getPath(), uploaded::set);
        final AtomicReference<ImageLink> ad = new AtomicReference<>();
        api.fetchAdvertisement("story", new GeoPoint(53.35, 12.94), 0, 0, ad::set);
        await(() -> profile.get() != null && uploaded.get() != null && ad.get() != null);

        assertEquals("anna@canoe.example", profile.get().getEfb().getUsername());
        assertTrue(uploaded.get());
        // get(0) is the first file the server stored, so it holds this upload only when no earlier
        // upload reached the same server.
        assertEquals("<gpx></gpx>", new String(Files.readAllBytes(server.uploads().get(0).toPath()), "UTF-8"));
        // The ad's image URL must point back at the test server, which shows the app followed the
        // ad answer it got.
        assertTrue(ad.get().getImgUrl().startsWith(server.url()));
    }

    @Test
    public void requestsCarryTheTokenOfTheUserSignedInNow() throws Exception {
        // Two users sign in one after another. Each pass must get its own user's profile, so the
        // request uses the token set just before it, not an earlier one.
        for (String user : new String[]{"ina@kanu.example", "jan@kanu.example"}) {
            com.welnovel.canua.model.UserProfile.sharedInstance().setAccessToken(Uri.parse(signIn(user)).getQueryParameter("access_token"));
            final AtomicReference<UserProfile> profile = new AtomicReference<>();
            api.fetchProfile(profile::set);
            // Waiting inside the loop keeps the second token from being set while the first
            // profile request may still be on its way.
            await(() -> profile.get() != null);
            assertEquals(user, profile.get().getEfb().getUsername());
        }
    }

    @Test
    public void unknownTokenGetsNoProfileAndNoUpload() throws Exception {
        // No sign-in ever produced this token, so the server rejects both the profile and the
        // upload.
        com.welnovel.canua.model.UserProfile.sharedInstance().setAccessToken("nobody");
        // The reference starts non-null so the null checked below can only come from the callback.
        // The answered flag is kept separately because null cannot also mean "not yet".
        final AtomicReference<UserProfile> profile = new AtomicReference<>(new UserProfile());
        final AtomicReference<Boolean> uploaded = new AtomicReference<>();
        final boolean[] answered = new boolean[1];
        api.fetchProfile(p -> { profile.set(p); answered[0] = true; });
        api.uploadTrack(File.createTempFile("track", ".gpx").getPath(), uploaded::set);
        await(() -> answered[0] && uploaded.get() != null);
        assertNull(profile.get());
        assertFalse(uploaded.get());
    }

    @Test
    public void offlineGivesTheEmptyAnswers() {
        // With the app offline, every call must answer before returning, which is why there is no
        // await in this test.
        app().setOffline(true);
        // One list collects every answer in call order, so the indices checked below follow the
        // order of the seven calls.
        final List<Object> answers = new ArrayList<>();
        api.fetchNodes(4, answers::add);
        api.fetchObjects(4, answers::add);
        api.fetchTracks("4", answers::add);
        api.fetchRiverIdsForTiles(wesenbergTile(), answers::add);
        api.fetchRiverObjectsForTiles(wesenbergTile(), answers::add);
        api.fetchProfile(answers::add);
        api.fetchAdvertisement("story", new GeoPoint(53.35, 12.94), 0, 0, answers::add);
        final boolean[] failed = new boolean[2];
        api.fetchRiverDescription(4, new ApiClient.RiverDescriptionCallback() {
            public void onDescription(WaterInfo waterInfo) { }
            public void onFailure() { failed[0] = true; }
        });
        api.fetchRiverNames("", new ApiClient.RiverNamesCallback() {
            public void onRiverNames(GroupResultList object) { }
            public void onFailure() { failed[1] = true; }
        });
        assertEquals(7, answers.size());
        // Indices 0 to 3 are the nodes, objects, tracks and river-ids-for-tiles answers, all empty
        // lists.
        for (int i = 0; i < 4; i++) {
            assertTrue(((List<?>) answers.get(i)).isEmpty());
        }
        // Index 4 is the objects-for-tiles answer, an empty map. Indices 5 and 6, the profile and
        // the ad, are null.
        assertTrue(((HashMap<?, ?>) answers.get(4)).isEmpty());
        assertNull(answers.get(5));
        assertNull(answers.get(6));
        // The two calls that have failure callbacks report onFailure instead of giving an empty
        // value.
        assertTrue(failed[0] && failed[1]);
    }
}
