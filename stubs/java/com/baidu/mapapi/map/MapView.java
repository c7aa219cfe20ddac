/* Stand-in for the Baidu map SDK: only the members this app calls. It draws no map tiles and contacts nothing. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * A plain grey area: markers are red dots, and a tap reports the point under the finger, taking
 * the centre as the map's centre and one pixel as 1/10000 degree at zoom 12.
 */
public class MapView extends View {
    private final BaiduMap mMap = new BaiduMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Nothing to release: the stand-in holds no map engine. */
    public void onDestroy() {
    }

    private double degreesPerPixel() {
        return 0.0001 * Math.pow(2, 12 - mMap.mStatus.mZoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mMap.mListener != null) {
            double d = degreesPerPixel();
            LatLng c = mMap.mStatus.mCenter;
            mMap.mListener.onMapClick(new LatLng(c.latitude - (event.getY() - getHeight() / 2f) * d,
                    c.longitude + (event.getX() - getWidth() / 2f) * d));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(Color.RED);
        double d = degreesPerPixel();
        LatLng c = mMap.mStatus.mCenter;
        for (Overlay overlay : mMap.mOverlays) {
            LatLng p = overlay.mOptions.mPosition;
            float x = (float) (getWidth() / 2f + (p.longitude - c.longitude) / d);
            float y = (float) (getHeight() / 2f - (p.latitude - c.latitude) / d);
            canvas.drawCircle(x, y, 10, mPaint);
        }
    }
}
