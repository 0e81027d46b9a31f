/*
 * WeatherService: a stand-in for the weather service that WeatherConditions queries, which can't be
 * reached from here. It is a small HTTP server on 127.0.0.1 (an ephemeral port) that answers the
 * same two actions with the same XML shape, computed from the query: the temperature (°F) and the
 * pressure (inHg) of the standard atmosphere at the given altitude in feet. A malformed zip, a
 * field that is missing or not a number, or an unknown action is answered with code="1".
 * Point the app at it with System.setProperty(WeatherConditions.URL_PROPERTY, getBaseUrl()).
 */
package com.bririria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherService {

    private static final String PATH = "/weather/api.php";

    private HttpServer mServer;
    private volatile String mLastQuery;

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The value for WeatherConditions.URL_PROPERTY. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    /** The decoded query of the last request, e.g. "action=1&zip=94043&altitude=0.000000". */
    public String getLastQuery() {
        return mLastQuery;
    }

    private void handle(HttpExchange exchange) throws IOException {
        mLastQuery = exchange.getRequestURI().getQuery();
        byte[] body = reply(parse(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        if (rawQuery == null)
            return fields;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    private static String reply(Map<String, String> fields) {
        String action = fields.get("action");
        try {
            double feet = Double.parseDouble(fields.get("altitude"));
            if ("1".equals(action)) {
                String zip = fields.get("zip");
                if (zip == null || !zip.matches("[0-9]{5}"))
                    return error();
            } else if ("2".equals(action)) {
                double latitude = Double.parseDouble(fields.get("latitude"));
                double longitude = Double.parseDouble(fields.get("longitude"));
                if (!(Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0))
                    return error();
            } else {
                return error();
            }
            if (Double.isNaN(feet) || Double.isInfinite(feet))
                return error();

            // International Standard Atmosphere, troposphere: 15 °C at sea level, falling 6.5 K/km,
            // and 29.921 inHg at sea level.
            double temperatureF = 59.0 - 0.00356616 * feet;
            double pressureInHg = 29.92126 * Math.pow(1.0 - 6.8755856e-6 * feet, 5.2558797);
            return String.format(Locale.US,
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata code=\"0\"><temperature>%.1f</temperature><pressure>%.2f</pressure></weatherdata>\n",
                    temperatureF, pressureInHg);
        } catch (NullPointerException | NumberFormatException e) {
            return error();
        }
    }

    private static String error() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata code=\"1\"/>\n";
    }
}
