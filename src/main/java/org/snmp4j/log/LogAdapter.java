package org.snmp4j.log;

/**
 * Logs messages for one logger category.
 *
 * @see LogFactory#getLogger(Class)
 */
public interface LogAdapter {

    /**
     * Logs an error message with its cause.
     *
     * @param message the message to log.
     * @param throwable the cause of the error, or {@code null}.
     */
    void error(String message, Throwable throwable);
}
