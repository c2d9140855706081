/*
 * Round-trips GPX through GpxBuilder.toGpx, GpxParser.parse and FastGpxScanner.scan. buildTour
 * makes a document with metadata and a TrackStatistics extension, one waypoint added twice, a
 * two-point route, and a track with a one-point and a two-point segment. The tests check that
 * duplicates are written once, that bounds cover all tracks, that null fields are left out, that
 * decimal commas are read, and that a file without metadata is handled. The scanner reads files,
 * so those tests first write the text to a temporary file.
 */
package com.welnovel.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies Android classes on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxTest {

    /**
     * The folder and its files are removed after each test. write() puts GPX text there because
     * FastGpxScanner reads from a path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The two instants are 3600000 ms apart, one hour, which matches the duration of 3600 in the
     * statistics.
     */
    private static final Date START = new Date(1589000000000L);
    private static final Date END = new Date(1589003600000L);

    private GpxBuilder buildTour() {
        GpxBuilder gpx = GpxBuilder.create("test");
        Metadata metadata = new Metadata();
        metadata.setName("Havel tour");
        metadata.setStartDate(START);
        metadata.setEndDate(END);
        TrackStatistics summary = new TrackStatistics();
        summary.setLength(12345.0);
        summary.setDuration(3600);
        metadata.setExtensions(summary);
        gpx.setMetadata(metadata);

        ArrayList<Waypoint> waypoints = new ArrayList<>();
        Waypoint a = Waypoint.create(53.1, 12.9);
        a.setSymbol("A");
        a.setWhId(4);
        waypoints.add(a);
        gpx.addWaypoints(waypoints);
        // The same list is added twice, so the written text must hold the waypoint only once.
        gpx.addWaypoints(waypoints);
        Route route = gpx.createRoute();
        route.setName("route");
        route.addRoutePoint(RoutePoint.create(53.1, 12.9));
        route.addRoutePoint(RoutePoint.create(53.2, 13.0));

        // The track points give bounds from latitude 53.0 to 53.4 and longitude 12.7 to 12.95. The
        // route point at longitude 13.0 is not counted in them.
        Track track = gpx.getTrack();
        track.newSegment().addTrackPoint(TrackPoint.create(53.0, 12.8));
        TrackSegment second = track.newSegment();
        second.addTrackPoint(TrackPoint.create(53.3, 12.7));
        second.addTrackPoint(TrackPoint.create(53.4, 12.95));
        gpx.setName("track");
        return gpx;
    }

    private File write(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void writtenGpxReadsBackThroughBothReaders() throws Exception {
        String xml = buildTour().toGpx();
        // The first and last "<wpt" being at the same index means there is exactly one.
        assertEquals("a waypoint given twice is written once", xml.indexOf("<wpt"), xml.lastIndexOf("<wpt"));

        GpxBuilder parsed = GpxParser.parse(xml);
        assertEquals("Havel tour", parsed.getMetadata().getName());
        assertEquals(1, parsed.getTracks().size());
        BoundsElement bounds = parsed.getBounds();
        assertEquals(53.0, Double.parseDouble(bounds.getMinLat()), 1e-9);
        assertEquals(12.95, Double.parseDouble(bounds.getMaxLon()), 1e-9);

        FastGpxScanner scanner = new FastGpxScanner();
        // The second argument of scan is false here; the metadata test further down passes true.
        scanner.scan(write(xml).getPath(), false);
        FastGpxScanner.TrackMetaData meta = scanner.getTrackMetaData();
        assertEquals("Havel tour", meta.getName());
        // Dates come back from the scanner as text, and Formats.parseDate must turn them into the
        // same instants.
        assertEquals(START, Formats.parseDate(meta.getStartDate()));
        assertEquals(END, Formats.parseDate(meta.getEndDate()));
        assertEquals(12345.0, meta.getStatistics().getLength(), 1e-9);
        assertEquals(3600, meta.getStatistics().getDuration());
        ArrayList<ArrayList<GeoPoint>> segments = scanner.getTracks();
        assertEquals(2, segments.size());
        // The one-point first segment stays its own list, so segments are not merged.
        assertEquals(1, segments.get(0).size());
        assertEquals(53.4, segments.get(1).get(1).getLatitude(), 1e-9);
        assertEquals(12.95, segments.get(1).get(1).getLongitude(), 1e-9);
    }

    @Test
    public void parsedDocumentWritesTheSameText() {
        GpxBuilder tour = buildTour();
        tour.getMetadata().setExtensions(null); // extension contents are read by FastGpxScanner only
        String xml = tour.toGpx();
        // Equal text after a parse and a rewrite shows the parser keeps everything the writer puts
        // out, apart from the extension removed above.
        assertEquals(xml, GpxParser.parse(xml).toGpx());
    }

    @Test
    public void boundsSpanAllTracks() {
        GpxBuilder gpx = GpxBuilder.create("test");
        gpx.getTrack().newSegment().addTrackPoint(TrackPoint.create(50.0, 10.0));
        // An empty segment and a second track, put straight into getTracks, show that bounds span
        // every track and ignore empty segments. The minimum latitude 50 comes from the first
        // track and the minimum longitude 9 from the second.
        gpx.getTrack().newSegment();
        Track other = new Track();
        other.newSegment().addTrackPoint(TrackPoint.create(52.0, 9.0));
        gpx.getTracks().add(other);
        BoundsElement bounds = gpx.getBounds();
        assertEquals("50.0", bounds.getMinLat());
        assertEquals("9.0", bounds.getMinLon());
        assertEquals("52.0", bounds.getMaxLat());
        assertEquals("10.0", bounds.getMaxLon());
    }

    @Test
    public void nullFieldsAreLeftOutAndEmailDomainKeepsItsValue() {
        GpxBuilder gpx = GpxBuilder.create("test");
        assertTrue(gpx.getTracks().isEmpty());
        Metadata metadata = new Metadata();
        AuthorElement author = new AuthorElement();
        author.setName("Canua");
        metadata.setAuthor(author);
        gpx.setMetadata(metadata);
        String xml = gpx.toGpx();
        // With only an author set, null fields such as desc and person are not written. The time
        // still appears as 0, and endName appears at most once.
        assertFalse(xml.contains("<desc>"));
        assertFalse(xml.contains("<person>"));
        assertTrue(xml.contains("<author>"));
        assertTrue(xml.contains("<time>0</time>"));
        assertEquals(xml.indexOf("<endName>"), xml.lastIndexOf("<endName>"));

        String email = "<gpx><metadata><author><email id=\"a\" domain=\"b.de\"></email></author></metadata></gpx>";
        String once = GpxParser.parse(email).toGpx();
        // The email's domain attribute survives a parse and a write, and a second round gives the
        // same text.
        assertTrue(once.contains("domain=\"b.de\""));
        assertEquals(once, GpxParser.parse(once).toGpx());
    }

    @Test
    public void decimalCommaCoordinatesAreRead() throws Exception {
        // A decimal comma is accepted on reading, while writing always uses a point and seven
        // decimals.
        assertEquals(53.5, Formats.parseLatitude("53,5"), 1e-9);
        assertEquals("53.5000000", Formats.formatLatitude(53.5));
        // A null longitude gives null, but a null wh id gives 0.
        assertNull(Formats.parseLongitude(null));
        assertEquals(0, Formats.parseWhId(null));
        String xml = "<gpx><metadata><name>x</name></metadata><trk><trkseg>"
                + "<trkpt lat=\"53,25\" lon=\"12,5\"></trkpt></trkseg></trk></gpx>";
        FastGpxScanner scanner = new FastGpxScanner();
        scanner.scan(write(xml).getPath(), false);
        assertEquals(53.25, scanner.getTracks().get(0).get(0).getLatitude(), 1e-9);
        // The parser reads the comma longitude too, so bounds print it as 12.5.
        assertEquals("12.5", GpxParser.parse(xml).getTrack().computeBounds().getMaxLon());
    }

    @Test
    public void fileWithoutMetadata() throws Exception {
        String xml = "<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"2\"></trkpt></trkseg></trk></gpx>";
        FastGpxScanner scanner = new FastGpxScanner();
        // The same scanner first reads a file that has metadata. After the second file, which has
        // none, both results are null, so nothing from the first scan is kept. With true as the
        // second argument, getTracks is null even though this file has a track point.
        scanner.scan(write("<gpx><metadata><name>Vorher</name></metadata></gpx>").getPath(), true);
        scanner.scan(write(xml).getPath(), true);
        assertNull(scanner.getTrackMetaData());
        assertNull(scanner.getTracks());
        assertNull(GpxParser.parse(xml).getMetadata());
        // An unreadable date string still gives a non-null result rather than null.
        assertNotNull(Formats.parseDate("garbage"));
    }
}
