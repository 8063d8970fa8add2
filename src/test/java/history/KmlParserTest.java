/*
 * Feeds hand-built KML through KmlParser and checks the timed points it returns. The helper wraps
 * a string as a UTF-8 reader and records, through the failure callback, whether the parser gave
 * up.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KmlParserTest {

    /**
     * Only the parser's failure callback sets this, so it stays false while parsing succeeds.
     */
    private boolean failed;

    private List<KmlParser.TimedLocation> parse(String kml) {
        return new KmlParser().parse(new InputStreamReader(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8))),
                () -> failed = true);
    }

    private static String placemark(String coordinates, String begin, String end) {
        return "<kml>\n  <Document>\n    <Placemark>\n      <LineString>\n        <coordinates>" + coordinates
                + "</coordinates>\n      </LineString>\n      <TimeSpan>\n        <begin>" + begin + "</begin>\n        <end>"
                + end + "</end>\n      </TimeSpan>\n    </Placemark>\n  </Document>\n</kml>\n";
    }

    @Test
    public void indentedKmlWithLooseCoordinatesIsRead() {
        // Coordinates are longitude,latitude,altitude triples separated by spaces and line breaks,
        // so these give three points.
        List<KmlParser.TimedLocation> points = parse(placemark("\n          13.4,52.5,0  13.41,52.51,0\n          13.42,52.52,0\n        ",
                "2026-12-01T08:00:00.000Z", "2026-12-01T08:20:00.000Z"));
        assertEquals(3, points.size());
        assertEquals(52.52, points.get(2).latitude, 0);
        assertEquals(13.42, points.get(2).longitude, 0);
        // 1,200,000 ms is the twenty minutes from begin to end, so the first point takes the begin
        // time and the last point takes the end time.
        assertEquals(1_200_000L, points.get(2).timeMillis - points.get(0).timeMillis);
    }

    @Test
    public void aTimeInAnotherFormatIsReportedAsAParseFailure() {
        // Times without milliseconds don't match the format that is read, so the parser returns
        // null and calls the failure callback.
        assertNull(parse(placemark("13.4,52.5,0", "2026-12-01T08:00:00Z", "2026-12-01T08:20:00Z")));
        assertTrue(failed);
    }
}
