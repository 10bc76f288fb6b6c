// Stands in for the map tile servers (tile.openstreetmap.org, basemap.at on maps.wien.gv.at, OpenTopoMap, Bing's
// ecn.tN.tiles.virtualearth.net quadkey tiles) and Bing's imagery metadata (dev.virtualearth.net): no renderer, a
// plain 256x256 tile in one colour per layer for any valid z/x/y or quadkey.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves a plain 256x256 tile with one colour per layer and a darker one-pixel border, where the
 * real tile servers return rendered map imagery; each colour and format pair is encoded once and
 * then served from the cache.
 */
final class Tiles implements Http.Service {

    private static final Pattern XYZ = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.(png|jpe?g)");
    private static final Pattern QUADKEY = Pattern.compile("/tiles/([arh])([0-3]+)\\.(jpe?g|png)");
    private final Map<String, byte[]> cache = new HashMap<>();

    @Override
    public synchronized Http.Response handle(Http.Request r) throws IOException {
        if (r.host.equals("dev.virtualearth.net")) return metadata(r);
        String format;
        int colour;
        Matcher q = QUADKEY.matcher(r.path);
        Matcher m = XYZ.matcher(r.path);
        if (r.host.endsWith("virtualearth.net") && q.matches()) {
            format = q.group(3);
            colour = q.group(1).equals("r") ? 0xf2efe9 : 0x4a6b3a;
        } else if (!r.host.endsWith("virtualearth.net") && m.matches()) {
            int z = Integer.parseInt(m.group(1));
            // basemap.at orders z/y/x, the others z/x/y
            long x = Long.parseLong(m.group(r.host.equals("maps.wien.gv.at") ? 3 : 2)), y = Long.parseLong(m.group(r.host.equals("maps.wien.gv.at") ? 2 : 3));
            if (z > 22 || x >= 1L << z || y >= 1L << z) return Http.text(404, "text/plain", "Tile not found");
            format = m.group(4);
            if (r.host.contains("opentopomap")) colour = 0xdde8c8;
            else if (r.path.contains("bmapoverlay")) colour = 0x00000000;
            else if (r.host.equals("maps.wien.gv.at")) colour = 0x6f7f55;
            else colour = 0xf2efe9;
        } else {
            return Http.text(404, "text/plain", "Tile not found");
        }
        String key = colour + format;
        if (!cache.containsKey(key)) {
            boolean png = format.equals("png");
            BufferedImage img = new BufferedImage(256, 256, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            if (colour != 0) {
                g.setColor(new Color(colour));
                g.fillRect(0, 0, 256, 256);
                g.setColor(new Color(colour).darker());
                g.drawRect(0, 0, 255, 255);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, png ? "png" : "jpeg", out);
            cache.put(key, out.toByteArray());
        }
        return new Http.Response(200, format.equals("png") ? "image/png" : "image/jpeg", cache.get(key));
    }

    /** Bing Maps REST imagery metadata, as osmdroid's BingMapTileSource reads it. */
    private static Http.Response metadata(Http.Request r) {
        Matcher m = Pattern.compile("/REST/[vV]1/Imagery/Metadata/(\\w+)").matcher(r.path);
        if (!m.matches()) return Http.json(404, "{\"statusCode\":404,\"statusDescription\":\"Not Found\",\"resourceSets\":[]}");
        // Any non-empty key is accepted here, whereas the Bing Maps service checks that the key is
        // valid.
        if (r.param("key") == null || r.param("key").isEmpty()) {
            return Http.json(401, "{\"authenticationResultCode\":\"InvalidCredentials\",\"statusCode\":401,\"statusDescription\":\"Unauthorized\",\"resourceSets\":[]}");
        }
        String style = m.group(1);
        String prefix = null;
        if (style.equals("Aerial")) prefix = "a";
        else if (style.equals("AerialWithLabels")) prefix = "h";
        else if (style.equals("Road")) prefix = "r";
        if (prefix == null) return Http.json(400, "{\"statusCode\":400,\"statusDescription\":\"Bad Request\",\"errorDetails\":[\"Imagery set " + style + " is not supported.\"],\"resourceSets\":[]}");
        String scheme = "https".equals(r.param("uriScheme")) ? "https" : "http";
        return Http.json(200, "{\"authenticationResultCode\":\"ValidCredentials\",\"brandLogoUri\":\"" + scheme
                + "://dev.virtualearth.net/Branding/logo_powered_by.png\",\"copyright\":\"Copyright © 2026 Microsoft and its suppliers.\","
                + "\"resourceSets\":[{\"estimatedTotal\":1,\"resources\":[{\"__type\":\"ImageryMetadata:http://schemas.microsoft.com/search/local/ws/rest/v1\","
                + "\"imageHeight\":256,\"imageWidth\":256,\"imageUrl\":\"" + scheme + "://ecn.{subdomain}.tiles.virtualearth.net/tiles/"
                + prefix + "{quadkey}.jpeg?g=1&mkt={culture}\",\"imageUrlSubdomains\":[\"t0\",\"t1\",\"t2\",\"t3\"],\"vintageEnd\":null,"
                + "\"vintageStart\":null,\"zoomMax\":" + (style.equals("Road") ? 21 : 20) + ",\"zoomMin\":1}]}],\"statusCode\":200,"
                + "\"statusDescription\":\"OK\",\"traceId\":\"standin\"}");
    }
}
