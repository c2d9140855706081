/*
 * Models a GPX waypoint and serves as the base for route and track points, which override the tag
 * name and add factory or copy helpers. Every value is kept as a string: parseFields reads child
 * texts and the lat and lon attributes, writeBody writes the children back in GPX order with wh_id
 * and linear after dgpsid, and writeOpenTag puts the coordinates on the opening tag. Typed setters
 * and getters convert through Formats, so numbers are formatted once when set and parsed again on
 * each get.
 */
package com.welnovel.gpx;

import com.welnovel.canua.model.Coordinate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Waypoint extends GpxElement {


	public static Waypoint create(Double lat, Double lng){
		Waypoint wp = new Waypoint();
		wp.setLatitude(lat);
		wp.setLongitude(lng);
		return wp;
	}

	private String elevation;
	private String time;
	private String magneticVariation;
	private String geoidHeight;
	private String name;
	/**
	 * RoutePoint.copyFrom assigns this field directly, which needs it to be visible to subclasses.
	 */
	protected String comment;
	private String description;
	private String source;
	private ArrayList<Link> links = new ArrayList<Link>();
	private String symbol;
	private String type;
	private String fix;
	private String satellites;
	private String hdop;
	private String vdop;
	private String pdop;
	private String ageOfDgpsData;
	private String dgpsId;
	private ExtensionsElement extensions;
	/**
	 * Coordinates are held as formatted strings; setLatitude and setLongitude format a Double and
	 * the getters parse it back each time.
	 */
	private String latitude;
	private String longitude;
	private String whId;
	private String linear;

	@Override
	public void writeBody(StringBuilder xml, int level) {

		appendField(xml, elevation, "ele", level);
		appendField(xml, time, "time", level);
		appendField(xml, magneticVariation, "magvar", level);
		appendField(xml, geoidHeight, "geoidheight", level);
		appendField(xml, name, "name", level);
		appendField(xml, comment, "cmt", level);
		appendField(xml, description, "desc", level);
		appendField(xml, source, "src", level);

		for (Link link : links)
			link.writeChild(xml, level);

		appendField(xml, symbol, "sym", level);
		appendField(xml, type, "type", level);
		appendField(xml, fix, "fix", level);
		appendField(xml, satellites, "sat", level);
		appendField(xml, hdop, "hdop", level);
		appendField(xml, vdop, "vdop", level);
		appendField(xml, pdop, "pdop", level);
		appendField(xml, ageOfDgpsData, "ageofdgpsdata", level);
		appendField(xml, dgpsId, "dgpsid", level);
		appendField(xml, whId, "wh_id", level);
		appendField(xml, linear, "linear", level);

		if (extensions != null)
			extensions.writeChild(xml, level);
	}

	public Waypoint parseFields(XmlParser.Element elt, GpxElement parent) {
		elevation = childText("ele", elt);
		time = childText("time", elt);
		magneticVariation = childText("magvar", elt);
		geoidHeight = childText("geoidheight", elt);
		name = childText("name", elt);
		comment = childText("cmt", elt);
		description = childText("desc", elt);
		source = childText("src", elt);
		this.collectChildren(Link.class, elt, links);
		symbol = childText("sym", elt);
		type = childText("type", elt);
		fix = childText("fix", elt);
		satellites = childText("sat", elt);
		hdop = childText("hdop", elt);
		vdop = childText("vdop", elt);
		pdop = childText("pdop", elt);
		ageOfDgpsData = childText("ageofdgpsdata", elt);
		dgpsId = childText("dgpsid", elt);
		extensions = (ExtensionsElement) findChild(ExtensionsElement.class,
				elt);
		// Coordinates come from attributes, not child elements, matching how writeOpenTag writes
		// them back.
		this.latitude = attribute("lat", elt);
		this.longitude = attribute("lon", elt);
		whId = childText("wh_id", elt);
		linear = childText("linear", elt);
		return this;
	}

	@Override
	public GpxElement parse(XmlParser.Element elt, GpxElement parent) {
		return parseFields(elt, parent);
	}

	@Override
	public String tagName() {
		return "wpt";
	}

	public void setLatitude(Double lat) {
		latitude = Formats.formatLatitude(lat);
	}

	public void setLongitude(Double lng) {
		longitude = Formats.formatLongitude(lng);
	}

	public void setDescription(String newValue) {
		this.description = newValue;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Parsed from the stored string on every call, so toLatLng and TrackSegment.computeBounds do
	 * one parse per access.
	 */
	public Double getLatitude() {
		return Formats.parseLatitude(this.latitude);
	}

	public Double getLongitude() {
		return Formats.parseLongitude(this.longitude);
	}

	public void setElevation(Double ele) {
		// Locale.US keeps a dot as the decimal separator whatever the device locale; for example
		// 123.456 is stored as "123.5".
		this.elevation = String.format(Locale.US, "%.1f", ele);
	}

	public Coordinate toLatLng() {
		return new Coordinate(getLatitude(), getLongitude());
	}

	public String getSymbol() {
		return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
	public void writeOpenTag(StringBuilder xml, int level) {
        String attributes = "";
        // A missing coordinate drops its attribute rather than writing an empty one, so a point
        // with neither gives a bare tag.
        if (this.latitude != null) attributes += " lat=\"" + this.latitude + "\"";
        if (this.longitude != null) attributes += " lon=\"" + this.longitude + "\"";
        xml.append(indent(level) + "<" + this.tagName() + attributes +">\r\n");
    }

	public void setWhId(int whIdNumber)
	{
		// wh_id is kept as text through Formats and converted back to an int by getWhId.
		this.whId = Formats.formatWhId(whIdNumber);
	}
	public int getWhId()
	{
		return Formats.parseWhId(this.whId);
	}
	public void setLinear(float linearFloat)
	{
		// The float is widened to Double before formatting, so 0.1f reaches formatLinear as
		// 0.10000000149011612.
		this.linear = Formats.formatLinear(new Double(linearFloat));
	}

	public Double getLinear()
	{
		return Formats.parseLinear(this.linear);
	}

	public void setLinear(Double linearDouble)
	{
		this.linear = Formats.formatLinear(linearDouble);
	}

	public void setTime(Date startDate) {
		// The date is converted to text through Formats right away; it is written later as the
		// time child.
		this.time = Formats.formatDate(startDate);
	}

    public  String getComment()
    {
        return comment;
    }

	public void setComment(String comment) {
		this.comment = comment;
	}
}
