/*
 * Checks map rules that need no server. GeoUtils.findRoute is run over two hand-made nodes. The
 * first point of the RiverTrackOverlay and RouteOverlay polylines is read by reflection.
 * ZoomDependentMarker's icon choice is checked at three zoom levels. Each node is a Segment that
 * joins a position on one river (wh_id, pos_km) to a position on another (wh_id2, pos_km2), and
 * the route tests read which river each returned segment leads into.
 */
package com.welnovel.canua.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;

import com.google.gson.Gson;
import com.welnovel.canua.AppTest;
import com.welnovel.canua.RiverObjectIcons;
import com.welnovel.canua.custom.RiverTrackOverlay;
import com.welnovel.canua.custom.RouteOverlay;
import com.welnovel.canua.custom.ZoomDependentMarker;
import com.welnovel.canua.model2.TrackObject;
import com.welnovel.gpx.Route;
import com.welnovel.gpx.RoutePoint;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules under the planning map: route finding over the river nodes, icons by zoom. */
public class MapRulesTest extends AppTest {

    /**
     * These literals have unquoted keys; Gson's fromJson on a string reads them because it parses
     * leniently.
     */
    private static final Gson GSON = new Gson();
    // Müritz km 20.2 joins the waterway at its km 0; the waterway's km 19.7 joins the Havel at km 14
    private static final Segment RECHLIN = GSON.fromJson("{obj_id:901,obj_id2:902,wh_id:12,pos_km:20.2,wh_id2:7,pos_km2:0.0}", Segment.class);
    private static final Segment WESENBERG = GSON.fromJson("{obj_id:903,obj_id2:904,wh_id:7,pos_km:19.7,wh_id2:4,pos_km2:14.0}", Segment.class);

    @Test
    public void routesAreFoundAlongTheNodesInBothDirections() {
        ArrayList<Segment> nodes = new ArrayList<>(Arrays.asList(RECHLIN, WESENBERG));
        // The arguments are start river, goal river, start km and goal km. From river 12 to river
        // 4 both nodes are needed, and the first one leads into river 7.
        ArrayList<Segment> down = GeoUtils.findRoute(nodes, 12, 4, 5, 28);
        assertEquals(2, down.size());
        assertEquals(Integer.valueOf(7), down.get(0).getWarehouseId2());
        // Going the other way, the segments come back turned toward the goal, so wh_id2 is the
        // next river entered: 7, then 12. The assertion after this checks the turning was done on
        // a copy and left the shared constant as it was.
        ArrayList<Segment> up = GeoUtils.findRoute(nodes, 4, 12, 28, 5);
        assertEquals(Integer.valueOf(7), up.get(0).getWarehouseId2());
        assertEquals(Integer.valueOf(12), up.get(1).getWarehouseId2());
        assertEquals("the copy keeps the given list as it was", Integer.valueOf(7), WESENBERG.getWarehouseId());
        // Starting on river 7, only the second node is needed to reach river 4.
        assertEquals(1, GeoUtils.findRoute(nodes, 7, 4, 3, 28).size());
        // River 1 touches no node, so no route exists and the answer is null, just as for a null
        // node list.
        assertNull(GeoUtils.findRoute(nodes, 1, 4, 20, 28));
        assertNull(GeoUtils.findRoute(null, 12, 4, 5, 28));
    }

    @Test
    public void riverAndRouteLinesRunFromTheirFirstPoint() throws Exception {
        TrackObject track = GSON.fromJson("{wh_id:'4',trackpoints:{latitudes:[53.0,53.1],longitudes:[13.0,13.1]},"
                + "bbox:{minLat:53.0,minLon:13.0,maxLat:53.1,maxLon:13.1}}", TrackObject.class);
        Route route = new Route();
        route.addRoutePoint(RoutePoint.create(53.0, 13.0));
        route.addRoutePoint(RoutePoint.create(53.1, 13.1));
        // Reads osmdroid Polyline's private mPoints field by reflection, because the test needs
        // the stored points and not the drawn result.
        Field points = Polyline.class.getDeclaredField("mPoints");
        points.setAccessible(true);
        List<?> river = (List<?>) points.get(new RiverTrackOverlay(track, 12));
        List<?> planned = (List<?>) points.get(new RouteOverlay(route, 12));
        assertEquals(2, river.size());
        assertEquals(2, planned.size());
        // The first stored point is the first track or route point, latitude 53.0 and longitude
        // 13.0, each scaled by 1,000,000 into an integer Point.
        assertEquals(new Point(53000000, 13000000), river.get(0));
        assertEquals(new Point(53000000, 13000000), planned.get(0));
    }

    @Test
    public void objectIconsGrowWithTheZoom() {
        MapView mapView = new MapView(app());
        Place lock = GSON.fromJson("{obj_id:2004,wh_id:4,obj_type:7,obj_lati:53.27,obj_long:12.98}", Place.class);
        RiverObjectIcons icons = new RiverObjectIcons(app());
        ZoomDependentMarker marker = new ZoomDependentMarker(new GeoPoint(53.27, 12.98), lock, mapView, icons);
        int[] sizes = new int[3];
        // The marker picks its drawable from the map's zoom at the moment getMarker is called, so
        // each size is read right after setting the zoom. The size at zoom z is stored at index z
        // − 11.
        for (int zoom = 11; zoom <= 13; zoom++) {
            mapView.getController().setZoom(zoom);
            sizes[zoom - 11] = marker.getMarker(0).getIntrinsicWidth();
        }
        // Zoom 11 gives the small icon, 12 the medium and 13 the large one, each for type 7, the
        // place's obj_type.
        assertEquals(icons.smallIcon(7).getIntrinsicWidth(), sizes[0]);
        assertEquals(icons.mediumIcon(7).getIntrinsicWidth(), sizes[1]);
        assertEquals(icons.largeIcon(7).getIntrinsicWidth(), sizes[2]);
        assertEquals(true, sizes[0] < sizes[1] && sizes[1] < sizes[2]);
    }
}
