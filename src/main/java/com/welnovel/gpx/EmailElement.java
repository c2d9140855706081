/*
 * Reads the id and domain attributes of an email element and writes them back onto its open tag.
 */
package com.welnovel.gpx;

public class EmailElement extends GpxElement
{

    private String domain;
    private String id;

    public EmailElement()
    {
    }

    public EmailElement readAttributes(XmlParser.Element elt, GpxElement parent)
    {
        id = attribute("id", elt);
        domain = attribute("domain", elt);
        return this;
    }

    @Override
    public GpxElement parse(XmlParser.Element elt, GpxElement parent)
    {
        return readAttributes(elt, parent);
    }

    @Override
    public void writeOpenTag(StringBuilder xml, int level)
    {
        String attributes = "";
        if (id != null)
        {
            attributes = " id=\"" + id + "\"";
        }
        // Domain is dropped when null or empty, while id is kept even when empty, so id "a" with
        // domain "" gives <email id="a">.
        if (domain != null && !domain.isEmpty())
        {
            attributes += " domain=\"" + domain + "\"";
        }
        xml.append(indent(level) + "<" + tagName() + attributes + ">\r\n");
    }

    @Override
    public String tagName()
    {
        return "email";
    }
}
