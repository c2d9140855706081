package com.welnovel.canua.custom;

import android.graphics.Color;
import android.graphics.Paint;

import com.welnovel.gpx.Route;
import com.welnovel.gpx.RoutePoint;

import java.util.ArrayList;

/**
 * Draws a route as a blue line, thinning out its points depending on the zoom level.
 */
public class RouteOverlay extends org.osmdroid.views.overlay.Polyline implements MapOverlayManager.CacheKeyProvider  {
	
	private int routeId = 0;

	private int segmentCount = 0;

	public RouteOverlay(Route route, int zoom_level) {

		super();

		setColor(Color.BLUE);
		setWidth(8.0f);
		mPaint.setStrokeCap(Paint.Cap.BUTT);
		mPaint.setStrokeWidth(14);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		buildSegments(route, zoom_level);

		setVisible(true);
	}

	// ===========================================================
	// Methods
	// ===========================================================	

	private void buildSegments(Route route, int zoom_level)
	{
		// A null or empty route leaves the overlay without points but still fully styled.
		if (route == null || route.getRoutePoints() == null || route.getRoutePoints().size() == 0)
			return;


		ArrayList<RoutePoint> poi = route.getRoutePoints();

		// a point is only added once it lies further than this from the last added one; halves with each zoom level
		int minPointDistance = Math.max(1, (int)(Math.pow(2, 20-zoom_level)/2));

		org.osmdroid.util.GeoPoint pt = new org.osmdroid.util.GeoPoint(poi.get(0).getLatitude(), poi.get(0).getLongitude());
		addPoint(pt);

		for (int i = 1; i < poi.size(); i++)
		{
			org.osmdroid.util.GeoPoint nextPoint = new org.osmdroid.util.GeoPoint(poi.get(i).getLatitude(),poi.get(i).getLongitude());

			// Same threshold rule as the river track: zoom 14 gives 32, zoom 19 or more gives 1.
			// The last point is always kept.
			if (pt.distanceTo(nextPoint) > minPointDistance || i == poi.size()-1)
			{
				addPoint(nextPoint);
				segmentCount++;
				pt = nextPoint;
			}
		}

	}

	@Override
	public String getCacheKey() 
	{
		// routeId stays 0 in this class, so every instance returns "RouteOverlay_0".
		return String.format("RouteOverlay_%d", routeId);
	}
}
