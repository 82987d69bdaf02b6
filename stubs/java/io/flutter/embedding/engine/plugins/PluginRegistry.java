// Stand-in for the Flutter embedding's engine plug-in registry (the Flutter engine can't be had).
package io.flutter.embedding.engine.plugins;

import androidx.annotation.NonNull;

public interface PluginRegistry {
    /** Attaches the plug-in to the engine and, when there is one, to the engine's activity. */
    void add(@NonNull FlutterPlugin plugin);
}
