// Stand-in for the Baidu map SDK's PolylineOptions (not served). The controller reaches the cap
// and join types by reflection: nested enums whose names hold "Cap" and "Join".
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    List<LatLng> points;
    int width = 5;
    int color = 0xFF000000;
    List<Integer> colors;
    List<BitmapDescriptor> textures;
    List<Integer> textureIndex;
    boolean dottedLine;
    PolylineDottedLineType dottedLineType = PolylineDottedLineType.DOTTED_LINE_SQUARE;
    boolean thined;
    int zIndex;
    LineCapType lineCapType = LineCapType.BUTT;
    LineJoinType lineJoinType = LineJoinType.MITER;

    public enum LineCapType { BUTT, ROUND, SQUARE }

    public enum LineJoinType { BEVEL, MITER, ROUND }

    /**
     * This stub takes any list, even null or one with fewer than two points, and keeps it as
     * given; the SDK's PolylineOptions rejects a null list, or one under two points, with an
     * exception.
     */
    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions colorsValues(List<Integer> colors) {
        this.colors = colors;
        return this;
    }

    public PolylineOptions customTextureList(List<BitmapDescriptor> textures) {
        this.textures = textures;
        return this;
    }

    public PolylineOptions textureIndex(List<Integer> textureIndex) {
        this.textureIndex = textureIndex;
        return this;
    }

    public PolylineOptions dottedLine(boolean dottedLine) {
        this.dottedLine = dottedLine;
        return this;
    }

    public PolylineOptions dottedLineType(PolylineDottedLineType dottedLineType) {
        this.dottedLineType = dottedLineType;
        return this;
    }

    public PolylineOptions isThined(boolean thined) {
        this.thined = thined;
        return this;
    }

    public PolylineOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions lineCapType(LineCapType lineCapType) {
        this.lineCapType = lineCapType;
        return this;
    }

    public PolylineOptions lineJoinType(LineJoinType lineJoinType) {
        this.lineJoinType = lineJoinType;
        return this;
    }

    @Override
    Overlay createOverlay() {
        return new Polyline(this);
    }
}
