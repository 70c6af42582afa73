/* Stand-in for the Flutter embedding's engine plugin registry, which no registry here serves. */
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches the plugin to the engine. */
    void add(FlutterPlugin plugin);
}
