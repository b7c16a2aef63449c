/*
 * Records, as a thread's uncaught-exception handler, whether any worker thread died from an
 * unhandled exception; each failure is logged and sets a flag that callers poll through
 * isRisedUnhandledException.
 */
package org.snmp4j.util;

import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.transport.DefaultTcpTransportMapping;

public class WorkerUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final LogAdapter logger = LogFactory.getLogger(DefaultTcpTransportMapping.class);

    /**
     * Volatile so a flag set on the failing thread is seen by other threads that poll it.
     */
    private volatile boolean risedUnhandledException;

    public WorkerUncaughtExceptionHandler() {
        this(false);
    }

    public WorkerUncaughtExceptionHandler(boolean risedUnhandledException) {
        this.risedUnhandledException = risedUnhandledException;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("Uncaught exception rised by thread " + t.getId(), e);
        this.risedUnhandledException = true;
    }

    public boolean isRisedUnhandledException() {
        return risedUnhandledException;
    }
}
