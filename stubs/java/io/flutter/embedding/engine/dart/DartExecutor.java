// Stand-in for the Flutter embedding's DartExecutor (the Flutter engine and its Dart VM are a host
// program that can't be had). It keeps the app's method-call handlers by channel name, lets the
// Dart side's player (a start class or a test) call them, and records what the app sends to Dart.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<MethodCall> sentToDart = new ArrayList<>();
    private final List<String> sentChannels = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        sentChannels.add(channel);
        sentToDart.add(new MethodCall(method, arguments));
    }

    /**
     * A call from the Dart side. As the engine does, a channel with no handler answers
     * notImplemented, and a handler's RuntimeException answers error.
     */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            Log.e("DartExecutor", "Uncaught exception in binary message listener", e);
            result.error("error", e.toString(), Log.getStackTraceString(e));
        }
    }

    /** The calls the app has sent to Dart, in order. */
    public List<MethodCall> getSentToDart() {
        return sentToDart;
    }

    /** The channel of each call in getSentToDart(), by the same index. */
    public List<String> getSentChannels() {
        return sentChannels;
    }
}
