/*
 * Implementers supply only getLogTag, and the default methods all end in print at one of five
 * levels. The v forms, verbose and trace log at VERBOSE; d, debug, log, logDebug, logThis and say
 * at DEBUG; i and info at INFO; w, warn and warning at WARN; and e, error and logError at ERROR.
 */
package io.tormera.sdk;

import android.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KClass;

/**
 * The SDK's one logging path: every line goes to {@link android.util.Log} under {@link #getLogTag()}.
 * The many method names are the forms that the SDK's classes call.
 */
public interface Logger {
    String getLogTag();

    /**
     * A non-null throwable adds a newline and its full stack trace after the message, so the
     * message "fail" with an exception becomes "fail", a line break, then the trace text.
     */
    default void print(int priority, String message, Throwable throwable) {
        Log.println(priority, getLogTag(), throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
    }

    default void v(String message) { print(Log.VERBOSE, message, null); }

    /**
     * Like every Function0 overload here, this invokes the supplier at once, so the message text
     * is built on each call.
     */
    default void v(Function0<String> message) { v(message.invoke()); }

    /**
     * Prefixes the simple name of source's runtime class, so an anonymous class gives an empty
     * prefix. A null source makes getClass throw.
     */
    default void v(Object source, String message) { v(source.getClass().getSimpleName() + " " + message); }

    default void verbose(String tag, String message) { v(tag + " " + message); }

    /**
     * KClass.getSimpleName is null for anonymous classes, and string concatenation then prints the
     * word null.
     */
    default void trace(KClass<?> source) { v("at " + source.getSimpleName()); }

    default void d(String message) { print(Log.DEBUG, message, null); }

    default void d(Function0<String> message) { d(message.invoke()); }

    default void debug(String message) { d(message); }

    default void debug(Function0<String> message) { d(message.invoke()); }

    default void log(String message) { d(message); }

    default void log(Function0<String> message) { d(message.invoke()); }

    default void logDebug(Function0<String> message) { d(message.invoke()); }

    default void logThis(String message) { d(message); }

    /**
     * Frame 0 of the new Throwable's trace is logThis itself, so frame 1 names the method that
     * called it, and that name is logged at DEBUG.
     */
    default void logThis() { d(new Throwable().getStackTrace()[1].getMethodName()); }

    default void say(String message) { d(message); }

    default void i(String message) { print(Log.INFO, message, null); }

    default void i(Function0<String> message) { i(message.invoke()); }

    default void info(String message) { i(message); }

    default void info(Function0<String> message) { i(message.invoke()); }

    default void w(String message) { print(Log.WARN, message, null); }

    default void w(Function0<String> message) { w(message.invoke()); }

    default void w(Throwable throwable, String message) { print(Log.WARN, message, throwable); }

    default void warn(String message) { w(message); }

    default void warn(KClass<?> source) { w("in " + source.getSimpleName()); }

    default void warning(String message) { w(message); }

    default void e(String message) { print(Log.ERROR, message, null); }

    default void e(Throwable throwable, Function0<String> message) { print(Log.ERROR, message.invoke(), throwable); }

    default void error(String message) { e(message); }

    default void error(Function0<String> message) { e(message.invoke()); }

    default void error(KClass<?> source) { e("in " + source.getSimpleName()); }

    default void logError(String message) { e(message); }

    final class LoggerDefaults {
        public static void log(Logger audit, String tag, String message, int mode, Object buffer) {
        }

        public static void log(Logger audit, String tag, Throwable throwable, int mode, Object buffer) {
        }
    }
}
