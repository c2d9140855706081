/*
 * Drives the app's RoutePlanner against the test server. plan() waits for the start river's
 * network, sets A and then B, and waits until a distance exists. The tests check distance along
 * the rivers, duration at 4700 m per hour, bounds, node waypoints, the straight-line fallback when
 * rivers do not connect, GPX saving and clearing. One test calls GeoUtils.computeRoute directly
 * with a hand-made node and waits on its callback.
 */
package com.welnovel.canua.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welnovel.canua.ServerTest;
import com.welnovel.canua.cache.MapItemsCache;
import com.welnovel.canua.helpers.StoragePaths;
import com.welnovel.gpx.GpxParser;
import com.welnovel.gpx.Waypoint;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RoutePlannerTest extends ServerTest {

    private RoutePlanner planner;

    @Before
    public void planner() {
        // A MapItemsCache is built before each test and not stored; plan() reaches it only through
        // MapItemsCache.getInstance().
        new MapItemsCache(app(), null);
        planner = app().dataManager;
    }

    /** Sets A once the river network has arrived, as on the map, then B, and waits for the route. */
    private void plan(double lat1, double lon1, int river1, float km1, double lat2, double lon2, int river2, float km2) throws Exception {
        final boolean[] loaded = new boolean[1];
        MapItemsCache.getInstance().getRiverList(river1, nodes -> loaded[0] = true);
        await(() -> loaded[0]);
        planner.planRoute(new Coordinate(lat1, lon1), river1, "A", km1);
        planner.setEndPoint(new Coordinate(lat2, lon2), river2, "B", km2);
        // A distance left from an earlier route would pass this at once. That is why the re-plan
        // in the save test waits for a shorter distance instead.
        await(() -> planner.getDistance() > 0);
    }

    @Test
    public void routeAlongOneRiver() throws Exception {
        plan(53.40143, 13.01114, 4, 0.4f, 53.18833, 13.12, 4, 28.8f);
        assertTrue(planner.hasActiveRoute());
        // The route runs along river 4 from km 0.4 to km 28.8, which is 28.4 km, with 0.5 km of
        // slack.
        assertEquals(28.4, planner.getDistance() / 1000, 0.5);
        // Duration in seconds is metres / 4700 * 3600. For example, 28400 m gives about 6.04 h, or
        // about 21753 s.
        assertEquals(planner.getDistance() / 4700 * 3600, planner.getDuration(), 1);
        // A is the northern end and B the southern one, so they set the maximum and minimum
        // latitude of the bounds.
        assertEquals(53.40143, planner.getBounds().getMaxLat(), 0.001);
        assertEquals(53.18833, planner.getBounds().getMinLat(), 0.001);
    }

    @Test
    public void routeOverThreeConnectedRivers() throws Exception {
        plan(53.47, 12.695, 12, 5.1f, 53.18833, 13.12, 4, 28.8f);
        // Müritz km 5.1 to 20.2, the whole waterway (19.7 km), Havel km 14 to 28.8
        assertEquals(15.1 + 19.7 + 14.8, planner.getDistance() / 1000, 1.0);
        assertTrue(planner.isNodeOnRoute(7));
        // Each node is entered on the river the route is on and left on the next one
        List<Integer> rivers = new ArrayList<>();
        List<Double> kms = new ArrayList<>();
        for (Waypoint waypoint : planner.getWaypoints()) {
            if ("node".equals(waypoint.getDescription())) {
                rivers.add(waypoint.getWhId());
                // Kilometres are rounded to one decimal with Math.rint(x * 10) / 10, so float
                // noise such as 19.6999 still compares equal to 19.7.
                kms.add(Math.rint(waypoint.getLinear() * 10) / 10);
            }
        }
        // Each node gives two waypoints. The first node gives river 12 at km 20.2, then river 7 at
        // km 0. The second gives river 7 at km 19.7, then river 4 at km 14.
        assertEquals(Arrays.asList(12, 7, 7, 4), rivers);
        assertEquals(Arrays.asList(20.2, 0.0, 19.7, 14.0), kms);
    }

    @Test
    public void lastLegToARiverWithoutATrackAddsNothing() throws Exception {
        // −2 marks "no callback yet" for the await below.
        double[] length = {-2};
        // The node leaves river 4 at km 14 for river 99, which has no track.
        Segment node = new Segment();
        node.setWarehouseId(4);
        node.setWarehouseId2(99);
        node.setLat(53.2825);
        node.setLon(12.9665);
        node.setPosKm(14.0);
        GeoUtils.computeRoute(new Coordinate(53.40143, 13.01114), new Coordinate(53.0, 12.9), 4,
                new ArrayList<>(Collections.singletonList(node)), (route, d) -> length[0] = d);
        await(() -> length[0] != -2);
        // About 14.5 km is the run along river 4 up to the node. A straight leg from the node at
        // latitude 53.2825 to the end at 53.0 would add over 30 km, so none is added.
        assertEquals(14.5, length[0] / 1000, 1.0);
    }

    @Test
    public void unconnectedRiversGiveTheStraightLine() throws Exception {
        // River 1 shares no node with river 4, so the route is only A and B, and its length is the
        // straight-line distance between them.
        plan(53.06391, 11.52174, 1, 20f, 53.18833, 13.12, 4, 28.8f);
        assertEquals(2, planner.getRoute().getRoutePoints().size());
        assertEquals(GeoUtils.distance(new Coordinate(53.06391, 11.52174), new Coordinate(53.18833, 13.12)), planner.getDistance(), 1);
        assertEquals(planner.getDistance() / 4700 * 3600, planner.getDuration(), 1);
    }

    @Test
    public void savedRouteIsReadBackAndClearRouteEndsIt() throws Exception {
        plan(53.40143, 13.01114, 4, 0.4f, 53.18833, 13.12, 4, 28.8f);
        String path = planner.saveRoute();
        // The saved file must be directly inside the route-plan directory.
        assertEquals(new File(StoragePaths.getRoutePlanDirectory()), new File(path).getParentFile());
        String gpx = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        // The metadata description carries the route length, and for this route that text contains
        // 28.
        assertTrue(GpxParser.parse(gpx).getMetadata().getDesc().contains("28"));
        // Splitting on "<rtept " gives one more piece than there are matches, so subtracting one
        // counts the route points written.
        assertEquals(planner.getRoute().getRoutePoints().size(), gpx.split("<rtept ").length - 1);
        assertEquals("A and B are written once", 2, gpx.split("<wpt ").length - 1);

        // B moved: the route saved again holds the new B alone
        planner.setEndPoint(new Coordinate(53.345, 12.985), 4, "B", 6.9f);
        await(() -> planner.getDistance() < 10000);
        gpx = new String(Files.readAllBytes(new File(planner.saveRoute()).toPath()), StandardCharsets.UTF_8);
        // Still two waypoints, so the earlier B is not kept next to the new one.
        assertEquals(2, gpx.split("<wpt ").length - 1);

        planner.clearRoute();
        assertNull(planner.getRoute());
        assertFalse(planner.hasActiveRoute());
    }
}
