/*
 * Runs a DTLSRecordFilter in the server role through a short handshake and prints each decision.
 * receive passes one datagram to acceptInbound and then asks the listener about a RECEIVE event
 * for the same bytes, so rejected datagrams are audited too. The filter keeps its state from call
 * to call, so the order matters: the ServerHello must go out through outboundHandshakePackets
 * before protected records pass, and handshakeFinished starts the post-handshake limits.
 */
package org.snmp4j.transport;

import static org.snmp4j.transport.DTLSRecordFilter.CONTENT_TYPE_HANDSHAKE;
import static org.snmp4j.transport.DTLSRecordFilter.HANDSHAKE_TYPE_CLIENT_HELLO;
import static org.snmp4j.transport.DTLSRecordFilter.HANDSHAKE_TYPE_SERVER_HELLO;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.util.List;

import org.snmp4j.smi.Address;
import org.snmp4j.util.WorkerUncaughtExceptionHandler;

/**
 * Plays a DTLS server transport's part: each inbound datagram goes through a
 * {@link DTLSRecordFilter}, and each decision is audited by a {@link TransportAuditListener}.
 */
public class DTLSFilterExample {

    /** The example transport's own address type. */
    record HostAddress(String host, int port) implements Address {
        @Override
        public String toString() {
            return host + "/" + port;
        }
    }

    private static final Address PEER = new HostAddress("127.0.0.1", 40161);
    private static final Address LOCAL = new HostAddress("127.0.0.1", 10161);

    public static void main(String[] args) throws InterruptedException {
        // false selects the server role; the limits are message length, fragment length, fragments
        // a record, fragments in all, protected record length and count, records after the
        // handshake, and the grace period.
        DTLSRecordFilter filter = new DTLSRecordFilter(false,
            new DTLSRecordFilter.Limits(16384, 64, 8, 64, 2048, 8, 2, 30_000_000_000L));
        TransportAuditListener listener = event -> {
            System.out.println("audit: " + event);
            return true;
        };

        receive(filter, listener, record(0, handshake(HANDSHAKE_TYPE_CLIENT_HELLO)), "ClientHello");
        // Type 11 is rejected because no ServerHello has been sent yet.
        receive(filter, listener, record(0, handshake(11)), "Certificate before the ServerHello");
        byte[] serverHello = record(0, handshake(HANDSHAKE_TYPE_SERVER_HELLO));
        filter.outboundHandshakePackets(List.of(new DatagramPacket(serverHello, serverHello.length)));
        System.out.println("sent: ServerHello");
        // Epoch 1 marks a protected record; it passes only because the ServerHello went out, and
        // its 48 bytes stay under the protected length of 2048.
        receive(filter, listener, record(1, new byte[48]), "protected Finished");

        filter.handshakeFinished();
        System.out.println("handshake finished");
        // With 2 records allowed after the handshake, the filter's tests lead one to expect the
        // first two to be accepted and the third to be rejected.
        for (int i = 1; i <= 3; i++) {
            receive(filter, listener, record(1, new byte[48]), "renegotiation record " + i);
        }

        WorkerUncaughtExceptionHandler handler = new WorkerUncaughtExceptionHandler();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.setUncaughtExceptionHandler(handler);
        worker.start();
        // The handler runs before the thread ends and join waits for that end, so the flag read
        // below is already set.
        worker.join();
        System.out.println("worker died: " + handler.isRisedUnhandledException());
    }

    private static void receive(DTLSRecordFilter filter, TransportAuditListener listener, byte[] datagram,
                                String what) {
        boolean accepted = filter.acceptInbound(datagram, 0, datagram.length);
        boolean audited = listener.transportAudit(new TransportAuditEvent(filter,
            TransportAuditEvent.TransportOperation.RECEIVE, PEER, LOCAL, datagram));
        System.out.println(what + ": " + (accepted ? "accepted" : "rejected, " + filter.getRejectReason())
            + ", audit " + audited);
    }

    /** A record header (content type handshake, DTLS 1.2, the epoch and the length) and its body. */
    private static byte[] record(int epoch, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is 13 bytes: the epoch fills only the low byte of its two, and the body
        // length goes big-endian into the last two, so 48 becomes 0x00 0x30.
        out.writeBytes(new byte[] {CONTENT_TYPE_HANDSHAKE, (byte) 0xfe, (byte) 0xfd, 0, (byte) epoch, 0, 0, 0, 0, 0, 0,
            (byte) (body.length >> 8), (byte) body.length});
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** A whole handshake message of 0 bytes: type, length, sequence, offset and fragment length. */
    private static byte[] handshake(int type) {
        return new byte[] {(byte) type, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }
}
