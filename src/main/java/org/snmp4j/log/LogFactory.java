package org.snmp4j.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates {@link LogAdapter}s that log through {@code java.util.logging}.
 */
public class LogFactory {

    /**
     * Returns a log adapter whose logger category is the name of the given class.
     *
     * @param c the class that names the logger category.
     * @return a log adapter that logs errors at {@link Level#SEVERE}.
     */
    public static LogAdapter getLogger(Class<?> c) {
        Logger logger = Logger.getLogger(c.getName());
        // The category is given as the source, so the log names it rather than this adapter.
        return (message, throwable) -> logger.logp(Level.SEVERE, logger.getName(), null, message, throwable);
    }
}
