/*
 * Models a GPX link: parsing reads the text and type children plus the href attribute, and writing
 * puts href into the opening tag and the other two into the body.
 */
package com.welnovel.gpx;

public class Link extends GpxElement {

	private String text;
	private String type;
	private String href;

	@Override
	public void writeBody(StringBuilder xml, int level) {
		appendField(xml, text, "text", level);
		appendField(xml, type, "type", level);
	}
	
	public Link parseFields(XmlParser.Element elt, GpxElement parent)
	{
		text = childText("text", elt);
		type = childText("type", elt);
		href = attribute("href", elt);
		return this;
	}

	@Override
	public GpxElement parse(XmlParser.Element elt, GpxElement parent) {
		return parseFields(elt, parent);
	}

	@Override
	public String tagName() {
		return "link";
	}
	
	@Override
	public void writeOpenTag(StringBuilder xml, int level) {
		// With a null href the attribute is left out, giving a bare <link> tag.
		String hrefString = href != null ? " href=\"" + href + "\"" : "";
		xml.append(indent(level) + "<" + this.tagName() + hrefString +">\r\n");
	}

}
