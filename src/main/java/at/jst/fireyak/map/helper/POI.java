package at.jst.fireyak.map.helper;

import org.osmdroid.util.GeoPoint;

/**
 * A water point or fire station read from the Overpass API, with the OSM tags that
 * OFMPOISDatabase.addHydrant stores. Tags the element lacks stay null.
 */
public class POI {

    /** OSM element id. */
    public long mId;
    public GeoPoint mLocation;
    /** Value of the searched tag, e.g. fire_hydrant or water_tank (stored as emergency). */
    public String mDescription;
    /** The name, or the searched tag's value when there is none (fire station title). */
    public String mType;
    /** website */
    public String mUrl;
    public String mFireCouplingType, mFireCouplings, mFireDiameter, mFireFlow, mFirePressure,
            mFirePositon, mFireType, mFireNote, mFireOperator, mFireRef;
    public String mSurveyDate, mDescriptionNote, mName, mWaterSource, mPillarType, mAWWA_Class, mWaterVolume;
}
