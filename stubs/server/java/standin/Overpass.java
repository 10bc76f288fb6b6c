// Stands in for the Overpass API (overpass-api.de/api/interpreter): answers [out:json] Overpass QL queries made of
// node/way/nwr statements with tag filters and a bbox, around or id filter, and an "out" with verbosity, center and
// limit, from the OsmStore.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Overpass implements Http.Service {

    private static final Pattern STATEMENT = Pattern.compile("\\b(node|way|nwr)\\s*((?:\\[[^\\]]*\\]\\s*)*)((?:\\([^)]*\\)\\s*)*);");
    private static final Pattern FILTER = Pattern.compile("\\[\\s*(!?)\\s*\"?([^\"=!~\\]]+?)\"?\\s*(?:(=|!=|~)\\s*\"?([^\"\\]]*)\"?)?\\s*\\]");
    private static final Pattern AREA = Pattern.compile("\\(([^)]*)\\)");
    private static final Pattern OUT = Pattern.compile("(?:^|;)\\s*out\\b([^;]*)");
    private static final Pattern GLOBAL_BBOX = Pattern.compile("\\[bbox:([^\\]]+)\\]");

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
        Matcher global = GLOBAL_BBOX.matcher(data);
        String globalBox = global.find() ? global.group(1) : null;
        List<OsmStore.Elem> found = new ArrayList<>();
        Matcher m = STATEMENT.matcher(data);
        boolean any = false;
        synchronized (store) {
            while (m.find()) {
                any = true;
                String type = m.group(1);
                List<OsmStore.Elem> candidates = new ArrayList<>();
                if (!type.equals("way")) candidates.addAll(store.nodes.values());
                if (!type.equals("node")) candidates.addAll(store.ways.values());
                for (OsmStore.Elem e : candidates) {
                    if (e.visible && !found.contains(e) && tagsMatch(e, m.group(2)) && areaMatches(e, m.group(3), globalBox)) {
                        found.add(e);
                    }
                }
            }
            if (!any) return Http.text(400, "text/plain", "Error: no node/way statement found in: " + data);
            found.sort((a, b) -> a.type.equals(b.type) ? Long.compare(a.id, b.id) : a.type.equals("node") ? -1 : 1);

            int limit = Integer.MAX_VALUE;
            boolean center = false, ids = false, tagsOnly = false, meta = false;
            Matcher out = OUT.matcher(data);
            if (out.find()) {
                for (String word : out.group(1).trim().split("\\s+")) {
                    if (word.matches("\\d+")) limit = Integer.parseInt(word);
                    center |= word.equals("center");
                    ids |= word.equals("ids") || word.equals("skel");
                    tagsOnly |= word.equals("tags");
                    meta |= word.equals("meta");
                }
            }
            StringBuilder b = new StringBuilder("{\n  \"version\": 0.6,\n  \"generator\": \"Overpass API stand-in\",\n")
                    .append("  \"osm3s\": {\"timestamp_osm_base\": \"").append(OsmStore.now())
                    .append("\", \"copyright\": \"The data included in this document is from www.openstreetmap.org. The data is made available under ODbL.\"},\n  \"elements\": [");
            for (int i = 0; i < Math.min(limit, found.size()); i++) {
                OsmStore.Elem e = found.get(i);
                b.append(i == 0 ? "\n" : ",\n").append("    {\"type\": \"").append(e.type).append("\", \"id\": ").append(e.id);
                if (!tagsOnly && e.type.equals("node")) b.append(", \"lat\": ").append(e.lat).append(", \"lon\": ").append(e.lon);
                if (meta) {
                    b.append(", \"timestamp\": ").append(Http.q(e.timestamp)).append(", \"version\": ").append(e.version)
                            .append(", \"changeset\": ").append(e.changeset).append(", \"user\": ").append(Http.q(e.user))
                            .append(", \"uid\": ").append(e.uid);
                }
                if (center && e.type.equals("way")) {
                    double[] bb = store.bounds(e);
                    b.append(", \"center\": {\"lat\": ").append((bb[0] + bb[2]) / 2).append(", \"lon\": ").append((bb[1] + bb[3]) / 2).append('}');
                }
                if (!tagsOnly && e.type.equals("way")) b.append(", \"nodes\": ").append(e.nodes.toString().replace(" ", ""));
                if (!ids && !e.tags.isEmpty()) {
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
        Matcher f = FILTER.matcher(filters);
        while (f.find()) {
            String value = e.tags.get(f.group(2).trim());
            String op = f.group(3);
            boolean ok;
            if (op == null) ok = value != null;
            else if (op.equals("=")) ok = f.group(4).equals(value);
            else if (op.equals("!=")) ok = !f.group(4).equals(value);
            else ok = value != null && Pattern.compile(f.group(4)).matcher(value).find();
            if (ok == f.group(1).equals("!")) return false;
        }
        return true;
    }

    private boolean areaMatches(OsmStore.Elem e, String areas, String globalBox) {
        Matcher a = AREA.matcher(areas);
        boolean any = false;
        while (a.find()) {
            any = true;
            if (!inArea(e, a.group(1))) return false;
        }
        return any || globalBox == null || inArea(e, globalBox);
    }

    private boolean inArea(OsmStore.Elem e, String area) {
        String[] p = area.replace("around:", "").split(",");
        if (area.trim().startsWith("around:")) {
            double radius = Http.d(p[0]), lat = Http.d(p[1]), lon = Http.d(p[2]);
            Collection<OsmStore.Elem> points = new ArrayList<>();
            if (e.type.equals("node")) points.add(e);
            for (long ref : e.nodes) if (store.nodes.containsKey(ref)) points.add(store.nodes.get(ref));
            for (OsmStore.Elem n : points) if (Http.dist(lat, lon, n.lat, n.lon) <= radius) return true;
            return false;
        }
        if (p.length == 1) return Long.parseLong(p[0].trim()) == e.id;
        double[] b = store.bounds(e);
        return b[0] <= Http.d(p[2]) && b[2] >= Http.d(p[0]) && b[1] <= Http.d(p[3]) && b[3] >= Http.d(p[1]);
    }
}
