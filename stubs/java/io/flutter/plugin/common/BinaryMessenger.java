// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is a host program that
// can't be had): messages cross as Java objects, with no codec. Only what this app uses.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Keeps the handler for the channel's name; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A message from the app to the Dart side. */
    void invokeMethod(String channel, String method, Object arguments);
}
