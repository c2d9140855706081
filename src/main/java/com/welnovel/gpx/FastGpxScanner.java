/*
 * Scans a GPX file with an XmlPullParser, gathering its metadata element into a TrackMetaData and,
 * unless told to skip them, the trkseg children of a trk as GeoPoint lists. scan resets the
 * results and calls parseFile, which walks gpx and then metadata or trk through nested parse
 * methods. Each parse method requires its start tag, loops until its own end tag and hands unknown
 * children to skipElement. As a result, every call leaves the parser on the end tag of the element
 * it was given. Results are read afterwards through getTrackMetaData and getTracks.
 */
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

public class FastGpxScanner
{
    /**
     * Numeric bounds parsed from the bounds attributes; as a non-static inner class, it needs an
     * enclosing FastGpxScanner.
     */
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

        public void setMinLat(Double minLat)
        {
            this.minLat = minLat;
        }

        public Double getMaxLat()
        {
            return maxLat;
        }

        public void setMaxLat(Double maxLat)
        {
            this.maxLat = maxLat;
        }

        public Double getMinLon()
        {
            return minLon;
        }

        public void setMinLon(Double minLon)
        {
            this.minLon = minLon;
        }

        public Double getMaxLon()
        {
            return maxLon;
        }

        public void setMaxLon(Double maxLon)
        {
            this.maxLon = maxLon;
        }

