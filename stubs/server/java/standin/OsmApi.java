// Stands in for www.openstreetmap.org: the OSM API 0.6 (node/way read, changeset create/close, node create, modify
// and delete with version checks, writes only with an OAuth access token it issued) and its OAuth 1.0a sign-in
// (request_token, authorize, access_token; token bookkeeping only, signatures are not checked).
package standin;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class OsmApi implements Http.Service {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern API = Pattern.compile("/api/0\\.6/(node|way|changeset)/(create|\\d+)(/close)?");
    /** The account that signs in through the stand-in. */
    private static final String USER = "Feuerwehr Teststadt";
    private static final long UID = 4711;

    private final OsmStore store;
    private final SecureRandom random = new SecureRandom();
    /** request token -> {secret, callback, verifier or null} */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    /** access token -> secret */
    private final Map<String, String> accessTokens = new HashMap<>();

    OsmApi(OsmStore store) {
        this.store = store;
    }

    @Override
    public synchronized Http.Response handle(Http.Request r) throws Exception {
        if (r.path.startsWith("/oauth/")) return oauth(r);
        Matcher m = API.matcher(r.path);
        if (!m.matches()) return Http.text(404, "text/plain", "Not found");
        String type = m.group(1), id = m.group(2);
        if (r.method.equals("GET")) {
            OsmStore.Elem e = null;
            if (!id.equals("create")) e = (type.equals("node") ? store.nodes : store.ways).get(Long.parseLong(id));
            // Reading a changeset gives 404 here, while the real API 0.6 answers a GET of a
            // changeset id with that changeset's XML.
            if (e == null || type.equals("changeset")) return Http.text(404, "text/plain", "");
            if (!e.visible) return Http.text(410, "text/plain", "");
            return Http.text(200, "application/xml", store.xml(e));
        }
        String token = oauthParams(r).get("oauth_token");
        if (token == null || !accessTokens.containsKey(token)) {
            return Http.text(401, "text/plain", "Couldn't authenticate you");
        }
        if (type.equals("changeset")) {
            if (id.equals("create") && r.method.equals("PUT")) {
                // The request body with the changeset's tags is not read, so the new changeset
                // keeps none of them.
                long cs = store.nextChangeset++;
                store.changesets.put(cs, true);
                return Http.text(200, "text/plain", Long.toString(cs));
            }
            Boolean open = store.changesets.get(id.equals("create") ? -1L : Long.parseLong(id));
            if (m.group(3) == null || !r.method.equals("PUT")) return Http.text(405, "text/plain", "Only PUT create and close");
            if (open == null) return Http.text(404, "text/plain", "The changeset " + id + " was not found.");
            if (!open) return Http.text(409, "text/plain", "The changeset " + id + " was closed at " + OsmStore.now() + ".");
            store.changesets.put(Long.parseLong(id), false);
            return Http.text(200, "text/plain", "");
        }
        if (!type.equals("node") || m.group(3) != null) return Http.text(405, "text/plain", "Only nodes can be written here");

        OsmStore.Elem sent = null;
        if (r.body.length > 0) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(r.body)).getElementsByTagName("node");
            if (list.getLength() > 0) sent = OsmStore.read((Element) list.item(0));
        }
        if (sent == null) return Http.text(400, "text/plain", "Cannot parse valid node from xml string.");
        Boolean open = store.changesets.get(sent.changeset);
        if (open == null || !open) {
            return Http.text(409, "text/plain", "The changeset " + sent.changeset + " was closed or does not exist.");
        }
        if (id.equals("create")) {
            if (!r.method.equals("PUT")) return Http.text(405, "text/plain", "Only PUT");
            sent.id = store.nextNode++;
            sent.version = 1;
            store.nodes.put(sent.id, stamp(sent));
            return Http.text(200, "text/plain", Long.toString(sent.id));
        }
        // The id inside the sent node is not compared with the id in the URL, a mismatch the real
        // API rejects with 400.
        OsmStore.Elem node = store.nodes.get(Long.parseLong(id));
        if (node == null) return Http.text(404, "text/plain", "");
        if (!node.visible) return Http.text(410, "text/plain", "The node with the id " + id + " has already been deleted");
        if (sent.version != node.version) {
            return Http.text(409, "text/plain", "Version mismatch: Provided " + sent.version + ", server had: "
                    + node.version + " of Node " + id);
        }
        if (r.method.equals("DELETE")) {
            for (OsmStore.Elem way : store.ways.values()) {
                if (way.visible && way.nodes.contains(node.id)) {
                    return Http.text(412, "text/plain", "Node " + id + " is still used by ways " + way.id + ".");
                }
            }
            node.visible = false;
            node.tags.clear();
        } else if (r.method.equals("PUT")) {
            node.lat = sent.lat;
            node.lon = sent.lon;
            node.tags.clear();
            node.tags.putAll(sent.tags);
        } else {
            return Http.text(405, "text/plain", "Only PUT and DELETE");
        }
        node.version++;
        node.changeset = sent.changeset;
        stamp(node);
        return Http.text(200, "text/plain", Integer.toString(node.version));
    }

    private static OsmStore.Elem stamp(OsmStore.Elem e) {
        e.user = USER;
        e.uid = UID;
        e.timestamp = OsmStore.now();
        return e;
    }

    private Http.Response oauth(Http.Request r) {
        Map<String, String> p = oauthParams(r);
        switch (r.path) {
            case "/oauth/request_token": {
                if (p.get("oauth_consumer_key") == null) {
                    return Http.text(401, "text/plain", "Invalid consumer application");
                }
                String token = secret(), secret = secret();
                requestTokens.put(token, new String[]{secret, p.get("oauth_callback"), null});
                return Http.text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
                        + "&oauth_callback_confirmed=true");
            }
            case "/oauth/authorize": {
                String token = p.get("oauth_token");
                String[] request = token == null ? null : requestTokens.get(token);
                if (request == null) return Http.text(404, "text/html", "<html><body>Das Token ist ungültig.</body></html>");
                // Refused: the user denies access, so the callback comes without a verifier.
                boolean refused = Boolean.getBoolean("standin.refuseSignIn");
                request[2] = refused ? null : secret();
                // The user goes straight on to the callback, with no sign-in or consent page first
                // as on the real site.
                String location = request[1] + "?oauth_token=" + token + (refused ? "" : "&oauth_verifier=" + request[2]);
                return Http.text(302, "text/html", "<html><body>Weiter zu <a href=\"" + Http.xml(location) + "\">der App</a></body></html>")
                        .header("Location", location);
            }
            case "/oauth/access_token": {
                String token = p.get("oauth_token");
                String[] request = token == null ? null : requestTokens.get(token);
                if (request == null || request[2] == null || !request[2].equals(p.get("oauth_verifier"))) {
                    return Http.text(401, "text/plain", "Invalid OAuth Request");
                }
                requestTokens.remove(token);
                String access = secret(), secret = secret();
                accessTokens.put(access, secret);
                return Http.text(200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret);
            }
            default:
                return Http.text(404, "text/plain", "Not found");
        }
    }

    /** OAuth parameters from the Authorization header, the query and a form body. */
    private static Map<String, String> oauthParams(Http.Request r) {
        Map<String, String> p = new HashMap<>(r.params);
        String auth = r.header("authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(auth);
            while (m.find()) p.put(m.group(1), Http.decode(m.group(2)));
        }
        return p;
    }

    private String secret() {
        StringBuilder b = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 32; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }
}
