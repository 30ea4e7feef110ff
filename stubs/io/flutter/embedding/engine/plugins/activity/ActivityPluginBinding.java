// Stand-in for the Flutter embedding's ActivityPluginBinding (the Flutter host is not served);
// the plug-in takes it and calls nothing on it.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityPluginBinding {
}
