// Stands in for Flickr: the public feed by tags (api.flickr.com/services/feeds/photos_public.gne, jsonFlickrFeed),
// the REST methods flickr.photos.getSizes (jsonFlickrApi) and flickr.photos.delete (XML or jsonFlickrApi), the
// upload API (up.flickr.com/services/upload/, multipart) and the image host live.staticflickr.com; photos from
// stubs/data/flickr.csv plus uploads, images generated in each photo's colour unless uploaded.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Flickr implements Http.Service {

    static final class Photo {
        String id, secret, server, owner, tags, title, description, taken, published;
        Color colour;
        byte[] upload;
    }

    private static final Pattern IMAGE = Pattern.compile("/(\\w+)/(\\d+)_(\\w+?)(?:_([stmb]))?\\.(jpg|png)");
    /** label, file suffix, width (4:3, the square one 1:1), page suffix */
    private static final String[][] SIZES = {{"Square", "_s", "75", "sq"}, {"Small", "_m", "240", "s"}, {"Medium", "", "500", "m"},
            {"Large", "_b", "1024", "l"}};

    private final List<Photo> photos = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId;

    Flickr() throws IOException {
        for (String[] row : Http.csv("flickr.csv")) {
            Photo p = new Photo();
            p.id = row[0].trim();
            p.secret = row[1].trim();
            p.server = row[2].trim();
            p.owner = row[3].trim();
            p.tags = row[4].trim();
            p.title = row[5].trim();
            p.description = row[6].trim();
            p.taken = row[7].trim();
            p.published = row[8].trim();
            p.colour = new Color(Integer.parseInt(row[9].trim(), 16));
            photos.add(p);
            nextId = Math.max(nextId, Long.parseLong(p.id) + 1);
        }
    }

    @Override
    public synchronized Http.Response handle(Http.Request r) throws IOException {
        if (r.host.equals("live.staticflickr.com")) return image(r);
        if (r.host.equals("up.flickr.com")) return upload(r);
        if (r.path.equals("/services/feeds/photos_public.gne")) return feed(r);
        if (!r.path.equals("/services/rest/") && !r.path.equals("/services/rest")) return Http.text(404, "text/html", "Not found");
        String method = r.param("method") == null ? "" : r.param("method");
        boolean json = "json".equals(r.param("format"));
        String auth = r.header("authorization") == null ? "" : r.header("authorization");
        if ((r.param("api_key") == null || r.param("api_key").isEmpty()) && !auth.contains("oauth_consumer_key=\"")) {
            return fail(r, json, 100, "Invalid API Key (Key not found)");
        }
        Photo photo = find(r.param("photo_id"));
        if (method.equals("flickr.photos.getSizes") || method.equals("flickr.photos.delete")) {
            if (photo == null) return fail(r, json, 1, "Photo \"" + r.param("photo_id") + "\" not found (invalid ID)");
            if (method.equals("flickr.photos.delete")) {
                photos.remove(photo);
                return api(r, json, "");
            }
            StringBuilder j = new StringBuilder();
            for (String[] s : SIZES) {
                int w = Integer.parseInt(s[2]), h = s[0].equals("Square") ? w : w * 3 / 4;
                String source = "https://live.staticflickr.com/" + photo.server + "/" + photo.id + "_" + photo.secret + s[1] + ".jpg";
                String url = "https://www.flickr.com/photos/" + photo.owner + "/" + photo.id + "/sizes/" + s[3] + "/";
                j.append(j.length() == 0 ? "" : ",").append("{\"label\":\"").append(s[0]).append("\",\"width\":").append(w)
                        .append(",\"height\":").append(h).append(",\"source\":").append(Http.q(source)).append(",\"url\":")
                        .append(Http.q(url)).append(",\"media\":\"photo\"}");
            }
            return api(r, true, "\"sizes\":{\"canblog\":0,\"canprint\":0,\"candownload\":1,\"size\":[" + j + "]},");
        }
        return fail(r, json, 112, "Method \"" + method + "\" not found");
    }

    private Http.Response feed(Http.Request r) {
        String tagParam = r.param("tags") == null ? "" : r.param("tags").toLowerCase(Locale.ROOT);
        List<String> wanted = new ArrayList<>();
        for (String t : tagParam.split(",")) if (!t.trim().isEmpty()) wanted.add(t.trim());
        List<Photo> hits = new ArrayList<>();
        for (Photo p : photos) {
            List<String> have = Arrays.asList(p.tags.toLowerCase(Locale.ROOT).split("\\s+"));
            if (have.containsAll(wanted)) hits.add(p);
        }
        hits.sort((a, b) -> b.published.compareTo(a.published));
        StringBuilder items = new StringBuilder();
        for (Photo p : hits.subList(0, Math.min(20, hits.size()))) {
            String link = "https://www.flickr.com/photos/" + p.owner + "/" + p.id + "/";
            String media = "https://live.staticflickr.com/" + p.server + "/" + p.id + "_" + p.secret + "_m.jpg";
            String description = " <p><a href=\"https://www.flickr.com/people/" + p.owner + "/\">" + p.owner
                    + "</a> posted a photo:</p> <p><a href=\"" + link + "\" title=\"" + Http.xml(p.title) + "\"><img src=\""
                    + media + "\" width=\"240\" height=\"180\" alt=\"" + Http.xml(p.title) + "\" /></a></p> <p>"
                    + Http.xml(p.description) + "</p>";
            items.append(items.length() == 0 ? "" : ",").append("\n\t   {\n\t\t\t\"title\": ").append(Http.q(p.title))
                    .append(",\n\t\t\t\"link\": ").append(Http.q(link)).append(",\n\t\t\t\"media\": {\"m\":").append(Http.q(media))
                    .append("},\n\t\t\t\"date_taken\": ").append(Http.q(p.taken)).append(",\n\t\t\t\"description\": ")
                    .append(Http.q(description)).append(",\n\t\t\t\"published\": ").append(Http.q(p.published))
                    .append(",\n\t\t\t\"author\": ").append(Http.q("nobody@flickr.com (\"" + p.owner + "\")"))
                    .append(",\n\t\t\t\"author_id\": ").append(Http.q(p.owner)).append(",\n\t\t\t\"tags\": ")
                    .append(Http.q(p.tags.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9\\s]", ""))).append("\n\t   }");
        }
        String body = "{\n\t\t\"title\": " + Http.q(tagParam.isEmpty() ? "Uploads from everyone" : "Recent Uploads tagged " + tagParam)
                + ",\n\t\t\"link\": " + Http.q("https://www.flickr.com/photos/tags/" + tagParam + "/")
                + ",\n\t\t\"description\": \"\",\n\t\t\"modified\": " + Http.q(hits.isEmpty() ? now() : hits.get(0).published)
                + ",\n\t\t\"generator\": \"https://www.flickr.com\",\n\t\t\"items\": [" + items + "\n        ]\n}";
        boolean wrap = !"1".equals(r.param("nojsoncallback"));
        return Http.text(200, "application/javascript", wrap ? "jsonFlickrFeed(" + body + ")" : body);
    }

    private Http.Response upload(Http.Request r) throws IOException {
        if (!r.path.startsWith("/services/upload")) return Http.text(404, "text/html", "Not found");
        Map<String, byte[]> parts = multipart(r);
        byte[] photo = parts.get("photo");
        if (photo == null || photo.length == 0) return uploaded("<err code=\"2\" msg=\"No photo specified\" />", "fail");
        if (ImageIO.read(new ByteArrayInputStream(photo)) == null) {
            return uploaded("<err code=\"4\" msg=\"Filetype was not recognised\" />", "fail");
        }
        Photo p = new Photo();
        p.id = Long.toString(nextId++);
        p.secret = Long.toHexString(random.nextLong() & 0xffffffffffL);
        p.server = "65535";
        p.owner = "fireyak_upload";
        p.tags = field(parts, "tags").replace("\"", "");
        p.title = field(parts, "title");
        p.description = field(parts, "description");
        p.taken = now();
        p.published = now();
        p.upload = photo;
        photos.add(p);
        return uploaded("<photoid>" + p.id + "</photoid>", "ok");
    }

    private Http.Response image(Http.Request r) throws IOException {
        Matcher m = IMAGE.matcher(r.path);
        Photo p = m.matches() ? find(m.group(2)) : null;
        if (p == null || !p.secret.equals(m.group(3))) return Http.text(404, "text/html", "Not found");
        if (p.upload != null) return new Http.Response(200, p.upload[0] == (byte) 0x89 ? "image/png" : "image/jpeg", p.upload);
        String size = m.group(4) == null ? "" : m.group(4);
        int w;
        if (size.equals("s")) w = 75;
        else if (size.equals("t")) w = 100;
        else if (size.equals("m")) w = 240;
        else if (size.equals("b")) w = 1024;
        else w = 500;
        BufferedImage img = new BufferedImage(w, size.equals("s") ? w : w * 3 / 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(p.colour);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, m.group(5).equals("png") ? "png" : "jpeg", out);
        return new Http.Response(200, m.group(5).equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }

    private Photo find(String id) {
        for (Photo p : photos) if (p.id.equals(id)) return p;
        return null;
    }

    private static Http.Response api(Http.Request r, boolean json, String jsonBody) {
        if (!json) return Http.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n\n</rsp>\n");
        String body = "{" + jsonBody + "\"stat\":\"ok\"}";
        return Http.text(200, "application/json", "1".equals(r.param("nojsoncallback")) ? body : "jsonFlickrApi(" + body + ")");
    }

    private static Http.Response fail(Http.Request r, boolean json, int code, String message) {
        if (!json) {
            return Http.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">\n\t<err code=\""
                    + code + "\" msg=\"" + Http.xml(message) + "\" />\n</rsp>\n");
        }
        String body = "{\"stat\":\"fail\",\"code\":" + code + ",\"message\":" + Http.q(message) + "}";
        return Http.text(200, "application/json", "1".equals(r.param("nojsoncallback")) ? body : "jsonFlickrApi(" + body + ")");
    }

    private static Http.Response uploaded(String inner, String stat) {
        return Http.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"" + stat + "\">\n" + inner + "\n</rsp>\n");
    }

    private static String field(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8).trim() : "";
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(Http.Request r) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = r.header("content-type");
        if (type == null || !type.contains("boundary=")) return parts;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find()) continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
