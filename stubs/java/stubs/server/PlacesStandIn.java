// Stand-in for the Google Places web service (not the real service): a local HTTP server that
// answers the place autocomplete and place details requests that PlaceProvider makes, from a JSON
// data file of places (name, lat, lng).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Paths end in {@code /autocomplete/json} (parameter input: every place whose name contains it,
 * ignoring case and macrons, as predictions with description, id and reference) or
 * {@code /details/json} (parameter reference: the place's formatted_address and
 * geometry.location lat/lng). Other parameters (country, types, sensor, key) are ignored. The
 * reference of a place is its name in lower case with runs of other characters made '-'.
 */
public final class PlacesStandIn {

    public static final int DEFAULT_PORT = 18081;

    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    private static final String COUNTRY = ", New Zealand";

    private final HttpServer server;
    private final List<Place> places;

    private static final class Place {
        final String name;
        final double lat;
        final double lng;
        final String reference;

        Place(String name, double lat, double lng) {
            this.name = name;
            this.lat = lat;
            this.lng = lng;
            this.reference = fold(name).replaceAll("[^a-z0-9]+", "-");
        }
    }

    private PlacesStandIn(HttpServer server, List<Place> places) {
        this.server = server;
        this.places = places;
    }

    /**
     * Starts the stand-in on localhost with the places in dataFile, a JSON array of objects with
     * name, lat and lng. Port 0 picks a free port (see {@link #port()}).
     */
    public static PlacesStandIn start(int port, File dataFile) throws IOException {
        List<Place> places = new ArrayList<>();
        try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            for (JsonElement element : new JsonParser().parse(in).getAsJsonArray()) {
                JsonObject place = element.getAsJsonObject();
                places.add(new Place(place.get("name").getAsString(),
                        place.get("lat").getAsDouble(), place.get("lng").getAsDouble()));
            }
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PlacesStandIn standIn = new PlacesStandIn(server, places);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StandInHttp.formParams(exchange.getRequestURI().getRawQuery());
        JsonObject response;
        int status = 200;
        if (path.endsWith("/autocomplete/json")) {
            response = autocomplete(params.get("input"));
        } else if (path.endsWith("/details/json")) {
            response = details(params.get("reference"));
        } else {
            response = new JsonObject();
            response.addProperty("status", "INVALID_REQUEST");
            status = 404;
        }
        StandInHttp.send(exchange, status, JSON_TYPE, response.toString());
    }

    private JsonObject autocomplete(String input) {
        JsonObject response = new JsonObject();
        JsonArray predictions = new JsonArray();
        response.add("predictions", predictions);
        if (input == null || input.trim().isEmpty()) {
            response.addProperty("status", "INVALID_REQUEST");
            return response;
        }
        String wanted = fold(input.trim());
        for (Place place : places) {
            if (fold(place.name).contains(wanted)) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", place.name + COUNTRY);
                prediction.addProperty("id", place.reference);
                prediction.addProperty("reference", place.reference);
                predictions.add(prediction);
            }
        }
        response.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return response;
    }

    private JsonObject details(String reference) {
        JsonObject response = new JsonObject();
        if (reference == null || reference.isEmpty()) {
            response.addProperty("status", "INVALID_REQUEST");
            return response;
        }
        for (Place place : places) {
            if (place.reference.equals(reference)) {
                JsonObject location = new JsonObject();
                location.addProperty("lat", place.lat);
                location.addProperty("lng", place.lng);
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                JsonObject result = new JsonObject();
                result.addProperty("name", place.name);
                result.addProperty("formatted_address", place.name + COUNTRY);
                result.add("geometry", geometry);
                response.add("result", result);
                response.addProperty("status", "OK");
                return response;
            }
        }
        response.addProperty("status", "NOT_FOUND");
        return response;
    }

    /** Lower case without diacritics, so "taupo" finds "Taupō". */
    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    /** Usage: PlacesStandIn [port] [data file]; defaults 18081 and stubs/data/places.json. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/data/places.json");
        PlacesStandIn standIn = start(port, dataFile);
        System.out.println("Places stand-in on http://localhost:" + standIn.port()
                + " with " + standIn.places.size() + " places from " + dataFile.getAbsolutePath());
    }
}
