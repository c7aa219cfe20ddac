/*
 * Form field that shows a map with one marker, which the user places by tapping, and reports the
 * marker's coordinates. getView inflates a container and, a second later, builds the map view
 * inside it. The map centres on the stored coordinates or on a fixed default point. Taps move the
 * marker and update latitude and longitude. The map view is null until that delayed step runs, so
 * before then the lifecycle forwards and the marker refresh in onResume do nothing.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;

import java.util.Locale;

public class MapFieldModel extends FieldModel {
    /**
     * A coordinate of zero or below means no position yet, so the map starts without a marker.
     */
    public double latitude;
    public double longitude;
    protected MapView mMapView = null;
    /**
     * The one marker on the map. Every new marker removes this one first, so at most one is shown.
     */
    protected Overlay mOverlay = null;

    public MapFieldModel(String fieldName, double latitude, double longitude) {
        super(fieldName);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public View getView(ViewGroup parent) {
        if (this.view == null) {
            this.view = this.inflater.inflate(R.layout.field_map, parent, false);
            // The map is built after a 1000 ms delay. getActivity reaches the activity through
            // this view's parent, which exists only once the view has been added to a layout, and
            // the map view uses that activity as its context.
            this.view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMapView = new MapView(getActivity());
                    mMapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            if (mOverlay != null) {
                                mOverlay.remove();
                            }
                            latitude = latLng.latitude;
                            longitude = latLng.longitude;
                            LatLng location = new LatLng(latitude, longitude);
                            OverlayOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)).position(location);
                            mOverlay = mMapView.getMap().addOverlay(markerOptions);
                        }

                        @Override
                        public boolean onMapPoiClick(MapPoi mapPoi) {
                            return false;
                        }
                    });

                    LatLng location;
                    // If either coordinate is zero or negative, the map centres on a fixed default
                    // point with no marker; otherwise it centres on the stored point and marks it.
                    // Either way the zoom level is 12.
                    if (latitude <= 0 || longitude <= 0) {
                        location = new LatLng(22.349110, 114.118548);
                    } else {
                        location = new LatLng(latitude, longitude);
                        OverlayOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)).position(location);
                        mOverlay = mMapView.getMap().addOverlay(markerOptions);
                    }
                    MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLngZoom(location, 12);
                    mMapView.getMap().setMapStatus(statusUpdate);
                    ((ViewGroup) view).addView(mMapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getPxFromDp(200)));
                }
            }, 1000);
        }
        return view;
    }

    public String getValue() {
        // Exactly zero in either coordinate counts as no position and gives an empty string;
        // negative values are still formatted.
        if (latitude == 0 || longitude == 0) return "";
        // %f gives six decimals, so 22.5, 114.1 becomes "22.500000,114.100000", whatever the
        // device's locale.
        return String.format(Locale.US, "%f,%f", latitude, longitude);
    }

    @Override
    public void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
            // Adds a marker at the current coordinates when both are positive, in place of the
            // one already shown.
            if (latitude > 0 && longitude > 0) {
                if (mOverlay != null) {
                    mOverlay.remove();
                }
                LatLng location = new LatLng(latitude, longitude);
                OverlayOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)).position(location);
                mOverlay = mMapView.getMap().addOverlay(markerOptions);
            }
        }
    }

    @Override
    public void onPause() {
        // Pause and destroy must be forwarded by the host so the map view follows the activity's
        // lifecycle.
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }
}
