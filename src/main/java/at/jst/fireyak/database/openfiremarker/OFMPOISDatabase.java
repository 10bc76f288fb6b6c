/*
 * Keeps the OFM points in a SQLite file that SQLiteAssetHelper sets up from the bundled asset in
 * the app's external files directory. addHydrant writes five categories of POI objects into
 * t_ofmwaterpoints and t_firestations, tagging each row with a primary_id from 1 to 5; getOFMPOIS
 * reads all water points back into OFMPOIS objects and getStations reads the rows with primary_id
 * 5. These three store the opened database in the shared myDataBase field, which removePoi and
 * close use without opening it again, so removePoi needs one of them to have run first.
 */
package at.jst.fireyak.database.openfiremarker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.jst.fireyak.map.helper.POI;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OFMPOISDatabase extends SQLiteAssetHelper {
    /**
     * SQLiteAssetHelper looks up this name among the bundled assets and creates the copy under the
     * directory passed to super in the constructor.
     */
    private static final String DATABASE_NAME = "ofm.sqlite";
    /**
     * With setForcedUpgrade below, an installed file older than this version is overwritten by the
     * bundled copy instead of being upgraded, which drops any rows addHydrant had added to it.
     */
    private static final int DATABASE_VERSION = 4;

    boolean read=false;
    boolean write=false;

    /**
     * Shared open handle, null until getOFMPOIS, getStations or addHydrant assigns it; removePoi
     * dereferences it without a null check.
     */
    SQLiteDatabase myDataBase;

    public OFMPOISDatabase(Context context){
        super(context, DATABASE_NAME, context.getExternalFilesDir(null).getAbsolutePath(), null, DATABASE_VERSION);
        setForcedUpgrade(DATABASE_VERSION);
    }

    /*
     * CRUD Operations
     */

    // Get all OFM Points from db
    public List<OFMPOIS> getOFMPOIS() {
        // Columns are mapped by position, not by name, so the table's column order must match
        // these indexes; column 13 is read only as a fallback for the note.
        List<OFMPOIS> lstPOI = new LinkedList<>();
        // build query
        String query = "SELECT * FROM " + "t_ofmwaterpoints";
        // get reference to readable DB
        myDataBase = this.getReadableDatabase();
        Cursor c = myDataBase.rawQuery(query, null);
        // go through all rows and add to list
        if (c.moveToFirst()) {
            do {
                OFMPOIS poi = new OFMPOIS();
                poi.setId(c.getString(0));
                poi.setLat(c.getDouble(1));
                poi.setLon(c.getDouble(2));
                poi.setAlt(c.getDouble(3));
                poi.setEmergency(c.getString(4));
                poi.setCoupling_type(c.getString(5));
                poi.setCouplings(c.getString(6));
                poi.setDiameter(c.getString(7));
                poi.setFlow_capacity(c.getString(8));
                poi.setPressure(c.getString(9));
                poi.setPosition(c.getString(10));
                poi.setType(c.getString(11));
                poi.setVolume(c.getString(12));
                poi.setOperator(c.getString(14));
                poi.setRef(c.getString(15));
                poi.setSurvey(c.getString(16));
                // Column 18 wins over column 13 for the note: a row with 18 null and 13 'a' gets
                // note 'a', while 18 'b' gives 'b' whatever 13 holds.
                if(c.getString(18)==null){
                    poi.setNote(c.getString(13));
                }else {
                    poi.setNote(c.getString(18));
                }
                poi.setFixme(c.getString(17));
                lstPOI.add(poi);
            } while (c.moveToNext());
        }
        // close cursor
        c.close();
        // Only the cursor is closed; the database stays open in myDataBase for removePoi and
        // close.
        return lstPOI;
    }

    /**
     * Reads only rows whose primary_id is '5', the value addHydrant writes for fire stations, into
     * OFMPOIS objects.
     */
    public List<OFMPOIS> getStations() {
        List<OFMPOIS> lstPOI = new LinkedList<>();
        // build query
        String query = "SELECT * FROM " + "t_firestations WHERE primary_id='5'";
        // get reference to readable DB
        myDataBase = this.getReadableDatabase();
        Cursor c = myDataBase.rawQuery(query, null);
        // go through all rows and add to list
        if (c.moveToFirst()) {
            do {
                OFMPOIS poi = new OFMPOIS();
                poi.setId(c.getString(0));
                poi.setLat(c.getDouble(1));
                poi.setLon(c.getDouble(2));
                poi.setAlt(c.getDouble(3));
                // Columns 4 to 6 map to name, website and emergency; the water-point fields stay
                // null.
                poi.setName(c.getString(4));
                poi.setWebsite(c.getString(5));
                poi.setEmergency(c.getString(6));
                lstPOI.add(poi);
            } while (c.moveToNext());
        }
        // close cursor
        c.close();
        return lstPOI;
    }

    // Add POIs into db
    public void addHydrant(ArrayList<POI> poiFireHydrants, ArrayList<POI> poiWaterTank,
                           ArrayList<POI> poiFirePonds, ArrayList<POI> poiSuctionPoints, ArrayList<POI> poiFireStations) {
        // Writes each non-null list as one category, in the fixed order hydrants, water tanks,
        // ponds, suction points, fire stations; each insert runs on its own without an enclosing
        // transaction, so rows inserted before a failure stay written.
        Log.d("Database", "insert");

        // Category number stored in primary_id and raised after each block, so hydrants get 1,
        // tanks 2, ponds 3, suction points 4 and stations 5 even when an earlier list is null.
        int prio=1;

        myDataBase = this.getWritableDatabase();
        // If the handle is not open, nothing is written and the method returns without an error.
        if(myDataBase.isOpen()) {
            ContentValues cv;
            if(poiFireHydrants!=null) {
                Log.d("Database",  "put Hydrant " + poiFireHydrants.size());
                // A fresh ContentValues per category keeps keys like coupling_type or tag_1 from a
                // hydrant row out of the tank, pond and station rows; within a category every row
                // puts the same keys, so reusing it only overwrites values.
                cv = new ContentValues();
                for (POI fireHydrants : poiFireHydrants) {
                    // Every POI here must have a non-null mLocation, since its coordinates are
                    // read without a check.
                    cv.put("id", fireHydrants.mId);
                    cv.put("lat", fireHydrants.mLocation.getLatitude());
                    cv.put("lon", fireHydrants.mLocation.getLongitude());
                    cv.put("alt", fireHydrants.mLocation.getAltitude());
                    cv.put("emergency", fireHydrants.mDescription);
                    cv.put("coupling_type", fireHydrants.mFireCouplingType);
                    cv.put("couplings", fireHydrants.mFireCouplings);
                    cv.put("diameter", fireHydrants.mFireDiameter);
                    cv.put("flow_capacity", fireHydrants.mFireFlow);
                    cv.put("pressure", fireHydrants.mFirePressure);
                    cv.put("position", fireHydrants.mFirePositon);
                    cv.put("type", fireHydrants.mFireType);
                    cv.put("note", fireHydrants.mFireNote);
                    cv.put("operator", fireHydrants.mFireOperator);
                    cv.put("ref", fireHydrants.mFireRef);
                    cv.put("surveydate", fireHydrants.mSurveyDate);
                    cv.put("description", fireHydrants.mDescriptionNote);
                    cv.put("primary_id", prio);
                    cv.put("tag_1", fireHydrants.mName);
                    cv.put("tag_2", fireHydrants.mWaterSource);
                    cv.put("tag_3", fireHydrants.mPillarType);
                    cv.put("tag_4", fireHydrants.mAWWA_Class);

                    // CONFLICT_REPLACE makes a row that breaks a uniqueness constraint delete the
                    // clashing row and take its place instead of failing.
                    myDataBase.insertWithOnConflict("t_ofmwaterpoints", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            prio=2;
            if(poiWaterTank!=null) {
                Log.d("Database",  "put Water Tank");
                cv = new ContentValues();
                for (POI waterTank : poiWaterTank) {
                    cv.put("id", waterTank.mId);
                    cv.put("lat", waterTank.mLocation.getLatitude());
                    cv.put("lon", waterTank.mLocation.getLongitude());
                    cv.put("alt", waterTank.mLocation.getAltitude());
                    cv.put("emergency", waterTank.mDescription);
                    cv.put("volume", waterTank.mWaterVolume);
                    cv.put("note", waterTank.mFireNote);
                    cv.put("surveydate", waterTank.mSurveyDate);
                    cv.put("description", waterTank.mDescriptionNote);
                    cv.put("primary_id", prio);
                    myDataBase.insertWithOnConflict("t_ofmwaterpoints", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            prio=3;
            if(poiFirePonds!=null) {
                Log.d("Database","put Fireponds");
                cv = new ContentValues();
                for (POI firepond : poiFirePonds) {
                    cv.put("id", firepond.mId);
                    cv.put("lat", firepond.mLocation.getLatitude());
                    cv.put("lon", firepond.mLocation.getLongitude());
                    cv.put("alt", firepond.mLocation.getAltitude());
                    cv.put("emergency", firepond.mDescription);
                    cv.put("volume", firepond.mWaterVolume);
                    cv.put("note", firepond.mFireNote);
                    cv.put("surveydate", firepond.mSurveyDate);
                    cv.put("description", firepond.mDescriptionNote);
                    cv.put("primary_id", prio);
                    myDataBase.insertWithOnConflict("t_ofmwaterpoints", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            prio=4;
            if(poiSuctionPoints!=null) {
                Log.d("Database", "put Suction Points");
                cv = new ContentValues();
                for (POI suctionPoint : poiSuctionPoints) {
                    cv.put("id", suctionPoint.mId);
                    cv.put("lat", suctionPoint.mLocation.getLatitude());
                    cv.put("lon", suctionPoint.mLocation.getLongitude());
                    cv.put("alt", suctionPoint.mLocation.getAltitude());
                    cv.put("emergency", suctionPoint.mDescription);
                    cv.put("note", suctionPoint.mFireNote);
                    cv.put("surveydate", suctionPoint.mSurveyDate);
                    cv.put("description", suctionPoint.mDescriptionNote);
                    cv.put("primary_id", prio);
                    myDataBase.insertWithOnConflict("t_ofmwaterpoints", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            prio=5;
            if(poiFireStations!=null) {
                Log.d("Database","put Fire Station");
                cv = new ContentValues();
                for(POI fireStation: poiFireStations) {
                    cv.put("id",fireStation.mId);
                    cv.put("lat", fireStation.mLocation.getLatitude());
                    cv.put("lon", fireStation.mLocation.getLongitude());
                    cv.put("alt", fireStation.mLocation.getAltitude());
                    // The station name is taken from the POI's mType, and tag_1 is always the
                    // fixed text fire_station.
                    cv.put("name",fireStation.mType);
                    cv.put("tag_1","fire_station");
                    cv.put("website",fireStation.mUrl);
                    cv.put("primary_id", prio);
                    // Stations go to their own table, where getStations finds them by primary_id
                    // 5.
                    myDataBase.insertWithOnConflict("t_firestations",null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }

            }
            Log.d("Database", "OFM Poi's written");
        }
    }

    /*
     * Deletes the POI with the given id from the db
     */
    public boolean removePoi(String removeFix) {
        // Returns true only when at least one row of t_ofmwaterpoints had this id; fire stations
        // are never removed here.
        boolean result = false;
        if (myDataBase.isOpen()) {
            // The id is bound as a parameter; for example two rows with id 'x' give a delete count
            // of 2 and so true.
            result = myDataBase.delete("t_ofmwaterpoints", "id=?", new String[]{String.valueOf(removeFix)}) > 0;
        }
        return result;
    }

    @Override
    public void close() {
        // Closes only the handle kept in myDataBase and skips super.close; calling it before any
        // other method does nothing, as a null handle is left alone.
        if (myDataBase != null) {
            if(myDataBase.isOpen()){
            myDataBase.close();
            }
        }
    }

}
