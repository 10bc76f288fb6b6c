/*
 * Publishes the add-point form, passed as intent extras, to OpenStreetMap and then handles its
 * Flickr image. onCreate keeps the extras in static fields and either uses stored OAuth tokens at
 * once or starts RequestToken; the browser callback returns through onNewIntent, which hands the
 * verifier to ReceiveToken. uploadToOsm opens a changeset, creates, updates or deletes the node,
 * closes the changeset, then deletes or uploads the image and finishes with one toast. All HTTP
 * goes through request, signed by the given consumer.
 */
package at.jst.fireyak.addhydrant.uploader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.jst.fireyak.R;
import at.jst.fireyak.helper.Network.CheckConnection;

import com.arasthel.asyncjob.AsyncJob;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Sends the form of AddWaterPoi to OpenStreetMap: signs in with OAuth 1.0a (once, the tokens are
 * stored), then creates, modifies or deletes the node in its own changeset. A picked image goes to
 * Flickr tagged osm:node=<id>; a ticked image is deleted there.
 */
public class UploadActivity extends Activity {

    private static final String TAG = "UploadActivity";
    private static final String OSM_API = "http://www.openstreetmap.org/api/0.6/";

    /** Kept while the browser signs in; the callback comes back as a new intent. */
    static DefaultOAuthConsumer consumer;
    static DefaultOAuthProvider provider;
    /**
     * Holds the form extras; uploadToOsm, formTags and nodeXml read every value from it.
     */
    static Bundle data;

