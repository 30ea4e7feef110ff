// Stand-in for the Baidu map SDK's Circle (not served).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {
    private LatLng center;
    private int radius;
    private final Stroke stroke;
    private final int fillColor;
    private final int zIndex;

    Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        stroke = options.stroke;
        fillColor = options.fillColor;
        zIndex = options.zIndex;
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * The centre is only stored and nothing is redrawn, unlike the SDK, which moves the drawn
     * circle.
     */
    public void setCenter(LatLng center) {
        this.center = center;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public int getFillColor() {
        return fillColor;
    }
}
