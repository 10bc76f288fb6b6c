/*
 * Holds one sample returned by the elevation request, its elevation and coordinates, filled
 * through the setters and read back during the pressure walk.
 */
package at.jst.fireyak.hydrocalculate.Calculation;

public class ElevationPoints {

    double elevation;
    double lon;
    double lat;

    public ElevationPoints() {

	}

    /**
     * The arguments come in the order elevation, longitude, latitude.
     */
    public ElevationPoints(double elevation, double lon, double lat) {
		this.elevation = elevation;
		this.lon = lon;
		this.lat = lat;
	}
	
	public void setElevation(double elevation) {
		this.elevation = elevation;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getElevation() {
		return elevation;
	}

	public double getLon() {
		return lon;
	}
	
	public double getLat() {
		return lat;
	}
}
