/*
 * Thin wrappers over android.util.Log, one per level. Each one builds its text with message and
 * takes an exception from throwable, so callers pass an exception as the last variable argument.
 */
package com.sydalio.android;

import android.util.Log;

/**
 * The SDK's logger. Every message goes to android.util.Log under the tag "Sydalio". With args the
 * message is String.format(format, args), and a trailing Throwable arg is handed to Log as the
 * throwable.
 */
final class ALLogger {

    static final String TAG = "Sydalio";

    static void log(String format, Object... args) {
        Log.i(TAG, message(format, args), throwable(args));
    }

    /**
     * trace and verbose both log at the verbose level, and log matches info.
     */
    static void trace(String format, Object... args) {
        Log.v(TAG, message(format, args), throwable(args));
    }

    static void verbose(String format, Object... args) {
        Log.v(TAG, message(format, args), throwable(args));
    }

    static void debug(String format, Object... args) {
        Log.d(TAG, message(format, args), throwable(args));
    }

    static void info(String format, Object... args) {
        Log.i(TAG, message(format, args), throwable(args));
    }

    static void warn(String format, Object... args) {
        Log.w(TAG, message(format, args), throwable(args));
    }

    static void error(String format, Object... args) {
        Log.e(TAG, message(format, args), throwable(args));
    }

    private static String message(String format, Object... args) {
        // Without args the format is returned raw, so a literal % is not read as a specifier. With
        // args, String.format ignores any extra args, so an arg with no matching specifier does
        // not appear in the text.
        return args.length > 0 ? String.format(format, args) : format;
    }

    private static Throwable throwable(Object... args) {
        // Only the last arg is checked. error("x %s", e) both prints e through %s and attaches it
        // as the throwable.
        return args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
    }
}
