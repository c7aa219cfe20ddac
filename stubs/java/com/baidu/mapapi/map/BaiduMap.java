/* Stand-in for the Baidu map SDK: only the members this app calls. It draws no map tiles and contacts nothing. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Keeps the centre, zoom and markers that the view draws. */
public class BaiduMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    final MapView mView;
    OnMapClickListener mListener;
    MapStatusUpdate mStatus = new MapStatusUpdate(new LatLng(0, 0), 12);
    final List<Overlay> mOverlays = new ArrayList<>();

    BaiduMap(MapView view) {
        mView = view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mListener = listener;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = new Overlay(this, (MarkerOptions) options);
        mOverlays.add(overlay);
        mView.invalidate();
        return overlay;
    }

    void remove(Overlay overlay) {
        mOverlays.remove(overlay);
        mView.invalidate();
    }

    public void setMapStatus(MapStatusUpdate status) {
        mStatus = status;
        mView.invalidate();
    }
}
