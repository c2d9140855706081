package com.welnovel.gpx;

public class CopyrightElement extends GpxElement
{

    private String author;
    private String license;
    private String year;

    public CopyrightElement()
    {
    }

    /**
     * year and license come from child elements, but author comes from an attribute of this
     * element.
     */
    public CopyrightElement readAttributes(com.welnovel.gpx.XmlParser.Element element, GpxElement gpxelement)
    {
        year = childText("year", element);
        license = childText("license", element);
        author = attribute("author", element);
        return this;
    }

    /**
     * Writes only the year and license children; author appears only in the opening tag.
     */
    @Override
    public void writeBody(StringBuilder stringbuilder, int i)
    {
        appendField(stringbuilder, year, "year", i);
        appendField(stringbuilder, license, "license", i);
    }

    @Override
    public GpxElement parse(com.welnovel.gpx.XmlParser.Element element, GpxElement gpxelement)
    {
        return readAttributes(element, gpxelement);
    }

    @Override
    public void writeOpenTag(StringBuilder stringbuilder, int i)
    {
        // The author attribute is left out when it is null.
        String s = "";
        if (author != null)
        {
            s = (new StringBuilder(" author=\"")).append(author).append("\"").toString();
        }
        stringbuilder.append((new StringBuilder(String.valueOf(indent(i)))).append("<").append(tagName()).append(s).append(">\r\n").toString());
    }

    @Override
    public String tagName()
    {
        return "copyright";
    }
}
