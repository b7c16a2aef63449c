/*
 * Checks that a TransportAuditEvent hands back the values it was built with, and that a listener's
 * boolean answer reaches the caller.
 */
package org.snmp4j.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.snmp4j.smi.Address;
import org.snmp4j.transport.TransportAuditEvent.TransportOperation;

public class TransportAuditEventTest {

    /**
     * Two distinct empty addresses, so assertSame below shows which one each getter returns.
     */
    private final Address peer = new Address() { };
    private final Address local = new Address() { };

    @Test
    public void listenerAuditsWhatTheTransportGave() {
        List<TransportAuditEvent> seen = new ArrayList<>();
        TransportAuditListener listener = event -> {
            seen.add(event);
            // Answers true only for RECEIVE, so the two calls below differ in their returned value
            // by operation alone.
            return event.getOperation() == TransportOperation.RECEIVE;
        };
        Object transport = new Object();
        byte[] message = {1, 2, 3};

        assertTrue(listener.transportAudit(
            new TransportAuditEvent(transport, TransportOperation.RECEIVE, peer, local, message)));
        assertFalse(listener.transportAudit(
            new TransportAuditEvent(transport, TransportOperation.SEND, peer, local, message)));

        // The first event seen is the RECEIVE one.
        TransportAuditEvent event = seen.get(0);
        assertSame(transport, event.getSource());
        assertSame(TransportOperation.RECEIVE, event.getOperation());
        assertSame(peer, event.getPeerAddress());
        assertSame(local, event.getLocalAddress());
        // The message is compared by content only.
        assertArrayEquals(message, event.getMessage());
    }

    @Test
    public void eventWithoutMessageOrSource() {
        TransportAuditEvent event = new TransportAuditEvent(this, TransportOperation.CLOSE, peer, local, null);
        // A null message is allowed and appears in toString as a length of -1.
        assertTrue(event.toString().contains("messageLength=-1"));
        try {
            // A null source is refused with IllegalArgumentException.
            new TransportAuditEvent(null, TransportOperation.LISTEN, peer, local, null);
            fail("a null source must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
