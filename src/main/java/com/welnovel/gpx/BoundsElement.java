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
     * Arguments are in the order minLat, minLon, maxLat, maxLon. Each is stored as a string via
     * Double.toString, e.g. 45.5 becomes "45.5".
     */
    public BoundsElement(Double double1, Double double2, Double double3, Double double4)
    {
        maxLat = double3.toString();
        maxLon = double4.toString();
        minLon = double2.toString();
        minLat = double1.toString();
    }

    public BoundsElement readAttributes(com.welnovel.gpx.XmlParser.Element element, GpxElement gpxelement)
    {
        // A missing attribute is stored as returned by readAttribute and is then checked for null
        // when written.
        minLat = attribute("minlat", element);
        minLon = attribute("minlon", element);
        maxLat = attribute("maxlat", element);
        maxLon = attribute("maxlon", element);
        return this;
    }

    @Override
    public GpxElement parse(com.welnovel.gpx.XmlParser.Element element, GpxElement gpxelement)
    {
        return readAttributes(element, gpxelement);
    }

    public String getMinLat()
    {
        return minLat;
    }

    /**
     * Writes only the opening tag. Null attributes are omitted, and the rest keep the order
     * minlat, minlon, maxlat, maxlon.
     */
    @Override
    public void writeOpenTag(StringBuilder stringbuilder, int i)
    {
        StringBuilder stringbuilder1 = new StringBuilder();
        if (minLat != null)
        {
            stringbuilder1.append((new StringBuilder(" minlat=\"")).append(minLat).append("\"").toString());
        }
        if (minLon != null)
        {
            stringbuilder1.append((new StringBuilder(" minlon=\"")).append(minLon).append("\"").toString());
        }
        if (maxLat != null)
        {
            stringbuilder1.append((new StringBuilder(" maxlat=\"")).append(maxLat).append("\"").toString());
        }
        if (maxLon != null)
        {
            stringbuilder1.append((new StringBuilder(" maxlon=\"")).append(maxLon).append("\"").toString());
        }
        stringbuilder.append((new StringBuilder(String.valueOf(indent(i)))).append("<").append(tagName()).append(stringbuilder1).append(">\r\n").toString());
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
