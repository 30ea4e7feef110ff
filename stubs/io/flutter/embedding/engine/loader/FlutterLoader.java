// Stand-in for the Flutter embedding's FlutterLoader (the Flutter host is not served): an app's
// Flutter assets are packaged under flutter_assets/ in its Android assets.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
