/*
 * Implements the AMap info-window callbacks by returning null from both, so no custom view is
 * supplied for any marker.
 */
package com.zendetro.r2.zsjt.sjsp.adapter;

import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

public class TrackerInfoWindowAdapter implements AMap.InfoWindowAdapter {

    public TrackerInfoWindowAdapter() {
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
