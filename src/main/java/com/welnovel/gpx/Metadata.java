/*
 * Holds GPX document metadata and converts it to and from XML. parseFields fills each field from
 * an element's children through inherited helpers, and writeBody emits them in a fixed order: the
 * standard metadata children first, then further fields for duration, distance, up and down
 * meters, start and end names, and start and end dates. The two methods must agree on tag names
 * for values to survive a write and reread, and the dates pass through Formats in both directions.
 */
package com.welnovel.gpx;

import java.util.Date;

public class Metadata extends GpxElement {

	private String name;
	private String desc;
	private AuthorElement author;
	private CopyrightElement copyright;
	private Link link;
	private String time;
	private String keyword;
	private BoundsElement bounds;
	private ExtensionsElement extensions;


	private String durationHours;
	private String distance;
	private String upMeters;
	private String downMeters;
	private String startName;
	private String endName;
	private Date startDate;
	private Date endDate;


	/**
	 * Summary fields start as empty strings and both dates as the current time, so a Metadata
	 * built in code has values to write before any setter is called.
	 */
	public Metadata()
	{
		this.durationHours = "";
		this.distance = "";
		this.upMeters = "";
		this.downMeters = "";
		this.startName = "";
		this.endName = "";
		this.startDate = new Date();
		this.endDate = new Date();
	}
	
	@Override
	public void writeBody(StringBuilder xml, int level) {
		
		appendField(xml, this.name, "name", level);
		appendField(xml, this.desc, "desc", level);
		if (this.author != null)
			this.author.writeChild(xml, level);
		if (this.copyright != null)
			this.copyright.writeChild(xml, level);
		if (this.link != null)
			this.link.writeChild(xml, level);
		// Time is the only field here written with a default, "0", passed to
		// appendFieldWithDefault.
		appendFieldWithDefault(xml, this.time, "0", "time", level);
		appendField(xml, this.keyword, "keyword", level);
		if (this.bounds != null)
			this.bounds.writeChild(xml, level);
		if (this.extensions != null)
			this.extensions.writeChild(xml, level);

		// durationHours is stored under the tag durationText here and in parseFields; renaming one
		// side alone would drop the value on reread.
		appendField(xml, this.durationHours, "durationText", level);
		appendField(xml, this.distance, "distance", level);
		appendField(xml, this.upMeters, "upMeters", level);
		appendField(xml, this.downMeters, "downMeters", level);
		appendField(xml, this.startName, "startName", level);
		appendField(xml, this.endName, "endName", level);
		appendField(xml, Formats.formatDate(this.startDate), "startDate", level);
		appendField(xml, Formats.formatDate(this.endDate), "endDate", level);

	}
	
	/**
	 * Every field is reassigned from elt, so the constructor's defaults are replaced by whatever
	 * childText and Formats.parseDate return for absent children.
	 */
	public Metadata parseFields(XmlParser.Element elt, GpxElement parent)
	{
		this.name = this.childText("name", elt);
		this.desc = this.childText("desc", elt);
		// Each cast assumes findChild returns an instance of the requested class.
		this.author = (AuthorElement)findChild(AuthorElement.class, elt);
		this.copyright = (CopyrightElement)findChild(CopyrightElement.class, elt);
		this.link = (Link)findChild(Link.class, elt);
		this.time = childText("time", elt);
		this.keyword = childText("keyword", elt);
		this.bounds = (BoundsElement)findChild(BoundsElement.class, elt);
		this.extensions = (ExtensionsElement)findChild(ExtensionsElement.class, elt);

		this.durationHours = childText("durationText", elt);
		this.distance = childText("distance", elt);
		this.upMeters = childText("upMeters", elt);
		this.downMeters = childText("downMeters", elt);
		this.startName = childText("startName", elt);
		this.endName = childText("endName", elt);
		this.startDate = Formats.parseDate(childText("startDate", elt));
		this.endDate = Formats.parseDate(childText("endDate", elt));

		return this;
	}

	@Override
	public GpxElement parse(XmlParser.Element elt, GpxElement parent) {
		return parseFields(elt, parent);
	}

	@Override
	public String tagName() {
		return "metadata";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setAuthor(AuthorElement newValue) {
		author = newValue;
	}
	
	public void setBounds(BoundsElement newValue)
	{
		bounds = newValue;
	}
	
	public void setExtensions(ExtensionsElement newValue)
	{
		extensions = newValue;
	}
	
	public void setTime(String newValue)
	{
		time = newValue;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
