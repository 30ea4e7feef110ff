// Stand-in for the Baidu map SDK's Projection (not served): a plain Web Mercator projection,
// 256 px by 2^zoom around the world, centred on the status target in the middle of the view.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    static final double WORLD_PX = 256;

    private final MapStatus status;
    private final int width;
    private final int height;

    Projection(MapStatus status, int width, int height) {
        this.status = status;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Math.pow(2, status.zoom);
        double x = worldX(status.target.longitude) + (point.x - width / 2.0) / scale;
        double y = worldY(status.target.latitude) + (point.y - height / 2.0) / scale;
        return fromWorld(x, y);
    }

    public Point toScreenLocation(LatLng latLng) {
        double scale = Math.pow(2, status.zoom);
        double x = (worldX(latLng.longitude) - worldX(status.target.longitude)) * scale + width / 2.0;
        double y = (worldY(latLng.latitude) - worldY(status.target.latitude)) * scale + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** World pixels at zoom 0, x growing east from longitude -180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * WORLD_PX;
    }

    /** World pixels at zoom 0, y growing south from the Mercator top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD_PX;
    }

    static LatLng fromWorld(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD_PX))));
        return new LatLng(latitude, x / WORLD_PX * 360 - 180);
    }
}
