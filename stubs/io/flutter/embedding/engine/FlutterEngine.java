/*
 * Stand-in for Flutter's FlutterEngine, from the Flutter embedding, which no registry here serves.
 * No Dart code runs: its messenger keeps the channels' handlers for a caller that plays the Dart side.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterMain;

public class FlutterEngine {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public FlutterEngine(Context context) {
        FlutterMain.ensureInitializationComplete(context.getApplicationContext(), null);
    }

    public PluginRegistry getPlugins() {
        return plugin -> plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(binaryMessenger));
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
