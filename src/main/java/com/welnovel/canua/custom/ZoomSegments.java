/*
 * Groups points into segments by zoom. The open segment, returned by getCurrentSegment, joins the
 * list only when a higher zoom starts a new segment: a and b at zoom 5, then c at zoom 7, leave
 * [[a, b]] in the list and [c] open.
 */
package com.welnovel.canua.custom;

public class ZoomSegments extends java.util.ArrayList<java.util.ArrayList<org.osmdroid.util.GeoPoint>> {
   
	private int currentZoom = -1;
	private java.util.ArrayList<org.osmdroid.util.GeoPoint> currentSegment = null;

	
	public java.util.ArrayList<org.osmdroid.util.GeoPoint> getCurrentSegment()
	{
		return currentSegment;
	}
	
	public void addPoint(org.osmdroid.util.GeoPoint pt, int zoom)
	{
		// a higher zoom level starts a new segment
		if (zoom > currentZoom)
		{
			if (currentSegment != null)
				add(currentSegment);

			currentSegment = new java.util.ArrayList<org.osmdroid.util.GeoPoint>();
			currentZoom = zoom;
		}
		currentSegment.add(pt);
	}
	
	@Override
	public void clear()
	{
		super.clear();
		currentZoom = -1;
		currentSegment = null;
	}
}
