package com.welnovel.gpx;

public class EmailElement extends GpxElement
{

    private String domain;
    private String id;

    public EmailElement()
    {
    }

    public EmailElement readAttributes(com.welnovel.gpx.XmlParser.Element element, GpxElement gpxelement)
    {
        id = attribute("id", element);
        domain = attribute("domain", element);
        return this;
    }

    @Override
    public GpxElement parse(com.welnovel.gpx.XmlParser.Element element, GpxElement gpxelement)
    {
        return readAttributes(element, gpxelement);
    }

    @Override
    public void writeOpenTag(StringBuilder stringbuilder, int i)
    {
        // id is written when non-null. domain is written only when it is non-null and non-empty,
        // and always after id.
        String s = "";
        if (id != null)
        {
            s = (new StringBuilder(" id=\"")).append(id).append("\"").toString();
        }
        String s1 = s;
        if (domain != null && !domain.isEmpty())
        {
            s1 = (new StringBuilder(String.valueOf(s))).append(" domain=\"").append(domain).append("\"").toString();
        }
        stringbuilder.append((new StringBuilder(String.valueOf(indent(i)))).append("<").append(tagName()).append(s1).append(">\r\n").toString());
    }

    @Override
    public String tagName()
    {
        return "email";
    }
}
