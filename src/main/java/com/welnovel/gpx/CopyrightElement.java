package com.welnovel.gpx;

public class CopyrightElement extends GpxElement
{

    private String author;
    private String license;
    private String year;

    public CopyrightElement()
    {
    }

    public CopyrightElement readAttributes(XmlParser.Element elt, GpxElement parent)
    {
        year = childText("year", elt);
        license = childText("license", elt);
        author = attribute("author", elt);
        return this;
    }

    @Override
    public void writeBody(StringBuilder xml, int level)
    {
        // Year is written before license; author is left out here because writeOpenTag has already
        // put it on the tag.
        appendField(xml, year, "year", level);
        appendField(xml, license, "license", level);
    }

    @Override
    public GpxElement parse(XmlParser.Element elt, GpxElement parent)
    {
        return readAttributes(elt, parent);
    }

    @Override
    public void writeOpenTag(StringBuilder xml, int level)
    {
        String authorAttribute = "";
        if (author != null)
        {
            // Without an author, the open tag is written bare.
            authorAttribute = " author=\"" + author + "\"";
        }
        xml.append(indent(level) + "<" + tagName() + authorAttribute + ">\r\n");
    }

    @Override
    public String tagName()
    {
        return "copyright";
    }
}
