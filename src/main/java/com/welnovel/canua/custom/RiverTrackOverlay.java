package com.welnovel.canua.custom;

import android.graphics.Color;
import android.graphics.Paint;

import com.welnovel.canua.model2.TrackObject;

import java.util.ArrayList;
import java.util.List;

public class RiverTrackOverlay extends org.osmdroid.views.a.j implements OverlayCache.Identifiable  {

	// ===========================================================
	// Fields
	// ===========================================================

	private org.osmdroid.f.a_2 boundingBox;

	private int segmentCount = 0;
	
	private int trackId;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public RiverTrackOverlay(TrackObject track, int zoom_level)
	{
		// trackId also forms the cache key, so tracks with the same id share a key.
		trackId = track.getWhIdAsInteger();

		a(Color.argb(200, 1, 3, 90));		
		
		// Stroke width bands: zoom up to 11 gives 3, 12 to 15 gives 7, 16 to 18 gives 12, and 19
		// or more gives 24.
		if (zoom_level <= 11) {
			c.setStrokeWidth(3);
        } else if (zoom_level < 16) {
            c.setStrokeWidth(7);
        } else if (zoom_level < 19) {
        	c.setStrokeWidth(12);
        } else {
            c.setStrokeWidth(24);
        }
		c.setStyle(Paint.Style.FILL_AND_STROKE);
		
		a(true);

		buildSegments(track, zoom_level);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================	
	
	public org.osmdroid.f.a_2 getBoundingBox() {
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
		
		new ArrayList<>();

		// a point is only added once it lies further than this from the last added one; halves with each zoom level
		int maxSegmentPoints = Math.max(1, (int)(Math.pow(2, 20-zoom_level)/2));
		
		// lons is indexed with lats' indices, so both lists must be the same length.
		lats = track.getTrackPoints().getLatitudes();
		lons = track.getTrackPoints().getLongitudes();
		
		// An empty track throws here. The first point only seeds the comparison and the loop never
		// passes it on.
		org.osmdroid.f.d pt = new org.osmdroid.f.d(lats.get(0), lons.get(0));
		
		for (int i = 1; i < lats.size(); i++)
		{
			org.osmdroid.f.d nextPoint = new org.osmdroid.f.d(lats.get(i), lons.get(i));
			
			// Threshold example: zoom 14 gives 2^6 / 2 = 32, and zoom 20 gives 0.5, truncated to 0
			// and clamped to 1. The last point is always kept so the line reaches the track's end.
			if (pt.a(nextPoint) > maxSegmentPoints || i == lats.size()-1)
			{
				a(nextPoint);
				segmentCount++;
				pt = nextPoint;
			}
		}
		// The bounding box comes from the track's own bbox, not from the points kept above.
		boundingBox = track.getBbox().toBoundingBox();
	}

	@Override
	public String getCacheKey() {
		return String.format("RiverTrack_%d", trackId);
	}
	
}
