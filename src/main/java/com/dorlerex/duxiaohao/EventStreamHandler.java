/*
 * Gives Flutter an event channel on which native code can push events to Dart. onListen keeps the
 * sink Dart hands over when it starts listening, and onCancel drops it. sendEvent therefore
 * delivers only while a listener is attached; at any other time the event is dropped and only
 * logged.
 */
package com.dorlerex.duxiaohao;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

public class EventStreamHandler implements EventChannel.StreamHandler, FlutterPlugin {
    private  EventChannel.EventSink  eventSink;
    EventStreamHandler(){
    }

    @Override
    public void onListen(Object args, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object args) {
        Log.e("FlutterEventChannel","===== onCancel=====");
        eventSink = null;
    }

    public void sendEvent(Object data) {
        if (eventSink != null) {
            eventSink.success(data);
        } else {
            Log.e("FlutterEventChannel" , "===== FlutterEventChannel.eventSink 为空 需要检查一下 =====");
        }
    }


    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The channel name must match the one the Dart side listens on.
        EventChannel eventChannel = new EventChannel(binding.getBinaryMessenger(), "com.dorlerex.duxiaohao/events");
        eventChannel.setStreamHandler(this);

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

    }
}
