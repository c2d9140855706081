/*
 * Models the root element of a GPX document and drives both directions of conversion. parseRoot
 * fills the metadata and the waypoint, route and track lists from an XmlParser tree. toGpx writes
 * the XML declaration and then the tree through writeChild, which calls writeOpenTag and writeBody
 * here and the same methods on each child. The lists are shared by reference with callers through
 * the getters and setters. getTrack and setName create a first track on demand, and getBounds
 * combines the bounds of every track.
 */
package com.welnovel.gpx;

import java.util.ArrayList;

/** The <gpx> root: metadata, waypoints, routes and tracks of one GPX document. */
public class GpxBuilder extends GpxElement {

	private String creator;
	private Metadata metadata;
	private ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
	private ArrayList<Route> routes = new ArrayList<Route>();
	private ArrayList<Track> tracks = new ArrayList<Track>();

	public static GpxBuilder create(String creator) {
		GpxBuilder builder = new GpxBuilder();
		builder.creator = creator;
		return builder;
	}

	@Override
	public String tagName() {
		return "gpx";
	}

	/**
	 * The base class's parse routes here. collectChildren appends to the lists rather than
	 * replacing them, so parsing into a builder that already holds items keeps those items.
	 */
	public GpxBuilder parseRoot(XmlParser.Element elt, GpxElement parent) {
		creator = attribute("creator", elt);
		// findChild gives null when there is no metadata element, and writeBody then leaves it
		// out.
		metadata = (Metadata) findChild(Metadata.class, elt);
		collectChildren(Waypoint.class, elt, waypoints);
		collectChildren(Route.class, elt, routes);
		collectChildren(Track.class, elt, tracks);
		return this;
	}

	@Override
	public GpxElement parse(XmlParser.Element elt, GpxElement parent) {
		return parseRoot(elt, parent);
	}

	@Override
	public void writeOpenTag(StringBuilder xml, int level) {
		// With no creator the attribute is left out entirely, giving only xmlns and version.
		String creatorAttribute = creator != null ? " creator=\"" + creator + "\"" : "";
		xml.append(indent(level) + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\""
				+ creatorAttribute + ">\r\n");
	}

	@Override
	public void writeBody(StringBuilder xml, int level) {
		// Children are written as metadata, then waypoints, routes and tracks, the order the GPX
		// 1.1 schema requires inside gpx.
		if (metadata != null)
			metadata.writeChild(xml, level);
		for (Waypoint waypoint : waypoints)
			waypoint.writeChild(xml, level);
		for (Route route : routes)
			route.writeChild(xml, level);
		for (Track track : tracks)
			track.writeChild(xml, level);
	}

	public String toGpx() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		// Level 0 puts the root at the left margin, and each deeper level adds two spaces.
		writeChild(xml, 0);
		return xml.toString();
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	public Route createRoute() {
		Route route = new Route();
		addRoute(route);
		return route;
	}

	public void setRoutes(ArrayList<Route> routes) {
		this.routes = routes;
	}

	public void setWaypoints(ArrayList<Waypoint> waypoints) {
		this.waypoints = waypoints;
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public void addRoute(Route route) {
		// A route that contains already reports as present is not added twice, so createRoute
		// followed by addRoute of the same object keeps one entry.
		if (!routes.contains(route))
			routes.add(route);
	}

	public void addWaypoints(ArrayList<Waypoint> newWaypoints) {
		for (Waypoint waypoint : newWaypoints)
			if (!waypoints.contains(waypoint))
				waypoints.add(waypoint);
	}

	public ArrayList<Track> getTracks() {
		return tracks;
	}

	/** The first track, made when there is none yet. */
	public Track getTrack() {
		// Calling this on an empty builder adds an empty track, which toGpx will then write.
		if (tracks.isEmpty())
			tracks.add(new Track());
		return tracks.get(0);
	}

	/** The name of the first track. */
	public void setName(String name) {
		getTrack().setName(name);
	}

	/** The bounds of all tracks together, 1000/-1000 when there is no point. */
	public BoundsElement getBounds() {
		double minLat = 1000, minLon = 1000, maxLat = -1000, maxLon = -1000;
		for (Track track : tracks) {
			BoundsElement bounds = track.computeBounds();
			// Each track's bounds come back as strings and are parsed, then folded by min and max.
			// Tracks spanning latitudes 52 to 53 and 53 to 54 give 52 to 54.
			minLat = Math.min(minLat, Double.parseDouble(bounds.getMinLat()));
			minLon = Math.min(minLon, Double.parseDouble(bounds.getMinLon()));
			maxLat = Math.max(maxLat, Double.parseDouble(bounds.getMaxLat()));
			maxLon = Math.max(maxLon, Double.parseDouble(bounds.getMaxLon()));
		}
		return new BoundsElement(minLat, minLon, maxLat, maxLon);
	}
}
