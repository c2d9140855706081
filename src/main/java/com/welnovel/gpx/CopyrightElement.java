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
        year = readChildValue("year", element);
        license = readChildValue("license", element);
        author = readAttribute("author", element);
        return this;
    }

    /**
     * Writes only the year and license children; author appears only in the opening tag.
     */
    @Override
    public void writeXml(StringBuilder stringbuilder, int i)
    {
        appendElement(stringbuilder, year, "year", i);
        appendElement(stringbuilder, license, "license", i);
    }

    @Override
    public GpxElement parse(com.welnovel.gpx.XmlParser.Element element, GpxElement gpxelement)
    {
        return readAttributes(element, gpxelement);
    }

    @Override
    public void writeXmlTag(StringBuilder stringbuilder, int i)
    {
        // The author attribute is left out when it is null.
        String s = "";
        if (author != null)
        {
            s = (new StringBuilder(" author=\"")).append(author).append("\"").toString();
        }
        stringbuilder.append((new StringBuilder(String.valueOf(indent(i)))).append("<").append(getTagName()).append(s).append(">\r\n").toString());
    }

    @Override
    public String getTagName()
    {
        return "copyright";
    }
}
