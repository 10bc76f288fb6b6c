// Stands in for osmbonuspack's org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer (osmbonuspack is not served here).
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

/**
 * Markers closer than the radius (in screen pixels) are drawn as one cluster icon with their count,
 * up to the max clustering zoom level; above it every marker is drawn and tapped on its own.
 */
public class RadiusMarkerClusterer extends Overlay {

    public float mAnchorU = Marker.ANCHOR_CENTER, mAnchorV = Marker.ANCHOR_CENTER;
    public float mTextAnchorV = Marker.ANCHOR_CENTER;

    protected final ArrayList<Marker> mItems = new ArrayList<>();
    protected int mRadiusInPixels = 100;
    protected int mMaxClusteringZoomLevel = 17;
    protected Bitmap mClusterIcon;
    protected final Paint mTextPaint;

    private final ArrayList<Marker> mShown = new ArrayList<>();
    private double mLastZoom = -1;
    private int mLastCount = -1;

    public RadiusMarkerClusterer(Context ctx) {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(15 * ctx.getResources().getDisplayMetrics().density);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void add(Marker marker) {
        mItems.add(marker);
        mLastCount = -1;
    }

    public ArrayList<Marker> getItems() {
        return mItems;
    }

    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }

    public void setRadius(int radius) {
        mRadiusInPixels = radius;
    }

    public void setMaxClusteringZoomLevel(int zoom) {
        mMaxClusteringZoomLevel = zoom;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        if (mapView.getZoomLevelDouble() != mLastZoom || mItems.size() != mLastCount) {
            cluster(mapView);
        }
        for (Marker marker : mShown) {
            marker.draw(canvas, mapView, false);
        }
    }

    private void cluster(MapView mapView) {
        mLastZoom = mapView.getZoomLevelDouble();
        mLastCount = mItems.size();
        mShown.clear();
        if ((int) mLastZoom > mMaxClusteringZoomLevel) {
            mShown.addAll(mItems);
            return;
        }
        Projection projection = mapView.getProjection();
        ArrayList<Marker> left = new ArrayList<>(mItems);
        while (!left.isEmpty()) {
            Marker first = left.remove(0);
            Point p = projection.toPixels(first.getPosition(), null);
            ArrayList<GeoPoint> members = new ArrayList<>();
            members.add(first.getPosition());
            for (int i = left.size() - 1; i >= 0; i--) {
                Point q = projection.toPixels(left.get(i).getPosition(), null);
                // Compares on-screen pixel distance; the library converts the radius to metres for
                // the current view and compares ground distances between the markers' positions.
                if (Math.hypot(p.x - q.x, p.y - q.y) <= mRadiusInPixels) {
                    members.add(left.remove(i).getPosition());
                }
            }
            mShown.add(members.size() == 1 ? first : buildClusterMarker(first.getPosition(), members, mapView));
        }
    }

    private Marker buildClusterMarker(GeoPoint position, final ArrayList<GeoPoint> members, MapView mapView) {
        Bitmap icon = mClusterIcon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(icon);
        float textY = mTextAnchorV * icon.getHeight() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        // The count is always centred across the icon; the library also has mTextAnchorU to place
        // it sideways.
        canvas.drawText(String.valueOf(members.size()), icon.getWidth() / 2f, textY, mTextPaint);
        Marker marker = new Marker(mapView);
        marker.setPosition(position);
        marker.setIcon(new BitmapDrawable(mapView.getResources(), icon));
        marker.setAnchor(mAnchorU, mAnchorV);
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker m, MapView mv) {
                mv.zoomToBoundingBox(BoundingBox.fromGeoPoints(members).increaseByScale(1.5f), true);
                return true;
            }
        });
        return marker;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = mShown.size() - 1; i >= 0; i--) {
            if (mShown.get(i).onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }
}
