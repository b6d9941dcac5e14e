package io.tormera.sdk;

public interface Logger {
    final class LoggerDefaults {
        /**
         * Both overloads have empty bodies, so calls through them log nothing.
         */
        public static void log(Logger audit, String tag, String message, int mode, Object buffer) {
        }

        public static void log(Logger audit, String tag, Throwable throwable, int mode, Object buffer) {
        }
    }
}
