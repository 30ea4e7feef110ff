/*
 * Attaches the plugin to the engine by registering a method channel, a global event channel and
 * the map view factory. Method calls are routed to SDK initialization, privacy consent, and
 * starting or stopping location. The event stream handler stores the current Dart listener's sink
 * and hands it to any existing locator, so location updates go to whichever listener is current.
 * The locator is created on the first "location#start" and lives until detach destroys it. Every
 * SDK call reads the application context from the stored binding.
 */
package baidumap;

import androidx.annotation.NonNull;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * BaiduMapPlugin: 百度地图插件
 *
 * 主要功能：
 * 1. 平台通道初始化
 * 2. SDK 初始化与隐私合规处理
 * 3. PlatformView 注册（原生地图视图）
 */
public final class BaiduMapPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Set on attach and cleared on detach. The method handlers read the application context from
     * it.
     */
    private FlutterPlugin.FlutterPluginBinding binding;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Null while no Dart listener is present. If location starts before anyone listens, it is
     * replaced by a no-op sink.
     */
    private EventChannel.EventSink eventSink;
    private BaiduLocator locationService;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.compasscloud/baidu_map");
        methodChannel.setMethodCallHandler(this);

        // 注册 PlatformView
        binding.getPlatformViewRegistry().registerViewFactory(
                "com.compasscloud/baidu_map_view",
                new BaiduMapViewFactory(binding.getBinaryMessenger())
        );

        // 注册全局 EventChannel
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "com.compasscloud/baidu_map_events_global");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
                // A locator started before anyone listened would otherwise keep sending to the
                // no-op sink it was built with.
                if (locationService != null) {
                    locationService.setSink(events);
                }
            }

            @Override
            public void onCancel(Object arguments) {
                // Only this field is cleared. A running locator keeps the sink it was last given.
                eventSink = null;
            }
        });
    }

    /**
     * The method channel and the event stream handler are detached, and any locator is destroyed.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The handlers are removed before the fields are nulled, so no call or listen reaches the
        // plugin after detach.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        methodChannel = null;
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        eventChannel = null;
        eventSink = null;
        // Destroying the locator unregisters its listener and stops the client. Dropping the
        // reference makes the next attach start from scratch.
        if (locationService != null) {
            locationService.destroy();
        }
        locationService = null;
        this.binding = null;
    }

    /**
     * No activity is needed, because every SDK call uses the application context.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // no-op
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // no-op
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // no-op
    }

    @Override
    public void onDetachedFromActivity() {
        // no-op
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Any method name not listed here is answered with notImplemented.
        switch (call.method) {
            case "sdk#initialize": {
                try {
                    // If the arguments are not a map, the cast fails inside this try, and the
                    // failure is reported as sdk_init_failed.
                    Map<String, Object> args = (Map<String, Object>) call.arguments;
                    boolean agree = false;
                    if (args != null) {
                        Object v = args.get("agreePrivacy");
                        // Only a real Boolean true counts as consent. Null arguments, a missing
                        // key or the string "true" all give false.
                        agree = Boolean.TRUE.equals(v);
                    }
                    // 隐私合规设置
                    try {
                        // The map SDK and the location client both receive the consent before
                        // initialize runs. Failures of these two setters are ignored; only a
                        // failure of initialize is reported.
                        SDKInitializer.setAgreePrivacy(binding.getApplicationContext(), agree);
                    } catch (Throwable ignored) {}

                    try {
                        LocationClient.setAgreePrivacy(agree);
                    } catch (Throwable ignored) {}

                    // 初始化原生地图 SDK
                    SDKInitializer.initialize(binding.getApplicationContext());
                } catch (Throwable t) {
                    // A failed initialize is reported, so the Dart side does not take the SDK as
                    // ready.
                    result.error("sdk_init_failed", t.getMessage(), null);
                    // The break skips the success call, so each call gets exactly one reply.
                    break;
                }
                result.success(MethodResults.ok());
                break;
            }

            // Unlike sdk#initialize, every failure here is swallowed and the call always reports
            // success.
            case "privacy#setAgree": {
                try {
                    Map<String, Object> args = (Map<String, Object>) call.arguments;
                    boolean agree = false;
                    if (args != null) {
                        Object v = args.get("agree");
                        agree = Boolean.TRUE.equals(v);
                    }
                    try {
                        SDKInitializer.setAgreePrivacy(binding.getApplicationContext(), agree);
                    } catch (Throwable ignored) {}
                    // This setter has no inner try, but anything it throws is still absorbed by
                    // the outer catch.
                    LocationClient.setAgreePrivacy(agree);
                } catch (Throwable ignored) {}
                result.success(MethodResults.ok());
                break;
            }

            case "location#start": {
                try {
                    // The locator is built only once. Later starts reuse it and only apply the new
                    // options.
                    if (locationService == null) {
                        if (eventSink == null) {
                            // The no-op sink gives the locator a non-null target. Its events are
                            // dropped until onListen swaps in the real sink.
                            eventSink = new EventChannel.EventSink() {
                                @Override
                                public void success(Object event) {}
                                @Override
                                public void error(String errorCode, String errorMessage, Object errorDetails) {}
                                @Override
                                public void endOfStream() {}
                            };
                        }
                        locationService = new BaiduLocator(binding.getApplicationContext(), eventSink);
                    }
                    // With null arguments, start throws when it reads the first option, and the
                    // error is reported as location_start_failed.
                    Map<String, Object> args = (Map<String, Object>) call.arguments;
                    locationService.start(args);
                } catch (Throwable t) {
                    result.error("location_start_failed", t.getMessage(), null);
                    break;
                }
                result.success(MethodResults.ok());
                break;
            }

            case "location#stop": {
                try {
                    // The call succeeds even when no locator exists. The locator is kept so a
                    // later start can resume it.
                    if (locationService != null) locationService.stop();
                } catch (Throwable ignored) {}
                result.success(MethodResults.ok());
                break;
            }

            default:
                result.notImplemented();
        }
    }
}
