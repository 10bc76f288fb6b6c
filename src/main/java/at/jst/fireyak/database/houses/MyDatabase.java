package at.jst.fireyak.database.houses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Opens .hydromap.sqlite, which SQLiteAssetHelper copies from the app assets into the external
 * files directory. Each reader closes its own SQLiteDatabase handle because close() below does
 * nothing.
 */
@SuppressWarnings("ALL")
public class MyDatabase extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = ".hydromap.sqlite";
    private static final int DATABASE_VERSION = 3;

    // Table names
    public final String houses = "t_haeuser";
    public final String streets= "t_strassen";
    public final String villages= "t_orte";


    public MyDatabase(Context context){
        // getExternalFilesDir can return null when shared storage is unavailable, and then this
        // constructor throws a NullPointerException.
        super(context, DATABASE_NAME, context.getExternalFilesDir(null).getAbsolutePath(), null, DATABASE_VERSION);
    }

    /**
     * method to check if a table exists
     * @param tableName name of the table
     * @return true if the table exists
     */
    public boolean ifTableExists(String tableName){
        SQLiteDatabase mySQLiteHelper = this.getReadableDatabase();
        this.getWritableDatabase();
        // Matches on tbl_name in sqlite_master, so index and trigger rows of the table also match.
        // DISTINCT collapses them, and only count > 0 is used.
        Cursor c = mySQLiteHelper.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[]{String.valueOf(tableName)});
        // A null cursor is reported the same way as a missing table.
        if(c!=null) {
            if (c.getCount() > 0) {
                c.close();
                Log.d("Database","Table exists");
                return true;
            }else {
                c.close();
            }
        }
        Log.e("Database","Table does not exist!");
        return false;
    }

    /*
     * CRUD Operations
     */
    // Get all villages
    public List<Orte> getOrte() {
        // Rows are sorted by Name and mapped by column position: 0 id, 1 name, 2 PLZ. An empty
        // table gives an empty list.
        List<Orte> lstOrte = new LinkedList<>();
        // build query
        String query = "SELECT * FROM " + villages + " ORDER BY Name";
        // get reference to writable DB
        SQLiteDatabase mySQLiteHelper = this.getReadableDatabase();
        this.getWritableDatabase();
        Cursor c = mySQLiteHelper.rawQuery(query, null);
        // go through all rows and add to list
        if (c.moveToFirst()) {
            do {
                Orte ort = new Orte();
                // Integer.parseInt throws NumberFormatException if column 0 is null or not
                // numeric.
                ort.setId(Integer.parseInt(c.getString(0)));
                ort.setName(c.getString(1));
                ort.setPLZ(c.getString(2));

                Log.d("Ort= ", " "+c.getString(1));
                lstOrte.add(ort);
            } while (c.moveToNext());
        }
        // close cursor and sqlite database
        c.close();
        // Closes the handle directly because the helper's close() is empty. The next
        // getReadableDatabase call opens it again.
        mySQLiteHelper.close();
        return lstOrte;
    }

    // Get all streets
    public List<Strassen> getStrassen() {
        // Columns are mapped by position: 0 id, 1 ort, 2 name, 3 lon, 4 lat.
        List<Strassen> lstStrassen = new LinkedList<>();
        // build query
        String query = "SELECT * FROM " + streets + " ORDER BY Name";
        // get reference to writable DB
        SQLiteDatabase mySQLiteHelper = this.getReadableDatabase();
        this.getWritableDatabase();
        Cursor c = mySQLiteHelper.rawQuery(query, null);
        // go through all rows and add to list
        if (c.moveToFirst()) {
            do {
                Strassen str = new Strassen();
                str.setId(Integer.parseInt(c.getString(0)));
                str.setOrt(Integer.parseInt(c.getString(1)));
                str.setName(c.getString(2));
                str.setLon(c.getDouble(3));
                str.setLat(c.getDouble(4));
                Log.d("Straße= ", " "+c.getString(2));
                lstStrassen.add(str);
            } while (c.moveToNext());
        }
        // close cursor and sqlite database
        c.close();
        mySQLiteHelper.close();
        return lstStrassen;
    }

    // Get all houses
    public List<Haeuser> getHaeuser() {
        // Sorted by Nr. Columns 4 and 5 are read as lon and lat, in that order.
        List<Haeuser> lstHaeuser = new LinkedList<>();
        // build query
        String query = "SELECT * FROM " + houses + " ORDER BY Nr";
        // get reference to writable DB
        SQLiteDatabase mySQLiteHelper = this.getReadableDatabase();
        this.getWritableDatabase();
        Cursor c = mySQLiteHelper.rawQuery(query, null);
        // go through all rows and add to list
        if (c.moveToFirst()) {
            do {
                Haeuser hs = new Haeuser();
                hs.setId(Integer.parseInt(c.getString(0)));
                hs.setStrasse(Integer.parseInt(c.getString(1)));
                hs.setNr(c.getString(2));
                hs.setName(c.getString(3));
                hs.setLon(c.getDouble(4));
                hs.setLat(c.getDouble(5));
                Log.d("Haus= ", " "+c.getString(3));
                lstHaeuser.add(hs);
            } while (c.moveToNext());
        }
        // close cursor and sqlite database
        c.close();
        mySQLiteHelper.close();
        return lstHaeuser;
    }

    /*
     * Stores the coordinates of the house with the given id
     */
    public void addHouse(double lat, double lon, long clicked){

        Log.d("Database","insert House");
        // Despite the method name, this only updates an existing row. If no row has this _id,
        // nothing is written and no error is raised.
        SQLiteDatabase mySQLiteHelper = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // create map with column names as keys and their values
        cv.put("Latitude", lat);
        // The key must match the table column name exactly, including the spelling Longtitude.
        cv.put("Longtitude", lon);

        Log.d("DBI Haus",clicked + "," + lat + "," + lon);

        // clicked is a long, so the where clause is always a plain number.
        mySQLiteHelper.update(houses, cv, "_id="+clicked, null);
        mySQLiteHelper.close();

    }

    /*
     * Stores the coordinates of the street with the given id
     */
    public void addStreet(double lat, double lon, long clicked) {

        Log.d("Database", "insert Street");
        SQLiteDatabase mySQLiteHelper = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // create map with column names as keys and their values
        cv.put("Latitude", lat);
        cv.put("Longtitude", lon);

        Log.d("DBI Street", clicked + "," + lat + "," + lon);


        mySQLiteHelper.update(streets, cv, "_id=" + clicked, null);
        mySQLiteHelper.close();
    }

    /**
     * Empty on purpose: each query method closes its own SQLiteDatabase handle.
     */
    @Override
    public void close() { }

}
