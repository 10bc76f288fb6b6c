// Stands in for the OSRM route service (router.project-osrm.org/route/v1/{profile}/{lon,lat;lon,lat...}): a GeoJSON
// route over the points, its length the great-circle sum times a detour factor, street names from the address table.
package standin;

import java.util.ArrayList;
import java.util.List;

final class Osrm implements Http.Service {

    private static final double DETOUR = 1.3, SPEED = 50 / 3.6;
    private final Nominatim addresses;

    Osrm(Nominatim addresses) {
        this.addresses = addresses;
    }

    @Override
    public Http.Response handle(Http.Request r) {
        String[] path = r.path.split("/");
        if (path.length != 5 || !path[1].equals("route") || !path[2].equals("v1")) {
            return Http.json(400, "{\"code\":\"InvalidUrl\",\"message\":\"URL string malformed close to position 1\"}");
        }
        List<double[]> points = new ArrayList<>();
        for (String pair : Http.decode(path[4]).split(";")) {
            String[] c = pair.split(",");
            try {
                double lon = Http.d(c[0]), lat = Http.d(c[1]);
                if (c.length != 2 || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException();
                points.add(new double[]{lat, lon});
            } catch (RuntimeException e) {
                return Http.json(400, "{\"code\":\"InvalidQuery\",\"message\":\"Query string malformed close to position "
                        + (r.path.indexOf(pair) + 1) + "\"}");
            }
        }
        if (points.size() < 2) {
            return Http.json(400, "{\"code\":\"InvalidOptions\",\"message\":\"Number of coordinates needs to be at least two.\"}");
        }
        StringBuilder legs = new StringBuilder(), waypoints = new StringBuilder(), coords = new StringBuilder();
        double total = 0;
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            waypoints.append(i == 0 ? "" : ",").append("{\"hint\":\"\",\"distance\":0,\"name\":")
                    .append(Http.q(addresses.streetNear(p[0], p[1]))).append(",\"location\":[").append(p[1]).append(',').append(p[0]).append("]}");
            coords.append(i == 0 ? "" : ",").append('[').append(p[1]).append(',').append(p[0]).append(']');
            if (i > 0) {
                double d = Math.round(Http.dist(points.get(i - 1)[0], points.get(i - 1)[1], p[0], p[1]) * DETOUR * 10) / 10.0;
                total += d;
                legs.append(i == 1 ? "" : ",").append("{\"steps\":[],\"summary\":\"\",\"weight\":").append(Http.num(Math.round(d / SPEED * 10) / 10.0))
                        .append(",\"duration\":").append(Http.num(Math.round(d / SPEED * 10) / 10.0)).append(",\"distance\":").append(Http.num(d)).append('}');
            }
        }
        double duration = Math.round(total / SPEED * 10) / 10.0;
        // No query option such as overview, geometries, steps or alternatives is read, so the
        // answer always has one route whose GeoJSON line runs straight through the given points,
        // where the real service's default geometry is an encoded polyline along roads.
        return Http.json(200, "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + coords + "]},\"legs\":[" + legs
                + "],\"weight_name\":\"routability\",\"weight\":" + Http.num(duration) + ",\"duration\":" + Http.num(duration)
                + ",\"distance\":" + Http.num(Math.round(total * 10) / 10.0) + "}],\"waypoints\":[" + waypoints + "]}");
    }
}
