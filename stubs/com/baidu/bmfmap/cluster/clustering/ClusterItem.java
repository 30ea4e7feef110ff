// Part of a small replacement for the Baidu map's cluster library (outside code, not served).
package com.baidu.bmfmap.cluster.clustering;

import android.os.Bundle;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

/** One point that the cluster manager groups. */
public interface ClusterItem {
    LatLng getPosition();

    BitmapDescriptor getBitmapDescriptor();

    Bundle getExtras();
}
