/*
 * Draws a river found by a search as a half-transparent blue line with round joins and caps. Every
 * point after the first is added to the line. The 30-unit distance check only decides when the
 * comparison point moves on and when segmentCount grows. The cache key is a constant, so any two
 * instances share it.
 */
package com.welnovel.canua.custom;

import android.graphics.Color;
import android.graphics.Paint;

import com.welnovel.canua.model2.TrackObject;

import java.util.List;

public class SearchedRiverOverlay extends org.osmdroid.views.overlay.Polyline implements MapOverlayManager.CacheKeyProvider  {

	// ===========================================================
	// Fields
	// ===========================================================

	private org.osmdroid.util.BoundingBox boundingBox;

	private int trackId;
	
	private int segmentCount;
	
	public int detailLevel;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public SearchedRiverOverlay(TrackObject track, int zoom_level)
	{
		detailLevel = zoom_level + 2;
		segmentCount = 0;
		
		trackId = track.getWhIdAsInteger();

		setColor(Color.argb(128, 0, 0, 255));
		mPaint.setStrokeWidth(8);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStyle(Paint.Style.FILL);
		
		setVisible(true);

		buildSegments(track, zoom_level);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================	
	
	public org.osmdroid.util.BoundingBox getBoundingBox() {
		return boundingBox;
	}
	
	// ===========================================================
	// Methods
	// ===========================================================	

	private void buildSegments(TrackObject track, int zoom_level)
	{
		List<Double> lats;
		List<Double> lons;
		
		lats = track.getTrackPoints().getLatitudes();
		lons = track.getTrackPoints().getLongitudes();
		
		// lats.get(0) throws on an empty track; here pt only seeds the distance comparison.
		org.osmdroid.util.GeoPoint pt = new org.osmdroid.util.GeoPoint(lats.get(0), lons.get(0));

		int minPointDistance = 30;

		for (int i = 1; i < lats.size(); i++)
		{
			org.osmdroid.util.GeoPoint nextPoint = new org.osmdroid.util.GeoPoint(lats.get(i), lons.get(i));
			
			// The distance is measured from the last point that passed the check, not from the
			// previous point, so pt can lag several points behind i.
			if (pt.distanceTo(nextPoint) > minPointDistance || i == lats.size()-1)
			{
				addPoint(nextPoint);
				segmentCount++;
				pt = nextPoint;
			}
			else
			{
				addPoint(nextPoint);
			}
	
		}
		// The bounds come from the track's stored box, not from the points added.
		boundingBox = track.getBbox().toOsmBoundingBox();
	}

	@Override
	public String getCacheKey() {
		return "SearchedRiverOverlay";
	}

}
