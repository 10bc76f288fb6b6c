/*
 * Screen for placing a water point (hydrant, suction point or tank) on a map and entering or
 * editing its data, then handing it to UploadActivity. onCreateView builds the form, installs a
 * fresh MapFragment in the map container and starts in map-only mode. changeViewToEdit checks
 * connectivity in the background and either opens the form or returns to map-only. For an existing
 * node, getInfo loads its OSM tags into the widgets through setNodeData and setData, while
 * searchImage and getImage fetch a tagged Flickr photo, and a pending delete then ends in
 * removePoi. Save and removal both pack the form with getDataToSend, and fields such as
 * getsmallimage, bmp and the image flags carry state between the background jobs and the UI
 * thread.
 */
package at.jst.fireyak.addhydrant;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.jst.fireyak.R;
import at.jst.fireyak.addhydrant.uploader.UploadActivity;
import at.jst.fireyak.helper.FileChooser.FileUtils;
import at.jst.fireyak.helper.Network.CheckConnection;

import com.arasthel.asyncjob.AsyncJob;
import com.konifar.fab_transformation.FabTransformation;

import io.codetail.widget.RevealLinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.BonusPackHelper;
import org.osmdroid.util.GeoPoint;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fragment hosting the map card and the two form cards, which it switches between map-only and
 * map-plus-form layouts.
 */
public class AddWaterPoi extends Fragment {


    /**
     * Looked up again from the fragment manager before most uses, because onCreateView puts a new
     * MapFragment instance into the container every time.
     */
    MapFragment mapFragment;


    FloatingActionButton fablocation, fablayer;
    CardView sheetlayer, cardMap, cardChoose, cardData;

    TableLayout tablehydrant, tabletank;
    Spinner spinnerpoitype, spinnerposition, spinnerawwaclass, spinnerhydranttype, spinnerhydrantpillartype, spinnerwatersource;
    Button buttonstorz, buttonbc, buttonab, buttonsave,
            buttonliter, button3m, buttongpm, buttonukgal, buttonusgal,buttonchooseimage;
    TextView textflowtype, textViewimagefrom,textViewimagedate;
    EditText editTextdiameter, editTextref, editTextoperator, editTextpressure,
            editTextflowcapazity, editTextcouplingtype, editTextcouplings, editTextvolume,
            editTextdescription, editTextfixme, editTextName, editTextHydrantVolume,editTextCouplingCount;
    /**
     * Display size in pixels taken in onCreateView; viewchanging uses the longer of the two to
     * size the map card.
     */
    int width,height;


    RevealLinearLayout linearLayoutmain;
    /**
     * True while the form cards are shown; only changeViewToEdit sets it, and viewchanging reads
     * it to pick the layout.
     */
    public boolean iseditmode = false;
    /**
     * When true, the image lookup chain ends by sending the node for removal, either from
     * searchImage when no image is found or from getImage after the download.
     */
    boolean deletepoi = false;

    /**
     * osmuserid and osmusername come from the node element's uid and user attributes in getInfo,
     * and osmusername is shown as the image credit; imagelinklarge receives the Large size source
     * in searchImage.
     */
    String osmuserid, osmusername, flickrusername, flickruserid,imagelinklarge;
    ImageView imageViewhydrant;
    CheckBox checkImageDelete;
    private static final String FLICKR_BASE_URL = "https://api.flickr.com/services/rest/?method=";
    private static final String APIKEY_SEARCH_STRING = "&api_key=YOUR_FLICKR_API_KEY";
    private static final String FLICKR_GET_SIZES_STRING = "flickr.photos.getSizes";
    /**
     * Flickr method name put into the second request of searchImage.
     */
    String method_type = FLICKR_GET_SIZES_STRING;
    /**
     * Response buffer that is replaced with a new instance before each HTTP response is read.
     */
    StringBuffer builder = new StringBuffer();
    /**
     * Written by the background job in getImage and read afterwards in its UI-thread callback.
     */
    Bitmap bmp = null;
    /**
     * Medium-size image URL found by searchImage; when it is non-null the UI callback starts
     * getImage, and cleartextviews sets it back to null.
     */
    URL getsmallimage = null;
    /**
     * Path and Uri of an image the user picked, set together by parseImageData and sent as
     * imagepath.
     */
    String image_filepath = null;
    Uri image_uri = null;
    /**
     * newimage marks a user-picked image, and changeimage marks that an existing Flickr image was
     * loaded; both go into the upload bundle.
     */
    boolean newimage = false;
    boolean changeimage = false;
    /**
     * Flickr photo id taken from the feed link in searchImage and sent as imageid.
     */
    String imageid = null;

    static final int DATE_DIALOG_ID = 0;

    CheckConnection networking;


    /**
     * Shown only when a survey date came from node data; clicking it restores the placeholder text
     * and hides the button again.
     */
    private Button mClearDate;

    /**
     * Holds the survey date text, or the R.string.date placeholder when none is set; getDataToSend
     * sends this text unchanged as surveydate.
     */
    private TextView mDateDisplay;
    private int mYear;
    private int mMonth;
    private int mDay;





