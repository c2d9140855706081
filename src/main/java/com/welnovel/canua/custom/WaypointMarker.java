/*
 * Puts a GPX waypoint on the map, with the bottom centre of its icon at the waypoint's position
 * and no info window. The icon is chosen once, at construction, and the waypoint is kept only to
 * build the cache key.
 */
package com.welnovel.canua.custom;


import com.welnovel.canua.R;
import com.welnovel.canua.app.TCCApplication;
import com.welnovel.gpx.Waypoint;

import org.osmdroid.views.MapView;

/**
 * A map marker for a GPX waypoint; its icon depends on the waypoint's symbol and description.
 */
public class WaypointMarker extends org.osmdroid.views.overlay.Marker implements MapOverlayManager.CacheKeyProvider {
	
	private org.osmdroid.util.BoundingBox boundingBox;

	private Waypoint waypoint;

	WaypointMarker(Waypoint waypoint, MapView mapView) {

		super(mapView);

		org.osmdroid.util.GeoPoint pos = new org.osmdroid.util.GeoPoint(waypoint.getLatitude().doubleValue(), waypoint.getLongitude().doubleValue());

		// A single-point box: both corners are the waypoint itself.
		boundingBox = new org.osmdroid.util.BoundingBox(waypoint.getLatitude(), waypoint.getLongitude(), waypoint.getLatitude(), waypoint.getLongitude());

		setPosition(pos);
		setAnchor(0.5f, 1.0f);

		// getSymbol must not return null, because equals is called on it. The symbol checks run
		// before the description check, so symbol "A" wins even when the description is "node".
		if (waypoint.getSymbol().equals("A"))
		{
			setIcon(TCCApplication.getInstance().getResources().getDrawable(R.drawable.location_a));
		}
		else if (waypoint.getSymbol().equals("B"))
		{
			setIcon(TCCApplication.getInstance().getResources().getDrawable(R.drawable.location_b));
		}
		else if (waypoint.getSymbol().equals("Foto"))
		{
			setIcon(TCCApplication.getInstance().getResources().getDrawable(R.drawable.foto_marker));
		}
		else if (waypoint.getDescription() != null && waypoint.getDescription().equals("node")) {
			setIcon(TCCApplication.getInstance().getResources().getDrawable(R.drawable.im_been_there));
		}
		else
		{
			setIcon(null);
		}

		setInfoWindow((org.osmdroid.views.overlay.infowindow.MarkerInfoWindow) null);   // little description bubble, we don't need this

		this.waypoint = waypoint;
	}

	@Override
	public String getCacheKey() {
		// Only the latitude goes into the key, so two waypoints at the same latitude get the same
		// key.
		return "WPMarkerOvrly" + waypoint.getLatitude().toString();
	}

}
