package history;

import androidx.collection.LongSparseArray;

import java.text.SimpleDateFormat;
import java.util.List;

import app.locationhistory.LocationPoint;

/**
 * Builds a KML document with a single gx:Track holding all points of the given history.
 */
public class KmlWriter {
	/**
	 * Days are visited in key order, and their points go into one track, so the output stays
	 * chronological only if each day's list is already sorted.
	 */
	public static String toKml(LongSparseArray<List<LocationPoint>> history) {
		// Z writes the offset in RFC 822 form, for example +0200, in the default time zone; a colon
		// goes into it below, as KML's dateTime reads +02:00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<kml")
				.append(" xmlns=\"http://www.opengis.net/kml/2.2\"")
				.append(" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"")
				.append(" xmlns:kml=\"http://www.opengis.net/kml/2.2\"")
				.append(" xmlns:atom=\"http://www.w3.org/2005/Atom\"")
				.append(">");
		sb.append(openTag("Document"));
		sb.append(openTag("name")).append("Location History").append(closeTag("name"));
		sb.append(openTag("Placemark"));
		sb.append(openTag("gx:Track"));
		sb.append(openTag("altitudeMode")).append("clampToGround").append(closeTag("altitudeMode"));
		// Each point writes a when element followed by its gx:coord, keeping the two in step.
		for (int i = 0; i < history.size(); i++) {
			List<LocationPoint> dailyPoints = history.get(history.keyAt(i));
			for (LocationPoint p : dailyPoints) {
				String when = sdf.format(p.getTimestamp());
				sb.append(openTag("when")).append(when, 0, when.length() - 2).append(':')
						.append(when.substring(when.length() - 2)).append(closeTag("when"));
				// KML coordinate order is longitude, latitude, altitude; the altitude is always 0
				// here.
				sb.append(openTag("gx:coord")).append(p.getLongitude() + " " + p.getLatitude() + " 0").append(closeTag("gx:coord"));
			}
		}
		sb.append(closeTag("gx:Track"));
		sb.append(closeTag("Placemark"));
		sb.append(closeTag("Document"));
		sb.append(closeTag("kml"));
		return sb.toString();
	}

	private static String closeTag(String name) {
		return "</" + name + ">";
	}

	private static String openTag(String name) {
		return "<" + name + ">";
	}
}
