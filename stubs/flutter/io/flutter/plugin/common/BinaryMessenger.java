/*
 * Stand-in for the engine's channel messenger. It keeps each channel's handler, lets whoever plays
 * the Dart side call a method on a channel and get the reply, and hands that side every method the
 * app invokes on a channel. As in the engine, a call that finds no handler on the other side is
 * answered with notImplemented.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /**
     * The Dart side's part: receives what the app invokes on a channel and answers it.
     */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * A call from the Dart side, answered through reply on the calling thread or later.
     */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    void invokeOnDart(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.Result reply = callback != null ? callback : new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        };
        if (dartSide == null) {
            reply.notImplemented();
        } else {
            dartSide.onMethodCall(channel, call, reply);
        }
    }
}
