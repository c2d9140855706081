/*
 * Plans a route between a start and an end point on a network of segments, keeps the result as a
 * GPX route with waypoints, and writes it to a GPX file. planRoute puts the start in slot 0 of the
 * waypoint list and loads the segment list for that start asynchronously. setEndPoint puts the end
 * in slot 1, searches a segment path with GeoUtils.findRoute and hands it to
 * GeoUtils.computeRoute, whose callback replaces the route, distance, duration and bounds. Node
 * waypoints built from the path are appended after slots 0 and 1 and are stripped again before
 * each new search. saveRoute or saveGpxFile then copy the route and waypoints into the GpxBuilder
 * and write it out.
 */
package com.welnovel.canua.model;

import android.util.Log;
import android.widget.Toast;

import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.cache.MapItemsCache;
import com.welnovel.canua.cache.PersistentCache;
import com.welnovel.canua.helpers.StoragePaths;
import com.welnovel.canua.helpers.TrackFormatter;
import com.welnovel.canua.model2.BoundingBox;
import com.welnovel.gpx.BoundsElement;
import com.welnovel.gpx.GpxBuilder;
import com.welnovel.gpx.Metadata;
import com.welnovel.gpx.Route;
import com.welnovel.gpx.RoutePoint;
import com.welnovel.gpx.Track;
import com.welnovel.gpx.TrackSegment;
import com.welnovel.gpx.Waypoint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class RoutePlanner {
    private Route route;
    private Track instructions;
    private TrackSegment statistics;
    /**
     * Slot 0 holds the start and slot 1 the end once set; anything after them is a node waypoint
     * with symbol "Route" added by buildWaypoints.
     */
    private ArrayList<Waypoint> waypoints;
    /**
     * Route length in metres, since the duration formula divides it by 4.7 × 1000 to get hours.
     */
    private float distance;
    /**
     * Travel time in seconds, derived from distance at 4.7 km/h.
     */
    private long duration;
    private Date startTime;
    private String gpxName;
    private String routeSummary;
    private float walkTime;
    private float walkDistance;
    private float extraValue;
    private GpxBuilder gpx;
    private ArrayList<Route> routePoints;
    private ArrayList<Track> segments;
    /**
     * Segments of the network loaded in planRoute; setEndPoint searches its path in this list, so
     * an end set before the load finishes searches the earlier or empty list.
     */
    private ArrayList<Segment> candidateNodes;

    /**
     * Both end warehouse ids of every loaded segment, replaced as a whole on each load;
     * isNodeOnRoute checks it.
     */
    public HashSet<Integer> nodeIds;

    // Bounds of the current route
    private BoundingBox mapBounds;

    public RoutePlanner() {

        waypoints = new ArrayList<>();
        routePoints = new ArrayList<>();
        segments = new ArrayList<>();
        candidateNodes = new ArrayList<>();
        // Starts as a box from -900 to 900 on both axes, wider than any real coordinate, so before
        // a route exists the bounds enclose everything.
        mapBounds = new BoundingBox();
        mapBounds.setMaxLat(900.0d);
        mapBounds.setMaxLon(900.0d);
        mapBounds.setMinLat(-900.0d);
        mapBounds.setMinLon(-900.0d);
        walkDistance = 0f;
        walkTime = 0f;
        extraValue = 0f;
        nodeIds = new HashSet<>(400);

        setWaypoints(new ArrayList<Waypoint>());
        gpx = new GpxBuilder();

    }

    /**
     * Builds a node waypoint; the symbol "Route" is what removeRouteWaypoints looks for, so every
     * waypoint made here is dropped before the next path search. A null name becomes "C", the type
     * string doubles as description, and whId is narrowed to int.
     */
    private Waypoint createWaypoint(String name, Coordinate point, float kmPos, long whId, String type) {
        Waypoint waypoint = Waypoint.create(point.getLatitude(), point.getLongitude());
        waypoint.setWhId((int) whId);
        waypoint.setLinear(kmPos);
        if (name == null) {
            name = "C";
        }
        waypoint.setName(name);
        waypoint.setSymbol("Route");
        waypoint.setType(type);
        waypoint.setDescription(type);

        return waypoint;
    }

    public ArrayList<Waypoint> getWaypoints() {
        return waypoints;
    }

    public void setDistance(float distance) {
        this.distance = distance;

    }

    public void setDuration(long durationSecs) {
        this.duration = durationSecs;
    }

    public void setGpx(GpxBuilder gpx) {
        this.gpx = gpx;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    /**
     * Sets the start point and loads the segment network for warehouseId. A cached warehouse named
     * "X" at pos 12.5 gives the label "X ab km 12.5"; an uncached one leaves "Route". An existing
     * GPX and route are renamed in place; otherwise startNewRoute creates them and empties the
     * waypoint list, so the start goes in as the single entry.
     */
    public void planRoute(Coordinate coordinate, int warehouseId, String name, float pos) {
        Warehouse warehouse = PersistentCache.getInstance().getWarehouse(warehouseId);
        String label = "Route";
        if (warehouse != null) {
            label = warehouse.getName() + " ab km " + pos;
        }
        if (gpx != null && route != null) {
            setSummary(label);
            route.setName(label);
        } else {
            startNewRoute(label);
        }
        Waypoint currentPoint = Waypoint.create(coordinate.getLatitude(), coordinate.getLongitude());
        currentPoint.setWhId(warehouseId);
        currentPoint.setLinear(new Double(pos));
        currentPoint.setName(name == null ? "A" : name);
        currentPoint.setSymbol("A");
        // The start always lives in slot 0; replacing it keeps the end in slot 1 and any node
        // waypoints behind it.
        if (waypoints.size() > 0) {
            waypoints.set(0, currentPoint);
        } else {
            waypoints.add(currentPoint);
        }
        // Runs asynchronously; when the list arrives, candidate nodes and node ids are replaced,
        // and if an end point is already in slot 1 the path is searched again on the new data. A
        // null list leaves the previous state untouched.
        MapItemsCache.getInstance().getRiverList(warehouseId, new ApiClient.NodeListCallback() {
            @Override
            public void onNodes(List<Segment> nodes) {
                ArrayList<Segment> candidateNodesCopy = new ArrayList<>();
                if (nodes != null) {
                    candidateNodesCopy.addAll(nodes);
                    setCandidateNodes(candidateNodesCopy);
                    HashSet<Integer> nodeIds = new HashSet<>();
                    for (Segment segment : nodes) {
                        if (!nodeIds.contains(segment.getWarehouseId())) {
                            nodeIds.add(segment.getWarehouseId());
                        }
                        if (!nodeIds.contains(segment.getWarehouseId2())) {
                            nodeIds.add(segment.getWarehouseId2());
                        }
                    }
                    RoutePlanner.this.nodeIds = nodeIds;

                    // Only runs with an end point present, passing the warehouse ids and km
                    // positions of both ends. Unlike setEndPoint, no node waypoints are built here
                    // and a failed search just keeps the current route.
                    if (isRoundTrip()) {
                        ArrayList<Segment> path = GeoUtils.findRoute(
                                candidateNodesCopy,
                                getWaypoints().get(0).getWhId(),
                                getWaypoints().get(1).getWhId(),
                                getWaypoints().get(0).getLinear(),
                                getWaypoints().get(1).getLinear());
                        if (path != null) {
                            GeoUtils.computeRoute(
                                    new Coordinate(waypoints.get(0).getLatitude(), waypoints.get(0).getLongitude()),
                                    new Coordinate(waypoints.get(1).getLatitude(), waypoints.get(1).getLongitude()),
                                    warehouseId,
                                    path,
                                    new GeoUtils.RouteCallback() {
                                        @Override
                                        public void onRouteComputed(Route route, double length) {
                                            // The name set in planRoute or startNewRoute is read
                                            // from the old route before it is replaced, then
                                            // copied onto the computed one; a route must already
                                            // be set here.
                                            String per = getRoute().getName();
                                            setRoute(route);
                                            if (per != null) {
                                                getRoute().setName(per);
                                            }
                                            setDistance((float) length);
                                            updateBounds();
                                            // Duration in seconds at 4.7 km/h
                                            setDuration((long) ((length / (4.7f * 1000.0)) * 60 * 60));
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces the GpxBuilder, route and waypoint list, so all earlier points and route data are
     * dropped; the GPX name becomes "0" and the start time now.
     */
    public void startNewRoute(String title) {
        setGpx(GpxBuilder.create("Canua App by Example Studio"));
        gpx.setMetadata(new Metadata());
        gpx.getMetadata().setName(title);
        setRoute(gpx.createRoute());
        getRoute().setName(title);
        setWaypoints(new ArrayList<Waypoint>());
        setSummary(title);
        setGpxName("0");
        setStartTime(new Date());
        // The initial bounds are at the end of the world :-)):
        mapBounds.setMaxLat(900.0d);
        mapBounds.setMaxLon(900.0d);
        mapBounds.setMinLat(-900.0d);
        mapBounds.setMinLon(-900.0d);

    }

    public void setWaypoints(ArrayList<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * True for the start's warehouse id or any id in nodeIds, which holds every endpoint of the
     * loaded network, not only those on the computed path. Always false before a start is set.
     */
    public boolean isNodeOnRoute(int whID) {
        return (getWaypoints().size() <= 0
                ? false
                : (getWaypoints().get(0).getWhId() == whID) || nodeIds.contains(new Integer(whID)));
    }

    /**
     * Removes node waypoints and, if both ends exist, sets their symbols to "-" and ids to 0; the
     * "-" symbol makes isRoundTrip false, so hasActiveRoute stays false until a new end is set.
     */
    public void clearRoute() {
        removeRouteWaypoints();
        if (waypoints.size() > 1) {
            waypoints.get(0).setSymbol("-");
            waypoints.get(0).setWhId(0);
            waypoints.get(1).setSymbol("-");
            waypoints.get(1).setWhId(0);
        }
        setSummary(null);
        setRoute(null);

    }

    /**
     * Sets the end point in slot 1 and computes the route. Without a start the end lands in slot 0
     * and nothing is computed.
     */
    public void setEndPoint(Coordinate coordinate, int warehouseId, String name, float pos) {
        Waypoint currentPoint = Waypoint.create(coordinate.getLatitude(), coordinate.getLongitude());
        currentPoint.setLinear(new Double(pos));
        currentPoint.setName(name == null ? "B" : name);
        currentPoint.setSymbol("B");
        currentPoint.setWhId(warehouseId);
        if (waypoints.size() > 1) {
            waypoints.set(1, currentPoint);
        } else {
            waypoints.add(currentPoint);
        }
        if (waypoints.size() < 2) {
            return;
        }
        // Hope we have the node table loaded already

        removeRouteWaypoints();

        ArrayList<Segment> path = null;
        // When both ends share a warehouse id no path is searched and computeRoute receives a null
        // path.
        if (waypoints.get(0).getWhId() != waypoints.get(1).getWhId()) {
            path = GeoUtils.findRoute(candidateNodes,
                    getWaypoints().get(0).getWhId(),
                    getWaypoints().get(1).getWhId(),
                    getWaypoints().get(0).getLinear(),
                    getWaypoints().get(1).getLinear());
            // No path found: a straight two-point route between the ends replaces the route, with
            // distance from GeoUtils.distance, and a not-found message is shown; no node waypoints
            // are added.
            if (path == null) {
                Route straightRoute = new Route();
                RoutePoint pt = new RoutePoint();
                pt.copyFrom(getWaypoints().get(0));
                straightRoute.addRoutePoint(pt);
                pt = new RoutePoint();
                pt.copyFrom(getWaypoints().get(1));
                straightRoute.addRoutePoint(pt);
                setRoute(straightRoute);
                setDistance((float) GeoUtils.distance(getWaypoints().get(0).toLatLng(), getWaypoints().get(1).toLatLng()));
                updateBounds();
                // E.g. 9400 m / 4700 m per hour = 2 h = 7200 s.
                setDuration((long) ((getDistance() / (4.7f * 1000.0)) * 60 * 60));
                Toast.makeText(TCCApplication.getInstance(), "Route nicht gefunden", Toast.LENGTH_LONG).show();
                return;
            } else {
                buildWaypoints(path);
            }
        }

        // Asynchronous; the result replaces route, distance, bounds and duration and shows the
        // formatted length.
        GeoUtils.computeRoute(new Coordinate(waypoints.get(0).getLatitude(), waypoints.get(0).getLongitude()),
                new Coordinate(waypoints.get(1).getLatitude(), waypoints.get(1).getLongitude()),
                warehouseId, path,
                new GeoUtils.RouteCallback() {
                    @Override
                    public void onRouteComputed(Route route, double length) {
                        String per = getRoute().getName();
                        setRoute(route);
                        if (per != null) {
                            getRoute().setName(per);
                        }
                        setDistance((float) length);
                        updateBounds();
                        // Duration in seconds at 4.7 km/h
                        setDuration((long) ((length / (4.7f * 1000.0)) * 60 * 60));
                        Toast.makeText(TCCApplication.getInstance(),
                                "Route: " + TrackFormatter.formatDistance(length),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

    }

    public void setSummary(String title) {
        this.routeSummary = title;
    }

    /**
     * Appends, after slots 0 and 1, a copy of A, two waypoints per path segment and a copy of B,
     * all with symbol "Route". Each segment's ends are ordered by which one matches the current
     * node id, so the walk follows the travel direction and the far end becomes the next current
     * node. A path of 3 segments yields 2 + 1 + 6 + 1 = 10 entries. Needs slots 0 and 1 filled.
     */
    public void buildWaypoints(ArrayList<Segment> path) {
        // Clear current route:
        removeRouteWaypoints();
        // A ->:
        waypoints.add(createWaypoint(waypoints.get(0).getName(),
                new Coordinate(waypoints.get(0).getLatitude(), waypoints.get(0).getLongitude()),
                waypoints.get(0).getLinear().floatValue(),
                waypoints.get(0).getWhId(),
                "A"));
        long currentNodeId = waypoints.get(0).getWhId();
        // Nodes:
        for (int i = 0; i < path.size(); i++) {
            Segment segment = path.get(i);
            Coordinate coordinate;
            // Current node is the segment's first end: emit end 1, then end 2, and continue from
            // end 2's id.
            if (currentNodeId == segment.getWarehouseId().intValue()) {
                coordinate = new Coordinate(segment.getLat(), segment.getLon());
                waypoints.add(createWaypoint("C",
                        coordinate,
                        segment.getPosKm().floatValue(),
                        currentNodeId, "node"));
                currentNodeId = segment.getWarehouseId2();
                coordinate = new Coordinate(segment.getLat2(), segment.getLon2());
                waypoints.add(createWaypoint("C",
                        coordinate,
                        segment.getPosKm2().floatValue(),
                        currentNodeId, "node"));
            } else {
                // Otherwise the segment is walked backwards: end 2 first, still tagged with the
                // current id, then end 1, whose id becomes current.
                coordinate = new Coordinate(segment.getLat2(), segment.getLon2());
                waypoints.add(createWaypoint("C",
                        coordinate,
                        segment.getPosKm2().floatValue(),
                        currentNodeId, "node"));
                currentNodeId = segment.getWarehouseId();
                coordinate = new Coordinate(segment.getLat(), segment.getLon());
                waypoints.add(createWaypoint("C",
                        coordinate,
                        segment.getPosKm().floatValue(),
                        currentNodeId, "node"));
            }
        }
        // -> B
        waypoints.add(createWaypoint(waypoints.get(1).getName(),
                new Coordinate(waypoints.get(1).getLatitude(), waypoints.get(1).getLongitude()),
                waypoints.get(1).getLinear().floatValue(),
                waypoints.get(1).getWhId(),
                "B"));
    }

    public void setGpxName(String title) {
        this.gpxName = title;
    }

    public void setCandidateNodes(ArrayList<Segment> candidateNodes) {
        this.candidateNodes = candidateNodes;
    }

    /**
     * True once slot 1 holds the point set by setEndPoint, whose symbol is "B"; clearRoute turns
     * that symbol into "-".
     */
    public boolean isRoundTrip() {
        return (getWaypoints().size() <= 1 ? false : getWaypoints().get(1).getSymbol().equals("B"));
    }

    /** A computed route with both its ends. */
    public boolean hasActiveRoute() {
        // Besides the end check, needs at least two route points.
        return getRoute() != null && getRoute().getRoutePoints().size() > 1 && isRoundTrip();
    }

    public boolean hasRouteData() {
        // Groups as tracks present OR (instructions, statistics and more than one statistics track
        // point all present), since && binds tighter than ||.
        return (
                gpx.getTracks().size() > 0 ||
                        (getInstructions() != null) && (getStatistics() != null) &&
                                (getStatistics().getTrackPoints() != null) && (getStatistics().getTrackPoints().size() > 1));
    }

    /**
     * Starts from an inverted box (max -900, min 900) so the first point sets all four sides;
     * points at lat 50.1 and 50.3 give minLat 50.1 and maxLat 50.3. With no route points the box
     * stays inverted. A route must be set.
     */
    public void updateBounds() {
        mapBounds.setMaxLat(-900d);
        mapBounds.setMaxLon(-900d);
        mapBounds.setMinLat(900d);
        mapBounds.setMinLon(900d);
        RoutePoint currentPoint;
        for (int idx = 0; idx < getRoute().getRoutePoints().size(); idx++) {
            currentPoint = getRoute().getRoutePoints().get(idx);
            mapBounds.setMaxLat(Math.max(mapBounds.getMaxLat(), currentPoint.getLatitude()));
            mapBounds.setMaxLon(Math.max(mapBounds.getMaxLon(), currentPoint.getLongitude()));
            mapBounds.setMinLat(Math.min(mapBounds.getMinLat(), currentPoint.getLatitude()));
            mapBounds.setMinLon(Math.min(mapBounds.getMinLon(), currentPoint.getLongitude()));
        }
    }

    public void removeRouteWaypoints() {
        // Decrementing i after a removal rechecks the slot the next element shifts into; without
        // it the second of two adjacent node waypoints would survive.
        for (int i = 0; i < getWaypoints().size(); i++) {
            if (getWaypoints().get(i).getSymbol().equals("Route")) {
                waypoints.remove(i);
                i -= 1;
            }
        }

    }

    /**
     * Names the file from the current minute as yyyyMMdd_HHmm.gpx, so saves within one minute get
     * the same name. With route data the GPX is written as it stands to the track directory;
     * otherwise it goes to the route-plan directory after prepareGpx copies the planned route in.
     * Returns the absolute path, or null when writing fails, with the error logged.
     */
    public String saveGpxFile() {
        File file;
        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmm");
        String dateS = df.format(new Date());
        String title = String.format("%s.gpx", dateS);
        if (hasRouteData()) {
            File gpxDir = new File(StoragePaths.getTrackDirectory());
            file = new File(gpxDir, title);
        } else {
            File gpxDir = new File(StoragePaths.getRoutePlanDirectory());
            file = new File(gpxDir, title);
            // Without route data, build the GPX from the planned route
            prepareGpx();
        }
        boolean saved = true;
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(file, gpx.toGpx(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            saved = false;
            Log.e("StdLog", String.format("Problem saving file:%s error:%s", file, e.getLocalizedMessage()));
        }
        return (saved ? file.getAbsolutePath() : null);
    }

    public void prepareGpx() {
        // Emptying the lists first keeps repeated calls, as saveRoute followed by saveGpxFile can
        // make, from adding the route and waypoints twice.
        gpx.setRoutes(new ArrayList<Route>());
        gpx.setWaypoints(new ArrayList<Waypoint>());
        getGpx().addRoute(getRoute());
        getGpx().addWaypoints(getWaypoints());
        if (getGpx().getMetadata() == null) {
            getGpx().setMetadata(new Metadata());
        }
        String desc;
        // The description (arrow, formatted distance and, if cached, the start warehouse name) is
        // only set when an end point exists; otherwise an earlier description stays.
        if (isRoundTrip()) {
            String arrow = "\u2195\ufe0e";
            desc = arrow + " " + TrackFormatter.formatDistance((double) distance);
            Warehouse warehouse = PersistentCache.getInstance().getWarehouse(waypoints.get(0).getWhId());
            if (warehouse != null) {
                desc += (" ~ " + warehouse.getName());
            }
            gpx.getMetadata().setDesc(desc);
        }
        // Metadata bounds come from the current route points, so a route must be set.
        updateBounds();
        getGpx().getMetadata().setBounds(new BoundsElement(
                mapBounds.getMinLat(),
                mapBounds.getMinLon(),
                mapBounds.getMaxLat(),
                mapBounds.getMaxLon()));


    }

    public Track getInstructions() {
        return instructions;
    }

    public GpxBuilder getGpx() {
        return this.gpx;
    }

    public Route getRoute() {
        return this.route;
    }

    public TrackSegment getStatistics() {
        return statistics;
    }

    public float getDistance() {
        return distance;
    }


    public BoundingBox getBounds() {
        return mapBounds;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Always fills the GPX from the planned route first and then saves; when saveGpxFile finds
     * route data, the planned route thus also ends up in the track file.
     */
    public String saveRoute() {
        prepareGpx();
        return saveGpxFile();
    }

}
