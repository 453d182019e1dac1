package app.codec;

import com.tortebex.calderio.util.CaldeRioLogger;

/**
 * Link layer logging, through the SDK's logger with the layer's tag in front.
 */
class Logger {

    static void info(String tag, String msg) {
        CaldeRioLogger.info(tag + ": " + msg);
    }

    static void debug(String tag, String msg) {
        CaldeRioLogger.debug(tag + ": " + msg);
    }

    static void warn(String tag, String msg) {
        CaldeRioLogger.warn(tag + ": " + msg);
    }

    static void error(String tag, String msg) {
        CaldeRioLogger.error(tag + ": " + msg);
    }
}
