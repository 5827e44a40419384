/*
 * Stand-in for the weather proxy (api.php?param=...: the IP-location key, the forecast, geocoding
 * and the time machine) and for the IP-location service (/me?auth=<key>), which cannot be reached
 * here. A small HTTP server on 127.0.0.1: every reply is computed from the request (coordinates,
 * time, address text) and the city table cities.csv beside this file. start() points the app's
 * settings, the system properties weather.proxy.url and weather.ipfind.url, at it.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class WeatherServer {
    public static final String PROXY_URL_PROPERTY = "weather.proxy.url";
    public static final String IPFIND_URL_PROPERTY = "weather.ipfind.url";

    /** Rows of cities.csv: name, region, country, country code, lat, lng, time zone. */
    private static final List<String[]> CITIES = loadCities();
    /** The IP-location key that request type 1 hands out; /me accepts no other. */
    private static final String API_KEY = Long.toHexString(new SecureRandom().nextLong());
    private static HttpServer server;
    private static volatile String[] ipCity;

    private WeatherServer() {
    }

    /** Starts the server on 127.0.0.1 and a free port, points both settings at it, returns its URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api.php", WeatherServer::proxy);
            server.createContext("/me", WeatherServer::ipFind);
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(PROXY_URL_PROPERTY, base);
        System.setProperty(IPFIND_URL_PROPERTY, base);
        return base;
    }

    /**
     * Stops the server and points both settings at a loopback port that refuses connections, so
     * that no request goes to the app's built-in outside hosts.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        String refused = "http://127.0.0.1:" + closedPort();
        System.setProperty(PROXY_URL_PROPERTY, refused);
        System.setProperty(IPFIND_URL_PROPERTY, refused);
    }

    /**
     * A loopback port that nothing listens on: one the system hands out, closed again at once.
     */
    private static int closedPort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets the city (a name in cities.csv) that the IP-location service reports; null: none. */
    public static void setIpCity(String name) {
        List<String[]> found = name == null ? null : findCities(name);
        if (found != null && found.isEmpty()) {
            throw new IllegalArgumentException("Not in cities.csv: " + name);
        }
        ipCity = found == null ? null : found.get(0);
    }

    private static void proxy(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String param = new String(Base64.getUrlDecoder().decode(
                    query.substring(query.indexOf("param=") + 6)), UTF_8);
            Matcher type = Pattern.compile("(?:^|&)type=(\\d+)").matcher(param);
            int start = param.indexOf("&request=");
            reply = type.find() && start >= 0
                    ? answer(Integer.parseInt(type.group(1)), param.substring(start + 9)) : null;
        } catch (RuntimeException e) {
            reply = null;
        }
        if (reply == null) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        } else {
            send(exchange, 200, Base64.getUrlEncoder().encodeToString(reply.getBytes(UTF_8)));
        }
    }

    private static String answer(int type, String target) {
        switch (type) {
            case 1:
                return API_KEY;
            case 2:
            case 5: {
                String[] p = target.substring(target.lastIndexOf('/') + 1).split(",");
                if (p.length != (type == 2 ? 2 : 3)) {
                    return null;
                }
                long time = type == 5 ? Long.parseLong(p[2]) : System.currentTimeMillis() / 1000;
                return forecast(Double.parseDouble(p[0]), Double.parseDouble(p[1]), time, type == 5).toString();
            }
            case 4:
                return geocode(target);
            default:
                return null;
        }
    }

    /**
     * Every caller gets the same city, the one set by setIpCity, whatever its address; only
     * ip_address echoes the caller, which is a loopback address here. An IP-location service
     * instead looks up the caller's address.
     */
    private static void ipFind(HttpExchange exchange) throws IOException {
        String[] c = ipCity;
        if (!("auth=" + API_KEY).equals(exchange.getRequestURI().getRawQuery())) {
            send(exchange, 401, "{\"error\":\"invalid auth key\"}");
        } else if (c == null) {
            send(exchange, 404, "{\"error\":\"no location for this address\"}");
        } else {
            JsonObject o = new JsonObject();
            o.addProperty("ip_address", exchange.getRemoteAddress().getAddress().getHostAddress());
            o.addProperty("city", c[0]);
            o.addProperty("region", c[1]);
            o.addProperty("country", c[2]);
            o.addProperty("country_code", c[3]);
            o.addProperty("timezone", c[6]);
            o.addProperty("latitude", Double.parseDouble(c[4]));
            o.addProperty("longitude", Double.parseDouble(c[5]));
            send(exchange, 200, o.toString());
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Only the latlng and address query forms are understood. An address matches only by city name
     * against cities.csv, so a street, region or country finds nothing unless it holds a table
     * city's name; a full geocoder resolves any address.
     */
    private static String geocode(String target) {
        Map<String, String> query = new HashMap<>();
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        List<String[]> found;
        if (query.containsKey("latlng")) {
            String[] p = query.get("latlng").split(",");
            // Any coordinates, however far from every table city, give exactly one result, the
            // nearest city, so ZERO_RESULTS comes only from the address form, while a reverse
            // geocoder can answer a remote point with no result.
            found = List.<String[]>of(nearest(Double.parseDouble(p[0]), Double.parseDouble(p[1])));
        } else if (query.containsKey("address")) {
            found = findCities(query.get("address"));
        } else {
            return null;
        }
        JsonArray results = new JsonArray();
        for (String[] c : found) {
            JsonArray parts = new JsonArray();
            parts.add(component(c[0], c[0], "locality"));
            parts.add(component(c[1], c[1], "administrative_area_level_1"));
            parts.add(component(c[2], c[3], "country"));
            JsonObject location = new JsonObject();
            location.addProperty("lat", Double.parseDouble(c[4]));
            location.addProperty("lng", Double.parseDouble(c[5]));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.add("address_components", parts);
            result.addProperty("formatted_address",
                    c[0].equals(c[1]) ? c[0] + ", " + c[2] : c[0] + ", " + c[1] + ", " + c[2]);
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return o.toString();
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        JsonObject o = new JsonObject();
        o.addProperty("long_name", longName);
        o.addProperty("short_name", shortName);
        o.add("types", types);
        return o;
    }

    /** Cities whose name the text contains, or that start with the text. */
    private static List<String[]> findCities(String text) {
        String s = text.trim().toLowerCase(Locale.ROOT);
        List<String[]> found = new ArrayList<>();
        for (String[] c : CITIES) {
            String name = c[0].toLowerCase(Locale.ROOT);
            if (!s.isEmpty() && (s.contains(name) || name.startsWith(s))) {
                found.add(c);
            }
        }
        return found;
    }

    private static String[] nearest(double lat, double lng) {
        String[] best = null;
        for (String[] c : CITIES) {
            if (best == null || km(lat, lng, c) < km(lat, lng, best)) {
                best = c;
            }
        }
        return best;
    }

    private static double km(double lat, double lng, String[] c) {
        double a = Math.toRadians(lat), b = Math.toRadians(Double.parseDouble(c[4]));
        double cos = Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b)
                * Math.cos(Math.toRadians(lng - Double.parseDouble(c[5])));
        return 6371 * Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    private static JsonObject forecast(double lat, double lng, long time, boolean timeMachine) {
        String[] city = nearest(lat, lng);
        int hours = (int) Math.round(lng / 15);
        // A table city's zone is used only within 1500 km of that city. Farther out, the zone is a
        // whole-hour Etc/GMT zone taken from the longitude, so such places get no daylight saving
        // and can differ from their real local zone. For example, lng 100 gives 7 hours and so
        // Etc/GMT-7, because Etc names invert the sign.
        TimeZone zone = TimeZone.getTimeZone(km(lat, lng, city) < 1500 ? city[6]
                : hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours));
        long offset = zone.getOffset(time * 1000L) / 1000;
        long dayStart = Math.floorDiv(time + offset, 86400) * 86400 - offset;
        long firstHour = timeMachine ? dayStart : time - Math.floorMod(time, 3600);
        JsonArray hourly = new JsonArray(), daily = new JsonArray();
        for (int i = 0; i < (timeMachine ? 24 : 48); i++) {
            hourly.add(point(lat, lng, firstHour + i * 3600L));
        }
        for (int i = 0; i < (timeMachine ? 1 : 8); i++) {
            daily.add(day(lat, lng, dayStart + i * 86400L));
        }
        JsonObject o = new JsonObject();
        o.addProperty("latitude", lat);
        o.addProperty("longitude", lng);
        o.addProperty("timezone", zone.getID());
        o.add("currently", point(lat, lng, time));
        o.add("hourly", block(hourly));
        o.add("daily", block(daily));
        o.addProperty("offset", offset / 3600.0);
        return o;
    }

    private static JsonObject block(JsonArray data) {
        JsonObject first = data.get(0).getAsJsonObject(), o = new JsonObject();
        o.add("summary", first.get("summary"));
        o.add("icon", first.get("icon"));
        o.add("data", data);
        return o;
    }

    /** The conditions at one moment: a climate by latitude and season, a day cycle, and weather noise. */
    private static JsonObject point(double lat, double lng, long t) {
        double[] sun = sun(t);
        double solarMinutes = Math.floorMod(t, 86400) / 60.0 + sun[1] + 4 * lng;
        double hourAngle = Math.toRadians(solarMinutes / 4 - 180), la = Math.toRadians(lat);
        double elevation = Math.asin(Math.sin(la) * Math.sin(sun[0])
                + Math.cos(la) * Math.cos(sun[0]) * Math.cos(hourAngle));
        double cloud = smooth(lat, lng, t, 1), wet = smooth(lat, lng, t, 2), windy = smooth(lat, lng, t, 3);
        double season = Math.cos(sun[2] - 2 * Math.PI * 199 / 365) * Math.signum(lat);
        double celsius = 27 - 0.35 * Math.abs(lat) + 0.22 * Math.abs(lat) * season
                + 4.5 * Math.cos(2 * Math.PI * (solarMinutes / 60 - 15) / 24) * (1 - 0.5 * cloud)
                + (smooth(lat, lng, t, 4) - 0.5) * 8;
        double temperature = celsius * 1.8 + 32;
        double probability = cloud > 0.6 ? Math.min(1, (cloud - 0.6) * 2.5 * (0.4 + wet)) : 0;
        double humidity = Math.min(1, 0.35 + 0.45 * cloud + 0.15 * wet), wind = 2 + 18 * windy * windy;
        String type = temperature <= 32 ? "snow" : temperature <= 36 ? "sleet" : "rain", icon, summary;
        boolean day = elevation > 0;
        if (probability >= 0.5) {
            icon = type;
            summary = (probability < 0.8 ? "Light " : "") + Character.toUpperCase(type.charAt(0)) + type.substring(1);
        } else if (cloud < 0.25) {
            icon = day ? "clear-day" : "clear-night";
            summary = "Clear";
        } else if (cloud < 0.8) {
            icon = day ? "partly-cloudy-day" : "partly-cloudy-night";
            summary = cloud < 0.55 ? "Partly Cloudy" : "Mostly Cloudy";
        } else {
            icon = "cloudy";
            summary = "Overcast";
        }
        if (humidity >= 0.8 && temperature >= 70 && probability < 0.5) {
            summary = "Humid and " + summary;
        }
        double apparent = temperature <= 50 && wind > 3 ? 35.74 + 0.6215 * temperature
                - 35.75 * Math.pow(wind, 0.16) + 0.4275 * temperature * Math.pow(wind, 0.16)
                : temperature >= 70 ? temperature + Math.max(0, humidity - 0.4) * 15 : temperature;
        JsonObject o = new JsonObject();
        o.addProperty("time", t);
        o.addProperty("summary", summary);
        o.addProperty("icon", icon);
        o.addProperty("precipIntensity", round(probability > 0.3 ? probability * probability * 0.12 : 0, 4));
        o.addProperty("precipProbability", round(probability, 2));
        if (probability > 0) {
            o.addProperty("precipType", type);
        }
        o.addProperty("temperature", round(temperature, 2));
        o.addProperty("apparentTemperature", round(apparent, 2));
        o.addProperty("dewPoint", round(temperature - (1 - humidity) * 36, 2));
        o.addProperty("humidity", round(humidity, 2));
        o.addProperty("pressure", round(1022 - 18 * cloud + 4 * (windy - 0.5), 1));
        o.addProperty("windSpeed", round(wind, 2));
        o.addProperty("windBearing", (int) (smooth(lat, lng, t, 5) * 360) % 360);
        o.addProperty("cloudCover", round(cloud, 2));
        o.addProperty("uvIndex", day ? Math.round(12.5 * Math.sin(elevation) * (1 - 0.75 * cloud)) : 0);
        o.addProperty("visibility", round(10 - 7 * probability, 2));
        o.addProperty("ozone", round(260 + 80 * smooth(lat, lng, t, 6), 1));
        return o;
    }

    /** One day from its 24 hours: the wettest hour (or noon) gives summary and icon. */
    private static JsonObject day(double lat, double lng, long dayStart) {
        JsonObject o = point(lat, lng, dayStart + 12 * 3600);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, apparentMin = min, apparentMax = max, uv = 0;
        for (int h = 0; h < 24; h++) {
            JsonObject p = point(lat, lng, dayStart + h * 3600L);
            min = Math.min(min, p.get("temperature").getAsDouble());
            max = Math.max(max, p.get("temperature").getAsDouble());
            apparentMin = Math.min(apparentMin, p.get("apparentTemperature").getAsDouble());
            apparentMax = Math.max(apparentMax, p.get("apparentTemperature").getAsDouble());
            uv = Math.max(uv, p.get("uvIndex").getAsDouble());
            if (p.get("precipProbability").getAsDouble() > o.get("precipProbability").getAsDouble()) {
                o = p;
            }
        }
        o.remove("temperature");
        o.remove("apparentTemperature");
        o.addProperty("time", dayStart);
        o.addProperty("icon", o.get("icon").getAsString().replace("-night", "-day"));
        o.addProperty("uvIndex", uv);
        o.addProperty("temperatureMin", min);
        o.addProperty("temperatureMax", max);
        o.addProperty("apparentTemperatureMin", apparentMin);
        o.addProperty("apparentTemperatureMax", apparentMax);
        // Sunrise and sunset (NOAA formulas) in the UTC day that holds the local noon.
        double[] sun = sun(dayStart + 12 * 3600);
        double la = Math.toRadians(lat), cos = Math.cos(Math.toRadians(90.833)) / (Math.cos(la) * Math.cos(sun[0]))
                - Math.tan(la) * Math.tan(sun[0]);
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
        long utcMidnight = Math.floorDiv(dayStart + 12 * 3600, 86400) * 86400;
        o.addProperty("sunriseTime", utcMidnight + Math.round(60 * (720 - 4 * (lng + halfDay) - sun[1])));
        o.addProperty("sunsetTime", utcMidnight + Math.round(60 * (720 - 4 * (lng - halfDay) - sun[1])));
        // Moon age from the new moon of 2000-01-06 18:14 UTC over the synodic month.
        double age = (dayStart + 12 * 3600 - 947182440L) / 86400.0 / 29.530588853;
        o.addProperty("moonPhase", round(age - Math.floor(age), 2));
        return o;
    }

    /** {declination (rad), equation of time (min), fractional year (rad)} at Unix time t. */
    private static double[] sun(long t) {
        double g = 2 * Math.PI * ((t / 86400.0) % 365.2422) / 365.2422;
        double declination = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double equation = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        return new double[]{declination, equation, g};
    }

    /** Noise in 0..1 that changes smoothly over 6-hour steps, the same for the same place and time. */
    private static double smooth(double lat, double lng, long t, int salt) {
        double k = t / 21600.0, f = k - Math.floor(k);
        f = f * f * (3 - 2 * f);
        return noise(lat, lng, Math.floor(k), salt) * (1 - f) + noise(lat, lng, Math.floor(k) + 1, salt) * f;
    }

    private static double noise(double lat, double lng, double step, int salt) {
        double x = Math.sin(lat * 12.9898 + lng * 78.233 + step * 37.719 + salt * 4.1414) * 43758.5453;
        return x - Math.floor(x);
    }

    private static double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    private static List<String[]> loadCities() {
        List<String[]> cities = new ArrayList<>();
        try (InputStream file = WeatherServer.class.getResourceAsStream("cities.csv");
             InputStream in = file != null ? file : new FileInputStream("stubs/java/stubs/server/cities.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    cities.add(line.split(","));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cities.csv", e);
        }
        return cities;
    }
}
