/*
 * Stand-in for Flutter's FlutterMain, from the Flutter embedding, which no registry here serves.
 * It only records that initialisation has started, which a FlutterEngine needs first.
 */
package io.flutter.view;

import android.content.Context;

public class FlutterMain {
    private static boolean started;

    public static void startInitialization(Context applicationContext) {
        started = true;
    }

    /** Throws IllegalStateException when startInitialization has not run, as Flutter's does. */
    public static void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }
}
