/*
 * Runs a thread that throws into a WorkerUncaughtExceptionHandler, then checks the handler's flag
 * and the single SEVERE log record that carries the thrown exception. A handler is added to the
 * shared logger category to catch the log, and it is removed again afterwards.
 */
package org.snmp4j.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

public class WorkerUncaughtExceptionHandlerTest {

    @Test
    public void recordsAndLogsTheDeathOfAWorker() throws InterruptedException {
        List<LogRecord> records = new ArrayList<>();
        // The exception handler logs under this category, which is the full name of
        // DefaultTcpTransportMapping.
        Logger logger = Logger.getLogger("org.snmp4j.transport.DefaultTcpTransportMapping");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        logger.addHandler(handler);
        // Keeps the expected failure away from the parent handlers, so only the list receives it.
        logger.setUseParentHandlers(false);
        try {
            RuntimeException failure = new IllegalStateException("worker failed");
            WorkerUncaughtExceptionHandler exceptionHandler = new WorkerUncaughtExceptionHandler();
            Thread worker = new Thread(() -> { throw failure; });
            worker.setUncaughtExceptionHandler(exceptionHandler);
            worker.start();
            // The uncaught exception handler runs before the thread ends, so by the time join
            // returns the flag and the record are in place.
            worker.join();

            assertTrue(exceptionHandler.isRisedUnhandledException());
            assertEquals(1, records.size());
            LogRecord record = records.get(0);
            assertEquals(Level.SEVERE, record.getLevel());
            // The message names the failed thread by its id.
            assertEquals("Uncaught exception rised by thread " + worker.getId(), record.getMessage());
            assertSame(failure, record.getThrown());
        } finally {
            // Loggers are shared across the JVM, so the handler and the parent setting are
            // restored even when an assertion fails.
            logger.removeHandler(handler);
            logger.setUseParentHandlers(true);
        }
    }
}
