package com.welnovel.canua.custom;

import android.graphics.Color;
import android.graphics.Paint;

public class UserTrackOverlay extends org.osmdroid.views.a.j implements OverlayCache.Identifiable  {

	private int trackId;
	
	private int segmentCount;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public UserTrackOverlay(int trackID)
	{
		trackId = trackID;
		segmentCount = 0;

		a(Color.RED);			
		a(8.0f);
		c.setStrokeWidth(8);
		c.setStyle(Paint.Style.FILL_AND_STROKE);

		a(true);
	}

	@Override
	public String getCacheKey() {
		// For example, id 7 gives "UserTrackOverlay_7".
		return String.format("UserTrackOverlay_%d", trackId);
	}
	
}
