/*
 * Hosts a Baidu MapView inside a transparent FrameLayout as a Flutter platform view, with a method
 * channel and an event channel whose names end in the view id. Map behavior lives in
 * BaiduMapController. The controller is created when Dart listens on the event channel, and the
 * creation params are then applied as map options. If a method call arrives first, the controller
 * is created at that point with a sink that drops events. Method calls are forwarded to the
 * controller, and dispose removes the method handler and disposes the controller.
 */
package baidumap;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.baidu.mapapi.map.MapView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * BaiduMapView: 百度地图 PlatformView 实现
 *
 * 职责：
 * 1. 创建和管理 MapView 生命周期
 * 2. 处理 MethodChannel 方法调用
 * 3. 分发地图事件到 EventChannel
 */
final class BaiduMapView implements PlatformView, MethodChannel.MethodCallHandler {
    private final FrameLayout container;
    private final MapView mapView;
    private final MethodChannel methodChannel;
    private final EventChannel eventChannel;
    private final Map<String, Object> params;
    private BaiduMapController mapHandler;
    private EventChannel.EventSink eventSink;

    BaiduMapView(@NonNull Context context, @NonNull BinaryMessenger messenger, int viewId, Map<String, Object> creationParams) {
        container = new FrameLayout(context);
        container.setBackgroundColor(Color.TRANSPARENT);
        // Read later in onListen. This is null when the factory received arguments that were not a
        // map.
        this.params = creationParams;
        mapView = new MapView(context);
        // MATCH_PARENT makes the map fill the container that Flutter sizes.
        container.addView(mapView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // The view id in the channel name keeps the channels of several map views on one messenger
        // apart.
        methodChannel = new MethodChannel(messenger, "com.compasscloud/baidu_map_view_" + viewId);
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(messenger, "com.compasscloud/baidu_map_events_" + viewId);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
                // Each listen builds a new controller bound to the real sink. It replaces any
                // controller made earlier by a method call, and creation options are applied only
                // on this path.
                mapHandler = new BaiduMapController(context, mapView, events);

                if (params != null) {
                    // Errors from applying options are ignored, so listening still succeeds.
                    try {
                        mapHandler.applyMapOptions(params);
                    } catch (Throwable ignored) {}
                }
            }

            @Override
            public void onCancel(Object arguments) {
                // The controller keeps the sink it was built with.
                eventSink = null;
            }
        });
    }

    @NonNull
    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        methodChannel.setMethodCallHandler(null);

        // The controller is null if neither a listen nor a method call ever happened.
        if (mapHandler != null) {
            mapHandler.dispose();
        }
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        PlatformView.super.onFlutterViewAttached(flutterView);
    }

    @Override
    public void onFlutterViewDetached() {
        PlatformView.super.onFlutterViewDetached();
    }

    @Override
    public void onInputConnectionLocked() {
        PlatformView.super.onInputConnectionLocked();
    }

    @Override
    public void onInputConnectionUnlocked() {
        PlatformView.super.onInputConnectionUnlocked();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A call before any listen gets a controller whose events are dropped, and creation params
        // are not applied to it.
        if (mapHandler == null) {
            mapHandler = new BaiduMapController(container.getContext(), mapView, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {}

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {}

                @Override
                public void endOfStream() {}
            });
        }

        try {
            mapHandler.onMethodCall(call, result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
