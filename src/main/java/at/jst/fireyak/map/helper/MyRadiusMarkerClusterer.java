package at.jst.fireyak.map.helper;

import android.content.Context;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;

/**
 * The app's water point cluster: the count in bold text (PoiManager sets its icon and colour).
 */
public class MyRadiusMarkerClusterer extends RadiusMarkerClusterer {

    public MyRadiusMarkerClusterer(Context ctx) {
        super(ctx);
        getTextPaint().setFakeBoldText(true);
    }
}
