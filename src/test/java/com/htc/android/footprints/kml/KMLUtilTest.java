/*
 * Checks KMLUtil against hand-written and generated KML text. It covers how placemarks become
 * Footprint objects, how a document built by convertKML and written out parses back with its pin
 * style, and how time stamps in three forms become instants. Each test starts from
 * HostSetup.prepare, whose card folder the expected thumbnail path is built on.
 */
package com.htc.android.footprints.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.vo.Footprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class KMLUtilTest {

    @Before
    public void setUp() {
        HostSetup.prepare();
    }

    @Test
    public void placemarkRulesForTimeAccuracyAndMedia() throws Exception {
        String kml = "<kml><Document>"
                + "<Placemark><name>A</name><ExtendedData><Data name=\"create_time\"><value>777</value></Data></ExtendedData>"
                + "<TimeStamp><when>2010-01-02T03:04:05Z</when></TimeStamp><Point><coordinates>1.5,2.5</coordinates></Point></Placemark>"
                + "<Placemark><name>B</name><Point><coordinates>3,4</coordinates></Point><ExtendedData>"
                + "<Data name=\"accuracy\"><value>1</value></Data><Data name=\"image\"><value>../../etc/b.jpg</value></Data>"
                + "</ExtendedData></Placemark>"
                + "<Placemark><name>C</name></Placemark></Document></kml>";
        // parseKML gets a null first argument and reads straight from the string; the three
        // placemarks come back in document order as f[0] to f[2].
        Footprint[] f = KMLUtil.parseKML(null, new StringReader(kml));
        assertEquals(3, f.length);
        assertEquals("the create_time data wins over the time stamp", 777, f[0].mCreateTime);
        assertEquals("a position without accuracy data reads as a map position", 3, f[0].mAccuracy);
        // KML coordinates are longitude,latitude, so "1.5,2.5" gives latitude 2.5, held in
        // millionths of a degree: 2.5 × 1,000,000 = 2,500,000.
        assertEquals(2500000, f[0].mLatitude);
        assertEquals(1, f[1].mAccuracy);
        // Only the last segment of the image path is kept as the file name, and the full path is
        // rebuilt under the thumbnails folder of the card, as the next line checks.
        assertEquals("b.jpg", f[1].mPicFileName);
        assertEquals(new File(HostSetup.SDCARD, ".footprints/thumbnails/b.jpg").getPath(), f[1].mPicPath);
        assertEquals("no position, no accuracy", 0, f[2].mAccuracy);
    }

    @Test
    public void aWrittenDocumentReadsBackAndItsPinsUseItsStyle() throws Exception {
        Footprint f = new Footprint();
        f.mName = "Pier";
        f.mCreateTime = 1000;
        // The title holds &, an apostrophe and angle brackets, so the written text parsing back
        // shows those characters are written in a form the parser accepts.
        KMLDocument doc = KMLUtil.convertKML("Tom & Jerry's <trip>", "notes", new Footprint[] { f });
        StringWriter out = new StringWriter();
        doc.writeToKML(out);
        String kml = out.toString();
        assertEquals("Pier", KMLUtil.parseKML(null, new StringReader(kml))[0].mName);
        // The style is declared once, and each placemark points to it by its id with a leading #.
        assertTrue(kml.contains("<Style id=\"icon_style\">"));
        assertTrue(kml.contains("<styleUrl>#icon_style</styleUrl>"));
    }

    @Test
    public void timeStampsReadDatesUtcOffsetsAndAfternoonHours() {
        // The default zone is saved here and restored in finally, so later tests are not left in
        // GMT+2.
        TimeZone zone = TimeZone.getDefault();
        // a phone two hours east of UTC
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            long noonUtc = 1260273600000L; // 2009-12-08 12:00 UTC
            assertEquals(noonUtc, KMLUtil.parserTimeStamp("2009-12-08T12:00:00Z").getTime());
            // 20:00 at +08:00 is 12:00 UTC, the same instant as the first string.
            assertEquals(noonUtc, KMLUtil.parserTimeStamp("2009-12-08T20:00:00+08:00").getTime());
            // A bare date is read in the default zone: midnight at GMT+2 is 22:00 UTC the day
            // before, 14 hours before noonUtc.
            assertEquals("local midnight", noonUtc - 14 * 3600000L, KMLUtil.parserTimeStamp("2009-12-08").getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
