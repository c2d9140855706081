package com.welnovel.gpx;

/**
 * Base for extension elements; TrackStatistics calls writeXml on it first and then appends its own
 * children.
 */
public class ExtensionsElement extends GpxElement
{

    public ExtensionsElement()
    {
    }

    public ExtensionsElement parseChildren(com.welnovel.gpx.XmlParser.Element element, GpxElement gpxelement)
    {
        super.parse(element, gpxelement);
        return this;
    }

    @Override
    public void writeBody(StringBuilder stringbuilder, int i)
    {
        super.writeBody(stringbuilder, i);
    }

    /**
     * Parsing goes through parseChildren, which returns this instance to the caller.
     */
    @Override
    public GpxElement parse(com.welnovel.gpx.XmlParser.Element element, GpxElement gpxelement)
    {
        return parseChildren(element, gpxelement);
    }

    @Override
    public String tagName()
    {
        return "extensions";
    }
}
