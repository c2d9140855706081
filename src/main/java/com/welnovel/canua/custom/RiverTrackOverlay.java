/*
 * Draws a river track as a dark blue polyline whose stroke width and point density follow the zoom
 * level given at construction. The constructor sets up the paint and then thins the track's points
 * into the line. Nothing shown rebuilds the points later, so a different zoom needs a new overlay.
 */
package com.welnovel.canua.custom;

import android.graphics.Color;
import android.graphics.Paint;

import com.welnovel.canua.model2.TrackObject;

import java.util.List;

public class RiverTrackOverlay extends org.osmdroid.views.overlay.Polyline implements MapOverlayManager.CacheKeyProvider  {

	// ===========================================================
	// Fields
	// ===========================================================

	private org.osmdroid.util.BoundingBox boundingBox;

	private int segmentCount = 0;
	
	private int trackId;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public RiverTrackOverlay(TrackObject track, int zoom_level)
	{
		trackId = track.getWhIdAsInteger();

		setColor(Color.argb(200, 1, 3, 90));		
		
		// Widths by zoom: up to 11 gives 3, 12 to 15 gives 7, 16 to 18 gives 12, and 19 and above
		// gives 24.
		if (zoom_level <= 11) {
			mPaint.setStrokeWidth(3);
        } else if (zoom_level < 16) {
            mPaint.setStrokeWidth(7);
        } else if (zoom_level < 19) {
        	mPaint.setStrokeWidth(12);
        } else {
            mPaint.setStrokeWidth(24);
        }
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		setVisible(true);

		buildSegments(track, zoom_level);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================	
	
	public org.osmdroid.util.BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public int getTrackId() {
		return trackId;
	}
	
	// ===========================================================
	// Methods
	// ===========================================================	

	private void buildSegments(TrackObject track, int zoom_level)
	{
		List<Double> lats;
		List<Double> lons;
		

		// a point is only added once it lies further than this from the last added one; halves with each zoom level
		int minPointDistance = Math.max(1, (int)(Math.pow(2, 20-zoom_level)/2));
		
		lats = track.getTrackPoints().getLatitudes();
		lons = track.getTrackPoints().getLongitudes();
		
		// An empty track throws here. The first point starts the line and seeds the comparison.
		org.osmdroid.util.GeoPoint pt = new org.osmdroid.util.GeoPoint(lats.get(0), lons.get(0));
		addPoint(pt);
		
		// Worked thresholds: zoom 14 gives 2^6/2 = 32, zoom 19 gives 1, and zoom 20 gives 0, which
		// the floor raises to 1. The last point is always added, so the line reaches the end of
		// the track.
		for (int i = 1; i < lats.size(); i++)
		{
			org.osmdroid.util.GeoPoint nextPoint = new org.osmdroid.util.GeoPoint(lats.get(i), lons.get(i));
			
			if (pt.distanceTo(nextPoint) > minPointDistance || i == lats.size()-1)
			{
				addPoint(nextPoint);
				// Counts the points added after the first one.
				segmentCount++;
				pt = nextPoint;
			}
		}
		// The box comes from the track's stored bounds, not from the thinned points.
		boundingBox = track.getBbox().toOsmBoundingBox();
	}

	@Override
	public String getCacheKey() {
		// The key depends only on the track id, so id 42 gives "RiverTrack_42" and overlays of one
		// track at different zoom levels share a key.
		return String.format("RiverTrack_%d", trackId);
	}
	
}
