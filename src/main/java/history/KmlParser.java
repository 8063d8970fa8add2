/*
 * Reads KML text with an XmlPullParser and turns the coordinates of Point and LineString elements
 * into locations with timestamps. parse moves to the kml root, and readKml passes each Placemark
 * it meets to readPlacemarks, which collects coordinates until a TimeSpan's end tag gives times to
 * that batch. readTagText and readText pull the text of one element, and skipElement steps over
 * whole subtrees that are not needed. An XML, IO or date error ends the parse, tells the listener
 * and yields null.
 */
package history;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import util.Logger;

/**
 * Parser for KML data.
 */
public class KmlParser {

	interface ParseErrorListener {
		void onParseError();
	}

	public static class Coordinate {
		public final double latitude;
		public final double longitude;

		public Coordinate(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	public static class TimedLocation {
		private TimedLocation(long timeMillis, double latitude, double longitude) {
			this.timeMillis = timeMillis;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public final long timeMillis;
		public final double latitude;
		public final double longitude;
	}

	/**
	 * With a null namespace, require matches a tag by its name alone.
	 */
	private static final String namespace = null;

	// Parses the tag's date and shifts it by the zone's raw offset, plus DST savings when in daylight time
	private Date parseDate(SimpleDateFormat sdf, XmlPullParser parser, String tag, TimeZone timeZone) throws IOException, XmlPullParserException {
		// A date that cannot be read fails the whole parse, as unreadable XML does.
		Date d = null;
		try {
			d = sdf.parse(readTagText(parser, tag));
			int timeZoneOffset = timeZone.getRawOffset();
			if (timeZone.inDaylightTime(d)) {
				timeZoneOffset += timeZone.getDSTSavings();
			}
			// Example: with a default zone of UTC+2 and no DST, 12:00:00.000Z is read as 12:00
			// local time, which is 10:00 UTC, and the added 7,200,000 ms brings the instant back
			// to 12:00 UTC.
			d.setTime(d.getTime() + timeZoneOffset);
		} catch (ParseException e) {
			throw new XmlPullParserException(e.getMessage(), parser, e);
		}
		return d;
	}

	private String readTagText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		// require throws XmlPullParserException unless the parser is on this tag's start, and
		// again unless readText has left it on the matching end tag.
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, tag);
		return text;
	}

	private List<TimedLocation> readPlacemarks(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<TimedLocation> timedCoordinates = new ArrayList<>();

		// The Z is quoted, so it is matched as a literal character and the text is read as time in
		// the default zone; parseDate then adds that zone's offset.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		TimeZone timeZone = TimeZone.getDefault();
		sdf.setTimeZone(timeZone);
		List<Coordinate> timeSpanCoordinates = new ArrayList<>();
		Date begin = null;
		Date end;
		long milliseconds;
		// The loop stops at the first end tag at this level, the Placemark's own, because every
		// child element is consumed whole by one of the branches below. Points still pending at
		// that moment are dropped, since the list is local to this call.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Point and LineString take one path: each coordinates child is split into points, and
			// every other child is skipped.
			if (name.equals("Point") || name.equals("LineString")) {
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					if (parser.getName().equals("coordinates")) {
						String coordinates = readTagText(parser, "coordinates");
						// Points are separated by white space; each one is written as lon,lat[,alt].
						String[] rawCoordinates = coordinates.trim().split("\\s+");
						for (String raw : rawCoordinates) {
							String[] splitted = raw.split(",");
							// The first field is longitude and the second latitude; a third
							// altitude field is ignored. Example: "13.4,52.5,0" becomes latitude
							// 52.5, longitude 13.4.
							timeSpanCoordinates.add(new Coordinate(Double.parseDouble(splitted[1]), Double.parseDouble(splitted[0])));
						}
					} else {
						skipElement(parser);
					}
				}
			} else if (name.equals("TimeSpan")) {
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String tagName = parser.getName();
					if (tagName.equals("begin")) {
						begin = parseDate(sdf, parser, "begin", timeZone);
					} else if (tagName.equals("end")) {
						end = parseDate(sdf, parser, "end", timeZone);
						// The step between points is found by integer division. Example: 1000 ms
						// and 4 points give a step of 1000 / 3 = 333, so the times are 0, 333, 666
						// and, for the last point, exactly 1000.
						milliseconds = end.getTime() - begin.getTime();
						// Spread the collected points evenly between begin and end
						for (int i = 0; i < timeSpanCoordinates.size(); i++) {
							// The first and last points take begin and end exactly, and only
							// points between them use the step, so one or two points never reach
							// the division and its divisor is at least 2.
							if (i == 0) {
								timedCoordinates.add(new TimedLocation(begin.getTime(), timeSpanCoordinates.get(i).latitude, timeSpanCoordinates.get(i).longitude));
							} else if (i == (timeSpanCoordinates.size() - 1)) {
								timedCoordinates.add(new TimedLocation(end.getTime(), timeSpanCoordinates.get(i).latitude, timeSpanCoordinates.get(i).longitude));
							} else {
								// The spacing divides by the point count minus 1.
								// Example: 4 points over 1200 ms give 0, 400, 800, 1200.
								timedCoordinates.add(new TimedLocation(begin.getTime() + ((milliseconds / (timeSpanCoordinates.size() - 1)) * i), timeSpanCoordinates.get(i).latitude, timeSpanCoordinates.get(i).longitude));
							}
						}
						// Clearing here means each TimeSpan times only the points read since the
						// previous TimeSpan ended.
						timeSpanCoordinates.clear();
						begin = null;
					}
				}
			} else {
				skipElement(parser);
			}
		}
		return timedCoordinates;
	}

	private List readKml(XmlPullParser parser) throws IOException, XmlPullParserException {
		List entries = new ArrayList();

		// Requires the parser to be on the kml start tag, where the first nextTag in parse leaves
		// it.
		parser.require(XmlPullParser.START_TAG, namespace, "kml");
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			// Every event up to the end of the document is checked, so Placemarks are found at any
			// depth.
			if ("Placemark".equals(parser.getName())) {
				entries.addAll(readPlacemarks(parser));
			}
		}
		Logger.info(getClass(), " size = " + entries.size());
		return entries;
	}

	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// With no text the next event is already the end tag, so an empty string is returned and
		// the parser stays on that end tag; with text, nextTag moves on to the end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Must start on a start tag; it counts nested starts and ends and stops just after the
		// matching end tag. Example: for <a><b/></a> the depth runs 1, 2, 1, 0.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Parses KML into a list of timed locations. The points found before each TimeSpan get
	 * timestamps spread evenly between its begin and end.
	 *
	 * @param isr      The data stream to read from
	 * @param listener Told of a parse failure, may be null
	 * @return Parsed data, or null if parsing fails
	 */
	public List parse(InputStreamReader isr, ParseErrorListener listener) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, getName returns a prefixed name such as gx:Track
			// exactly as written.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(isr);
			// nextTag moves from the document start to the root element and throws if something
			// other than a tag comes first.
			parser.nextTag();
			return readKml(parser);
		} catch (XmlPullParserException xppe) {
			Logger.error(xppe.getMessage(), xppe);
			if (listener != null) {
				listener.onParseError();
			}
		} catch (IOException e) {
			Logger.error(e.getMessage(), e);
			if (listener != null) {
				listener.onParseError();
			}
		}
		// Reached only after an error, once the listener, if given, has been told.
		return null;
	}
}
