package com.htc.android.footprints.kml;

import static org.junit.Assert.assertEquals;

import com.htc.android.footprints.HostSetup;
import com.htc.android.footprints.vo.Footprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StringReader;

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
        Footprint[] f = KMLUtil.parseKML(null, new StringReader(kml));
        assertEquals(3, f.length);
        assertEquals("the create_time data wins over the time stamp", 777, f[0].mCreateTime);
        assertEquals("a position without accuracy data reads as a map position", 3, f[0].mAccuracy);
        assertEquals(2500000, f[0].mLatitude);
        assertEquals(1, f[1].mAccuracy);
        assertEquals("b.jpg", f[1].mPicFileName);
        assertEquals(new File(HostSetup.SDCARD, ".footprints/thumbnails/b.jpg").getPath(), f[1].mPicPath);
        assertEquals("no position, no accuracy", 0, f[2].mAccuracy);
    }
}
