/*
 * Stand-in for the Google timeline KML server, which cannot be reached here: a small HTTP server on
 * 127.0.0.1 that answers the app's KML query for a day from a points file (points.csv beside this
 * file: date,time,latitude,longitude per line). Without the session cookie that the sign-in page
 * stand-in sets, it answers a sign-in page instead of KML, as the real server does.
 */
package timeline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimelineServer {

    /** The cookie that the sign-in page stand-in sets and that this server asks for. */
    public static final String SESSION_COOKIE = "SID";

    private static final Pattern DAY = Pattern.compile("!1i(\\d+)!2i(\\d+)!3i(\\d+)");

    private final HttpServer server;
    private final List<String> points;
    private int requests;

    public TimelineServer(Path pointsFile) throws IOException {
        points = Files.readAllLines(pointsFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps/timeline/kml", this::answer);
        server.start();
    }

    /** The address to put in the app's timeline host setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many KML queries have come in. */
    public synchronized int requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        synchronized (this) {
            requests++;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher day = DAY.matcher(exchange.getRequestURI().getRawQuery());
        String body;
        if (cookie == null || !cookie.contains(SESSION_COOKIE + "=")) {
            body = "<html><body><form action=\"/ServiceLogin\">Sign in</form></body></html>";
        } else if (!day.find()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        } else {
            // The month in the query counts from 0.
            String date = String.format(Locale.US, "%04d-%02d-%02d", Integer.parseInt(day.group(1)),
                    Integer.parseInt(day.group(2)) + 1, Integer.parseInt(day.group(3)));
            body = kml(date);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One Placemark a point, stamped with its time; the server's text for a day without points. */
    private String kml(String date) {
        StringBuilder placemarks = new StringBuilder();
        for (String line : points) {
            String[] field = line.split(",");
            if (field.length == 4 && field[0].equals(date)) {
                String time = date + "T" + field[1] + ".000Z";
                placemarks.append("<Placemark><Point><coordinates>").append(field[3]).append(',')
                        .append(field[2]).append(",0</coordinates></Point><TimeSpan><begin>")
                        .append(time).append("</begin><end>").append(time)
                        .append("</end></TimeSpan></Placemark>");
            }
        }
        if (placemarks.length() == 0) {
            return "Unable to fetch history";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">"
                + "<Document>" + placemarks + "</Document></kml>";
    }
}
