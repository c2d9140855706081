package com.welnovel.canua.custom;

import android.graphics.Color;
import android.graphics.Paint;

import com.welnovel.canua.model2.TrackObject;

import java.util.List;

public class SearchedRiverOverlay extends org.osmdroid.views.a.j implements OverlayCache.Identifiable  {

	// ===========================================================
	// Fields
	// ===========================================================

	private org.osmdroid.f.a_2 boundingBox;

	private int trackId;
	
	private int segmentCount;
	
	public int detailLevel;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public SearchedRiverOverlay(TrackObject track, int zoom_level)
	{
		// Two levels finer than the given zoom, for example zoom 12 gives 14.
		detailLevel = zoom_level + 2;
		segmentCount = 0;
		
		trackId = track.getWhIdAsInteger();

		a(Color.argb(128, 0, 0, 255));
		c.setStrokeWidth(8);
		c.setStrokeJoin(Paint.Join.ROUND);
		c.setStrokeCap(Paint.Cap.ROUND);
		c.setStyle(Paint.Style.FILL);
		
		a(true);

		buildSegments(track, zoom_level);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================	
	
	public org.osmdroid.f.a_2 getBoundingBox() {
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
		
		// An empty track throws here, and lons must be at least as long as lats.
		org.osmdroid.f.d pt = new org.osmdroid.f.d(lats.get(0), lons.get(0));

		// A fixed threshold, independent of zoom_level.
		int maxSegmentPoints = 30;

		for (int i = 1; i < lats.size(); i++)
		{
			org.osmdroid.f.d nextPoint = new org.osmdroid.f.d(lats.get(i), lons.get(i));
			
			// Both branches pass nextPoint on, so every point after the first is kept. The
			// threshold only moves the comparison anchor and counts segments.
			if (pt.a(nextPoint) > maxSegmentPoints || i == lats.size()-1)
			{
				a(nextPoint);
				segmentCount++;
				pt = nextPoint;
			}
			else
			{
				a(nextPoint);
			}
	
		}
		boundingBox = track.getBbox().toBoundingBox();
	}

	@Override
	public String getCacheKey() {
		// All instances share this key.
		return "SearchedRiverOverlay";
	}

}
