package com.welnovel.gpx;

import java.util.ArrayList;

/**
 * Base of every GPX element: writes itself as an XML child of its parent and reads itself back
 * from the element tree of XmlParser.
 */
public abstract class GpxElement {

	public abstract String tagName();

	public GpxElement parse(XmlParser.Element elt, GpxElement parent) {
		return this;
	}

	public void writeOpenTag(StringBuilder xml, int level) {
		xml.append(indent(level) + "<" + tagName() + ">\r\n");
	}

	public void writeBody(StringBuilder xml, int level) {
	}

	public void writeChild(StringBuilder xml, int level) {
		writeOpenTag(xml, level);
		writeBody(xml, level + 1);
		xml.append(indent(level) + "</" + tagName() + ">\r\n");
	}

	public String indent(int level) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++)
			sb.append("  ");
		return sb.toString();
	}

	/** A null value is left out. */
	public void appendField(StringBuilder xml, String value, String tag, int level) {
		if (value != null)
			xml.append(indent(level) + "<" + tag + ">" + value + "</" + tag + ">\r\n");
	}

	public void appendFieldWithDefault(StringBuilder xml, String value, String def, String tag, int level) {
		appendField(xml, value != null ? value : def, tag, level);
	}

	/** The text of the named child, or null when there is no such child. */
	public String childText(String name, XmlParser.Element elt) {
		XmlParser.Element child = XmlParser.findChild(name, elt);
		return child == null ? null : XmlParser.textOf(child);
	}

	public String attribute(String name, XmlParser.Element elt) {
		return XmlParser.attributeValue(name, elt);
	}

	/** The first child with the tag of cls, parsed into a new cls, or null when there is none. */
	public GpxElement findChild(Class<?> cls, XmlParser.Element elt) {
		GpxElement element = newElement(cls);
		XmlParser.Element child = XmlParser.findChild(element.tagName(), elt);
		return child == null ? null : element.parse(child, this);
	}

	@SuppressWarnings("unchecked")
	public <T extends GpxElement> void collectChildren(Class<T> cls, XmlParser.Element elt, ArrayList<T> list) {
		String tag = newElement(cls).tagName();
		for (XmlParser.Element child = XmlParser.findChild(tag, elt); child != null;
				child = XmlParser.findNextSibling(tag, child))
			list.add((T) newElement(cls).parse(child, this));
	}

	private static GpxElement newElement(Class<?> cls) {
		try {
			return (GpxElement) cls.newInstance();
		} catch (Exception ex) {
			throw new IllegalArgumentException(cls.getName(), ex);
		}
	}
}
