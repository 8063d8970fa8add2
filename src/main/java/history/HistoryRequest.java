package history;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import util.Logger;

/**
 * Fetches one timeline URL with the account's session cookies and hands the answer on.
 */
public class HistoryRequest implements Runnable {

    /** How the request ended. The fetcher reports a failure by its ordinal. */
    public enum Status {
        /**
         * The order matters: failures are reported by ordinal, so reordering changes the reported
         * codes.
         */
        SUCCESSFUL,
        IO_EXCEPTION,
        HTTP_ERROR
    }

    public interface Callback {
        /** data is the response body when status is SUCCESSFUL, null otherwise. */
        void onResponse(InputStream data, Status status);
    }

    private final String authHeader;
    private final String url;
    private final Callback callback;

    public HistoryRequest(String authHeader, String url, Callback callback) {
        this.authHeader = authHeader;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Cookie", authHeader);
            int code = connection.getResponseCode();
            // Any code outside 200-299 is an HTTP_ERROR, and no body is read.
            if (code / 100 != 2) {
                Logger.debug("timeline answered " + code);
                callback.onResponse(null, Status.HTTP_ERROR);
                return;
            }
            // The body is closed once the callback returns, so the callback must read it before
            // returning.
            try (InputStream body = connection.getInputStream()) {
                callback.onResponse(body, Status.SUCCESSFUL);
            }
        } catch (IOException e) {
            Logger.error("timeline request failed", e);
            callback.onResponse(null, Status.IO_EXCEPTION);
        } finally {
            if (connection != null) {
                // The connection is dropped on every path, after the callback has run.
                connection.disconnect();
            }
        }
    }
}
