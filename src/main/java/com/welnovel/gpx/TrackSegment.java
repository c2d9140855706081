/*
 * Holds a GPX track segment (trkseg): optional extensions followed by an ordered list of track
 * points, read and written in that order, plus a bounding box computed from the points.
 */
package com.welnovel.gpx;

import java.util.ArrayList;

public class TrackSegment extends GpxElement {

	private ExtensionsElement extensions;
	private ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
	
	@Override
	public void writeBody(StringBuilder xml, int level) { 
		
		if (extensions != null)
			extensions.writeChild(xml, level);
		for (TrackPoint trackPoint : trackPoints)
			trackPoint.writeChild(xml, level);
	}

	public TrackSegment parseFields(XmlParser.Element elt, GpxElement parent)
	{
		extensions = (ExtensionsElement)findChild(ExtensionsElement.class, elt);
		this.collectChildren(TrackPoint.class, elt, trackPoints);
		return this;
	}
	
	@Override
	public GpxElement parse(XmlParser.Element elt, GpxElement parent) {
		return parseFields(elt, parent);
	}

	public void addTrackPoint(TrackPoint trackPoint)
	{
		// A point already present by equals is not added again.
		if (!this.trackPoints.contains(trackPoint))
			this.trackPoints.add(trackPoint);
	}
	
	@Override
	public String tagName() {
		return "trkseg";
	}
	
	public ArrayList<TrackPoint> getTrackPoints()
	{
		return this.trackPoints;
	}
	
	public void setExtensions(ExtensionsElement newValue)
	{
		this.extensions = newValue;
	}
	
	public BoundsElement computeBounds()
	{
		// Starting values sit outside the valid coordinate range, so any point replaces them; a
		// segment with no points returns them unchanged. Points (10, 20) and (12, 18) give minLat
		// 10, minLon 18, maxLat 12, maxLon 20.
		Double minLat = 1000.0;
		Double minLon = 1000.0;
		Double maxLat = -1000.0;
		Double maxLon = -1000.0;
		for (TrackPoint p : this.trackPoints)
		{
			minLat = Math.min(minLat, p.getLatitude());
			minLon = Math.min(minLon, p.getLongitude());
			maxLat = Math.max(maxLat, p.getLatitude());
			maxLon = Math.max(maxLon, p.getLongitude());
		}
		return new BoundsElement(minLat, minLon, maxLat, maxLon);
	}
	
}
