/* Stand-in for the Baidu map SDK: only the members this app calls. It draws no map tiles and contacts nothing. */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
