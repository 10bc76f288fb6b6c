// Stands in for the Nominatim search (nominatim.openstreetmap.org/search?format=json&q=..): finds villages, streets
// and houses of stubs/data/addresses.csv whose address holds every word of q, best fit first, with viewbox/bounded,
// limit and polygon_geojson (house outlines, street lines).
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Nominatim implements Http.Service {

    static final class Place {
        String postcode, village, street, number;
        double lat, lon;
        int order;
        final List<double[]> shape = new ArrayList<>();
        final Set<String> words = new HashSet<>();

        String displayName() {
            return (number.isEmpty() ? "" : number + ", ") + (street.isEmpty() ? "" : street + ", ") + village
                    + ", Niederösterreich, " + postcode + ", Österreich";
        }
    }

    final List<Place> places = new ArrayList<>();

    Nominatim() throws IOException {
        for (String[] row : Http.csv("addresses.csv")) {
            Place p = new Place();
            p.postcode = row[0].trim();
            p.village = row[1].trim();
            p.street = row[2].trim();
            p.number = row[3].trim();
            p.lat = Http.d(row[4]);
            p.lon = Http.d(row[5]);
            if (row.length > 6 && !row[6].trim().isEmpty()) {
                for (String point : row[6].trim().split("\\s+")) {
                    String[] c = point.split(",");
                    p.shape.add(new double[]{Http.d(c[0]), Http.d(c[1])});
                }
            }
            p.words.addAll(words(p.postcode + " " + p.village + " " + p.street + " " + p.number));
            p.order = places.size();
            places.add(p);
        }
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.GERMAN).replace("ß", "ss").split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) words.add(w);
        }
        return words;
    }

    @Override
    public Http.Response handle(Http.Request r) {
        if (!r.path.equals("/search") && !r.path.equals("/search.php")) return Http.text(404, "text/plain", "Not found");
        if (r.param("q") == null) return Http.json(400, "{\"error\":{\"code\":400,\"message\":\"Parameter 'q' missing\"}}");
        List<String> query = words(r.param("q"));
        query.removeAll(Arrays.asList("niederösterreich", "österreich", "austria"));
        int limit = r.param("limit") == null ? 10 : Math.min(40, Integer.parseInt(r.param("limit")));
        double[] box = null;
        if (r.param("viewbox") != null) {
            String[] v = r.param("viewbox").split(",");
            box = new double[]{Math.min(Http.d(v[1]), Http.d(v[3])), Math.min(Http.d(v[0]), Http.d(v[2])),
                    Math.max(Http.d(v[1]), Http.d(v[3])), Math.max(Http.d(v[0]), Http.d(v[2]))};
        }
        final double[] viewbox = box;
        boolean bounded = "1".equals(r.param("bounded"));
        List<Place> hits = new ArrayList<>();
        for (Place p : places) {
            if (!query.isEmpty() && p.words.containsAll(query) && (!bounded || viewbox == null || inside(p, viewbox))) hits.add(p);
        }
        hits.sort((a, b) -> {
            int c = Integer.compare(a.words.size(), b.words.size());
            if (c == 0 && viewbox != null) c = Boolean.compare(inside(b, viewbox), inside(a, viewbox));
            return c != 0 ? c : Integer.compare(a.order, b.order);
        });
        boolean geojson = "1".equals(r.param("polygon_geojson"));
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < Math.min(limit, hits.size()); i++) {
            Place p = hits.get(i);
            String cls = "place", type = "village", addresstype = "village", name = p.village;
            int rank = 16;
            if (!p.number.isEmpty()) {
                cls = "building";
                type = "yes";
                addresstype = "building";
                name = "";
                rank = 30;
            } else if (!p.street.isEmpty()) {
                cls = "highway";
                type = "residential";
                addresstype = "road";
                name = p.street;
                rank = 26;
            }
            double[] bb = {p.lat, p.lat, p.lon, p.lon};
            for (double[] c : p.shape) {
                bb = new double[]{Math.min(bb[0], c[1]), Math.max(bb[1], c[1]), Math.min(bb[2], c[0]), Math.max(bb[3], c[0])};
            }
            b.append(i == 0 ? "" : ",").append("{\"place_id\":").append(100000 + p.order)
                    .append(",\"licence\":\"Data © OpenStreetMap contributors, ODbL 1.0. https://osm.org/copyright\",\"osm_type\":")
                    .append(p.shape.isEmpty() ? "\"node\"" : "\"way\"").append(",\"osm_id\":").append(900000 + p.order)
                    .append(",\"lat\":\"").append(p.lat).append("\",\"lon\":\"").append(p.lon)
                    .append("\",\"class\":\"").append(cls).append("\",\"type\":\"").append(type)
                    .append("\",\"place_rank\":").append(rank)
                    .append(",\"addresstype\":\"").append(addresstype)
                    .append("\",\"name\":").append(Http.q(name))
                    .append(",\"display_name\":").append(Http.q(p.displayName()))
                    .append(",\"boundingbox\":[\"").append(bb[0]).append("\",\"").append(bb[1]).append("\",\"")
                    .append(bb[2]).append("\",\"").append(bb[3]).append("\"]");
            if (geojson) b.append(",\"geojson\":").append(geometry(p));
            b.append('}');
        }
        return Http.json(200, b.append("]").toString());
    }

    private static String geometry(Place p) {
        if (p.shape.isEmpty()) return "{\"type\":\"Point\",\"coordinates\":[" + p.lon + "," + p.lat + "]}";
        List<double[]> points = new ArrayList<>(p.shape);
        boolean line = p.number.isEmpty() && !p.street.isEmpty();
        if (!line && !Arrays.equals(points.get(0), points.get(points.size() - 1))) points.add(points.get(0));
        StringBuilder b = new StringBuilder("{\"type\":\"").append(line ? "LineString\",\"coordinates\":[" : "Polygon\",\"coordinates\":[[");
        for (int i = 0; i < points.size(); i++) {
            b.append(i == 0 ? "" : ",").append('[').append(points.get(i)[0]).append(',').append(points.get(i)[1]).append(']');
        }
        return b.append(line ? "]}" : "]]}").toString();
    }

    private static boolean inside(Place p, double[] box) {
        return p.lat >= box[0] && p.lat <= box[2] && p.lon >= box[1] && p.lon <= box[3];
    }

    /** The street nearest to a point, within 300 m, or "". */
    String streetNear(double lat, double lon) {
        String name = "";
        double best = 300;
        for (Place p : places) {
            double d = Http.dist(lat, lon, p.lat, p.lon);
            if (!p.street.isEmpty() && d < best) {
                best = d;
                name = p.street;
            }
        }
        return name;
    }
}
