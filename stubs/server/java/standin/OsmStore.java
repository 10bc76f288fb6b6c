// The OpenStreetMap database behind the Overpass API and OSM API 0.6 stand-ins: nodes and ways with tags, loaded
// from stubs/data/osm.xml into memory and changed by uploads.
package standin;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class OsmStore {

    static final class Elem {
        String type;
        long id, changeset, uid;
        int version = 1;
        boolean visible = true;
        String user, timestamp;
        double lat, lon;
        final List<Long> nodes = new ArrayList<>();
        final Map<String, String> tags = new LinkedHashMap<>();
    }

    final Map<Long, Elem> nodes = new TreeMap<>(), ways = new TreeMap<>();
    /** changeset id -> open */
    final Map<Long, Boolean> changesets = new HashMap<>();
    long nextNode, nextChangeset;

    OsmStore(File file) throws Exception {
        org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // Only node and way elements are loaded, so relations in the file are dropped and the
        // store can hold none, unlike the OSM database.
        for (String type : new String[]{"node", "way"}) {
            NodeList list = doc.getElementsByTagName(type);
            for (int i = 0; i < list.getLength(); i++) {
                Elem e = read((Element) list.item(i));
                (type.equals("node") ? nodes : ways).put(e.id, e);
                nextNode = Math.max(nextNode, e.id);
                nextChangeset = Math.max(nextChangeset, e.changeset);
            }
        }
        nextNode++;
        nextChangeset++;
    }

    /** An element from OSM XML: attributes, tags and way node references. */
    static Elem read(Element x) {
        Elem e = new Elem();
        e.type = x.getTagName();
        e.id = x.getAttribute("id").isEmpty() ? 0 : Long.parseLong(x.getAttribute("id"));
        if (!x.getAttribute("version").isEmpty()) e.version = Integer.parseInt(x.getAttribute("version"));
        if (!x.getAttribute("changeset").isEmpty()) e.changeset = Long.parseLong(x.getAttribute("changeset"));
        if (!x.getAttribute("uid").isEmpty()) e.uid = Long.parseLong(x.getAttribute("uid"));
        e.visible = !x.getAttribute("visible").equals("false");
        e.user = x.getAttribute("user");
        e.timestamp = x.getAttribute("timestamp");
        if (!x.getAttribute("lat").isEmpty()) e.lat = Double.parseDouble(x.getAttribute("lat"));
        if (!x.getAttribute("lon").isEmpty()) e.lon = Double.parseDouble(x.getAttribute("lon"));
        NodeList tags = x.getElementsByTagName("tag");
        for (int i = 0; i < tags.getLength(); i++) {
            Element t = (Element) tags.item(i);
            e.tags.put(t.getAttribute("k"), t.getAttribute("v"));
        }
        NodeList refs = x.getElementsByTagName("nd");
        for (int i = 0; i < refs.getLength(); i++) {
            e.nodes.add(Long.parseLong(((Element) refs.item(i)).getAttribute("ref")));
        }
        return e;
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** {south, west, north, east} of a way's nodes, or of a node itself. */
    synchronized double[] bounds(Elem e) {
        if (e.type.equals("node")) return new double[]{e.lat, e.lon, e.lat, e.lon};
        double[] b = {90, 180, -90, -180};
        for (long ref : e.nodes) {
            Elem n = nodes.get(ref);
            if (n == null) continue;
            b[0] = Math.min(b[0], n.lat);
            b[1] = Math.min(b[1], n.lon);
            b[2] = Math.max(b[2], n.lat);
            b[3] = Math.max(b[3], n.lon);
        }
        return b;
    }

    /** The element as an OSM API 0.6 document. */
    synchronized String xml(Elem e) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"OSM API stand-in\">\n <")
                .append(e.type).append(" id=\"").append(e.id).append("\" visible=\"").append(e.visible)
                .append("\" version=\"").append(e.version).append("\" changeset=\"").append(e.changeset)
                .append("\" timestamp=\"").append(e.timestamp).append("\" user=\"").append(Http.xml(e.user))
                .append("\" uid=\"").append(e.uid).append('"');
        if (e.type.equals("node")) b.append(" lat=\"").append(e.lat).append("\" lon=\"").append(e.lon).append('"');
        b.append(">\n");
        for (long ref : e.nodes) b.append("  <nd ref=\"").append(ref).append("\"/>\n");
        for (Map.Entry<String, String> t : e.tags.entrySet()) {
            b.append("  <tag k=\"").append(Http.xml(t.getKey())).append("\" v=\"").append(Http.xml(t.getValue())).append("\"/>\n");
        }
        return b.append(" </").append(e.type).append(">\n</osm>\n").toString();
    }
}
