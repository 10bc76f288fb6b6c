// Starts the stand-ins for the outside services the app calls: one HTTP server on 127.0.0.1:80 and one HTTPS
// server on 127.0.0.1:443 (keystore from -Dstandin.keystore), both routing each request by its Host header.
// (Own small HTTP/1.1 server: com.sun.net.httpserver answers 400 to the raw '|' in the Elevation API's path.)
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

    private static final Map<String, Http.Service> routes = new HashMap<>();
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });

    private StandIns() {
    }

    /** Starts both servers once per JVM (the mark is a system property, as Robolectric may load this class twice). */
    public static synchronized void start() {
        if (System.getProperty("standin.started") != null) return;
        try {
            OsmStore store = new OsmStore(Http.data("osm.xml"));
            route(new OsmApi(store), "www.openstreetmap.org", "api.openstreetmap.org");
            route(new Overpass(store), "overpass-api.de");
            Nominatim nominatim = new Nominatim();
            route(nominatim, "nominatim.openstreetmap.org");
            route(new Osrm(nominatim), "router.project-osrm.org");
            route(new Elevation(), "maps.googleapis.com");
            Weather weather = new Weather();
            route(weather, "api.openweathermap.org");
            route(new Uwz(weather), "www.uwz.at");
            route(new Flickr(), "api.flickr.com", "up.flickr.com", "live.staticflickr.com");
            route(new Wastl(), "infoscreen.florian10.info");
            route(new Tiles(), "tile.openstreetmap.org", "a.tile.openstreetmap.org", "b.tile.openstreetmap.org",
                    "c.tile.openstreetmap.org", "maps.wien.gv.at", "a.tile.opentopomap.org", "b.tile.opentopomap.org",
                    "c.tile.opentopomap.org", "dev.virtualearth.net", "ecn.t0.tiles.virtualearth.net",
                    "ecn.t1.tiles.virtualearth.net", "ecn.t2.tiles.virtualearth.net", "ecn.t3.tiles.virtualearth.net");

            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);

            listen(new ServerSocket(), Integer.getInteger("standin.http.port", 80));
            listen(tls.getServerSocketFactory().createServerSocket(), Integer.getInteger("standin.https.port", 443));
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins could not start", e);
        }
        System.setProperty("standin.started", "true");
    }

    /** "Sign-in refused": the OAuth authorize page denies access (callback without a verifier) while this is on. */
    public static void refuseSignIn(boolean refuse) {
        System.setProperty("standin.refuseSignIn", Boolean.toString(refuse));
    }

    /** Elevation requests left before OVER_QUERY_LIMIT; a negative number means no limit (the default). */
    public static void elevationQuota(int left) {
        System.setProperty("standin.elevationQuota", Integer.toString(left));
    }

    private static void route(Http.Service service, String... hosts) {
        for (String host : hosts) routes.put(host, service);
    }

    private static void listen(ServerSocket server, int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        pool.execute(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> connection(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void connection(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                Map<String, String> headers = new LinkedHashMap<>();
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int c = h.indexOf(':');
                    if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                String method = line.substring(0, line.indexOf(' '));
                String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
                Http.Request request = new Http.Request(method, target, headers, body(in, headers));
                Http.Response response = answer(request);
                StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ')
                        .append(reason(response.status)).append("\r\nContent-Type: ").append(response.type)
                        .append("\r\nContent-Length: ").append(response.body.length).append("\r\n");
                for (Map.Entry<String, String> h : response.headers.entrySet()) {
                    head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
                }
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                if (!method.equals("HEAD")) out.write(response.body);
                out.flush();
                if ("close".equalsIgnoreCase(headers.get("connection"))) return;
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no HTTP
        }
    }

    private static Http.Response answer(Http.Request request) {
        Http.Service service = routes.get(request.host);
        Http.Response response;
        try {
            response = service == null ? Http.text(404, "text/plain", "No stand-in for " + request.host)
                    : service.handle(request);
        } catch (Exception e) {
            response = Http.text(500, "text/plain", e.toString());
        }
        if (Boolean.getBoolean("standin.log")) {
            System.out.println("standin: " + request.method + " " + request.host + request.path + " -> " + response.status);
        }
        return response;
    }

    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                copy(in, body, size);
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // trailer lines
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while (count > 0 && (n = in.read(buf, 0, Math.min(count, buf.length))) > 0) {
            out.write(buf, 0, n);
            count -= n;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return line.size() == 0 ? null : line.toString("UTF-8");
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 412: return "Precondition Failed";
            default: return "Internal Server Error";
        }
    }
}
