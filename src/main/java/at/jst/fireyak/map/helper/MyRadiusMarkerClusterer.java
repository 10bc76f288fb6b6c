package at.jst.fireyak.map.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import at.jst.fireyak.R;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;

/**
 * The app's water point cluster: the ic_cluster icon with the count in white bold text.
 */
public class MyRadiusMarkerClusterer extends RadiusMarkerClusterer {

    public MyRadiusMarkerClusterer(Context ctx) {
        super(ctx);
        setIcon(((BitmapDrawable) ctx.getResources().getDrawable(R.drawable.ic_cluster)).getBitmap());
        getTextPaint().setColor(Color.WHITE);
        getTextPaint().setFakeBoldText(true);
    }
}
