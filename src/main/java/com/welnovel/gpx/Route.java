/*
 * Models a GPX route (rte) with descriptive fields, links and an ordered list of route points.
 * parseFields fills it from XML and writeBody writes it back in the same child order; points can
 * also be added in code through addRoutePoint or through the list returned by getRoutePoints.
 */
package com.welnovel.gpx;

import java.util.ArrayList;

public class Route extends GpxElement {

	private String name;
	private String comment;
	private String description;
	private String source;
	/**
	 * Both lists start empty rather than null, so writeBody can iterate them on a route that was
	 * never parsed.
	 */
	private ArrayList<Link> links = new ArrayList<Link>();
	private String number;
	private String type;
	private ExtensionsElement extensions;
	private ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();
	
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
		for (RoutePoint routePoint : routePoints)
			routePoint.writeChild(xml, level);
	}

	public Route parseFields(XmlParser.Element elt, GpxElement parent)
	{
		name = childText("name", elt);
		comment = childText("cmt", elt);
		description = childText("desc", elt);
		source = childText("src", elt);
		this.collectChildren(Link.class, elt, links);
		number = childText("number", elt);
		type = childText("type", elt);
		extensions = (ExtensionsElement)findChild(ExtensionsElement.class, elt);
		this.collectChildren(RoutePoint.class, elt, routePoints);
		return this;
	}
	
	@Override
	public GpxElement parse(XmlParser.Element elt, GpxElement parent) {
		return parseFields(elt, parent);
	}

	public void addRoutePoint(RoutePoint routePoint)
	{
		// contains compares with equals, so a point already present is not added a second time.
		if (!this.routePoints.contains(routePoint))
			this.routePoints.add(routePoint);
	}
	
	@Override
	public String tagName() {
		return "rte";
	}
	
	public void setName(String newValue)
	{
		this.name = newValue;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * The list itself is returned, so additions made through it skip the duplicate check in
	 * addRoutePoint.
	 */
	public ArrayList<RoutePoint> getRoutePoints()
	{
		return this.routePoints;
	}
	
}
