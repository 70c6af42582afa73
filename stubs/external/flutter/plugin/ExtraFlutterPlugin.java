/* Stand-in for an outside Flutter plugin that MainActivity registers; its code is not in this project. */
package external.flutter.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class ExtraFlutterPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
