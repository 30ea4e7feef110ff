// Stand-in for the Baidu location SDK's LocationClientOption (a device's service, not served).
package com.baidu.location;

public final class LocationClientOption {
    LocationMode locationMode = LocationMode.Hight_Accuracy;
    boolean isNeedAddress;
    int scanSpan;
    boolean openGps;
    String coorType;

    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    /** Milliseconds between fixes. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /**
     * The value is only stored and the fixes keep Android's coordinates, unlike the SDK, which
     * converts results to this coordinate type.
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }
}
