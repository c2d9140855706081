package com.welnovel.gpx;

import android.util.Log;
import android.util.Xml;

import com.welnovel.canua.helpers.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Streams a GPX file with a pull parser, collecting metadata and, unless skipped, the points of
 * each track segment.
 */
public class FastGpxScanner
{
    public class Bounds
    {

        private Double minLat;
        private Double maxLat;
        private Double minLon;
        private Double maxLon;

        public Double getMinLat()
        {
            return minLat;
        }

        public void setMinLat(Double double1)
        {
            minLat = double1;
        }

        public Double getMaxLat()
        {
            return maxLat;
        }

        public void setMaxLat(Double double1)
        {
            maxLat = double1;
        }

        public Double getMinLon()
        {
            return minLon;
        }

        public void setMinLon(Double double1)
        {
            minLon = double1;
        }

        public Double getMaxLon()
        {
            return maxLon;
        }

        public void setMaxLon(Double double1)
        {
            maxLon = double1;
        }

        /**
         * Each minimum starts above its maximum, so a bound the file does not supply leaves min
         * greater than max.
         */
        public Bounds()
        {
            super();
            minLat = Double.valueOf(180D);
            maxLat = Double.valueOf(-180D);
            minLon = Double.valueOf(90D);
            maxLon = Double.valueOf(-90D);
        }
    }

    public class TrackMetaData
    {

        private String name;
        private String description;
        private String authorName;
        private String time;
        private String boundsText;
        private String startDate;
        private String endDate;
        private Bounds bounds;
        private TrackStatistics statistics;

        public String getName()
        {
            return name;
        }

        public void setBounds(Bounds bounds1)
        {
            bounds = bounds1;
        }

        /**
         * Unknown keys are logged and ignored. A null value is stored as given.
         */
        public void setField(String s, String s1)
        {
            if (s.equals("name"))
            {
                name = s1;
                return;
            }
            if (s.equals("desc"))
            {
                description = s1;
                return;
            }
            if (s.equals("authorName"))
            {
                authorName = s1;
                return;
            }
            if (s.equals("time"))
            {
                time = s1;
                return;
            }
            if (s.equals("bounds"))
            {
                boundsText = s1;
                return;
            }
            if (s.equals("startDate"))
            {
                startDate = s1;
                return;
            }
            if (s.equals("endDate"))
            {
                endDate = s1;
                return;
            } else
            {
                Log.e("canua:FastGPXScanner", (new StringBuilder("Try to set unknown key:")).append(s.toString()).toString());
                return;
            }
        }

        public String getStartDate()
        {
            return startDate;
        }

        public String getEndDate()
        {
            return endDate;
        }

        public Bounds getBounds()
        {
            return bounds;
        }

        public TrackStatistics getStatistics()
        {
            return statistics;
        }

        public TrackMetaData()
        {
            super();
            name = null;
            description = null;
            authorName = null;
            time = null;
            boundsText = null;
            startDate = null;
            endDate = null;
            bounds = new Bounds();
            statistics = new TrackStatistics();
        }
    }

    private class AuthorInfo
    {

        private String name;

        public String getName()
        {
            return name;
        }

        public void setName(String s)
        {
            name = s;
        }

        private AuthorInfo()
        {
            super();
        }
    }


    /**
     * A null namespace in require matches any namespace.
     */
    private static final String noNamespace = null;
    private TrackMetaData metaData;
    private TrackMetaData lastMetaData;
    /**
     * Holds only the segments of the last trk element parsed, because parseTrack replaces the
     * list.
     */
    private ArrayList<ArrayList<GeoPoint>> tracks;
    private String filePath;
    private boolean skipTracks;

    public FastGpxScanner()
    {
        tracks = null;
        metaData = null;
        lastMetaData = null;
        skipTracks = false;
    }

    private void parseGpx(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(2, noNamespace, "gpx");
        // Returns early at end of document so a truncated file does not loop.
        while (xmlpullparser.next() != 3)
        {
            int i = xmlpullparser.getEventType();
            if (i == 1)
            {
                return;
            }
            if (i == 2)
            {
                String s = xmlpullparser.getName();
                // When skipTracks is set, trk falls through to skipElement, so its points are
                // never read.
                if (s.equals("trk") && !skipTracks)
                {
                    parseTrack(xmlpullparser);
                } else
                if (s.equals("metadata"))
                {
                    parseMetadata(xmlpullparser);
                } else
                {
                    skipElement(xmlpullparser);
                }
            }
        }
    }

