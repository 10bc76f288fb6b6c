// Stands in for the Overpass API (overpass-api.de/api/interpreter): answers [out:json] Overpass QL queries made of
// node/way statements with key=value filters and a bbox, and an "out" with center and limit, from the OsmStore.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Overpass implements Http.Service {

    private static final Pattern STATEMENT = Pattern.compile("\\b(node|way)\\s*((?:\\[[^\\]]*\\]\\s*)*)((?:\\([^)]*\\)\\s*)*);");
    private static final Pattern FILTER = Pattern.compile("\\[\\s*\"?([^\"=\\]]+?)\"?\\s*=\\s*\"?([^\"\\]]*)\"?\\s*\\]");
    private static final Pattern AREA = Pattern.compile("\\(([^)]*)\\)");
    private static final Pattern OUT = Pattern.compile("(?:^|;)\\s*out\\b([^;]*)");

    private final OsmStore store;

    Overpass(OsmStore store) {
        this.store = store;
    }

    @Override
    public Http.Response handle(Http.Request r) {
        String data = r.param("data");
        if (!r.path.equals("/api/interpreter")) return Http.text(404, "text/plain", "Not found");
        if (data == null || !data.replace(" ", "").contains("[out:json]")) {
            return Http.text(400, "text/plain", "Error: this stand-in answers [out:json] queries only");
        }
        List<OsmStore.Elem> found = new ArrayList<>();
        Matcher m = STATEMENT.matcher(data);
        boolean any = false;
        synchronized (store) {
            // The hits of every node and way statement are merged into one output, whereas real
            // Overpass QL without a union prints only the last statement's set.
            while (m.find()) {
                any = true;
                for (OsmStore.Elem e : (m.group(1).equals("node") ? store.nodes : store.ways).values()) {
                    if (e.visible && !found.contains(e) && tagsMatch(e, m.group(2)) && areaMatches(e, m.group(3))) {
                        found.add(e);
                    }
                }
            }
            if (!any) return Http.text(400, "text/plain", "Error: no node/way statement found in: " + data);
            found.sort((a, b) -> {
                if (a.type.equals(b.type)) return Long.compare(a.id, b.id);
                else if (a.type.equals("node")) return -1;
                else return 1;
            });

            int limit = Integer.MAX_VALUE;
            boolean center = false;
            Matcher out = OUT.matcher(data);
            if (out.find()) {
                for (String word : out.group(1).trim().split("\\s+")) {
                    if (word.matches("\\d+")) limit = Integer.parseInt(word);
                    center |= word.equals("center");
                }
            }
            StringBuilder b = new StringBuilder("{\n  \"version\": 0.6,\n  \"generator\": \"Overpass API stand-in\",\n")
                    .append("  \"osm3s\": {\"timestamp_osm_base\": \"").append(OsmStore.now())
                    .append("\", \"copyright\": \"The data included in this document is from www.openstreetmap.org. The data is made available under ODbL.\"},\n  \"elements\": [");
            for (int i = 0; i < Math.min(limit, found.size()); i++) {
                OsmStore.Elem e = found.get(i);
                b.append(i == 0 ? "\n" : ",\n").append("    {\"type\": \"").append(e.type).append("\", \"id\": ").append(e.id);
                if (e.type.equals("node")) b.append(", \"lat\": ").append(e.lat).append(", \"lon\": ").append(e.lon);
                if (center && e.type.equals("way")) {
                    double[] bb = store.bounds(e);
                    b.append(", \"center\": {\"lat\": ").append((bb[0] + bb[2]) / 2).append(", \"lon\": ").append((bb[1] + bb[3]) / 2).append('}');
                }
                if (e.type.equals("way")) b.append(", \"nodes\": ").append(e.nodes.toString().replace(" ", ""));
                if (!e.tags.isEmpty()) {
                    b.append(", \"tags\": {");
                    String sep = "";
                    for (Map.Entry<String, String> t : e.tags.entrySet()) {
                        b.append(sep).append(Http.q(t.getKey())).append(": ").append(Http.q(t.getValue()));
                        sep = ", ";
                    }
                    b.append('}');
                }
                b.append('}');
            }
            return Http.json(200, b.append("\n  ]\n}\n").toString());
        }
    }

    private static boolean tagsMatch(OsmStore.Elem e, String filters) {
        // A bare [key] or a ~ filter has no = and is skipped, so it lets every element through
        // where the real API would filter on it.
        Matcher f = FILTER.matcher(filters);
        while (f.find()) {
            if (!f.group(2).equals(e.tags.get(f.group(1).trim()))) return false;
        }
        return true;
    }

    private boolean areaMatches(OsmStore.Elem e, String areas) {
        Matcher a = AREA.matcher(areas);
        while (a.find()) {
            if (!inArea(e, a.group(1))) return false;
        }
        return true;
    }

    private boolean inArea(OsmStore.Elem e, String area) {
        String[] p = area.split(",");
        double[] b = store.bounds(e);
        // A way matches when the box around its nodes overlaps the bbox, even if none of its
        // segments crosses it, as real Overpass needs.
        return b[0] <= Http.d(p[2]) && b[2] >= Http.d(p[0]) && b[1] <= Http.d(p[3]) && b[3] >= Http.d(p[1]);
    }
}
