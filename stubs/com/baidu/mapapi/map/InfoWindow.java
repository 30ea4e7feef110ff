// Stand-in for the Baidu map SDK's InfoWindow (not served): a bitmap shown with its bottom centre
// yOffset pixels below the position (a negative offset lifts it above).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class InfoWindow {
    private final BitmapDescriptor bitmapDescriptor;
    private final LatLng position;
    private final int yOffset;
    final OnInfoWindowClickListener listener;

    public InfoWindow(BitmapDescriptor bitmapDescriptor, LatLng position, int yOffset,
                      OnInfoWindowClickListener listener) {
        this.bitmapDescriptor = bitmapDescriptor;
        this.position = position;
        this.yOffset = yOffset;
        this.listener = listener;
    }

    boolean contains(Projection projection, float x, float y) {
        Point at = projection.toScreenLocation(position);
        int width = bitmapDescriptor.getBitmap().getWidth();
        int height = bitmapDescriptor.getBitmap().getHeight();
        float left = at.x - width / 2f;
        float bottom = at.y + yOffset;
        return x >= left && x <= left + width && y >= bottom - height && y <= bottom;
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }
}
