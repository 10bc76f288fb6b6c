/*
 * Holds one point record as plain fields: an id, an icon number, the strings art and wasser, and a
 * latitude/longitude pair, read and written through getters and setters.
 */
package at.jst.fireyak.database.houses;

public class Entnahmestellen {
    int id;
    int icon;
    String art;
    String wasser;
    double lat;
    double lon;

    public Entnahmestellen(){

    }

    // constructor
    public Entnahmestellen(int icon, String art, String wasser, double lat, double lon){
        // The id is not a parameter, so it stays 0 until setId is called; lat comes before lon
        // here, the reverse of the Haeuser constructor.
        this.icon = icon;
        this.art = art;
        this.wasser = wasser;
        this.lat = lat;
        this.lon = lon;

    }
    // toString()
    @Override
    public String toString() {
        // The icon is left out of this text.
        return "Entnahmestelle [id= " + id +
                ", Art= " + art +
                ", Daten= " + wasser +
                "Lat/Long= " + lat + "/" + lon +"]";
    }

    // set methods
    public void setId(int id) {
        this.id=id;
    }
    public void setIcon(int icon){this.icon=icon;}
    public void setArt(String art) {
        this.art=art;
    }
    public void setWasser(String wasser) {
        this.wasser=wasser;
    }
    public void setLat(double lat) {this.lat=lat;}
    public void setLon(double lon) {this.lon=lon;}

    // get methods
    public int getId() {
        return this.id;
    }
    public int getIcon(){
        return this.icon;
    }
    public String getArt() {
        return this.art;
    }
    public String getWasser() {
        return this.wasser;
    }

    public double getLat() {return this.lat;}
    public double getLon() {return this.lon;}

}
