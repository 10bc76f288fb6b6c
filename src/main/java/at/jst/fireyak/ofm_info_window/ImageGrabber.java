/*
 * Fetches Flickr photos tagged with an OpenStreetMap node id and shows one of them as the header
 * image of the POI info screen. getInfo runs on a background thread. It reads the public photo
 * feed for the tag osm:node=<id>, then for each feed item calls flickr.photos.getSizes to find its
 * Large and Medium sources. It decodes the medium image to a Bitmap and collects one ImageList per
 * item. A main-thread job then puts the last decoded bitmap into the header view, reveals the card
 * and hands the collected list to the calling OFMPoiInfoActivity, with the fields bmp and
 * flickrImages carrying the results from the background job to the UI job.
 */
package at.jst.fireyak.ofm_info_window;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import at.jst.fireyak.R;
import at.jst.fireyak.helper.Network.CheckConnection;

import com.arasthel.asyncjob.AsyncJob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGrabber {

    private static final String FLICKR_PHOTOS_SEARCH_STRING = "flickr.photos.search";
    private static final String FLICKR_GET_SIZES_STRING = "flickr.photos.getSizes";

    private static final String FLICKR_BASE_URL = "https://api.flickr.com/services/rest/?method=";
    /**
     * Appended to every getSizes request; the REST method takes an api_key parameter, while the
     * public feed request below does not use it.
     */
    private static final String APIKEY_SEARCH_STRING = "&api_key=" + "YOUR_FLICKR_API_KEY";
    private static final String FORMAT_STRING = "&format=json";
    private static final String PHOTO_ID_STRING = "&photo_id=";

    private static final String TAGS_STRING = "&tags=";
    private static final int NUMBER_OF_PHOTOS = 20;

    private static final int FLICKR_PHOTOS_SEARCH_ID = 1;
    private static final int FLICKR_GET_SIZES_ID  = 2;

    public static final int PHOTO_THUMB = 111;
    public static final int PHOTO_LARGE = 222;

    /**
     * Written by the background loop for every item, so when the loop ends it holds the bitmap of
     * the last item decoded; the UI job reads it to decide whether anything is shown.
     */
    Bitmap bmp;
    CheckConnection networking = new CheckConnection();

    /**
     * Filled in feed order, one entry per item that got through all its requests; an exception
     * midway keeps the entries already added.
     */
    List<ImageList> flickrImages = new LinkedList<ImageList>();
    String parameter = null;
    /**
     * Stays the getSizes method here, so each per-photo URL reads
     * ...?method=flickr.photos.getSizes&photo_id=<id>&api_key=...&format=json.
     */
    String method_type = FLICKR_GET_SIZES_STRING;

    /**
     * Precondition: activity must be an OFMPoiInfoActivity, because the UI job casts it to assign
     * flickrImages. With no network or a null node_id the background work is skipped, but the UI
     * job still runs and does nothing while bmp is null.
     */
    public void getInfo(final Activity activity, final String node_id) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Check Network Connection
                if (networking.isAvailable(activity)) {
                    if (node_id != null) {
                        try {
                            JSONArray responseArray = null;
                            JSONObject responseObject = null;
                            // Construct URL string
                            String urlString = "https://api.flickr.com/services/feeds/photos_public.gne?tags=" +
                                    "osm:node=" + node_id +
                                    FORMAT_STRING;

                            // The feed answers with JSONP, text wrapped as jsonFlickrFeed(...);
                            // removing that prefix on each line lets JSONObject start parsing at
                            // the opening brace.
                            StringBuffer data = new StringBuffer();
                            URL flickrUrl = new URL(urlString);
                            URLConnection urlConnection = flickrUrl.openConnection();

                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 16384);
                            String line;

                            try {
                                while ((line = reader.readLine()) != null) {
                                    line = line.replace("jsonFlickrFeed(", "");
                                    data.append(line).append("\n");
                                }
                            } finally {
                                reader.close();
                            }

                            responseObject = new JSONObject(data.toString());
                            // Each element of items is one public photo; an empty array skips the
                            // loop, bmp stays null and nothing is shown.
                            responseArray = responseObject.getJSONArray("items");

                            for(int i = 0 ; i < responseArray.length();i++) {
                                ImageList imageList = new ImageList();

                                responseObject = responseArray.getJSONObject(i);

                                // The photo id is the last path segment of the item link: for a
                                // link ending /photos/someone/12345/ the last element is "12345",
                                // since String.split drops trailing empty strings.
                                String[] extractParameter = responseObject.getString("link").split("/");
                                Log.d("ImageGrabber", responseObject.getString("link"));
                                parameter = extractParameter[extractParameter.length - 1];
                                Log.d("ImageGrabber", parameter);

                                String getSizeUrl;
                                getSizeUrl = FLICKR_BASE_URL + method_type +
                                        PHOTO_ID_STRING + parameter +
                                        APIKEY_SEARCH_STRING +
                                        FORMAT_STRING;

                                // getString throws JSONException when date_taken or description is
                                // missing, which ends the whole loop, not just this item.
                                imageList.setDate(responseObject.getString("date_taken"));
                                imageList.setDescription(responseObject.getString("description"));

                                // Falls back to the photo link if no medium size is listed
                                String medium_image = responseObject.getString("link");

                                URL sizeUrl = new URL(getSizeUrl);
                                URLConnection sizeUrlConnection = sizeUrl.openConnection();
                                Log.d("ImageGrabber", "" + sizeUrlConnection);
                                // The getSizes reply is JSONP too, wrapped in jsonFlickrApi(...),
                                // so the same prefix strip is needed before parsing.
                                BufferedReader sizeReader = new BufferedReader(new InputStreamReader(sizeUrlConnection.getInputStream()), 16384);
                                String sizeLine;
                                StringBuffer buffer = new StringBuffer();
                                try {
                                    while ((sizeLine = sizeReader.readLine()) != null) {
                                        //Append browser result to string buffer
                                        sizeLine = sizeLine.replace("jsonFlickrApi(", "");
                                        buffer.append(sizeLine).append("\n");
                                    }
                                } finally {
                                    sizeReader.close();
                                }

                                JSONObject responseSizeObject = null;
                                responseSizeObject = new JSONObject(buffer.toString());
                                responseSizeObject = responseSizeObject.getJSONObject("sizes");
                                JSONArray sizeArray = responseSizeObject.getJSONArray("size");
                                // Scans every listed size: the Large source becomes the item's
                                // URL, later opened full screen, while a Medium source replaces
                                // the link fallback used for the bitmap decoded below.
                                for (int j = 0; j < sizeArray.length(); j++) {
                                    responseObject = sizeArray.getJSONObject(j);
                                    if (responseObject.getString("label").equals("Large")) {
                                        imageList.setUrl(responseObject.getString("source"));
                                    } else if (responseObject.getString("label").equals("Medium")) {
                                        medium_image = responseObject.getString("source");
                                    }
                                }
                                Log.d("ContentValues", "doOnBackground: " + medium_image);

                                // Open Medium Image Stream
                                URL imageUrl = new URL(medium_image);
                                InputStream in = imageUrl.openConnection().getInputStream();
                                try {
                                    // BitmapFactory.decodeStream returns null for data it can't
                                    // decode, which leaves bmp null if this was the last item.
                                    bmp = BitmapFactory.decodeStream(in);
                                } finally {
                                    in.close();
                                }

                                // Each ImageList keeps its own bitmap reference, even though the
                                // shared field is overwritten on the next item.
                                imageList.setImage(bmp);

                                // List of Images
                                flickrImages.add(imageList);
                            }
                        } catch (MalformedURLException e) {
                            Log.e("JSONREQUEST", Log.getStackTraceString(e));
                        } catch (IOException e) {
                            Log.e("JSONREQUEST", Log.getStackTraceString(e));
                        } catch (JSONException e) {
                            Log.e("JSONREQUEST", Log.getStackTraceString(e));
                        }
                    }
                }

                // Posted after the try block, so it runs whether the fetch worked, failed with an
                // exception or was skipped.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        // flickrImages reaches the activity only together with a bitmap, so the
                        // header tap handler sees null when no image arrived.
                        if (bmp != null) {
                            Log.d("ImageGrabber", "" + bmp);
                            ImageView imageView = (ImageView) activity.findViewById(R.id.prof_img_picBackground);
                            imageView.setImageBitmap(bmp);
                            CardView cardView = (CardView) activity.findViewById(R.id.hydrant_card);
                            cardView.setVisibility(View.VISIBLE);
                            ((OFMPoiInfoActivity) activity).flickrImages = flickrImages;
                        }
                    }
                });
            }
        });
    }

}
