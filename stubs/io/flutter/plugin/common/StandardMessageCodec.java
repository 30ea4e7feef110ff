// Stand-in for Flutter's StandardMessageCodec (the Flutter host is not served). The stand-in host
// hands creation params over as Java maps, lists and values, as this codec would decode them.
package io.flutter.plugin.common;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private StandardMessageCodec() {}
}
