/*
 * Downloads one day's location history as KML and passes the parsed points to a callback. fetchDay
 * builds the request URL from the date of dayStart and a host read from shared preferences, then
 * submits a HistoryRequest to the application's executor. A successful response is buffered in
 * full, checked as text for a no-history message and only then parsed by KmlParser. Every other
 * status goes to onRequestFailed as its ordinal.
 */
package history;

import android.content.Context;

import com.dalrotra.locationhistory.main.LocationHistoryApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;

import android.preference.PreferenceManager;

import app.locationhistory.AccountUtils;
import util.Logger;

public class HistoryFetcher {
	private final Context context;

	/**
	 * The four outcomes: parsed points, a failed request carrying a status ordinal, a parse error,
	 * or a day with no history.
	 */
	public interface HistoryCallback {
		void onHistoryLoaded(List<KmlParser.TimedLocation> locations);

		void onRequestFailed(int status);

		void onParseFailed();

		void onNoHistory();
	}

	public HistoryFetcher(Context context) {
		this.context = context;
	}

	public void fetchDay(long dayStart, long dayEnd, final HistoryCallback callback) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dayStart);
		String year = String.valueOf(cal.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so January goes into the query as 0.
		String month = String.valueOf(cal.get(Calendar.MONTH));
		String day = String.valueOf(cal.get(Calendar.DATE));
		// The host comes from the pref_key_timeline_host preference, falling back to the default
		// given here when it is unset; the same year, month and day are inserted twice into the pb
		// parameter.
		String query = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_timeline_host", "https://www.google.com") + "/maps/timeline/kml?authuser=0&pb=!1m8!1m3!1i" + year + "!2i" + month + "!3i" + day + "!2m3!1i" + year + "!2i" + month + "!3i" + day;
		Logger.debug("data= " + query);

		// The auth header is the string stored under the current user's id.
		String authHeader = AccountUtils.loadString(context, AccountUtils.getUserId(context));
		// The cast requires the passed Context to be the LocationHistoryApplication itself; any
		// other context, such as an Activity, throws ClassCastException here.
		LocationHistoryApplication app = ((LocationHistoryApplication) context);
		app.getExecutor().execute(new HistoryRequest(authHeader, query, new HistoryRequest.Callback() {
			@Override
			public void onResponse(InputStream data, HistoryRequest.Status status) {
				Logger.info(HistoryFetcher.class, status.toString());
				if (status == HistoryRequest.Status.SUCCESSFUL) {
					KmlParser parser = new KmlParser();
					// Buffer the response so it can be read twice: once as text, once by the parser
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int read;
					try {
						// read returns -1 at end of stream; copying 1024-byte chunks until then
						// leaves the whole body in bos.
						while ((read = data.read(buf)) > -1) {
							bos.write(buf, 0, read);
						}
						bos.flush();
					} catch (IOException e) {
						Logger.error("error", e);
						// A read failure is reported with the IO_EXCEPTION status ordinal, and
						// nothing is parsed.
						callback.onRequestFailed(HistoryRequest.Status.IO_EXCEPTION.ordinal());
						return;
					}
					// Two separate streams over the same bytes, because each reader consumes the
					// stream it is given.
					InputStream textCopy = new ByteArrayInputStream(bos.toByteArray());
					InputStream kmlCopy = new ByteArrayInputStream(bos.toByteArray());
					InputStreamReader isr = new InputStreamReader(textCopy);
					BufferedReader br = new BufferedReader(isr);
					String line;
					StringBuilder sb = new StringBuilder();
					try {
						// Lines are joined without separators, which is enough for the substring
						// check below.
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
					} catch (IOException e) {
						Logger.error("", e);
					} finally {
						try {
							br.close();
						} catch (IOException e) {
							Logger.error("", e);
						}
					}
					// A page with this message goes to onNoHistory and is never handed to the
					// parser.
					if (sb.toString().contains("Unable to fetch history")) {
						callback.onNoHistory();
						return;
					}

					List locations = parser.parse(
									new InputStreamReader(kmlCopy),
									new KmlParser.ParseErrorListener() {
										@Override
										public void onParseError() {
											callback.onParseFailed();
										}
									});
					// parse returns null only after its listener has called onParseFailed, so a
					// failed parse never also reaches onHistoryLoaded; an empty list still goes to
					// onHistoryLoaded.
					if (locations != null) {
						callback.onHistoryLoaded(locations);
					}
				} else {
					callback.onRequestFailed(status.ordinal());
				}
				// Logged for every status, except on the early returns above.
				Logger.info(HistoryFetcher.this.getClass(), status.name() + " " + data);
			}
		}));
	}

}