    SharedPreferences preferences;
    CheckConnection networking = new CheckConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A launch that carries a URI is the sign-in callback, not a new upload, so it goes to
        // onNewIntent and keeps the data saved by the earlier launch.
        if (getIntent().getData() != null) {
            onNewIntent(getIntent());
            return;
        }
        data = getIntent().getExtras();
        consumer = new DefaultOAuthConsumer(getString(R.string.osm_consumer_key), getString(R.string.osm_consumer_secret));
        provider = new DefaultOAuthProvider("https://www.openstreetmap.org/oauth/request_token",
                "https://www.openstreetmap.org/oauth/access_token", "https://www.openstreetmap.org/oauth/authorize");
        // Stored tokens skip the browser sign-in, and the upload starts at once.
        String token = preferences.getString("KEY_OSM_OAUTH_TOKEN", null);
        if (token != null) {
            consumer.setTokenWithSecret(token, preferences.getString("KEY_OSM_OAUTH_SECRET", null));
            uploadToOsm();
        } else if (networking.isAvailable(this)) {
            new RequestToken(this, consumer, provider).execute();
        } else {
            finishWithToast(getString(R.string.error_network));
        }
    }

    /** The sign-in callback, e.g. fireyak://token#?oauth_token=..&oauth_verifier=.. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // String.valueOf makes a missing URI the text "null", which holds no verifier and fails
        // the check; the first oauth_verifier value, up to & or #, is taken and URL-decoded.
        Matcher verifier = Pattern.compile("oauth_verifier=([^&#]+)").matcher(String.valueOf(intent.getData()));
        if (consumer != null && data != null && verifier.find()) {
            new ReceiveToken(this, consumer, provider, Uri.decode(verifier.group(1))).execute();
        } else {
            finishWithToast("Anmeldung bei OpenStreetMap fehlgeschlagen!");
        }
    }

    public void uploadToOsm() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // The message starts as the network error and is replaced only once the connection
                // check passes, so this path ends in a single toast.
                String message = getString(R.string.error_network);
                if (networking.isAvailable(UploadActivity.this)) {
                    String id = data.getString("id");
                    boolean delete = data.getBoolean("deletepoi");
                    String comment = "geändert";
                    // An id of "-365" is a point not yet in OSM: the changeset comment says added,
                    // and the delete flag plays no part in the node calls.
                    if ("-365".equals(id)) {
                        comment = "hinzugefügt";
                    } else if (delete) {
                        comment = "gelöscht";
                    }
                    try {
                        // The changeset id is the plain-text body of the create call; trim drops
                        // the newline that request appends.
                        String changeset = request(consumer, "PUT", OSM_API + "changeset/create", "text/xml",
                                ("<osm><changeset><tag k=\"created_by\" v=\"FireYak\"/><tag k=\"comment\" v=\"Wasserentnahmestelle "
                                        + comment + "\"/></changeset></osm>").getBytes("UTF-8")).trim();
                        Map<String, String> tags = new LinkedHashMap<>();
                        if ("-365".equals(id)) {
                            formTags(tags);
                            // node/create answers with the new id, which replaces "-365" so the
                            // Flickr tag later names the real node.
                            id = request(consumer, "PUT", OSM_API + "node/create", "text/xml", nodeXml(null, changeset, null, tags)).trim();
                        } else {
                            // The current version (and the tags the form doesn't know) come from the server.
                            Element node = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                    .parse(new InputSource(new StringReader(request(consumer, "GET", OSM_API + "node/" + id, null, null))))
                                    .getElementsByTagName("node").item(0);
                            // The server's current version goes into the update or delete, as the
                            // OSM API requires it to match.
                            String version = node.getAttribute("version");
                            if (delete) {
                                // For a delete the tags map is still empty, so the body carries
                                // only id, version, changeset and position.
                                request(consumer, "DELETE", OSM_API + "node/" + id, "text/xml", nodeXml(id, changeset, version, tags));
                            } else {
                                // Server tags are copied in first, and formTags then overrides or
                                // removes only the keys the form owns, so other tags survive the
                                // edit.
                                NodeList oldtags = node.getElementsByTagName("tag");
                                for (int i = 0; i < oldtags.getLength(); i++) {
                                    tags.put(((Element) oldtags.item(i)).getAttribute("k"), ((Element) oldtags.item(i)).getAttribute("v"));
                                }
                                formTags(tags);
                                request(consumer, "PUT", OSM_API + "node/" + id, "text/xml", nodeXml(id, changeset, version, tags));
                            }
                        }
                        // The changeset is closed only when every node call succeeded; any
                        // exception skips this and ends in the failure toast.
                        request(consumer, "PUT", OSM_API + "changeset/" + changeset + "/close", null, null);
                        message = delete ? "Wasserentnahmestelle gelöscht!" : "Wasserentnahmestelle gespeichert!";
                        // Image errors are caught separately: the OSM change still counts as
                        // saved, and the toast only gets a note appended.
                        try {
                            if (data.getBoolean("deleteImage") && data.getString("imageid") != null) {
                                deleteImage(data.getString("imageid"));
                            }
                            // A new image is uploaded only for a kept point, once the node has its
                            // final id.
                            if (!delete && data.getBoolean("newimage") && data.getString("imagepath") != null) {
                                uploadImage(id, data.getString("imagepath"));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Flickr: " + e);
                            message = message + " Bild konnte nicht übertragen werden.";
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "OSM upload: " + e);
                        message = "Übertragung zu OpenStreetMap fehlgeschlagen!";
                    }
                }
                final String finalMessage = message;
                // The toast and finish run on the main thread after the background work is done.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        finishWithToast(finalMessage);
                    }
                });
            }
        });
    }

    /** The form's values as OSM tags; "nothing_to_do" (no value) removes the tag. */
    void formTags(Map<String, String> tags) {
        // waterpoi indexes the emergency values: 0 fire_hydrant, 1 suction_point, 2 water_tank.
        // Only 0 counts as a hydrant, and an index outside 0 to 2 throws.
        int type = data.getInt("waterpoi");
        boolean hydrant = type == 0;
        String survey = data.getString("surveydate");
        // These three keys are always dropped, including any copied from the server, and none is
        // written back.
        tags.remove("fire_hydrant:flow_capacity");
        tags.remove("fire_hydrant:couplings");
        tags.remove("fire_hydrant:coupling_type");
        tags.put("emergency", new String[]{"fire_hydrant", "suction_point", "water_tank"}[type]);
        tag(tags, "ref", data.getString("ref"));
        tag(tags, "operator", data.getString("operator"));
        tag(tags, "name", data.getString("name"));
        tag(tags, "description", data.getString("description"));
        tag(tags, "fixme", data.getString("fixme"));
        // The survey date is kept only in yyyy-MM-dd form; anything else, e.g. an empty field,
        // removes survey:date.
        tag(tags, "survey:date", survey != null && survey.matches("\\d{4}-\\d{2}-\\d{2}") ? survey : null);
        String volume = null;
        // The volume comes from "volume" for a water tank and from "watervolume" for a hydrant; a
        // suction point has none, so its water_tank:volume is removed.
        if (type == 2) {
            volume = data.getString("volume");
        } else if (hydrant) {
            volume = data.getString("watervolume");
        }
        tag(tags, "water_tank:volume", volume);
        // hydranttype indexes pillar, underground, wall and pond. For non-hydrants every hydrant
        // tag gets null and is removed, e.g. turning a hydrant into a water tank strips them.
        tag(tags, "fire_hydrant:type", hydrant ? new String[]{"pillar", "underground", "wall", "pond"}[data.getInt("hydranttype")] : null);
        tag(tags, "fire_hydrant:position", hydrant ? data.getString("position") : null);
        tag(tags, "fire_hydrant:diameter", hydrant ? data.getString("diameter") : null);
        tag(tags, "fire_hydrant:pressure", hydrant ? data.getString("pressure") : null);
        tag(tags, "flow_rate", hydrant ? data.getString("flowcapazity") : null);
        tag(tags, "couplings:type", hydrant ? data.getString("couplingtype") : null);
        tag(tags, "couplings:diameters", hydrant ? data.getString("couplings") : null);
        tag(tags, "couplings", hydrant ? data.getString("couplingCount") : null);
        tag(tags, "pillar:type", hydrant ? data.getString("pillartype") : null);
        tag(tags, "water_source", hydrant ? data.getString("watersource") : null);
        tag(tags, "fire_hydrant:awwa_class", hydrant ? data.getString("awwaclass") : null);
    }

    static void tag(Map<String, String> tags, String key, String value) {
        // Null or any value starting with "nothing_to_do" deletes the key; an empty string is
        // still written.
        if (value == null || value.startsWith("nothing_to_do")) {
            tags.remove(key);
        } else {
            tags.put(key, value);
        }
    }

    byte[] nodeXml(String id, String changeset, String version, Map<String, String> tags) throws IOException {
        // Without an id the node gets no id or version attributes, as node/create expects; the
        // position always comes from latitude and longitude.
        StringBuilder xml = new StringBuilder("<osm><node changeset=\"" + changeset + "\"");
        if (id != null) {
            xml.append(" id=\"").append(id).append("\" version=\"").append(version).append("\"");
        }
        xml.append(" lat=\"").append(data.getDouble("latitude")).append("\" lon=\"").append(data.getDouble("longitude")).append("\">");
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            // Keys and values are HTML-encoded, so quotes and ampersands can't break the attribute
            // markup.
            xml.append("<tag k=\"").append(TextUtils.htmlEncode(tag.getKey())).append("\" v=\"").append(TextUtils.htmlEncode(tag.getValue())).append("\"/>");
        }
        return xml.append("</node></osm>").toString().getBytes("UTF-8");
    }

    /** Flickr signs with the app's consumer. */
    DefaultOAuthConsumer flickrConsumer() {
        return new DefaultOAuthConsumer(getString(R.string.flickr_consumer_key), getString(R.string.flickr_consumer_secret));
    }

    void uploadImage(String nodeid, String path) throws Exception {
        // The boundary carries the current time, so it is unlikely to appear inside the image
        // bytes.
        String boundary = "FireYak" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // There are two multipart parts, a tags field "osm:node=<id>" and the photo file under its
        // own name; the closing boundary follows the file bytes.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"tags\"\r\n\r\nosm:node=" + nodeid + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"" + new File(path).getName()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(path);
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        in.close();
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        String answer = request(flickrConsumer(), "POST", "https://up.flickr.com/services/upload/", "multipart/form-data; boundary=" + boundary, body.toByteArray());
        // Success is judged by stat="ok" in the answer body, since request has already passed the
        // 200 status.
        if (!answer.contains("stat=\"ok\"")) {
            throw new IOException("upload: " + answer);
        }
    }

    void deleteImage(String imageid) throws Exception {
        // The photo id goes in the query string, and the POST body is empty.
        String answer = request(flickrConsumer(), "POST", "https://api.flickr.com/services/rest/?method=flickr.photos.delete&photo_id=" + imageid,
                "text/plain", new byte[0]);
        if (!answer.contains("stat=\"ok\"")) {
            throw new IOException("delete: " + answer);
        }
    }

    /** One OAuth-signed request; anything but 200 throws. */
    static String request(DefaultOAuthConsumer signer, String method, String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The content type and output mode are set before signing, so the signer sees the final
        // request; the body is written only after sign.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
        }
        signer.sign(connection);
        if (body != null) {
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(method + " " + url + ": " + connection.getResponseCode());
        }
        // The answer is read line by line, each line ending in \n, so callers trim single values.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        StringBuilder answer = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            answer.append(line).append("\n");
        }
        reader.close();
        return answer.toString();
    }

    void finishWithToast(String message) {
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
        finish();
    }
}
