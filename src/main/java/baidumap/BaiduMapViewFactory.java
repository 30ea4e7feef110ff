/*
 * Builds one BaiduMapView for each platform view request, passing along the shared messenger and
 * the view id. Creation arguments are decoded with StandardMessageCodec. Only map arguments are
 * forwarded; anything else becomes null params.
 */
package baidumap;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * BaiduMapViewFactory: 百度地图 PlatformView 工厂类
 *
 * 职责：
 * 1. 创建 BaiduMapView 实例
 * 2. 解析传入的创建参数
 */
final class BaiduMapViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    BaiduMapViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context ctx, int id, Object args) {
        Map<String, Object> params = null;

        if (args instanceof Map) {
            params = (Map<String, Object>) args;
        }

        return new BaiduMapView(ctx, messenger, id, params);
    }
}
