// Stand-in for the Baidu map SDK's Polyline (not served). The controller reaches
// setColorsValues, setCustomTextureList, setTextureIndex, setLineCapType and setLineJoinType by
// reflection.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {
    private List<LatLng> points;
    private int width;
    private int color;
    private List<Integer> colors;
    private List<BitmapDescriptor> textures;
    private List<Integer> textureIndex;
    private final boolean dottedLine;
    private final PolylineDottedLineType dottedLineType;
    private final boolean thined;
    /**
     * Here the dotted style, thinning and z-index are fixed once the line is made, with no
     * setters; the SDK's Polyline can change its dotted flag with setDottedLine and its z-index
     * through Overlay.
     */
    private final int zIndex;
    private PolylineOptions.LineCapType lineCapType;
    private PolylineOptions.LineJoinType lineJoinType;

    Polyline(PolylineOptions options) {
        points = options.points;
        width = options.width;
        color = options.color;
        colors = options.colors;
        textures = options.textures;
        textureIndex = options.textureIndex;
        dottedLine = options.dottedLine;
        dottedLineType = options.dottedLineType;
        thined = options.thined;
        zIndex = options.zIndex;
        lineCapType = options.lineCapType;
        lineJoinType = options.lineJoinType;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public List<Integer> getColorsValues() {
        return colors;
    }

    public void setColorsValues(List<Integer> colors) {
        this.colors = colors;
    }

    public List<BitmapDescriptor> getCustomTextureList() {
        return textures;
    }

    public void setCustomTextureList(List<BitmapDescriptor> textures) {
        this.textures = textures;
    }

    public List<Integer> getTextureIndex() {
        return textureIndex;
    }

    public void setTextureIndex(List<Integer> textureIndex) {
        this.textureIndex = textureIndex;
    }

    public boolean isDottedLine() {
        return dottedLine;
    }

    public PolylineDottedLineType getDottedLineType() {
        return dottedLineType;
    }

    public PolylineOptions.LineCapType getLineCapType() {
        return lineCapType;
    }

    public void setLineCapType(PolylineOptions.LineCapType lineCapType) {
        this.lineCapType = lineCapType;
    }

    public PolylineOptions.LineJoinType getLineJoinType() {
        return lineJoinType;
    }

    public void setLineJoinType(PolylineOptions.LineJoinType lineJoinType) {
        this.lineJoinType = lineJoinType;
    }
}
