/*
 * Plain data holder for a street row, kept only in fields with matching getters and setters, with
 * no database access of its own.
 */
package at.jst.fireyak.database.houses;

/**
 * One row of t_strassen, filled by getStrassen from columns 0 to 4.
 */
public class Strassen {
    // fields (table t_strassen)
    int id;
    /**
     * Read by getStrassen from column 1 with Integer.parseInt, so a non-numeric cell there throws
     * NumberFormatException.
     */
    int ort;
    String name;
    double lon;
    double lat;

    public Strassen(){

    }

    // constructor
    public Strassen(int ort, String name){
        // Only ort and name are set, so id stays 0 and lon and lat stay 0.0 until their setters
        // run.
        this.ort = ort;
        this.name = name;
    }

    // toString()
    @Override
    public String toString() {
        return "Straße [id= " + id + ", Ortnr.:= " + ort + ", Straseenname= " + name + "]";
    }

    // set methods
    public void setId(int id) {
        this.id = id;
    }
    public void setOrt(int ort) {
        this.ort = ort;
    }
    public void setName(String name) {
        this.name = name;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }


    // get methods
    public int getId() {
        return this.id;
    }
    public int getOrt() {
        return this.ort;
    }
    public String getName() {
        return this.name;
    }
    public double getLon(){ return this.lon;}
    public double getLat(){return this.lat;}


}
