/*
 * Stand-in for the weather API (GET /ig/api?weather=...) and the news RSS feed (GET /news?...&output=rss)
 * that the app names, with the story images the feed links to. Those servers cannot be reached here. The
 * app's JVM reaches this one through its proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N),
 * so the URLs in the code stay as written. Replies are built from two plain data files: places and stories.
 *
 * Run by hand: java stubs/StandInServer.java 8080 stubs/places.txt stubs/stories.txt
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class StandInServer {

    private static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("Stand-in server on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on a loopback port (0 for a free one); getAddress().getPort() tells which. */
    public static HttpServer start(int port, Path places, Path stories) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ig/api", exchange -> reply(exchange, "text/xml", weather(records(places), query(exchange).get("weather"))));
        server.createContext("/news", exchange -> reply(exchange, "application/rss+xml", news(records(stories), query(exchange))));
        server.createContext("/images/", exchange -> reply(exchange, "image/jpeg", image(exchange.getRequestURI().getPath())));
        server.start();
        return server;
    }

    /** The data file's lines, each split at '|'; blank lines and lines starting with # are skipped. */
    private static List<String[]> records(Path file) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] fields = line.split("\\|");
                for (int i = 0; i < fields.length; i++)
                    fields[i] = fields[i].trim();
                records.add(fields);
            }
        }
        return records;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * places: name | latitude | longitude | condition | temperature F | forecast days "condition/low F/high F" joined by ';'.
     * A place is found by its name in any case, or for ",,,latE6,lonE6" as the nearest one.
     */
    static byte[] weather(List<String[]> places, String wanted) {
        String[] place = null;
        if (wanted != null && wanted.startsWith(",,,")) {
            String[] e6 = wanted.split(",");
            double lat = Integer.parseInt(e6[3]) / 1e6, lon = Integer.parseInt(e6[4]) / 1e6, best = Double.MAX_VALUE;
            for (String[] p : places) {
                double d = Math.pow(Double.parseDouble(p[1]) - lat, 2) + Math.pow(Double.parseDouble(p[2]) - lon, 2);
                if (d < best) {
                    best = d;
                    place = p;
                }
            }
        } else {
            for (String[] p : places)
                if (p[0].equalsIgnoreCase(wanted))
                    place = p;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");
        if (place == null) {
            xml.append("<problem_cause data=\"\"/>");
        } else {
            double tempF = Double.parseDouble(place[4]);
            xml.append("<forecast_information>").append(data("city", place[0]))
                    .append(data("forecast_date", DateFormat.getDateTimeInstance().format(new Date()))).append("</forecast_information>");
            xml.append("<current_conditions>").append(data("condition", place[3])).append(data("temp_f", place[4]))
                    .append(data("temp_c", Long.toString(Math.round((tempF - 32) * 5 / 9)))).append("</current_conditions>");
            Calendar day = Calendar.getInstance();
            for (String forecast : place[5].split(";")) {
                String[] f = forecast.trim().split("/");
                xml.append("<forecast_conditions>").append(data("day_of_week", DAYS[day.get(Calendar.DAY_OF_WEEK) - 1]))
                        .append(data("low", f[1])).append(data("high", f[2])).append(data("condition", f[0])).append("</forecast_conditions>");
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return xml.append("</weather></xml_api_reply>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String data(String tag, String value) {
        return "<" + tag + " data=\"" + escape(value) + "\"/>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * stories: topic code | headline | source | summary | image name. topic=code keeps that topic's stories,
     * q=text those whose headline or summary hold the text, neither all of them. Items are indented, one
     * element a line, as feeds often are.
     */
    static byte[] news(List<String[]> stories, Map<String, String> query) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        String topic = query.get("topic"), text = query.get("q");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>");
        int n = 0;
        for (String[] s : stories) {
            n++;
            boolean kept = topic != null ? s[0].equals(topic)
                    : text == null || (s[1] + " " + s[3]).toLowerCase().contains(text.toLowerCase());
            if (!kept)
                continue;
            String html = "<table><tr><td><img src=\"http://news.google.com/images/" + s[4] + ".jpg\"></td>"
                    + "<td><font size=\"-1\">" + s[3] + " <b>...</b></font></td></tr></table>";
            rss.append("\n<item>\n  <title>").append(escape(s[1] + " - " + s[2])).append("</title>")
                    .append("\n  <link>http://news.google.com/story/").append(n).append("</link>")
                    .append("\n  <category>").append(escape(s[0])).append("</category>")
                    .append("\n  <pubDate>").append(rfc822.format(new Date())).append("</pubDate>")
                    .append("\n  <description>").append(escape(html)).append("</description>\n</item>");
        }
        return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A small picture of one colour, worked out from the image's name. */
    static byte[] image(String path) throws IOException {
        BufferedImage picture = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
