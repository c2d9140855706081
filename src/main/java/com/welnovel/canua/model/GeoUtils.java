/*
 * Route geometry helpers for river tracks: a haversine distance, a clip of one track between the
 * points nearest two coordinates, a depth-limited search for a chain of segments between two
 * warehouse ids, and an asynchronous route builder. computeRoute gathers every warehouse id its
 * segments touch and asks MapItemsCache for their tracks. It then walks the segments in list
 * order, clipping each warehouse's track from the current position to the segment's coordinate and
 * appending those points to one Route. The summed length goes to the callback together with the
 * route.
 */
package com.welnovel.canua.model;

import com.welnovel.canua.cache.MapItemsCache;
import com.welnovel.canua.model2.TrackObject;
import com.welnovel.canua.model2.TrackPoints;
import com.welnovel.gpx.Route;
import com.welnovel.gpx.RoutePoint;

import java.util.ArrayList;
import java.util.List;

public class GeoUtils {
    private static double PI = 3.14159265358979323846;
    private static double EARTH_RADIUS = 6371000; // m

    private static double toRadians(double deg) {
        return (deg * PI / 180);
    }

    // Haversine distance in metres
    public static double distance(Coordinate ll1, Coordinate ll2)
    {

        // The degree differences are converted to radians before halving, as the haversine formula
        // needs.
        double latDistance = toRadians(ll2.getLatitude() - ll1.getLatitude());
        double lonDistance = toRadians(ll2.getLongitude() - ll1.getLongitude());

        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) +
                Math.cos(toRadians(ll1.getLatitude())) * Math.cos(toRadians(ll2.getLatitude())) *
                Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        // c is the central angle in radians. For example, two points 0.01° of latitude apart give
        // about 1.745e-4 rad, which is roughly 1112 m once multiplied by the radius.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return EARTH_RADIUS * c;
    }

    // Adds the track points between the points nearest to start and end to the route and returns their length, or -1
    public static double routeLength( Coordinate start, Coordinate end, TrackObject track, Route route) {
        // Only track points closer than 750 m to start or to end count as candidates. If either
        // end has no point that close, the method returns -1 and adds nothing to the route.
        final double FILTER_DISTANCE = 750;
        track.getWhIdAsInteger().intValue();
        double limitStart = FILTER_DISTANCE;
        double limitEnd = FILTER_DISTANCE;
        int startIndex = -1;
        int endIndex = -1;

        TrackPoints trackPoints = track.getTrackPoints();
        if (trackPoints==null){
            return -1;
        }
        // A single pass keeps the nearest point to each end separately. Because the comparison is
        // strict, the first of several equally near points wins. The latitude and longitude lists
        // are read by the same index.
        for (int i =0; i<trackPoints.getLatitudes().size(); i++){
            Coordinate c = new Coordinate(
                    trackPoints.getLatitudes().get(i),
                    trackPoints.getLongitudes().get(i)
            );
            double startD = distance(c, start);
            if (startD < limitStart){
                limitStart = startD;
                startIndex = i;
            }
            double endD = distance(c, end);
            if (endD < limitEnd){
                limitEnd = endD;
                endIndex = i;
            }
        }
        double roadDistance = 0;

        if (startIndex == -1 || endIndex == -1){
            return -1;
        }
        // prev is assigned on the first iteration before it is ever read, because the distance
        // step is skipped when j equals startIndex.
        Coordinate prev = null;
        // When the end's point comes before the start's point in track order, the track is walked
        // backwards, so points are always added in the direction from start to end. If both ends
        // snap to the same point, one point is added and the length is 0.
        if (endIndex >= startIndex){
            for (int j = startIndex; j<=endIndex ; j++){
                RoutePoint rp = RoutePoint.create(
                        trackPoints.getLatitudes().get(j),
                        trackPoints.getLongitudes().get(j)
                );
                if (j!= startIndex){
                    roadDistance += distance(prev, rp.toLatLng());
                }
                prev = rp.toLatLng();
                route.addRoutePoint(rp);
            }
        } else {
            for (int j = startIndex; j>=endIndex ; j--){
                RoutePoint rp = RoutePoint.create(
                        trackPoints.getLatitudes().get(j),
                        trackPoints.getLongitudes().get(j)
                );
                if (j!= startIndex){
                    roadDistance += distance(prev, rp.toLatLng());
                }
                prev = rp.toLatLng();
                route.addRoutePoint(rp);
            }
        }
        return roadDistance;
    }

    /**
     * Copies the list into an array so searchRoute can build a smaller array at each step. The
     * one-element array d starts the running distance at 0. Returns null for null segments or when
     * no chain is found.
     */
    public static ArrayList<Segment> findRoute(ArrayList<Segment> segments, int whId1, int whId2, double posKm1, double posKm2){
        double[] d = new double[1];
        d[0] = 0;
        ArrayList<Segment> route = null;
        if (segments != null) {
            Segment[] readySegments = new Segment[segments.size()];
            for (int i =0; i< segments.size(); i++){
                readySegments[i] = segments.get(i);
            }
            route = searchRoute(readySegments, whId1, whId2, posKm1, posKm2, d, 0);
        }
        return route;
    }

    // Recursive search for the chain of segments with the shortest kilometre distance;
    // dout carries the distance so far in and the best distance out
    private static ArrayList searchRoute(Segment[] segments, Integer from_wh, Integer to_wh,
                                         double km1, double km2, double[] dout, int tdepth){
        // Recursion stops beyond depth 12, so a chain holds at most 13 segments.
        if (tdepth>12){
            return null;
        }
        // 999999 serves as "no result"; a candidate costing that much is never chosen.
        double best = 999999;
        ArrayList<Segment> bestRoute = null;
        for (int i = 0; i< segments.length; i++){

            ArrayList<Segment> newRoute = new ArrayList<Segment>();
            Segment s = segments[i];
            boolean flipped = false;
            // A segment whose second end matches from_wh is used reversed through copy(), which
            // swaps every field pair and leaves the array entry itself unchanged.
            if(s.getWarehouseId2().equals(from_wh)){
                s = s.copy();
                flipped = true;
            }
            if (flipped || s.getWarehouseId().equals(from_wh)) {
                if (s.getWarehouseId2().equals(to_wh)){
                    // Cost of a direct hit: the km gap from the entry position to this segment's
                    // start, plus the gap from its end to the target, plus 0.01 per depth level so
                    // that shorter chains win near-ties. For example, km1=10, posKm=12, posKm2=30,
                    // km2=31 at depth 1 gives 2+1+0.01=3.01.
                    double wp = Math.abs(km1-s.getPosKm()) + Math.abs(km2-s.getPosKm2());
                    double td = tdepth * 0.01;
                    wp += td;
                    if (wp < best) {
                        best = wp;
                        bestRoute = newRoute;
                        bestRoute.add(s);
                    }
                } else {
                    // For a segment that does not reach the target, the cost so far is compared
                    // against the best found and against a 150 km cap before recursing.
                    double nd = dout[0] + Math.abs(km1-s.getPosKm()) + 0.01;
                    if (nd < best && nd < 150) {
                        newRoute.add(s);
                        Segment[] nextSegments = new Segment[segments.length-1];
                        int j = 0;
                        int k = 0;
                        // Builds the array without index i, because k skips one slot when j
                        // reaches i, so no segment is reused along a chain. For example, with
                        // length 4 and i=1 the next array is [s0, s2, s3].
                        while (j<segments.length-1){
                            if (j == i){
                                k++;
                            }
                            nextSegments[j] = segments[k];
                            j++;
                            k++;
                        }

                        // The nested call gets its own accumulator, starting at the distance so
                        // far, and writes its best cost back into it.
                        double oDistance = dout[0] + Math.abs(km1-s.getPosKm());
                        double[] nestedDistance = new double[1];
                        nestedDistance[0] = oDistance;

                        ArrayList<Segment> nRoute = searchRoute(nextSegments, s.getWarehouseId2(), to_wh, s.getPosKm2(), km2, nestedDistance, tdepth+1);
                        if (nRoute != null) {
                            newRoute.addAll(nRoute);
                            // The candidate's cost becomes the nested call's reported best plus
                            // the km gap between km1 and this segment's start.
                            nd = nestedDistance[0] + Math.abs(km1-s.getPosKm());
                        } else {
                            nd = 999999;
                        }
                    } else {
                        nd = 999999;
                    }
                    if (nd < best) {
                        best = nd;
                        bestRoute = newRoute;
                    }
                }
            }
        }
        // Writes the best cost back for the caller. It stays 999999 when no candidate matched, and
        // bestRoute is then null.
        dout[0] = best;
        return bestRoute;
    }

    public interface RouteCallback {
        /**
         * Receives the assembled route and its length in metres.
         */
        void onRouteComputed( Route route, double distance );
    }

    // Route is computed here!
    public static void computeRoute(  final Coordinate start, final Coordinate end, final int wh_id, final ArrayList<Segment> segments, final RouteCallback callback){

        // The route's own warehouse comes first, followed by the two ends of each segment, with
        // duplicates skipped.
        ArrayList<Integer> wh_ids = new ArrayList<Integer>();
        wh_ids.add(wh_id);
        if (segments != null){
            for (int j = 0; j< segments.size(); j++){
                Integer wh1 = segments.get(j).getWarehouseId();
                Integer wh2 = segments.get(j).getWarehouseId2();
                if (!wh_ids.contains(wh1)){
                    wh_ids.add(wh1);
                }
                if (!wh_ids.contains(wh2)){
                    wh_ids.add(wh2);
                }
            }
        }


        // All route building happens inside this callback, so the result is delivered only through
        // RouteCallback, never returned.
        MapItemsCache.getInstance().getRiverTracks(wh_ids, new MapItemsCache.RiverTrackCallback() {
            @Override
            public void onTrackObjects(List<TrackObject> objectList) {
                Route route = new Route();

                Coordinate posStart = start;
                double totalDistance = 0;
                // Each segment's lat/lon acts as a hand-over point. The leg up to it follows the
                // track of the segment's first warehouse, and the next leg starts from it.
                if (segments != null && !segments.isEmpty()){
                    for (int i = 0; segments != null && i<segments.size(); i++){


                        Segment s = segments.get(i);

                        TrackObject nearestItem = findItemById(s.getWarehouseId(), objectList);
                        Coordinate posEnd = new Coordinate(
                                s.getLat(),
                                s.getLon()
                        );
                        if (nearestItem != null){
                            double partDistance = routeLength(posStart, posEnd, nearestItem, route);
                            // A -1 from routeLength counts as 0, so a leg with no nearby track
                            // points adds neither points nor length, and the walk continues from
                            // the hand-over point.
                            totalDistance += Math.max(0, partDistance);
                        }
                        posStart = posEnd;
                    }
                    // The final leg, from the last hand-over point to end, follows the track of
                    // the last segment's second warehouse.
                    TrackObject lastItem = findItemById(segments.get(segments.size()-1).getWarehouseId2(), objectList);
                    if (lastItem != null) {
                        totalDistance += Math.max(0, routeLength(posStart, end, lastItem, route));
                    }

                } else {
                    // Without segments, the whole route follows the track of wh_id alone.
                    TrackObject nearestItem = findItemById(wh_id, objectList);
                    if (nearestItem != null) {
                        totalDistance = Math.max(0, routeLength(start, end, nearestItem, route));
                    }
                }
                // Also fires when no track matched, with an empty route and a distance of 0.
                callback.onRouteComputed ( route, totalDistance );
            }
        });

    }

    /**
     * Linear search that returns the first object whose warehouse id equals id, or null.
     */
    private static TrackObject findItemById(int id, List<TrackObject> objectList) {
        for (TrackObject obj: objectList) {
            int objectId = 0;
            try {
                objectId = Integer.parseInt(obj.getWhId());
            } catch (NumberFormatException ex) {
                // a non-numeric id counts as 0
            }
            // Because unparsable ids become 0, a search for id 0 matches the first such object.
            if (objectId == id){
                return obj;
            }
        }
        return null;
    }


}
