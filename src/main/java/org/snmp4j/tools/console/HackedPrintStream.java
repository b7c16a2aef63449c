/*
 * Wraps an output stream so that println(String) prints one fixed line instead of its argument,
 * through a second PrintStream over the same stream.
 */
package org.snmp4j.tools.console;

import java.io.OutputStream;
import java.io.PrintStream;

class HackedPrintStream extends PrintStream {
    private PrintStream originalStream;
    private PrintStream modifStream;

    public HackedPrintStream(OutputStream originalStream) {
        super(originalStream);
        this.originalStream = new PrintStream(originalStream);
    }

    @Override
    public synchronized void println(String ln) {
        // Other print and println overloads are not overridden, so they still write their own
        // text.
        originalStream.println("This is the modified print");
    }
}