        public Bounds()
        {
            // Each minimum starts above its maximum, 180 over -180 for latitude and 90 over -90
            // for longitude. parseBounds overwrites only the attributes it can parse.
            minLat = 180D;
            maxLat = -180D;
            minLon = 90D;
            maxLon = -90D;
        }
    }

    /**
     * Holds the results of one metadata element. parseMetadata fills the text fields by key and
     * replaces the bounds, while parseExtensions writes into the statistics object created here.
     */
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

        public void setBounds(Bounds bounds)
        {
            this.bounds = bounds;
        }

        /**
         * Keys are matched exactly; an unknown key is logged and ignored, and a null key throws
         * NullPointerException.
         */
        public void setField(String key, String value)
        {
            if (key.equals("name"))
            {
                name = value;
                return;
            }
            if (key.equals("desc"))
            {
                description = value;
                return;
            }
            if (key.equals("authorName"))
            {
                authorName = value;
                return;
            }
            if (key.equals("time"))
            {
                time = value;
                return;
            }
            if (key.equals("bounds"))
            {
                boundsText = value;
                return;
            }
            if (key.equals("startDate"))
            {
                startDate = value;
                return;
            }
            if (key.equals("endDate"))
            {
                endDate = value;
                return;
            } else
            {
                Log.e("canua:FastGPXScanner", "Try to set unknown key:" + key);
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

        /**
         * Starts with a fresh Bounds and TrackStatistics, so getBounds and getStatistics are never
         * null, even when the metadata lacks those elements.
         */
        public TrackMetaData()
        {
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

    /**
     * Carries only the author's name out of parseAuthor; the name stays null when author has no
     * name child.
     */
    private class AuthorInfo
    {

        private String name;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        private AuthorInfo()
        {
        }
    }


    /**
     * Passed to require as the namespace; null there means the namespace is not checked.
     */
    private static final String noNamespace = null;
    /**
     * Replaced by a new TrackMetaData at each metadata element, so when there are several only the
     * last survives; null until one is seen.
     */
    private TrackMetaData metaData;
    private TrackMetaData lastMetaData;
    /**
     * Holds one GeoPoint list per trkseg. It is replaced at each trk, so only the last trk's
     * segments remain, and it is null if no trk was parsed.
     */
    private ArrayList<ArrayList<GeoPoint>> tracks;
    private String filePath;
    /**
     * When true, trk elements go to skipElement and tracks stays null.
     */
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
        // Requires the parser to sit on the gpx start tag, which parseFile ensures before calling.
        xmlpullparser.require(XmlPullParser.START_TAG, noNamespace, "gpx");
        // Children are consumed whole by the called methods, so the first END_TAG returned here is
        // the gpx end tag.
        while (xmlpullparser.next() != XmlPullParser.END_TAG)
        {
            int eventType = xmlpullparser.getEventType();
            if (eventType == XmlPullParser.END_DOCUMENT)
            {
                return;
            }
            if (eventType == XmlPullParser.START_TAG)
            {
                String name = xmlpullparser.getName();
                // With skipTracks set, a trk fails this test and the metadata test, so it reaches
                // skipElement.
                if (name.equals("trk") && !skipTracks)
                {
                    parseTrack(xmlpullparser);
                } else
                if (name.equals("metadata"))
                {
                    parseMetadata(xmlpullparser);
                } else
                {
                    skipElement(xmlpullparser);
                }
            }
        }
    }

    /**
     * Reads the duration and length children of the metadata extensions into the statistics; any
     * other child is skipped.
     */
    private void parseExtensions(XmlPullParser xmlpullparser, String tag)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(XmlPullParser.START_TAG, noNamespace, tag);
        while (xmlpullparser.next() != XmlPullParser.END_TAG) 
        {
            if (xmlpullparser.getEventType() == XmlPullParser.START_TAG)
            {
                String name = xmlpullparser.getName();
                Long duration;
                Double length;
                if (name.equals("duration"))
                {
                    // Starts at 0, so unparsable text stores 0. An empty element makes readText
                    // return null, which Long.parseLong rejects, so that case also stores 0.
                    duration = 0L;
                    try
                    {
                        duration = Long.parseLong(readText(xmlpullparser, "duration"));
                    }
                    catch (Exception exception)
                    {
                        Log.e("canua:FastGPXScanner", "Exception reading meta extension duration:" + exception);
                    }
                    // metaData is the object parseMetadata has just created, since this method is
                    // only called from there.
                    metaData.statistics.setDuration(duration);
                } else
                if (name.equals("length"))
                {
                    length = 0.0D;
                    try
                    {
                        length = Double.parseDouble(readText(xmlpullparser, "length"));
                    }
                    catch (Exception exception)
                    {
                        Log.e("canua:FastGPXScanner", "Exception reading meta extension duration:" + exception);
                    }
                    // setLength and setDuration each recompute the average speed, so the result is
                    // the same whichever of the two children comes first.
                    metaData.statistics.setLength(length);
                } else
                {
                    skipElement(xmlpullparser);
                }
            }
        }
    }

    private AuthorInfo parseAuthor(XmlPullParser xmlpullparser, String tag)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(XmlPullParser.START_TAG, noNamespace, tag);
        AuthorInfo authorinfo = new AuthorInfo();
        while (xmlpullparser.next() != XmlPullParser.END_TAG) 
        {
            if (xmlpullparser.getEventType() == XmlPullParser.START_TAG)
            {
                String name = xmlpullparser.getName();
                if (name.equals("name"))
                {
                    // A repeated name child overwrites the earlier one.
                    authorinfo.setName(readText(xmlpullparser, "name"));
                } else
                {
                    skipElement(xmlpullparser);
                }
            }
        }
        return authorinfo;
    }

    /**
     * Each setter overwrites its field, so a repeated child keeps its last value.
     */
    private void parseMetadata(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(XmlPullParser.START_TAG, noNamespace, "metadata");
        metaData = new TrackMetaData();
        while (xmlpullparser.next() != XmlPullParser.END_TAG)
        {
            if (xmlpullparser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = xmlpullparser.getName();
            // Tag names are used directly as setField keys, which match these five names.
            if (name.equals("name") || name.equals("desc") || name.equals("time") || name.equals("startDate") || name.equals("endDate"))
            {
                String text = readText(xmlpullparser, name);
                metaData.setField(name, text);
                continue;
            }
            if (name.equals("bounds"))
            {
                Bounds bounds = parseBounds(xmlpullparser);
                metaData.setBounds(bounds);
                continue;
            }
            if (name.equals("author"))
            {
                AuthorInfo authorinfo = parseAuthor(xmlpullparser, "author");
                // The author's name is stored under the authorName key and is null when absent.
                metaData.setField("authorName", authorinfo.getName());
                continue;
            }
            if (name.equals("extensions"))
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
        Double value;
        xmlpullparser.require(XmlPullParser.START_TAG, noNamespace, "bounds");
        Bounds bounds = new Bounds();
        // Walks every attribute by index; the do/while with a break acts as a plain for loop from
        // 0 to count - 1.
        int j = xmlpullparser.getAttributeCount();
        int i = 0;
        do
        {
            if (i >= j)
            {
                break;
            }
            String name = xmlpullparser.getAttributeName(i);
            String text = xmlpullparser.getAttributeValue(i);
            try
            {
                value = Double.parseDouble(text);
            }
            catch (Exception exception)
            {
                // 1000 marks a value that could not be parsed
                value = 1000D;
            }
            // For example, minlat="abc" fails to parse and is skipped, so minLat keeps its
            // starting 180; unknown attribute names are ignored.
            if (value != 1000D)
            {
                if (name.equals("minlat"))
                {
                    bounds.setMinLat(value);
                } else
                if (name.equals("maxlat"))
                {
                    bounds.setMaxLat(value);
                } else
                if (name.equals("minlon"))
                {
                    bounds.setMinLon(value);
                } else
                if (name.equals("maxlon"))
                {
                    bounds.setMaxLon(value);
                }
            }
            i++;
        } while (true);
        // Any children of bounds are skipped, so the parser ends on the bounds end tag.
        while (xmlpullparser.next() != XmlPullParser.END_TAG) 
        {
            if (xmlpullparser.getEventType() == XmlPullParser.START_TAG)
            {
                skipElement(xmlpullparser);
            }
        }
        return bounds;
    }

    private String readText(XmlPullParser xmlpullparser, String tag)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(XmlPullParser.START_TAG, noNamespace, tag);
        // Keeps the last TEXT event before the end tag and returns null when there is none, as
        // with <name/>.
        String text = null;
        while (xmlpullparser.next() != XmlPullParser.END_TAG)
        {
            if (xmlpullparser.getEventType() == XmlPullParser.TEXT)
            {
                text = xmlpullparser.getText();
            }
        }
        return text;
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
            // With namespace processing off, getName returns the raw tag name, so a prefixed tag
            // such as gpx:trk would not match.
            xmlpullparser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            // A null encoding lets the parser detect the encoding from the stream.
            xmlpullparser.setInput(fileinputstream, null);
            while (xmlpullparser.next() != XmlPullParser.END_TAG) 
            {
                int eventType = xmlpullparser.getEventType();
                if (eventType == XmlPullParser.END_DOCUMENT)
                {
                    return;
                }
                if (eventType == XmlPullParser.START_TAG)
                {
                    String name = xmlpullparser.getName();
                    // A root element other than gpx is skipped, leaving metaData and tracks null.
                    if (name.equals("gpx"))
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

    /**
     * Both files are resolved in StoragePaths.getTrackDirectory(), with the output named after the
     * source plus .new. The result is false only when the source is missing or a stream cannot be
     * opened; XML errors and other IO errors still fall through to true.
     */
    public static boolean changeTrackName(String fileName, String newName)
    {
        File file = new File(StoragePaths.getTrackDirectory(), fileName);
        File newFile = new File(StoragePaths.getTrackDirectory(), fileName + ".new");
        if (!file.exists())
        {
            return false;
        }
        // Opening the output stream creates or truncates the .new file beside the source.
        try (FileInputStream fileinputstream = new FileInputStream(file);
             FileOutputStream fileoutputstream = new FileOutputStream(newFile))
        {
            XmlPullParser xmlpullparser = Xml.newPullParser();
            xmlpullparser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            xmlpullparser.setInput(fileinputstream, null);
            // Only walks the top-level elements; the new name is not written
            while (xmlpullparser.next() != XmlPullParser.END_TAG)
            {
                int eventType = xmlpullparser.getEventType();
                if (eventType == XmlPullParser.END_DOCUMENT)
                {
                    return true;
                }
                if (eventType == XmlPullParser.START_TAG)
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
        return true;
    }

    private void parseTrack(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        tracks = new ArrayList<ArrayList<GeoPoint>>();
        xmlpullparser.require(XmlPullParser.START_TAG, noNamespace, "trk");
        while (xmlpullparser.next() != XmlPullParser.END_TAG)
        {
            if (xmlpullparser.getEventType() == XmlPullParser.START_TAG)
            {
                String name = xmlpullparser.getName();
                if (name.equals("trkseg"))
                {
                    // Each trkseg adds one list, which may be empty.
                    tracks.add(parseTrackSegment(xmlpullparser));
                } else
                {
                    skipElement(xmlpullparser);
                }
            }
        }
    }

    /**
     * Collects trkpt children in document order; any other children are skipped.
     */
    private ArrayList<GeoPoint> parseTrackSegment(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(XmlPullParser.START_TAG, noNamespace, "trkseg");
        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
        while (xmlpullparser.next() != XmlPullParser.END_TAG)
        {
            if (xmlpullparser.getEventType() == XmlPullParser.START_TAG)
            {
                String name = xmlpullparser.getName();
                if (name.equals("trkpt"))
                {
                    points.add(parseTrackPoint(xmlpullparser));
                } else
                {
                    skipElement(xmlpullparser);
                }
            }
        }
        return points;
    }

    private GeoPoint parseTrackPoint(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        xmlpullparser.require(XmlPullParser.START_TAG, noNamespace, "trkpt");
        String lat = xmlpullparser.getAttributeValue(null, "lat");
        String lon = xmlpullparser.getAttributeValue(null, "lon");
        // A comma decimal separator is accepted by turning "12,5" into "12.5". A missing lat or
        // lon gives null here and throws NullPointerException, and non-numeric text throws
        // NumberFormatException; scan catches neither.
        lat = lat.replace(",", ".");
        lon = lon.replace(",", ".");
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);
        do
        {
            // Returns at the trkpt end tag; child elements such as ele or time are skipped.
            if (xmlpullparser.next() == XmlPullParser.END_TAG)
            {
                return new GeoPoint(latitude, longitude);
            }
            if (xmlpullparser.getEventType() == XmlPullParser.START_TAG)
            {
                skipElement(xmlpullparser);
            }
        } while (true);
    }

    private void skipElement(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        // Must be called on a START_TAG. depth counts open elements, so <a><b/></a> goes 1, 2, 1,
        // 0 and returns with the parser on </a>.
        if (xmlpullparser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        do
        {
            if (depth == 0)
            {
                return;
            }
            switch (xmlpullparser.next())
            {
            default:
                break;

            case XmlPullParser.END_TAG:
                depth--;
                break;

            case XmlPullParser.START_TAG:
                depth++;
                break;

            case XmlPullParser.END_DOCUMENT:
                // A truncated document ends the skip instead of reading on past the end.
                depth = 0;
                break;
            }
        } while (true);
    }

    public ArrayList<ArrayList<GeoPoint>> getTracks()
    {
        // Null after scan unless a trk was parsed.
        return tracks;
    }

    public void scan(String path, boolean skipTracks)
    {
        filePath = path;
        // metaData is reset, so a file without metadata gives null.
        metaData = null;
        tracks = null;
        this.skipTracks = skipTracks;
        try
        {
            // IO and parse errors are printed and leave any results gathered before the failure.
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

    public TrackMetaData getTrackMetaData()
    {
        // Null after a scan with a null path, a missing file, no metadata element, or a failure
        // before the metadata was reached.
        if (metaData == null)
        {
            Log.w("canua:FastGPXScanner", "trackMetaData is null!!!");
        }
        return metaData;
    }

}
