/*
 * Checks that HackedPrintStream writes a fixed text and a line separator in place of what println
 * is given, while print passes its text through unchanged.
 */
package org.snmp4j.tools.console;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class HackedPrintStreamTest {

    @Test
    public void printlnIsReplacedAndPrintPassesThrough() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HackedPrintStream stream = new HackedPrintStream(out);
        stream.println("secret");
        stream.print("abc");
        stream.flush();
        assertEquals("This is the modified print" + System.lineSeparator() + "abc", out.toString());
    }
}
