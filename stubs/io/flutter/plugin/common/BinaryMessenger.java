/*
 * Stand-in for Flutter's BinaryMessenger, which no registry here serves. In place of the Dart side it
 * keeps each channel's handler by channel name, and a caller playing the Dart side sends method calls
 * and listens to event channels through it. No codecs and no threads.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    /** The MethodCallHandler or StreamHandler set on the channel, or null. */
    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }

    /** Calls a method as Dart does; an exception that the handler throws becomes an error reply. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        try {
            ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.toString(), null);
        }
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(arguments);
    }
}
