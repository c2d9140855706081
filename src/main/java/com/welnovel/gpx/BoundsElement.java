/*
 * Holds the four GPX bounds values as strings, read from attributes or built from Doubles, and
 * writes back only the ones that are non-null.
 */
package com.welnovel.gpx;

public class BoundsElement extends GpxElement
{

    private String maxLat;
    private String maxLon;
    private String minLat;
    private String minLon;

    public BoundsElement()
    {
    }

    /**
     * Each Double is stored through toString, so 47.5 becomes "47.5"; a null argument throws
     * NullPointerException.
     */
    public BoundsElement(Double minLat, Double minLon, Double maxLat, Double maxLon)
    {
        this.maxLat = maxLat.toString();
        this.maxLon = maxLon.toString();
        this.minLon = minLon.toString();
        this.minLat = minLat.toString();
    }

    public BoundsElement readAttributes(XmlParser.Element elt, GpxElement parent)
    {
        // A missing attribute is stored as returned by attribute and is then checked for null
        // when written.
        minLat = attribute("minlat", elt);
        minLon = attribute("minlon", elt);
        maxLat = attribute("maxlat", elt);
        maxLon = attribute("maxlon", elt);
        return this;
    }

    @Override
    public GpxElement parse(XmlParser.Element elt, GpxElement parent)
    {
        // Parsing reads attributes only and does not descend into child elements.
        return readAttributes(elt, parent);
    }

    public String getMinLat()
    {
        return minLat;
    }

    @Override
    public void writeOpenTag(StringBuilder xml, int level)
    {
        StringBuilder attributes = new StringBuilder();
        // Attributes come out in the order minlat, minlon, maxlat, maxlon, each skipped when null;
        // with only minLat "1.5" set, the tag is <bounds minlat="1.5"> followed by CRLF.
        if (minLat != null)
        {
            attributes.append(" minlat=\"").append(minLat).append("\"");
        }
        if (minLon != null)
        {
            attributes.append(" minlon=\"").append(minLon).append("\"");
        }
        if (maxLat != null)
        {
            attributes.append(" maxlat=\"").append(maxLat).append("\"");
        }
        if (maxLon != null)
        {
            attributes.append(" maxlon=\"").append(maxLon).append("\"");
        }
        xml.append(indent(level) + "<" + tagName() + attributes + ">\r\n");
    }

    public String getMinLon()
    {
        return minLon;
    }

    public String getMaxLat()
    {
        return maxLat;
    }

    public String getMaxLon()
    {
        return maxLon;
    }

    @Override
    public String tagName()
    {
        return "bounds";
    }
}
