/*
 * Holds one row of t_haeuser: MyDatabase.getHaeuser builds each instance with the no-argument
 * constructor and fills it through the setters from columns 0 to 5 in field order, id, strasse,
 * nr, name, lon, lat.
 */
package at.jst.fireyak.database.houses;

public class Haeuser {
    // fields (table t_haeuser)
    int id;
    /**
     * Read from column 1 with Integer.parseInt, so a non-numeric value there makes getHaeuser
     * throw NumberFormatException.
     */
    int strasse;
    String nr;
    String name;
    double lon;
    double lat;

    public Haeuser(){

    }

    // constructor
    public Haeuser(int id, int strasse, String nr, String name, double lon, double lat){
        // Arguments follow the column order, so lon comes before lat.
        this.id = id;
        this.strasse = strasse;
        this.nr = nr;
        this.name = name;
        this.lon = lon;
        this.lat = lat;
    }

    // toString()
    @Override
    public String toString() {
        // The coordinates are left out, so two houses differing only in position print alike.
        return "Haus [id= " + id + ", Straßennr.:= " + strasse + ", HAusnr:"+ nr + ", Besitzer= " + name + "]";
    }

    // set methods
    public void setId(int id) {
        this.id = id;
    }
    public void setStrasse(int strasse) {
        this.strasse = strasse;
    }
    public void setNr(String nr) {
        this.nr = nr;
    }
    public void setName(String name) {
        this.name = name;
    }

    public void setLon(double lon) {this.lon=lon;}
    public void setLat(double lat) {this.lat=lat;}

    // get methods
    public int getId() {
        return this.id;
    }
    public int getStrasse() {
        return this.strasse;
    }
    public String getNr() {

        return this.nr;
    }
    public String getName() {
        return this.name;
    }

    public double getLon() {return this.lon;}
    public double getLat() {return this.lat;}

}
