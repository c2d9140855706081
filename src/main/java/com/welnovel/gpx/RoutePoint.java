/*
 * A Waypoint written as rtept, with a factory from coordinates and copyFrom, which takes position,
 * name and comment from another waypoint.
 */
package com.welnovel.gpx;

public class RoutePoint extends Waypoint {

	public static RoutePoint create(Double lat, Double lng)
	{
		RoutePoint rp = new RoutePoint();
		rp.setLatitude(lat);
		rp.setLongitude(lng);
		return rp;
	}
	
	public void copyFrom(Waypoint waypoint)
	{
		this.setLatitude(waypoint.getLatitude());
		this.setLongitude(waypoint.getLongitude());
		this.setName(waypoint.getName());
		this.comment = waypoint.getComment();
	}
	
	@Override
	public String tagName() {
		return "rtept";
	}
}
