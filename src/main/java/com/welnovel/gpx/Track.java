/*
 * Models a GPX track (trk) holding descriptive fields, links and a list of segments, read by
 * parseFields and written by writeBody in the same child order. New segments come from newSegment,
 * which registers them before returning, and computeBounds merges each segment's box into one.
 */
package com.welnovel.gpx;

import android.util.Log;

import java.util.ArrayList;

public class Track extends GpxElement {

	private String name;
	private String comment;
	private String description;
	private String source;
	private ArrayList<Link> links = new ArrayList<Link>();
	private String number;
	private String type;
	private ExtensionsElement extensions;
	private ArrayList<TrackSegment> segments = new ArrayList<TrackSegment>();
	
	@Override
	public void writeBody(StringBuilder xml, int level) { 
		
		appendField(xml, name, "name", level);
		appendField(xml, comment, "cmt", level);
		appendField(xml, description, "desc", level);
		appendField(xml, source, "src", level);
		for (Link link : links)
			link.writeChild(xml, level);
		appendField(xml, number, "number", level);
		appendField(xml, type, "type", level);
		if (extensions != null)
			extensions.writeChild(xml, level);
		for (TrackSegment segment : segments)
			segment.writeChild(xml, level);
	}

	public Track parseFields(XmlParser.Element elt, GpxElement parent)
	{
		name = childText("name", elt);
		comment = childText("cmt", elt);
		description = childText("desc", elt);
		source = childText("src", elt);
		this.collectChildren(Link.class, elt, links);
		number = childText("number", elt);
		type = childText("type", elt);
		extensions = (ExtensionsElement)findChild(ExtensionsElement.class, elt);
		this.collectChildren(TrackSegment.class, elt, segments);
		return this;
	}
	
	@Override
	public GpxElement parse(XmlParser.Element elt, GpxElement parent) {
		return parseFields(elt, parent);
	}

	public void addSegment(TrackSegment segment)
	{
		if (!this.segments.contains(segment))
			this.segments.add(segment);
	}
	
	@Override
	public String tagName() {
		return "trk";
	}
	
	/**
	 * The segment is already part of the track when returned, so the caller only has to fill it
	 * with points.
	 */
	public TrackSegment newSegment()
	{
		TrackSegment ts = new TrackSegment();
		this.addSegment(ts);
		return ts;
	}
	
	public void setName(String newValue)
	{
		this.name = newValue;
	}
	
	// Combines the bounds of all segments; on a parse error the values gathered so far are returned.
	public BoundsElement computeBounds() {

		// These sentinels lie outside any valid latitude or longitude, so the first real value
		// replaces them; with no segments the box stays at 1000, 1000, -1000, -1000.
		Double minLat = 1000.0;
		Double minLon = 1000.0;
		Double maxLat = -1000.0;
		Double maxLon = -1000.0;
		try
		{
			for (TrackSegment ts : this.segments)
			{
				BoundsElement tsBounds = ts.computeBounds();
				// Segment bounds come back as strings and are parsed here before merging. For
				// segments spanning latitudes 10 to 12 and 11 to 15, minLat becomes 10 and maxLat
				// 15.
				minLat = Math.min(minLat, Double.parseDouble(tsBounds.getMinLat()));
				minLon = Math.min(minLon, Double.parseDouble(tsBounds.getMinLon()));
				maxLat = Math.max(maxLat, Double.parseDouble(tsBounds.getMaxLat()));
				maxLon = Math.max(maxLon, Double.parseDouble(tsBounds.getMaxLon()));
			}
		}
		catch (Exception ex)
		{
			Log.e("GPXTrack", "Exception during calculation of track bounding box");
		}
		return new BoundsElement(minLat, minLon, maxLat, maxLon);
	}
}
