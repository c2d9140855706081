/*
 * Draws the user's own recorded track as a red polyline that starts with no points. The cache key
 * includes the track id, so id 7 gives "UserTrackOverlay_7".
 */
package com.welnovel.canua.custom;

import android.graphics.Color;
import android.graphics.Paint;

public class UserTrackOverlay extends org.osmdroid.views.overlay.Polyline implements MapOverlayManager.CacheKeyProvider  {

	private int trackId;
	
	private int segmentCount;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public UserTrackOverlay(int trackID)
	{
		trackId = trackID;
		segmentCount = 0;

		setColor(Color.RED);			
		setWidth(8.0f);
		mPaint.setStrokeWidth(8);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		setVisible(true);
	}

	@Override
	public String getCacheKey() {
		return String.format("UserTrackOverlay_%d", trackId);
	}
	
}
