// Stand-in for the Baidu map SDK's Marker (not served): an icon at a position, anchored at a
// point of the icon; a tap within the scaled icon lands on it.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorX;
    private float anchorY;
    private float scaleX;
    private float scaleY;
    private float rotate;
    private int zIndex;
    private Bundle extraInfo;

    Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        anchorX = options.anchorX;
        anchorY = options.anchorY;
        scaleX = options.scaleX;
        scaleY = options.scaleY;
        rotate = options.rotate;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** Whether the screen point lies on the icon; a marker without an icon shows nothing to tap. */
    boolean contains(Projection projection, float x, float y) {
        if (icon == null) return false;
        Point at = projection.toScreenLocation(position);
        float width = icon.getBitmap().getWidth() * scaleX;
        float height = icon.getBitmap().getHeight() * scaleY;
        float left = at.x - anchorX * width;
        float top = at.y - anchorY * height;
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }
}
