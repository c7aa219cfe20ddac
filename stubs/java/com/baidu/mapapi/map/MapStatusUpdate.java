/* Stand-in for the Baidu map SDK: only the members this app calls. It draws no map tiles and contacts nothing. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    final LatLng mCenter;
    final float mZoom;

    MapStatusUpdate(LatLng center, float zoom) {
        mCenter = center;
        mZoom = zoom;
    }
}
