// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter host is not served). It keeps
// each channel's handler under the channel's name, so that the host's side calls a method or
// listens on a channel by name, as Dart does.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /**
     * Dart's invokeMethod. A channel without a handler answers notImplemented; an exception the
     * handler throws becomes an error reply, as on Flutter's channels.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    /** Dart's receiveBroadcastStream().listen: events reach the given sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            events.error("error", "No stream handler on " + channel, null);
            return;
        }
        handler.onListen(arguments, events);
    }
}
