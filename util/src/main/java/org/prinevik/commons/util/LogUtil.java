/*
 * Static helpers that log through java.util.logging. Each looks up the logger named by the given
 * class name and also passes that name as the source class, with no source method. debug logs at
 * FINE, warn at WARNING, and error at SEVERE with the throwable attached.
 */
package org.prinevik.commons.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging, one logger per class name.
 */
public class LogUtil {

    public static void info(String className, String message) {
        Logger.getLogger(className).logp(Level.INFO, className, null, message);
    }

    public static void debug(String className, String message) {
        Logger.getLogger(className).logp(Level.FINE, className, null, message);
    }

    public static void warn(String className, String message) {
        Logger.getLogger(className).logp(Level.WARNING, className, null, message);
    }

    public static void error(String className, Throwable e, String message) {
        Logger.getLogger(className).logp(Level.SEVERE, className, null, message, e);
    }
}