    private static final String TAGS_STRING = "&tags=";
    /**
     * Query fragments appended to FLICKR_BASE_URL when the getSizes request is built.
     */
    private static final String PHOTO_ID_STRING =  "&photo_id=";
    private static final String FORMAT_STRING = "&format=json";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);





    }

    /**
     * Hides the map-related actions of the activity menu on this screen and shows the help entry.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        menu.findItem(R.id.action_map_clear_view).setVisible(false);
        menu.findItem(R.id.action_map_download_view).setVisible(false);
        menu.findItem(R.id.action_map_download_watermarkers).setVisible(false);
        menu.findItem(R.id.action_help_ofmwiki).setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The help entry opens the wiki page in an external viewer through ACTION_VIEW; every
        // other item goes to the superclass.
        if (id == R.id.action_help_ofmwiki) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://wiki.openstreetmap.org/wiki/OpenFireMap"));
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_add_water_poi,container,false);



        fablocation = (FloatingActionButton) view.findViewById(R.id.fab_addpoiloc);
        fablocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

              // The map fragment is fetched at click time, so the instance currently in the
              // container is the one re-centred.
              mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);
                mapFragment.changetomyposition();

            }
        });

        fablayer = (FloatingActionButton) view.findViewById(R.id.fab_addpoilayer);
        fablayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                transform_fab(v);

            }
        });
        // The layer sheet is part of the activity layout, not this fragment's view, so it is found
        // through getActivity().
        sheetlayer = (CardView) getActivity().findViewById(R.id.addpoi_sheetlayer);


        // Every onCreateView replaces whatever map fragment is in the container with a new one;
        // commitAllowingStateLoss avoids an exception if the activity state has already been
        // saved.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        MapFragment fragment = new MapFragment();
        ft.replace(R.id.addPoiMapView, fragment);
        ft.commitAllowingStateLoss();


        cardMap = (CardView) view.findViewById(R.id.card_map);
        cardChoose = (CardView) view.findViewById(R.id.card_choosePoi);
        cardData = (CardView) view.findViewById(R.id.card_setDataPoi);

        tablehydrant = (TableLayout) view.findViewById(R.id.poitablehydrant);
        tabletank = (TableLayout) view.findViewById(R.id.poitabletank);

        spinnerpoitype = (Spinner) view.findViewById(R.id.poiType_spinner);
        spinnerposition = (Spinner) view.findViewById(R.id.poiposition_spinner);
        spinnerhydranttype = (Spinner) view.findViewById(R.id.hydranttype_spinner);
        spinnerhydrantpillartype = (Spinner) view.findViewById(R.id.hydrantpillartype_spinner);
        spinnerwatersource = (Spinner) view.findViewById(R.id.hydrantwatersource_spinner);
        spinnerawwaclass = (Spinner) view.findViewById(R.id.hydrant_awwa_class_spinner);

        //Buttons

        buttonstorz = (Button) view.findViewById(R.id.button_storz);
        buttonbc = (Button) view.findViewById(R.id.button_bc);
        buttonab = (Button) view.findViewById(R.id.button_ab);
        buttonsave = (Button) view.findViewById(R.id.button_save);
        buttonliter = (Button) view.findViewById(R.id.button_liter);
        button3m = (Button) view.findViewById(R.id.button_3_meter);
        buttongpm = (Button) view.findViewById(R.id.button_gpm);
        buttonukgal = (Button) view.findViewById(R.id.button_uk_gal);
        buttonusgal = (Button) view.findViewById(R.id.button_us_gal);
        buttonchooseimage = (Button) view.findViewById(R.id.button_choose_image);


        textViewimagefrom = (TextView) view.findViewById(R.id.hydrant_image_from);
        textViewimagedate = (TextView) view.findViewById(R.id.hydrant_image_date);
        imageViewhydrant = (ImageView) view.findViewById(R.id.hydrant_imageview);
        checkImageDelete = (CheckBox) view.findViewById(R.id.hydrant_image_delete);


        textflowtype = (TextView) view.findViewById(R.id.poi_flowtype);

        editTextdiameter = (EditText) view.findViewById(R.id.poidiameter);
        editTextref = (EditText) view.findViewById(R.id.poiref);
        editTextoperator = (EditText) view.findViewById(R.id.poioperator);
        editTextpressure = (EditText) view.findViewById(R.id.poipressure);
        editTextflowcapazity = (EditText) view.findViewById(R.id.poiflowcapacity);
        editTextcouplingtype = (EditText) view.findViewById(R.id.poicouplingtype);
        editTextcouplings = (EditText) view.findViewById(R.id.poicouplings);
        editTextvolume = (EditText) view.findViewById(R.id.poivolume);
        editTextdescription = (EditText) view.findViewById(R.id.poinote);
        editTextfixme = (EditText) view.findViewById(R.id.poifixme);

        editTextName= (EditText) view.findViewById(R.id.hydrant_name);
        editTextHydrantVolume= (EditText) view.findViewById(R.id.hydrant_volume);
        editTextCouplingCount= (EditText) view.findViewById(R.id.coupling_count);




        //Set User Image
        HtmlTextView imageupload = (HtmlTextView) view.findViewById(R.id.txt_flickr_imageupload);

        imageupload.setHtmlFromRawResource(getActivity(), R.raw.imageupload, new HtmlTextView.RemoteImageGetter());





        //Mainview Change

        linearLayoutmain = (RevealLinearLayout) view.findViewById(R.id.poimainlayout);
        // Starts in map-only mode: the form cards are gone and the map card is stretched to fill
        // the parent.
        cardChoose.setVisibility(View.GONE);
        cardData.setVisibility(View.GONE);


        LinearLayout.LayoutParams layoutParamcardmap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        cardMap.setLayoutParams(layoutParamcardmap);


        // Tapping the date text opens a date picker dialog through the activity's fragment
        // manager.
        mDateDisplay = (TextView) view.findViewById(R.id.poisurvey);
        mDateDisplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerFragment().show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });


        mDateDisplay.setText(getString(R.string.date));



        // The clear button puts the placeholder back and hides itself until setData shows it again
        // for a node with a survey date.
        mClearDate = (Button) view.findViewById(R.id.button_clear);
        mClearDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDateDisplay.setText(getString(R.string.date));
                mClearDate.setVisibility(View.GONE);
            }
        });


        networking = new CheckConnection();
        // setupSpinner and setupButtons must run after every findViewById above, because their
        // listeners use those fields.
        setupSpinner();
        setupButtons();


        // Records the screen size once at view creation; viewchanging does not measure it again
        // after a rotation.
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;



        // Without this, onPrepareOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        return view;


    }

    /**
     * Switches between the form and map-only mode after a connectivity check on a background
     * thread, and does all view changes on the main thread. Edit mode is used only when editmode
     * is true and the network is available; otherwise the map-only branch runs and the form is
     * reset. For example, changeViewToEdit(true, "123", p, false) while online moves the marker to
     * p, stores "123" as its sub-description, starts getInfo and searchImage for that node and
     * shows both form cards.
     */
    public void changeViewToEdit(final boolean editmode, final String nodeid, final GeoPoint point, final boolean deletepoi){


        // Stored before the background job starts, so searchImage and getImage read the right
        // value when their callbacks run.
        this.deletepoi = deletepoi;



        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            CheckConnection networking = new CheckConnection();
            @Override
            public void doOnBackground() {
                // The connectivity check runs on the background thread, and only its boolean
                // result is passed to the UI job.
                final boolean network = networking.isAvailable(getActivity());
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob(){
                    @Override
                    public void doInUIThread() {
                        // Offline always produces this toast, whichever mode was requested, and
                        // then leads into the map-only branch.
                        if(!network){
                            Toast.makeText(getActivity().getBaseContext(), getActivity().getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
                        }
                        if(editmode && network){

                            iseditmode = true;
                            // For a null id or the id -365 no node data or image is fetched, so
                            // the form opens empty for a new point.
                            if(nodeid != null && !nodeid.equals("-365")){

                                mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);

                                mapFragment.changeMarkerPosition = false;
                                // The node id is kept in the marker's sub-description, and
                                // getDataToSend reads it back from there as the id.
                                mapFragment.newPoi.setSubDescription(nodeid);
                                mapFragment.newPoi.setPosition(point);

                                getInfo(getActivity(), nodeid);
                                searchImage(nodeid);

                            }

                            // viewchanging runs after iseditmode is updated because it chooses the
                            // layout from that flag.
                            viewchanging();
                            cardChoose.setVisibility(View.VISIBLE);
                            cardData.setVisibility(View.VISIBLE);
                            mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);
                            mapFragment.setEditMode(true);
                            fablocation.setVisibility(View.GONE);
                            fablayer.setVisibility(View.GONE);
                        }else{
                            iseditmode = false;
                            mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);
                            mapFragment.changeMarkerPosition = false;
                            // Leaving edit mode sets the marker id to -365, the same value that
                            // skips fetching, so a later save sends that id.
                            mapFragment.newPoi.setSubDescription("-365");

                            viewchanging();
                            cardChoose.setVisibility(View.GONE);
                            cardData.setVisibility(View.GONE);
                            mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);
                            mapFragment.setEditMode(false);
                            fablocation.setVisibility(View.VISIBLE);
                            fablayer.setVisibility(View.VISIBLE);
                            // Clears the text fields, image state and spinner choices so nothing
                            // from the previous node remains in the form.
                            cleartextviews();
                            resetspinner();



                        }
                    }
                });






            }
        });

    }

    /**
     * Shows the table that fits the chosen point type: position 0 shows the hydrant table,
     * position 2 the tank table and position 1 neither. The positions match the emergency values
     * that setData maps to 0, 1 and 2.
     */
    public void setupSpinner (){
        spinnerpoitype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                switch (pos) {
                    case 0:
                        tablehydrant.setVisibility(View.VISIBLE);
                        tabletank.setVisibility(View.GONE);
                        break;
                    case 1:
                        tablehydrant.setVisibility(View.GONE);
                        tabletank.setVisibility(View.GONE);
                        break;
                    case 2:
                        tablehydrant.setVisibility(View.GONE);
                        tabletank.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Wires the shortcut buttons, which write fixed string resources into the coupling fields or
     * the flow unit label, plus save and image picking. The unit label set here is appended to the
     * flow value in getDataToSend.
     */
    public void setupButtons (){


        buttonstorz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextcouplingtype.setText(R.string.button_storz);

            }
        });
        buttonbc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextcouplings.setText(R.string.button_bc);
            }
        });
        buttonab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextcouplings.setText(R.string.button_ab);
            }
        });

        buttonliter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textflowtype.setText(R.string.button_liter);
            }
        });
        button3m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textflowtype.setText(R.string.button_3_meter);
            }
        });
        buttongpm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textflowtype.setText(R.string.button_gpm);
            }
        });
        buttonukgal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textflowtype.setText(R.string.button_uk_gal);
            }
        });
        buttonusgal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textflowtype.setText(R.string.button_us_gal);
            }
        });
        buttonsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bundle is built before changeViewToEdit resets the form, because that reset
                // clears the fields getDataToSend reads.
                Intent upload = new Intent(getContext(), UploadActivity.class);
                upload.putExtras(getDataToSend());
                startActivity(upload);

                changeViewToEdit(false,null,null,false);



            }
        });

        // The chooser is started from the activity, so the picked image arrives in the activity's
        // onActivityResult with request code PICK_IMAGE, not in this fragment's.
        buttonchooseimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
