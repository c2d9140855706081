package com.welnovel.gpx;

/**
 * Base for extension elements; TrackStatistics calls writeBody on it first and then appends its own
 * children.
 */
public class ExtensionsElement extends GpxElement
{

    public ExtensionsElement()
    {
    }

    public ExtensionsElement parseChildren(XmlParser.Element elt, GpxElement parent)
    {
        super.parse(elt, parent);
        return this;
    }

    @Override
    public void writeBody(StringBuilder xml, int level)
    {
        super.writeBody(xml, level);
    }

    /**
     * Parsing goes through parseChildren, which returns this instance to the caller.
     */
    @Override
    public GpxElement parse(XmlParser.Element elt, GpxElement parent)
    {
        return parseChildren(elt, parent);
    }

    @Override
    public String tagName()
    {
        return "extensions";
    }
}
