/*
 * Fetches one OpenStreetMap record (a way when water is true, otherwise a node) off the main
 * thread and returns its tag elements to the screen. getInfo starts a background job that
 * downloads the API XML, parses it into a DOM and keeps the tag list of the first matching element
 * in a field shared with a callback posted to the main thread. That callback passes the tags to
 * the activity's parseData, so the activity must be an OFMPoiInfoActivity or the cast throws. If
 * no tags were found, it hides the loading view and shows a toast instead.
 */
package at.jst.fireyak.ofm_info_window;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import at.jst.fireyak.R;
import at.jst.fireyak.helper.Network.CheckConnection;

import com.arasthel.asyncjob.AsyncJob;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.osmdroid.bonuspack.utils.BonusPackHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLInfoParser {
    /**
     * Used twice: once in the background before any request, and again on the main thread to
     * choose the error message.
     */
    CheckConnection networking = new CheckConnection();

    public void getInfo(final Activity activity, final String node_id, final boolean water){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            // Lives on the job object so the main-thread callback can read it; it stays null on no
            // network, a failed request or a parse error.
            NodeList taglist = null;

            @Override
            public void doOnBackground() {
                if (networking.isAvailable(activity)) {
                    NodeList nodeList = null;
                    String url = null;

                    try {
                        // node_id is appended as given, so the same id yields a way request or a
                        // node request depending on water.
                        if (water) {
                            url = "http://www.openstreetmap.org/api/0.6/way/" + node_id;
                        } else {
                            url = "http://www.openstreetmap.org/api/0.6/node/" + node_id;
                        }
                        //get a String version of the data via OSMDroid BonusPack Util.
                        String xml = BonusPackHelper.requestStringFromUrl(url);
                        //prepare a reader
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        InputSource is = new InputSource(new StringReader(xml));
                        Document document = db.parse(is);
                        document.getDocumentElement().normalize();
                        if (water) {
                            // The element name searched for matches the request type chosen above,
                            // way or node.
                            nodeList = document.getElementsByTagName("way");
                        } else {
                            nodeList = document.getElementsByTagName("node");
                        }
                    }catch (Exception e){
                        System.out.println("XML Pasing Excpetion = " + e);
                    }
                    if (nodeList != null){
                        // Only the first matching element is read, and its tag children become the
                        // result.
                        Element element = (Element) nodeList.item(0);
                        taglist =  element.getElementsByTagName("tag");
                        Log.d("XMLInfo","Size namelist" + taglist.getLength());
                    }
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // When the background job ends, you can do some job on the main thread

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        // When nothing was fetched, the network is checked again: with a
                        // connection the toast reports a failed download, without one it shows the
                        // network error string.
                        if (taglist != null) {
                            ((OFMPoiInfoActivity) activity).parseData(taglist);
                        } else {
                            activity.findViewById(R.id.loading_poi_info_activity).setVisibility(View.GONE);
                            Toast.makeText(activity.getBaseContext(), networking.isAvailable(activity)
                                    ? "Abrufen der Daten fehlgeschlagen" : activity.getString(R.string.error_network), Toast.LENGTH_LONG).show();
                        }
                        Log.d("XMLInfo","End");
                    }
                });
            }
        });
    }
}
