// Stand-in for the Baidu location SDK's LocationClient (a device's service, not served): no
// server. It refuses to be made without privacy consent; once started, it asks Android's
// LocationManager for GPS fixes at the option's scan span and hands each to its listeners.
package com.baidu.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationClient {
    private static boolean agreePrivacy;

    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final LocationListener fixListener = fix -> {
        BDLocation location = new BDLocation(fix);
        for (BDAbstractLocationListener listener : listeners) listener.onReceiveLocation(location);
    };
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        if (!agreePrivacy) {
            throw new IllegalStateException("privacy consent is required before a LocationClient is made");
        }
        locationManager = context.getSystemService(LocationManager.class);
    }

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0f,
                fixListener, Looper.getMainLooper());
    }

    public void stop() {
        locationManager.removeUpdates(fixListener);
    }
}
