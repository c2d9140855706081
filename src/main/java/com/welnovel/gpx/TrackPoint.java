/*
 * A Waypoint written under the trkpt tag, with a factory that sets its latitude and longitude.
 */
package com.welnovel.gpx;

public class TrackPoint extends Waypoint {

	public static TrackPoint create(Double lat, Double lng)
	{
		TrackPoint rp = new TrackPoint();
		rp.setLatitude(lat);
		rp.setLongitude(lng);
		return rp;
	}
	
	@Override
	public String tagName() {
		return "trkpt";
	}
}
