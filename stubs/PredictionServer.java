/*
 * Stand-in for the transit prediction server, which cannot be had here. It answers
 * GET /predictions?stop=<stop id> with the stop's coming departures, computed from a timetable
 * and the clock: a JSON array with one object a route and direction, soonest first.
 *
 * Run: java stubs/PredictionServer.java <timetable.csv> [port]   (port 8080 by default)
 * Each timetable row: stop,route,towards,fancyTowards,branch,trip,HH:mm
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PredictionServer {
    public static void main(String[] args) throws Exception {
        Path timetable = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/predictions", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String stop = query != null && query.startsWith("stop=") ? query.substring(5) : "";
            byte[] body = predictions(Files.readAllLines(timetable), stop, LocalTime.now()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + timetable + " on port " + port);
    }

    /** The stop's departures still to come today, grouped by route and towards, soonest first. */
    static String predictions(List<String> rows, String stop, LocalTime now) {
        List<String[]> departures = new ArrayList<>();
        for (String row : rows) {
            String[] f = row.split(",", -1);
            if (f.length == 7 && f[0].trim().equals(stop) && LocalTime.parse(f[6].trim()).isAfter(now)) {
                departures.add(f);
            }
        }
        departures.sort(Comparator.comparing(f -> LocalTime.parse(f[6].trim())));
        Map<String, List<String[]>> groups = new LinkedHashMap<>();
        for (String[] f : departures) {
            groups.computeIfAbsent(f[1] + "," + f[2], k -> new ArrayList<>()).add(f);
        }
        StringBuilder json = new StringBuilder("[");
        for (List<String[]> group : groups.values()) {
            String[] first = group.get(0);
            StringBuilder minutes = new StringBuilder();
            StringBuilder trips = new StringBuilder();
            for (String[] f : group) {
                minutes.append(minutes.length() > 0 ? "," : "").append(ChronoUnit.MINUTES.between(now, LocalTime.parse(f[6].trim())));
                trips.append(trips.length() > 0 ? "," : "").append(quote(f[5]));
            }
            json.append(json.length() > 1 ? "," : "").append("{\"route\":").append(quote(first[1]))
                    .append(",\"towards\":").append(quote(first[2])).append(",\"fancyTowards\":").append(quote(first[3]))
                    .append(",\"branch\":").append(quote(first[4])).append(",\"minutes\":[").append(minutes)
                    .append("],\"trips\":[").append(trips).append("]}");
        }
        return json.append("]").toString();
    }

    private static String quote(String s) {
        return "\"" + s.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
