/*
 * Adds up the distance and elapsed time of a recorded track from the location fixes passed to
 * update. Distance sums the gaps between consecutive fixes. Duration counts wall-clock seconds
 * since the first fix's timestamp, plus base values that start at zero.
 */
package com.welnovel.canua.custom;

import android.location.Location;

public class TrackStatistics {

	private long startTime = 0;
	private long lastUpdateTime = 0;

	private double distance = 0;
	private double baseDistance = 0;
	
	private Location lastLocation = null;

	private long baseDuration = 0;
	private long elapsedSeconds = 0;
	private long firstFixTime = 0;
	
	public org.osmdroid.util.BoundingBox boundingBox;
	

	private long secondsSince(long firstTime)
	{
		// 0 means no fix has arrived yet, so the duration stays 0 until the first update.
		if (firstTime == 0)
			return 0;
		
		long currentTime = System.currentTimeMillis();
		// Integer division truncates, so 90500 ms after firstTime gives 90 seconds.
		return (currentTime-firstTime) / 1000;		
	}


	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Updates the tracker with the latest instance of the current position
	 */
	public void update(Location trackPoint)
	{
		if (trackPoint == null)
			return;
		
		if (firstFixTime == 0)
			firstFixTime = trackPoint.getTime();

		if (startTime == 0)
			startTime = trackPoint.getTime();
		lastUpdateTime = trackPoint.getTime();
		
		// The first fix has no fix before it, so it adds no distance.
		if (lastLocation != null)
			distance += trackPoint.distanceTo(lastLocation);
		
		elapsedSeconds = secondsSince(firstFixTime);

		lastLocation = trackPoint;
	}
	
	/**
	 * returns the time in milliseconds when this data was last updated
	 */
	public long getLastTime()
	{
		return lastUpdateTime;
	}
	
	public double getDistance()
	{
		return distance;
	}

	public double getTotalDistance()
	{
		return baseDistance + distance;		
	}
	
	public long getDuration() {
		return baseDuration + secondsSince(firstFixTime);
	}
}
