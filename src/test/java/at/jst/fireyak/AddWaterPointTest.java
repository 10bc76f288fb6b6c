/*
 * Robolectric tests that drive the add-water-point screen from the map through the form to the
 * upload. They check the results against the OpenStreetMap node API and a Flickr tag feed over
 * HTTP. Each test first calls open, which launches MainActivity, opens the add-POI screen and
 * fills the shared main, poi, map and mapView fields. The helpers act as the user: they feed a GPS
 * fix, tap markers after a redraw, pick an image and run the upload activity with the browser
 * sign-in. Native graphics mode is used so the map draws and projects real pixels.
 */
package at.jst.fireyak;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import at.jst.fireyak.addhydrant.AddWaterPoi;
import at.jst.fireyak.addhydrant.MapFragment;
import at.jst.fireyak.addhydrant.uploader.UploadActivity;
import standin.StandIns;

import static host.FireYakHost.launch;
import static host.FireYakHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddWaterPointTest {

    /**
     * Node ids are appended to this URL to read a node back.
     */
    private static final String OSM = "http://www.openstreetmap.org/api/0.6/node/";
    /**
     * Appending a node id gives the Flickr feed of photos tagged with that node.
     */
    private static final String FEED = "https://api.flickr.com/services/feeds/photos_public.gne?format=json&tags=osm:node=";

    /**
     * Set by open at the start of each test.
     */
    MainActivity main;
    AddWaterPoi poi;
    MapFragment map;
    MapView mapView;

    @Test
    public void placeShowsTheMapWithStoredPointsAMarkerThatKeepsItsPlaceLayersAndHelp() throws Exception {
        open(48.1375, 15.2712);
        marker(48.13720, 15.27140); // node 4002, stored by the first download
        // The new point's screen position before a drag.
        Point before = mapView.getProjection().toPixels(map.newPoi.getPosition(), null);
        mapView.scrollBy(60, -40);
        idle(0);
        Point after = mapView.getProjection().toPixels(map.newPoi.getPosition(), null);
        // After a drag of 60 by -40 pixels the new point sits at the same screen spot, within 2
        // pixels, so it moves with the view and not with the ground.
        assertTrue(before + " " + after, Math.abs(before.x - after.x) <= 2 && Math.abs(before.y - after.y) <= 2);

        // A fresh fix far from the current centre shows that the location button moves the map to
        // the latest fix.
        location(48.1330, 15.2800);
        main.findViewById(R.id.fab_addpoiloc).performClick();
        idle(0);
        assertEquals(48.1330, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(15.2800, mapView.getMapCenter().getLongitude(), 1e-4);

        int[] rows = {R.id.addpoi_row_1, R.id.addpoi_row_2, R.id.addpoi_row_3, R.id.addpoi_row_4};
        String[] layers = {"Basemap.at", "Mapnik", "BingMapsAerialWithLabels", "OpenTopoMap"};
        // Each layer row is chosen after opening the layer sheet with its button. For example, row
        // 2 must make Mapnik the tile source.
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(R.id.fab_addpoilayer).performClick();
            assertEquals(View.VISIBLE, main.findViewById(R.id.addpoi_sheetlayer).getVisibility());
            main.findViewById(rows[i]).performClick();
            assertEquals(layers[i], mapView.getTileProvider().getTileSource().name());
        }

        // The help item must start a view intent with the OpenFireMap wiki page.
        poi.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.action_help_ofmwiki));
        assertEquals("http://wiki.openstreetmap.org/wiki/OpenFireMap", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void formFieldsDateAndImageAndBackClearsIt() throws Exception {
        open(48.1375, 15.2712);
        editNewPoint();
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_setDataPoi).getVisibility());
        ((Spinner) main.findViewById(R.id.poiType_spinner)).setSelection(2);
        idle(0);
        assertEquals(View.GONE, main.findViewById(R.id.poitablehydrant).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.poitabletank).getVisibility());
        ((Spinner) main.findViewById(R.id.poiType_spinner)).setSelection(0);
        idle(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.poitablehydrant).getVisibility());

        // The coupling buttons write their values into the text fields: storz as the type, and B;C
        // for the B plus C button.
        main.findViewById(R.id.button_storz).performClick();
        main.findViewById(R.id.button_bc).performClick();
        main.findViewById(R.id.button_gpm).performClick();
        assertEquals("storz", text(R.id.poicouplingtype));
        assertEquals("B;C", text(R.id.poicouplings));
        assertEquals(main.getString(R.string.button_gpm), text(R.id.poi_flowtype));

        main.findViewById(R.id.poisurvey).performClick();
        idle(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (2024, 2, 5) is 5 March and appears as 2024-03-05.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("2024-03-05", text(R.id.poisurvey));
        // The clear button puts back the placeholder date text.
        main.findViewById(R.id.button_clear).performClick();
        assertEquals(main.getString(R.string.date), text(R.id.poisurvey));

        pickImage();
        assertEquals(View.VISIBLE, main.findViewById(R.id.hydrant_imageview).getVisibility());

        ((TextView) main.findViewById(R.id.poiref)).setText("F-1");
        ((TextView) main.findViewById(R.id.coupling_count)).setText("3");
        ((TextView) main.findViewById(R.id.hydrant_volume)).setText("500");
        // A second date is set so the button_clear check after back has a set date to clear.
        main.findViewById(R.id.poisurvey).performClick();
        idle(0);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Back must leave edit mode and empty the typed fields, the date and the image.
        main.onBackPressed();
        waitFor(() -> !poi.iseditmode);
        assertEquals(View.GONE, main.findViewById(R.id.card_setDataPoi).getVisibility());
        assertEquals("", text(R.id.poiref) + text(R.id.coupling_count) + text(R.id.hydrant_volume));
        assertEquals(View.GONE, main.findViewById(R.id.button_clear).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.hydrant_imageview).getVisibility());
    }

    @Test
    public void uploadSignsInCreatesTheNodeWithItsImageAndTheMapShowsIt() throws Exception {
        open(48.1390, 15.2790);
        editNewPoint();
        ((TextView) main.findViewById(R.id.poiref)).setText("N-9");
        ((TextView) main.findViewById(R.id.poidiameter)).setText("80");
        pickImage();
        // Save starts UploadActivity; peek leaves its intent queued for upload(), which takes it.
        main.findViewById(R.id.button_save).performClick();
        Intent sent = shadowOf(main).peekNextStartedActivity();
        assertEquals("Wasserentnahmestelle gespeichert!", upload());
        // After a successful sign-in the OAuth token is kept in the default preferences.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(main).getString("KEY_OSM_OAUTH_TOKEN", null));

        // The coordinates sent to the upload are used to find the new node's marker on the map.
        double lat = sent.getDoubleExtra("latitude", 0), lon = sent.getDoubleExtra("longitude", 0);
        // A drag is a map move, so stored points are loaded again and should now include the new
        // node.
        mapView.scrollBy(100, 0);
        Marker point = marker(lat, lon);
        tap(point.getPosition());
        point.getInfoWindow().getView().findViewById(R.id.bubble_moreinfo).performClick();
        // The details button starts OFMPoiInfoActivity with the node id as the "id" extra.
        String id = shadowOf(main).getNextStartedActivity().getStringExtra("id");
        String node = get(OSM + id);
        assertTrue(node, node.contains("k=\"ref\" v=\"N-9\"") && node.contains("k=\"fire_hydrant:diameter\" v=\"80\""));
        assertFalse(node, node.contains("nothing_to_do"));
        // The node id is the Flickr tag, so the feed must list the uploaded picture.
        assertTrue(get(FEED + id).contains("live.staticflickr.com"));
    }

    @Test
    public void editFillsTheFormFromOsmAndFlickrAndSavesANewVersion() throws Exception {
        open(48.1448, 15.2588);
        // A photo is uploaded under this node's tag first, so editing can load an image into the
        // form.
        photo("4005");
        tapPoint(48.14450, 15.25880, R.id.bubble_edit);
        // Editing loads the node's tags and its Flickr photo asynchronously, so the test waits for
        // both.
        waitFor(() -> "H-11".equals(text(R.id.poiref)) && main.findViewById(R.id.hydrant_imageview).getVisibility() == View.VISIBLE);
        assertEquals("80", text(R.id.poidiameter));
        ((TextView) main.findViewById(R.id.poioperator)).setText("Gemeinde Lindenau");
        main.findViewById(R.id.button_save).performClick();
        assertEquals("Wasserentnahmestelle gespeichert!", upload());
        String node = get(OSM + "4005");
        // Saving an edit must raise the node's version; this node is expected at version 3 after
        // one edit.
        assertTrue(node, node.contains("version=\"3\"") && node.contains("v=\"Gemeinde Lindenau\"") && node.contains("v=\"H-11\""));
    }

    @Test
    public void deleteRemovesTheNodeAndItsTickedImage() throws Exception {
        open(48.1431, 15.2555);
        photo("4014");
        tapPoint(48.14280, 15.25550, R.id.bubble_delete);
        // Delete starts the upload at once, and the deleteImage extra asks for the node's photo to
        // be removed too.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(shadowOf(main).peekNextStartedActivity().getBooleanExtra("deleteImage", false));
        assertEquals("Wasserentnahmestelle gelöscht!", upload());
        // get reports non-200 codes as "HTTP <code>", and the API answers 410 for a deleted node.
        assertEquals("HTTP 410", get(OSM + "4014"));
        assertFalse(get(FEED + "4014").contains("live.staticflickr.com"));
    }

    @Test
    public void noNetworkOrRefusedSignInUploadsNothingAndSaysSo() throws Exception {
        open(48.1375, 15.2712);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(MainActivity.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network makes the bubble's details button show the network error instead of
        // entering edit mode.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(map.newPoi.getPosition());
        map.newPoi.getInfoWindow().getView().findViewById(R.id.bubble_moreinfo).performClick();
        waitFor(() -> main.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(poi.iseditmode);
        assertEquals(View.GONE, main.findViewById(R.id.card_setDataPoi).getVisibility());

        // The network is restored, and refuseSignIn makes the OSM sign-in fail. The finally block
        // turns that off again so later tests can sign in.
        shadowOf(cm).setActiveNetworkInfo(network);
        StandIns.refuseSignIn(true);
        try {
            editNewPoint();
            main.findViewById(R.id.button_save).performClick();
            assertEquals("Anmeldung bei OpenStreetMap fehlgeschlagen!", upload());
            // A refused sign-in must leave no token stored.
            assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("KEY_OSM_OAUTH_TOKEN", null));
        } finally {
            StandIns.refuseSignIn(false);
        }
    }

    /** Starts the app at this position and opens the add-POI screen. */
    private void open(double lat, double lon) throws Exception {
        // launch gives the activity controller, and get returns the started MainActivity.
        main = launch("at", 0).get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_addpoi));
        idle(0);
        // The add-POI screen sits in the osmapView container, and its map fragment in
        // addPoiMapView.
        poi = (AddWaterPoi) main.getSupportFragmentManager().findFragmentById(R.id.osmapView);
        map = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);
        mapView = (MapView) map.getView();
        location(lat, lon);
        main.findViewById(R.id.fab_addpoiloc).performClick();
        // The extra 100 ms lets the move to the fix and the first load of stored points run.
        idle(100);
    }

    /**
     * Sends a GPS fix with 5 m accuracy and the current time through the shadow LocationManager;
     * the idle delivers it to the listeners.
     */
    private void location(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(MainActivity.LOCATION_SERVICE)).simulateLocation(l);
        idle(0);
    }

    /**
     * Runs the main looper's queued tasks, plus those due within ms, on Robolectric's paused
     * clock.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The new point's bubble and its save icon. */
    private void editNewPoint() throws Exception {
        // Edit mode begins asynchronously after the details button, so the helper waits for
        // iseditmode.
        tap(map.newPoi.getPosition());
        map.newPoi.getInfoWindow().getView().findViewById(R.id.bubble_moreinfo).performClick();
        waitFor(() -> poi.iseditmode);
    }

    /** Taps a stored point once a map move has shown it, then a button of its bubble. */
    private void tapPoint(double lat, double lon, int button) throws Exception {
        Marker point = marker(lat, lon);
        tap(point.getPosition());
        point.getInfoWindow().getView().findViewById(button).performClick();
    }

    /**
     * The water point marker at this place, once map moves have shown it. Each move empties the
     * shown cluster and loads the stored points into a new one: look only after that one is shown.
     */
    private Marker marker(double lat, double lon) throws Exception {
        // An array so the lambda can set the result.
        Marker[] found = new Marker[1];
        waitFor(() -> {
            List<Overlay> before = new ArrayList<>(clusters());
            // A zero-length scroll still counts as a map move and starts a reload of the stored
            // points.
            mapView.scrollBy(0, 0);
            idle(100);
            // Waits until a cluster appears that was not there before the move, so a cluster about
            // to be emptied is not searched.
            waitFor(() -> !before.containsAll(clusters()));
            // Markers within 1 metre of the place count as a match.
            for (Overlay c : clusters())
                for (Marker m : ((RadiusMarkerClusterer) c).getItems())
                    if (m.getPosition().distanceToAsDouble(new GeoPoint(lat, lon)) < 1)
                        found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The first FolderOverlay holds the clusters; with none shown, an empty list makes marker keep
     * waiting.
     */
    private List<Overlay> clusters() {
        for (Overlay o : mapView.getOverlays())
            if (o instanceof FolderOverlay)
                return ((FolderOverlay) o).getItems();
        return new ArrayList<>();
    }

    /** A tap on the map at this place, after the map has been drawn. */
    private void tap(GeoPoint at) {
        // Drawing once first makes the projection match the map's current size and scroll before
        // it turns the place into pixels.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = mapView.getProjection().toPixels(at, null);
        // The overlay manager passes the tap to the overlays as a confirmed single tap, which
        // opens the marker's bubble; the tap lands five pixels above the point.
        mapView.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0), mapView);
        idle(0);
    }

    private static byte[] png() {
        // A 40 by 30 pixel solid blue PNG, used both as the gallery pick and as the Flickr photo.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The gallery returns a picture for button_choose_image. */
    private void pickImage() throws IOException {
        File file = new File(main.getCacheDir(), "hydrant.png");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        main.findViewById(R.id.button_choose_image).performClick();
        // Takes the gallery request so it can be answered with the file's URI.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The pick is also recorded as a plain started activity. Taking it off that queue stops a
        // later getNextStartedActivity, as in upload, from returning it.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick.intent, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(0);
    }

    /** Runs the UploadActivity that was started, plays the browser for the sign-in, returns its toast. */
    private String upload() throws Exception {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<UploadActivity> upload = Robolectric.buildActivity(UploadActivity.class, started).setup();
        // The upload either finishes by itself, when a token is already stored, or starts a
        // browser for the OAuth sign-in.
        waitFor(() -> upload.get().isFinishing() || shadowOf(upload.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(upload.get()).getNextStartedActivity();
        if (browser != null) {
            HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
            // Redirects are not followed, so the callback URL can be read from the Location
            // header.
            page.setInstanceFollowRedirects(false);
            assertEquals(302, page.getResponseCode());
            // The callback URL is delivered as a new view intent, as the browser would do, and
            // that lets the upload go on.
            upload.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        }
        waitFor(() -> upload.get().isFinishing());
        // The result is the upload's last toast, for example "Wasserentnahmestelle gespeichert!".
        return ShadowToast.getTextOfLatestToast();
    }

    /** Another mapper's photo of the node on Flickr. */
    private static void photo(String node) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://up.flickr.com/services/upload/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        try (OutputStream out = c.getOutputStream()) {
            // A multipart body with boundary xx: a tags field of osm:node=<id>, then the PNG as
            // the photo part.
            out.write(("--xx\r\nContent-Disposition: form-data; name=\"tags\"\r\n\r\nosm:node=" + node
                    + "\r\n--xx\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.png\"\r\n\r\n").getBytes("UTF-8"));
            out.write(png());
            out.write("\r\n--xx--\r\n".getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Non-200 answers come back as "HTTP <code>" strings, so tests can assert on a status code
        // such as 410.
        if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode();
        // The \A delimiter makes next() return the whole body, and an empty body gives "".
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
