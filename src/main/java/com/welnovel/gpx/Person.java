/*
 * Reads and writes a GPX person: a name child plus email and link elements, each of which is
 * written only when it is not null.
 */
package com.welnovel.gpx;

public class Person extends GpxElement {
	
	private String name;
	private EmailElement email;
	private Link link;

	@Override
	public void writeBody(StringBuilder xml, int level) {
		
		appendField(xml, name, "name", level);
		if (email != null)
			email.writeChild(xml, level);
		if (link != null)
			link.writeChild(xml, level);
	}
	
	public Person parseFields(XmlParser.Element elt, GpxElement parent)
	{

		// All three fields are reassigned on each parse, replacing any value set earlier through
		// setName.
		name = childText("name", elt);
		email = (EmailElement)findChild(EmailElement.class, elt);
		link = (Link)findChild(Link.class, elt);
		return this;
	}
	
	@Override
	public GpxElement parse(XmlParser.Element elt, GpxElement parent) {
		return parseFields(elt, parent);
	}

	@Override
	public String tagName() {
		return "person";
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