// Show only images, no videos or anything else
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
// Always show the chooser (if there are multiple options available)
                getActivity().startActivityForResult(Intent.createChooser(intent, "Bild"), PICK_IMAGE);



            }
        });
        //Start Image delete disabled
        checkImageDelete.setChecked(false);
        // The delete checkbox stays hidden until getImage has loaded an existing image.
        checkImageDelete.setVisibility(View.GONE);


    }
    /**
     * Request code passed with the image chooser intent.
     */
    private static final int PICK_IMAGE = 1;

    /**
     * Sizes the map card for the current mode and orientation. max is the longer screen side; in
     * edit mode the map gets a third of it, as its width in landscape beside the form or as its
     * height in portrait above it, with 5 px margins. For a 1080 x 1920 screen, max is 1920, so
     * the map card is 640 px. Outside edit mode the card fills the parent with no margins.
     */
    public void viewchanging(){
        int max = 0;
        if(width < height){
            max = height;
        }else   {max = width;}

        // linearLayoutmain is only set in onCreateView; if it is null the layout is left unchanged
        // and the map is still re-centred below.
        if (linearLayoutmain != null) {


            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout.LayoutParams  layoutParamcardmap;
                if(  iseditmode){
                    linearLayoutmain.setOrientation(LinearLayout.HORIZONTAL);



                    layoutParamcardmap = new LinearLayout.LayoutParams(
                            max/3, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParamcardmap.setMargins(5, 5, 5, 5);

                }else {
                    linearLayoutmain.setOrientation(LinearLayout.VERTICAL);
                    layoutParamcardmap = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParamcardmap.setMargins(0, 0, 0, 0);

                }
                cardMap.setLayoutParams(layoutParamcardmap);

            }
            else {

                LinearLayout.LayoutParams  layoutParamcardmap;
                if(iseditmode){

                    linearLayoutmain.setOrientation(LinearLayout.VERTICAL);
                    layoutParamcardmap = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, max/3);
                    layoutParamcardmap.setMargins(5, 5, 5, 5);

                }else {
                    linearLayoutmain.setOrientation(LinearLayout.VERTICAL);
                    layoutParamcardmap = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParamcardmap.setMargins(0, 0, 0, 0);

                }
                cardMap.setLayoutParams(layoutParamcardmap);
            }


        }

    // After each layout change the map is re-centred on the new point's marker.
    mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);
    mapFragment.centeronnewpoi();

}


    /**
     * Morphs the layer button into the layer sheet and sets a click listener on each of the four
     * sheet rows. Each row calls changelayer on the current map fragment with its own flag
     * combination and then morphs the sheet back. The listeners are set again on every call and
     * replace the earlier ones.
     */
    public void transform_fab(View v) {

        sheetlayer = (CardView) getActivity().findViewById(R.id.addpoi_sheetlayer);

        FabTransformation.with(fablayer).transformTo(sheetlayer);

        RelativeLayout row1 = (RelativeLayout) getActivity().findViewById(R.id.addpoi_row_1);
        row1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Touch", "Basemap");
                mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);

                mapFragment.changelayer(false, true, true, false);
                transform_fab_back();
            }
        });
        RelativeLayout row2 = (RelativeLayout) getActivity().findViewById(R.id.addpoi_row_2);
        row2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Touch", "Openstreet");
                mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);

                mapFragment.changelayer(true, false, true, false);
                transform_fab_back();
            }
        });
        RelativeLayout row3 = (RelativeLayout) getActivity().findViewById(R.id.addpoi_row_3);
        row3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Touch", "BingMaps");
                mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);

                mapFragment.changelayer(false, false, true, false);
                transform_fab_back();
            }
        });
        RelativeLayout row4 = (RelativeLayout) getActivity().findViewById(R.id.addpoi_row_4);
        row4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Touch", "OpenTopo");
                mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);

                mapFragment.changelayer(false, false, true, true);
                transform_fab_back();

            }
        });



    }

    /**
     * The reverse morph only runs while the layer button is hidden, which is the case while the
     * sheet is open, so a second call does nothing.
     */
    public void transform_fab_back(){


        sheetlayer = (CardView) getActivity().findViewById(R.id.addpoi_sheetlayer);

        if(fablayer.getVisibility() != View.VISIBLE) {

            FabTransformation.with(fablayer).transformFrom(sheetlayer);
        }
    }

    /**
     * Returns the form to its empty state: the text fields, the date placeholder and clear button,
     * the image view and credit, and every image flag and id. After this, getDataToSend sends no
     * image data left from an earlier node.
     */
    public void cleartextviews(){

        editTextdiameter.getText().clear();
        editTextref.getText().clear();
        editTextoperator.getText().clear();
        editTextpressure.getText().clear();
        editTextflowcapazity.getText().clear();
        editTextcouplingtype.getText().clear();
        editTextcouplings.getText().clear();
        editTextvolume.getText().clear();
        editTextdescription.getText().clear();
        editTextfixme.getText().clear();

        editTextName.getText().clear();
        editTextCouplingCount.getText().clear();
        editTextHydrantVolume.getText().clear();
        //Date
        mDateDisplay.setText(getString(R.string.date));
        mClearDate.setVisibility(View.GONE);


        //Delete
        checkImageDelete.setVisibility(View.GONE);

        //Image
        checkImageDelete.setChecked(false);
        imageViewhydrant.setVisibility(View.GONE);
        getsmallimage = null;

        textViewimagefrom.setText(getText(R.string.hydrant_image_from));
        imageViewhydrant.setImageResource(android.R.color.transparent);

        image_filepath = null;
        image_uri = null;
        newimage = false;
        changeimage = false;
        imageid = null;


    }

    /**
     * Collects the form into the Bundle that UploadActivity receives. Empty text fields become
     * "nothing_to_do" through checkfornull, and spinner positions are turned into tag values. The
     * id and coordinates come from the marker in the current map fragment.
     */
    public Bundle getDataToSend (){

        mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.addPoiMapView);

        Bundle editpoi = new Bundle();
        editpoi.putInt("condition",1);
        // For a new point this is the -365 that changeViewToEdit sets in map-only mode; otherwise
        // it is the edited node's id.
        editpoi.putString("id", mapFragment.newPoi.getSubDescription());


        editpoi.putBoolean("deletepoi", deletepoi);

        editpoi.putInt("waterpoi", spinnerpoitype.getSelectedItemPosition());
        editpoi.putInt("hydranttype", spinnerhydranttype.getSelectedItemPosition());

        editpoi.putDouble("latitude", mapFragment.newPoi.getPosition().getLatitude());
        editpoi.putDouble("longitude", mapFragment.newPoi.getPosition().getLongitude());
        editpoi.putString("diameter", checkfornull( editTextdiameter.getText().toString()));
        editpoi.putString("ref", checkfornull( editTextref.getText().toString()));
        editpoi.putString("operator", checkfornull( editTextoperator.getText().toString()));
        editpoi.putString("pressure", checkfornull(editTextpressure.getText().toString()));

        // The value and the unit label are joined with a space, so "1200" with the liter label
        // gives "1200 " followed by that label; an empty field gives "nothing_to_do " followed by
        // the label.
        String flowtype =checkfornull(editTextflowcapazity.getText().toString()) + " " + textflowtype.getText() ;
        editpoi.putString("flowcapazity",flowtype);

        editpoi.putString("couplingtype", checkfornull(editTextcouplingtype.getText().toString()));
        editpoi.putString("couplings", checkfornull( editTextcouplings.getText().toString()));
        editpoi.putString("volume", checkfornull(editTextvolume.getText().toString()));
        editpoi.putString("description", checkfornull(editTextdescription.getText().toString()));
        editpoi.putString("fixme",checkfornull( editTextfixme.getText().toString()));
        editpoi.putString("surveydate", mDateDisplay.getText().toString());

        // These four values mirror the fire_hydrant:position mapping in setData; any other
        // position leaves the position key out of the bundle.
        switch (spinnerposition.getSelectedItemPosition()){
            case 0:
                editpoi.putString("position", "green");
                break;
            case 1:
                editpoi.putString("position", "lane");
                break;
            case 2:
                editpoi.putString("position", "sidewalk");
                break;
            case 3:
                editpoi.putString("position", "parking_lot");
                break;

        }

        editpoi.putBoolean("deleteImage",checkImageDelete.isChecked());
        editpoi.putString("imagepath",image_filepath);
        editpoi.putBoolean("newimage",newimage);
        editpoi.putBoolean("changeimage", changeimage);
        editpoi.putString("imageid", imageid);

        // Position 0 means no pillar type and is sent as "nothing_to_do".
        switch (spinnerhydrantpillartype.getSelectedItemPosition()){
            case 0:
                editpoi.putString("pillartype", "nothing_to_do");
                break;
            case 1:
                editpoi.putString("pillartype", "dry_barrel");
                break;
            case 2:
                editpoi.putString("pillartype", "wet_barrel");
                break;

        }
        // Spinner position 0 is the "none" entry, so the data array is indexed at position minus
        // one: position 2 sends element 1. This is the inverse of the i + 1 used in setData.
        if(spinnerwatersource.getSelectedItemPosition() > 0) {
            editpoi.putString("watersource", getResources().getStringArray(R.array.hydrant_watersource_array_data)[spinnerwatersource.getSelectedItemPosition() - 1]);
        }else{
            editpoi.putString("watersource",  "nothing_to_do");
        }

        // Here the position indexes the array directly, matching setSelection(i) in setData, and
        // position 0 is sent as "nothing_to_do".
        if(spinnerawwaclass.getSelectedItemPosition() > 0) {
            editpoi.putString("awwaclass",   getResources().getStringArray(R.array.hydrant_awwa_class)[spinnerawwaclass.getSelectedItemPosition()]);
        }else{
            editpoi.putString("awwaclass",   "nothing_to_do");
        }


        editpoi.putString("couplingCount",  checkfornull(editTextCouplingCount.getText().toString()));
        editpoi.putString("watervolume", checkfornull(editTextHydrantVolume.getText().toString()));
        editpoi.putString("name",  checkfornull(editTextName.getText().toString()));

        return editpoi;
    }

    /**
     * Returns "nothing_to_do" for null or empty input and otherwise the string unchanged; text
     * made only of spaces is not empty and passes through as is.
     */
    public String checkfornull (String string){
        String nulltext = "nothing_to_do";
        if(string == null){
            nulltext =  "nothing_to_do";
        }
        else if(string.isEmpty()){
            nulltext =  "nothing_to_do";
        }else{
            nulltext = string;
        }


        return nulltext;
    }

    /**
     * Sets every spinner to its first entry, which also makes the type listener show the hydrant
     * table again.
     */
    public void resetspinner(){
        spinnerpoitype.setSelection(0);
        spinnerposition.setSelection(0);
        spinnerhydranttype.setSelection(0);
        spinnerhydrantpillartype.setSelection(0);
        spinnerwatersource.setSelection(0);
        spinnerawwaclass.setSelection(0);

    }
    /**
     * Each list item is cast to Element and its k and v attributes are passed to setData in
     * document order, so a key that appears twice keeps the later value.
     */
    public void setNodeData (NodeList list){
        for (int s = 0; s < list.getLength(); s++) {
            Element ele = (Element) list.item(s);
            Log.d("XMLInfo", "get List: "+ ele.getAttribute("k") + " " + ele.getAttribute("v"));
            setData(ele.getAttribute("k"), ele.getAttribute("v"));
        }
    }

    /**
     * Maps one OSM tag onto the form. The checks are separate ifs rather than else-ifs, so one key
     * can fill more than one widget, and keys with no check are ignored. Values for spinners that
     * match none of the listed strings leave the current selection unchanged.
     */
    public void setData (String key, String value){
        if(key.equals("description")) editTextdescription.setText(value);
        if(key.equals("emergency")) {
            if(value.equals("fire_hydrant")) {
                spinnerpoitype.setSelection(0);
            }else if (value.equals("suction_point")){
                spinnerpoitype.setSelection(1);
            }else if (value.equals("water_tank")){
                spinnerpoitype.setSelection(2);
            }
        }
        if(key.equals("couplings:diameters") || key.equals("fire_hydrant:couplings")) editTextcouplings.setText(value);
        if(key.equals("couplings:type") || key.equals("fire_hydrant:coupling_type")) editTextcouplingtype.setText(value);
        if(key.equals("fire_hydrant:diameter")) editTextdiameter.setText(value);
        // Both the newer and the fire_hydrant-prefixed keys fill the same widgets as the ones
        // above.
        if(key.equals("flow_rate") || key.equals("fire_hydrant:flow_capacity")) {
            // The unit defaults to the cubic-metre label, and a recognised unit suffix, including
            // its leading space, is removed from the value. For example, "1500 l/min" sets the
            // liter label and puts "1500" in the field; a value with no known unit keeps the
            // default label and its full text.
            textflowtype.setText(R.string.button_3_meter);
            if(value.contains("m\u00b3/h")) {
                textflowtype.setText(R.string.button_3_meter);
                value = value.replace(" m\u00b3/h","");
            }else if(value.contains("l/min")) {
                textflowtype.setText(R.string.button_liter);
                value = value.replace(" l/min","");
            }else if(value.contains("gpm")) {
                textflowtype.setText(R.string.button_gpm);
                value = value.replace(" gpm","");
            }else if(value.contains("ukgal/min")) {
                textflowtype.setText(R.string.button_uk_gal);
                value = value.replace(" ukgal/min","");
            }else if(value.contains("usgal/min")) {
                textflowtype.setText(R.string.button_us_gal);
                value = value.replace(" usgal/min","");
            }
            editTextflowcapazity.setText(value);

        }
        if(key.equals("pillar:type")){
            switch (value){
                case "dry_barrel":
                    spinnerhydrantpillartype.setSelection(1);
                    break;
                case "wet_barrel":
                    spinnerhydrantpillartype.setSelection(2);
                    break;
            }
        }
        if(key.equals("water_source")){

            // Array element i is shown at spinner position i + 1, because position 0 is the "none"
            // entry.
            String[] watersource = getResources().getStringArray(R.array.hydrant_watersource_array_data);
            for(int i = 0;i < watersource.length;i++){

                if(watersource[i].equals(value)) {
                    spinnerwatersource.setSelection(i + 1);
                    break;
                }
            }
        }
        if(key.equals("fire_hydrant:awwa_class")){

            // Array element i is selected at the same spinner position i.
            String[] watersource = getResources().getStringArray(R.array.hydrant_awwa_class);
            for(int i = 0;i < watersource.length;i++){

                if(watersource[i].equals(value)) {
                    spinnerawwaclass.setSelection(i );
                    break;
                }
            }
        }
       if(key.equals("fire_hydrant:position")) {
           if (value.equals("lane")) {
               spinnerposition.setSelection(1);
           } else if (value.equals("parking_lot")) {
               spinnerposition.setSelection(3);
           } else if (value.equals("sidewalk")) {
               spinnerposition.setSelection(2);
           } else if (value.equals("green")) {
               spinnerposition.setSelection(0);
           }
       }

        if(key.equals("fire_hydrant:pressure")) editTextpressure.setText(value);

        // Maps the hydrant type to spinner positions 0 to 3.
        if(key.equals("fire_hydrant:type")) {
            if (value.equals("pillar")) {
                spinnerhydranttype.setSelection(0);
            } else if (value.equals("underground")) {
                spinnerhydranttype.setSelection(1);
            } else if (value.equals("wall")) {
                spinnerhydranttype.setSelection(2);
            }else if (value.equals("pond")) {
                spinnerhydranttype.setSelection(3);
            }
        }

        if(key.equals("operator")) editTextoperator.setText(value);
        if(key.equals("ref")) editTextref.setText(value);
        if(key.equals("water_tank:volume")) editTextvolume.setText(value);
        // A survey date from the node replaces the placeholder, and the clear button is made
        // visible so the user can remove it.
        if(key.equals("survey:date")) {
            mDateDisplay.setText(value);
            mClearDate.setVisibility(View.VISIBLE);
        }
        if(key.equals("name")) {
            editTextName.setText(value);

        }
        if(key.equals("couplings")) {
            editTextCouplingCount.setText(value);
        }
        // water_tank:volume is also checked above, so this key fills both volume fields.
        if(key.equals("water_tank:volume")) {
            editTextHydrantVolume.setText(value);
        }

        if(key.equals("fixme")){
            editTextfixme.setText(value);
        }


    }

    /**
     * Loads the node's current data from the OpenStreetMap API on a background thread. The
     * response is parsed as XML; the uid and user attributes of the first node element go into
     * fields, and its tag elements are kept in taglist. On the UI thread the tags fill the form
     * through setNodeData; if there are none, a toast is shown (a fixed failure text when online,
     * the network error when offline) and the screen returns to map-only mode.
     */
    public void getInfo (final Activity activity, final String node_id){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            CheckConnection networking = new CheckConnection();
            // Field of the job object, so the background step and the main-thread callback share
            // the parsed tags.
            NodeList taglist = null;
            @Override
            public void doOnBackground() {

                if(networking.isAvailable(activity)){

                    NodeList nList;
                    try {
                        // Any failure while fetching or parsing lands in the catch below, which
                        // sets nList to null and so leaves taglist null.
                        String osmresponse = BonusPackHelper.requestStringFromUrl("http://www.openstreetmap.org/api/0.6/node/" + node_id);
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        InputSource is = new InputSource(new StringReader(osmresponse));
                        Document doc = db.parse(is);

                        doc.getDocumentElement().normalize();
                        nList = doc.getElementsByTagName("node");

                    } catch (Exception e) {
                        System.out.println("XML Pasing Excpetion = " + e);
                        nList = null;
                    }
                    if (nList != null) {
                        Element element = (Element) nList.item(0);

                        osmuserid = element.getAttribute("uid");
                        osmusername = element.getAttribute("user");
                        taglist = element.getElementsByTagName("tag");

                          Log.d("XMLInfo", "Size namelist" + taglist.getLength());
                    }
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {

                        if(taglist != null){
                           setNodeData(taglist);
                        }else{
                            Toast.makeText(activity.getBaseContext(), networking.isAvailable(activity)
                                    ? "Abrufen der Daten fehlgeschlagen" : activity.getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
                            changeViewToEdit(false,null,null,false);
                        }

                        Log.d("XMLInfo","End");


                    }
                });

            }
        });

    }


    /**
     * Looks up an image for the node on Flickr in two requests on a background thread. The public
     * feed, filtered by the tag osm:node=<id>, gives photo links, and the photo id is taken from
     * the last link. A getSizes call for that id then gives the Large source in imagelinklarge and
     * the Medium source in getsmallimage. On the UI thread a found image starts getImage; without
     * one, a pending delete calls removePoi directly.
     */
    private void searchImage(final String poi_id) {

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {


    if(networking.isAvailable(getActivity())) {

        if(poi_id != null) {

            try {
                Log.d("IMAGE Grabber", poi_id);
                URL url = new URL("https://api.flickr.com/services/feeds/photos_public.gne?tags=osm:node=" + poi_id + "&format=json");
                URLConnection urlConnection = url.openConnection();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 16384);
                builder = new StringBuffer();

                // Flickr wraps the JSON in a callback, strip it before parsing
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // The feed wraps its JSON in a callback call, and the prefix is removed line
                    // by line before parsing.
                    line = line.replace("jsonFlickrFeed(", "");
                    builder.append(line).append("\n");
                }

                JSONObject jsonObject = new JSONObject(builder.toString());
                JSONArray jarray = jsonObject.getJSONArray("items");

                String link = null;
                String[] parts = null;
                String photo_id = null;
                // Every item overwrites link and photo_id, so the last item in the array is the
                // one used.
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject object = jarray.getJSONObject(i);
                    link = object.getString("link");
                    Log.d("ImageGrabber", link);
                    parts = link.split("/");
                    // String.split drops trailing empty strings, so for a link ending in
                    // /<user>/<number>/ the last element is the number.
                    photo_id = parts[parts.length - 1];
                    Log.d("ImageGrabber", parts[parts.length - 1]);


                }


                url = new URL(FLICKR_BASE_URL + method_type + PHOTO_ID_STRING + photo_id + APIKEY_SEARCH_STRING + FORMAT_STRING);
                urlConnection = url.openConnection();
                // imageid is set before the sizes request, so it stays set even if that request
                // fails.
                imageid = photo_id;
                Log.d("ImageGrabber", "" + urlConnection);


                bufferedReader.close();
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 16384);
                builder = new StringBuffer();

                while ((line = bufferedReader.readLine()) != null) {
                    // The getSizes response uses a different callback name, which is removed the
                    // same way.
                    line = line.replace("jsonFlickrApi(", "");
                    builder.append(line).append("\n");
                }
                bufferedReader.close();

                jsonObject = new JSONObject(builder.toString());
                JSONObject sizes = jsonObject.getJSONObject("sizes");
                jarray = sizes.getJSONArray("size");

                // Large and Medium are matched by label; only the Medium source becomes the image
                // that is downloaded and shown.
                for (int e = 0; e < jarray.length(); e++) {
                    JSONObject object = jarray.getJSONObject(e);
                    if (object.getString("label").equals("Large")) {
                        imagelinklarge = object.getString("source");
                    } else if (object.getString("label").equals("Medium")) {
                        link = object.getString("source");
                    }
                }

                Log.d("ImageGrabber", link);
                getsmallimage= new URL(link);
            } catch (MalformedURLException ex) {
                Log.e("JSONREQUEST", Log.getStackTraceString(ex));

            } catch (IOException ex) {
                Log.e("JSONREQUEST", Log.getStackTraceString(ex));

            } catch (JSONException ex) {
                Log.e("JSONREQUEST", Log.getStackTraceString(ex));
            }

        }
        }
                // Runs even when the device was offline or the lookup failed, so a pending delete
                // still goes ahead without an image.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {

                        if(getsmallimage != null){
                            getImage();

                        }else if(deletepoi){
                            removePoi();
                        }

                    }
                });
            }
        });
    }

    /**
     * Downloads the image at getsmallimage and decodes it into bmp on a background thread, then
     * updates the form on the UI thread. A decoded image is shown with the node's user as credit,
     * the delete checkbox appears and changeimage is set; otherwise the checkbox is unticked and
     * hidden. A pending delete ticks the checkbox when an image exists, so the removal also asks
     * to delete the image, and then calls removePoi.
     */
    private void getImage() {

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                if(networking.isAvailable(getActivity())){
                    try {
                        // Cleared first, so a failed download cannot show the bitmap of an earlier
                        // node.
                        bmp = null;

                        // The stream is closed in the finally block even when decoding throws.
                        InputStream in = getsmallimage.openConnection().getInputStream();
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }



                    } catch (MalformedURLException ex) {
                        Log.e("JSONREQUEST", Log.getStackTraceString(ex));

                    } catch (IOException ex) {
                        Log.e("JSONREQUEST", Log.getStackTraceString(ex));
                    }

                }
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {

                        if(bmp != null) {
                            imageViewhydrant.setImageResource(android.R.color.transparent);
                            imageViewhydrant.setImageBitmap(bmp);
                            imageViewhydrant.setVisibility(View.VISIBLE);
                            checkImageDelete.setVisibility(View.VISIBLE);
                            textViewimagefrom.setText(osmusername);
                            changeimage = true;


                        }else{

                            checkImageDelete.setChecked(false);
                            checkImageDelete.setVisibility(View.GONE);

                        }
                        if(deletepoi){
                            if(bmp != null) {
                                checkImageDelete.setChecked(true);
                            }
                            removePoi();

                        }


                    }
                });

            }
        });
    }

    /**
     * Sends the current form with deletepoi as stored by changeViewToEdit to UploadActivity, then
     * returns to map-only mode. The bundle must be built before that reset clears the form.
     */
    public void removePoi(){

        Intent upload = new Intent(getContext(), UploadActivity.class);
        upload.putExtras(getDataToSend());
        startActivity(upload);

        changeViewToEdit(false,null,null,false);


    }

    /**
     * Shows an image the user picked and records it for upload. FileUtils turns the content Uri
     * into a file path, the file is decoded and displayed, and the Uri, the path and newimage are
     * kept so getDataToSend sends the new image.
     */
    public void parseImageData(Uri imageuri) {





        FileUtils fileUtils = new FileUtils();

        String filePath  = fileUtils.getPath(getContext(), imageuri);

            Bitmap bitmap= BitmapFactory.decodeFile(filePath);

            imageViewhydrant.setImageBitmap(bitmap);


        imageViewhydrant.setVisibility(View.VISIBLE);
        image_uri = imageuri;
        image_filepath = filePath;
        newimage = true;



    }


}