    private void parseExtensions(XmlPullParser xmlpullparser, String s)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(2, noNamespace, s);
        while (xmlpullparser.next() != 3) 
        {
            if (xmlpullparser.getEventType() == 2)
            {
                s = xmlpullparser.getName();
                Long long1;
                Double double1;
                // A missing or unparsable value stores 0, and the setter still recomputes
                // averageSpeed.
                if (s.equals("duration"))
                {
                    long1 = Long.valueOf(0L);
                    try
                    {
                        long1 = Long.valueOf(Long.parseLong(readText(xmlpullparser, "duration")));
                    }
                    catch (Exception exception)
                    {
                        Log.e("canua:FastGPXScanner", (new StringBuilder("Exception reading meta extension duration:")).append(exception).toString());
                    }
                    // metaData is non-null here because this method is reached only from
                    // parseMetadata.
                    metaData.statistics.setDuration(long1.longValue());
                } else
                if (s.equals("length"))
                {
                    double1 = Double.valueOf(0.0D);
                    try
                    {
                        double1 = Double.valueOf(Double.parseDouble(readText(xmlpullparser, "length")));
                    }
                    catch (Exception exception)
                    {
                        Log.e("canua:FastGPXScanner", (new StringBuilder("Exception reading meta extension duration:")).append(exception).toString());
                    }
                    metaData.statistics.setLength(double1);
                } else
                {
                    skipElement(xmlpullparser);
                }
            }
        }
    }

    private AuthorInfo parseAuthor(XmlPullParser xmlpullparser, String s)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(2, noNamespace, s);
        AuthorInfo authorinfo = new AuthorInfo();
        while (xmlpullparser.next() != 3) 
        {
            if (xmlpullparser.getEventType() == 2)
            {
                String s1 = xmlpullparser.getName();
                if (s1.equals("name"))
                {
                    authorinfo.setName(readText(xmlpullparser, "name"));
                } else
                {
                    skipElement(xmlpullparser);
                }
            }
        }
        return authorinfo;
    }

    private void parseMetadata(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(2, noNamespace, "metadata");
        // Each metadata element replaces the previous one, discarding values already read.
        metaData = new TrackMetaData();
        while (xmlpullparser.next() != 3)
        {
            if (xmlpullparser.getEventType() != 2)
            {
                continue;
            }
            String s = xmlpullparser.getName();
            if (s.equals("name") || s.equals("desc") || s.equals("time") || s.equals("startDate") || s.equals("endDate"))
            {
                String s1 = readText(xmlpullparser, s);
                metaData.setField(s, s1);
                continue;
            }
            if (s.equals("bounds"))
            {
                Bounds bounds1 = parseBounds(xmlpullparser);
                metaData.setBounds(bounds1);
                continue;
            }
            if (s.equals("author"))
            {
                AuthorInfo authorinfo = parseAuthor(xmlpullparser, "author");
                // May store null when the author has no name child.
                metaData.setField("authorName", authorinfo.getName());
                continue;
            }
            if (s.equals("extensions"))
            {
                parseExtensions(xmlpullparser, "extensions");
            } else
            {
                skipElement(xmlpullparser);
            }
        }
    }

    private Bounds parseBounds(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        Double double1;
        xmlpullparser.require(2, noNamespace, "bounds");
        Bounds bounds1 = new Bounds();
        // Attributes must be read while the parser is still on the start tag, before next() moves
        // it.
        int j = xmlpullparser.getAttributeCount();
        int i = 0;
        do
        {
            if (i >= j)
            {
                break;
            }
            String s = xmlpullparser.getAttributeName(i);
            String s1 = xmlpullparser.getAttributeValue(i);
            try
            {
                double1 = Double.valueOf(Double.parseDouble(s1));
            }
            catch (Exception exception)
            {
                // 1000 marks a value that could not be parsed
                double1 = Double.valueOf(1000D);
            }
            // A real attribute value of exactly 1000 is also ignored. Unknown attribute names are
            // ignored too.
            if (double1.doubleValue() != 1000D)
            {
                if (s.equals("minlat"))
                {
                    bounds1.setMinLat(double1);
                } else
                if (s.equals("maxlat"))
                {
                    bounds1.setMaxLat(double1);
                } else
                if (s.equals("minlon"))
                {
                    bounds1.setMinLon(double1);
                } else
                if (s.equals("maxlon"))
                {
                    bounds1.setMaxLon(double1);
                }
            }
            i++;
        } while (true);
        // Child elements of bounds are skipped up to its end tag.
        while (xmlpullparser.next() != 3) 
        {
            if (xmlpullparser.getEventType() == 2)
            {
                skipElement(xmlpullparser);
            }
        }
        return bounds1;
    }

    /**
     * Returns the last text event inside the element, or null when the element holds no text.
     */
    private String readText(XmlPullParser xmlpullparser, String s)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(2, noNamespace, s);
        String s1 = null;
        while (xmlpullparser.next() != 3)
        {
            if (xmlpullparser.getEventType() == 4)
            {
                s1 = xmlpullparser.getText();
            }
        }
        return s1;
    }

    private void parseFile()
        throws IOException, XmlPullParserException
    {
        // A null path or a missing file returns without parsing, leaving metaData null.
        if (filePath == null)
        {
            return;
        }
        File file = new File(filePath);
        if (!file.exists())
        {
            return;
        }
        try (FileInputStream fileinputstream = new FileInputStream(file))
        {
            XmlPullParser xmlpullparser = Xml.newPullParser();
            // With namespace processing off, getName returns the tag as written, so prefixed tags do
            // not match the plain names below.
            xmlpullparser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            xmlpullparser.setInput(fileinputstream, null);
            while (xmlpullparser.next() != 3) 
            {
                int i = xmlpullparser.getEventType();
                if (i == 1)
                {
                    return;
                }
                if (i == 2)
                {
                    String s = xmlpullparser.getName();
                    if (s.equals("gpx"))
                    {
                        parseGpx(xmlpullparser);
                    } else
                    {
                        skipElement(xmlpullparser);
                    }
                }
            }
        }
    }

    public static boolean changeTrackName(String s, String s1)
    {
        File file = new File(StoragePaths.getTrackDirectory(), s);
        File file1 = new File(StoragePaths.getTrackDirectory(), (new StringBuilder(String.valueOf(s))).append(".new").toString());
        if (!file.exists())
        {
            return false;
        }
        // Opening the output stream creates or truncates the .new file beside the source.
        try (FileInputStream fileinputstream = new FileInputStream(file);
             FileOutputStream fileoutputstream = new FileOutputStream(file1))
        {
            XmlPullParser xmlpullparser = Xml.newPullParser();
            xmlpullparser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            xmlpullparser.setInput(fileinputstream, null);
            // Only walks the top-level elements; the new name is not written
            while (xmlpullparser.next() != 3)
            {
                int i = xmlpullparser.getEventType();
                if (i == 1)
                {
                    return true;
                }
                if (i == 2)
                {
                    xmlpullparser.getName();
                }
            }
            return true;
        }
        catch (XmlPullParserException xmlpullparserexception)
        {
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            filenotfoundexception.printStackTrace();
            return false;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // Returns false only when the source is absent or cannot be opened; parse and I/O errors
        // still return true.
        return true;
    }

    private void parseTrack(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        // Reset for each trk element, so earlier tracks in the same file are dropped.
        tracks = new ArrayList<ArrayList<GeoPoint>>();
        xmlpullparser.require(2, noNamespace, "trk");
        while (xmlpullparser.next() != 3)
        {
            if (xmlpullparser.getEventType() == 2)
            {
                String s = xmlpullparser.getName();
                if (s.equals("trkseg"))
                {
                    tracks.add(parseTrackSegment(xmlpullparser));
                } else
                {
                    skipElement(xmlpullparser);
                }
            }
        }
    }

    private ArrayList<GeoPoint> parseTrackSegment(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(2, noNamespace, "trkseg");
        ArrayList<GeoPoint> arraylist = new ArrayList<GeoPoint>();
        while (xmlpullparser.next() != 3)
        {
            if (xmlpullparser.getEventType() == 2)
            {
                String s = xmlpullparser.getName();
                if (s.equals("trkpt"))
                {
                    arraylist.add(parseTrackPoint(xmlpullparser));
                } else
                {
                    skipElement(xmlpullparser);
                }
            }
        }
        return arraylist;
    }

    private GeoPoint parseTrackPoint(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(2, noNamespace, "trkpt");
        String s = xmlpullparser.getAttributeValue(null, "lat");
        String s1 = xmlpullparser.getAttributeValue(null, "lon");
        // Both lat and lon must be present; a missing one throws. Commas become dots so values
        // written with a decimal comma still parse.
        s = s.replace(",", ".");
        s1 = s1.replace(",", ".");
        double d1 = Double.parseDouble(s);
        double d2 = Double.parseDouble(s1);
        // Child elements such as ele or time are skipped; only the coordinates are kept.
        do
        {
            if (xmlpullparser.next() == 3)
            {
                return new GeoPoint(d1, d2);
            }
            if (xmlpullparser.getEventType() == 2)
            {
                skipElement(xmlpullparser);
            }
        } while (true);
    }

    private void skipElement(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        if (xmlpullparser.getEventType() != 2)
        {
            throw new IllegalStateException();
        }
        // Depth counter for nested tags. For <a><b/></a> from a: b opens to 2, b closes to 1, a
        // closes to 0 and the method returns.
        int i = 1;
        do
        {
            if (i == 0)
            {
                return;
            }
            switch (xmlpullparser.next())
            {
            default:
                break;

            case 3:
                i--;
                break;

            case 2:
                i++;
                break;

            // End of document stops the loop even when tags are left unclosed.
            case 1:
                i = 0;
                break;
            }
        } while (true);
    }

    public ArrayList<ArrayList<GeoPoint>> getTracks()
    {
        return tracks;
    }

    public void scan(String s, boolean flag)
    {
        filePath = s;
        // metaData is reset, so a file without metadata gives null.
        metaData = null;
        tracks = null;
        skipTracks = flag;
        try
        {
            parseFile();
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        catch (XmlPullParserException xmlpullparserexception)
        {
            xmlpullparserexception.printStackTrace();
        }
    }

    /**
     * May return null when no metadata element has been parsed yet.
     */
    public TrackMetaData getTrackMetaData()
    {
        if (metaData == null)
        {
            Log.w("canua:FastGPXScanner", "trackMetaData is null!!!");
        }
        return metaData;
    }

}
