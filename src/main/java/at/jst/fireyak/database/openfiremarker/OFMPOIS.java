/*
 * Carries one point read back from the OFM database, filled through the setters by
 * OFMPOISDatabase. getOFMPOIS uses it for rows of t_ofmwaterpoints and sets every field except
 * name and website; getStations reuses it for rows of t_firestations and sets only id,
 * coordinates, name, website and emergency, leaving the rest null. All fields other than the
 * coordinates are kept as strings, so values such as diameter or pressure hold the text found in
 * the row.
 */
package at.jst.fireyak.database.openfiremarker;

public class OFMPOIS {
    // fields (table t_ofmwaterpoints)
    String id;
    double lat;
    double lon;
    /**
     * Filled from column 3; addHydrant stores it from Location.getAltitude.
     */
    double alt;
    /**
     * For water points this comes from column 4, for fire stations from column 6.
     */
    String emergency;
    String coupling_type;
    String couplings;
    String diameter;
    String flow_capacity;
    String pressure;
    String type;
    /**
     * getOFMPOIS takes column 18 here, falling back to column 13 when column 18 is null.
     */
    String note;
    String volume;
    String website;
    String name;
    String position;
    String operator;
    String ref;
    String survey;
    String fixme;

    public OFMPOIS(){

    }

    // constructor
    public OFMPOIS(double lat, double lon, double alt, String emergency, String coupling_type,
                   String couplings, String diameter, String flow_capacity, String pressure,
                   String type, String note, String volume, String name, String website,
                   String position, String operator, String ref, String survey, String fixme){
        // The id is not a parameter and stays null; name comes before website in the parameter
        // list but each lands in its own field.
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.emergency = emergency;
        this.coupling_type = coupling_type;
        this.couplings = couplings;
        this.diameter = diameter;
        this.flow_capacity = flow_capacity;
        this.pressure = pressure;
        this.type = type;
        this.note = note;
        this.volume = volume;
        this.website = website;
        this.name = name;
        this.position = position;
        this.operator = operator;
        this.ref = ref;
        this.survey = survey;
        this.fixme = fixme;
    }

    // set methods
    public void setId(String id) {
        this.id=id;
    }
    public void setLat(double lat) {this.lat=lat;}
    public void setLon(double lon) {this.lon=lon;}
    public void setAlt(double alt){this.alt=alt;}
    public void setEmergency(String emergency) {this.emergency=emergency;}
    public void setCoupling_type(String coupling_type) {this.coupling_type=coupling_type;}
    public void setCouplings(String couplings) {this.couplings=couplings;}
    public void setDiameter(String diameter){this.diameter=diameter;}
    public void setFlow_capacity(String flow_capacity) {this.flow_capacity=flow_capacity;}
    public void setPressure(String pressure) {this.pressure=pressure;}
    public void setType(String type){this.type=type;}
    public void setNote(String note) {this.note=note;}
    public void setVolume(String volume){this.volume=volume;}
    public void setWebsite(String website) {this.website=website;}
    public void setPosition(String position) {this.position=position;}
    public void setOperator(String operator) {this.operator=operator;}
    public void setRef(String ref) {this.ref=ref;}
    public void setSurvey(String survey) {this.survey=survey;}
    public void setFixme(String fixme) {this.fixme=fixme;}
    public void setName(String name) {this.name=name;}


    // get methods
    public String getId() { return this.id; }
    public double getLat() {return this.lat;}
    public double getLon() {return this.lon;}
    public double getAlt() {return this.alt;}
    public String getEmergency() {return this.emergency;}
    public String getCoupling_type() {return this.coupling_type;}
    public String getCouplings() {return this.couplings;}
    public String getDiameter() {return this.diameter;}
    public String getFlow_capacity() {return this.flow_capacity;}
    public String getPressure() {return this.pressure;}
    public String getType() {return this.type;}
    /**
     * Spelled gettNote; for fire stations it returns null because getStations never sets a note.
     */
    public String gettNote() {return this.note;}
    public String getVolume() {return this.volume;}
    public String getWebsite() {return this.website;}
    public String getName() { return this.name; }
    public String getPosition() {return this.position;}
    public String getOperator() {return this.operator;}
    public String getRef() {return this.ref;}
    public String getSurvey() {return this.survey;}
    public String getFixme() {return this.fixme;}



}
