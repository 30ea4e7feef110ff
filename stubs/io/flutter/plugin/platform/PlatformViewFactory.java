// Stand-in for Flutter's PlatformViewFactory (the Flutter host is not served).
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    /** The stand-in host hands creation params over already decoded, so the codec is not kept. */
    protected PlatformViewFactory(StandardMessageCodec createArgsCodec) {}

    public abstract PlatformView create(Context context, int viewId, Object args);
}
