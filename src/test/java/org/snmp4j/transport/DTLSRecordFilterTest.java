/*
 * Tests DTLSRecordFilter by feeding it datagrams built byte by byte and checking both the result
 * and the reason text. Acceptance depends on earlier calls (the role, where true is client;
 * whether a ServerHello has passed; handshakeFinished; and counters that only accepted datagrams
 * advance), so each test builds its own filter. accept places the datagram inside a larger buffer,
 * record wraps bytes in a 13-byte header, and fragment writes a handshake header with 24-bit
 * fields.
 */
package org.snmp4j.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.snmp4j.transport.DTLSRecordFilter.CONTENT_TYPE_HANDSHAKE;
import static org.snmp4j.transport.DTLSRecordFilter.HANDSHAKE_HEADER_LENGTH;
import static org.snmp4j.transport.DTLSRecordFilter.HANDSHAKE_TYPE_CLIENT_HELLO;
import static org.snmp4j.transport.DTLSRecordFilter.HANDSHAKE_TYPE_HELLO_VERIFY_REQUEST;
import static org.snmp4j.transport.DTLSRecordFilter.HANDSHAKE_TYPE_SERVER_HELLO;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DTLSRecordFilterTest {

    private static final int CERTIFICATE = 11;
    /**
     * A whole 12-byte message in one fragment: 12 header bytes and 12 zero body bytes, 24 in all.
     */
    private static final byte[] CLIENT_HELLO = message(HANDSHAKE_TYPE_CLIENT_HELLO);

    /** Message length 1000, fragment length 10, 3 fragments a record, 6 in all, protected length 100
     *  and count 2, 2 records after the handshake, no grace period. */
    private static DTLSRecordFilter.Limits limits() {
        return new DTLSRecordFilter.Limits(1000, 10, 3, 6, 100, 2, 2, 0);
    }

    @Test
    public void serverAcceptsOnlyClientHelloUntilServerHelloWentOut() {
        // false is the server role: until its own ServerHello goes out, the only handshake message
        // it takes is the ClientHello.
        DTLSRecordFilter filter = new DTLSRecordFilter(false, limits());
        assertTrue(accept(filter, record(0, CLIENT_HELLO)));
        assertRejected(filter, "unexpected handshake message type 11 before ServerHello has been sent",
            record(0, message(CERTIFICATE)));
        assertRejected(filter, "protected handshake record before ServerHello has been sent", record(1, new byte[40]));

        // Two junk bytes come before one record that holds a ServerHello and a Certificate; the
        // packet's offset of 2 skips them, so the ServerHello is found only by reading from that
        // offset.
        byte[] serverHello = concat(new byte[2], record(0, message(HANDSHAKE_TYPE_SERVER_HELLO), message(CERTIFICATE)));
        filter.outboundHandshakePackets(List.of(new DatagramPacket(serverHello, 2, serverHello.length - 2)));
        assertTrue(accept(filter, record(1, new byte[40])));
        assertTrue(accept(filter, record(0, message(CERTIFICATE))));
    }

    @Test
    public void clientAcceptsHelloVerifyRequestOrServerHelloFirst() {
        DTLSRecordFilter filter = new DTLSRecordFilter(true, limits());
        String reason = "unexpected handshake message type 11 before ServerHello";
        assertRejected(filter, reason, record(0, message(CERTIFICATE)));
        // A HelloVerifyRequest is accepted, but the next line shows it does not let other message
        // types through.
        assertTrue(accept(filter, record(0, message(HANDSHAKE_TYPE_HELLO_VERIFY_REQUEST))));
        assertRejected(filter, reason, record(0, message(CERTIFICATE)));
        // A ServerHello in a datagram that is rejected does not end the hello phase.
        assertFalse(accept(filter, record(0, message(HANDSHAKE_TYPE_SERVER_HELLO)), new byte[5]));
        assertRejected(filter, reason, record(0, message(CERTIFICATE)));

        // A ServerHello earlier in the same record is enough to let the Certificate after it pass.
        assertTrue(accept(filter, record(0, message(HANDSHAKE_TYPE_SERVER_HELLO), message(CERTIFICATE))));
        assertTrue(accept(filter, record(0, message(14))));
    }

    @Test
    public void renegotiationIsLimitedAfterHandshakeFinished() throws InterruptedException {
        DTLSRecordFilter filter = new DTLSRecordFilter(true, limits());
        filter.handshakeFinished();
        // Records of both epochs count toward the 2 allowed after handshakeFinished, so the third
        // is refused.
        assertTrue(accept(filter, record(0, message(0))));
        assertTrue(accept(filter, record(1, new byte[16])));
        assertRejected(filter, "too many handshake records after handshake completion", record(0, message(0)));

        // Every other limit is 0 and so goes unchecked; the sleep lets the grace period of 1 run
        // out before the record arrives.
        DTLSRecordFilter late = new DTLSRecordFilter(true, new DTLSRecordFilter.Limits(0, 0, 0, 0, 0, 0, 0, 1));
        late.handshakeFinished();
        Thread.sleep(2);
        assertRejected(late, "handshake record after the post handshake grace period", record(1, new byte[16]));
    }

    @Test
    public void truncatedRecordsAndFragmentsAreRejected() {
        DTLSRecordFilter filter = new DTLSRecordFilter(false, limits());
        byte[] hello = record(0, CLIENT_HELLO);
        // 12 bytes are one short of the 13-byte header; hello is 37 bytes, and cutting one leaves
        // 23 of the 24 body bytes its length field announces.
        assertRejected(filter, "truncated record header", Arrays.copyOf(hello, 12));
        assertRejected(filter, "truncated record", Arrays.copyOf(hello, hello.length - 1));
        assertRejected(filter, "truncated handshake fragment header", record(0, new byte[HANDSHAKE_HEADER_LENGTH - 1]));
        // The fragment header claims 12 body bytes, but only 11 follow in the record.
        assertRejected(filter, "handshake fragment exceeds record",
            record(0, Arrays.copyOf(CLIENT_HELLO, CLIENT_HELLO.length - 1)));
    }

    @Test
    public void handshakeMessagesAndFragmentsMustFit() {
        DTLSRecordFilter filter = new DTLSRecordFilter(false, limits());
        int type = HANDSHAKE_TYPE_CLIENT_HELLO;
        // 1001 exceeds the message length limit of 1000.
        assertRejected(filter, "handshake message too long", record(0, fragment(type, 1001, 0, 10)));
        // Four fragments exceed the 3 allowed in one record.
        assertRejected(filter, "too many handshake fragments in one record",
            record(0, CLIENT_HELLO, CLIENT_HELLO, CLIENT_HELLO, CLIENT_HELLO));
        assertRejected(filter, "invalid fragment of an empty handshake message", record(0, fragment(type, 0, 1, 0)));
        String outside = "handshake fragment outside of its message";
        // Each case leaves the range 0 to 100: offset 100 starts at the end, a zero-length
        // fragment of a non-empty message is refused too, and 95 + 6 = 101.
        assertRejected(filter, outside, record(0, fragment(type, 100, 100, 1)));
        assertRejected(filter, outside, record(0, fragment(type, 100, 0, 0)));
        assertRejected(filter, outside, record(0, fragment(type, 100, 95, 6)));
        // 9 bytes at offset 50 fall below the fragment length of 10, and the fragment neither
        // starts at 0 nor ends at 100, the two places where shorter fragments pass.
        assertRejected(filter, "handshake fragment too short", record(0, fragment(type, 100, 50, 9)));
        // A short first fragment and a short tail pass.
        assertTrue(accept(filter, record(0, fragment(type, 100, 0, 5), fragment(type, 100, 95, 5))));
    }

    @Test
    public void fragmentBudgetCountsOnlyAcceptedDatagrams() {
        DTLSRecordFilter filter = new DTLSRecordFilter(false, limits());
        // Two records of 3 and 2 fragments in one datagram: each fits the 3 per record, and
        // together they use 5 of the 6 in all.
        assertTrue(accept(filter, record(0, CLIENT_HELLO, CLIENT_HELLO, CLIENT_HELLO), record(0, CLIENT_HELLO, CLIENT_HELLO)));
        assertEquals(5, filter.getHandshakeFragments());
        // 5 + 2 = 7 is over 6.
        assertRejected(filter, "handshake fragment budget exhausted", record(0, CLIENT_HELLO, CLIENT_HELLO));
        // The trailing 5 bytes make the datagram fail, so its fragment is not counted and the
        // total stays at 5.
        assertFalse(accept(filter, record(0, CLIENT_HELLO), new byte[5]));
        assertEquals(5, filter.getHandshakeFragments());
        // One more reaches exactly 6, so the total limit is inclusive.
        assertTrue(accept(filter, record(0, CLIENT_HELLO)));
        assertEquals(6, filter.getHandshakeFragments());
    }

    @Test
    public void protectedRecordsAreLimitedInLengthAndCount() {
        DTLSRecordFilter filter = new DTLSRecordFilter(true, limits());
        assertRejected(filter, "protected handshake record too long", record(1, new byte[101]));
        // Exactly 100 bytes passes, so the length limit is inclusive.
        assertTrue(accept(filter, record(1, new byte[100])));
        // Two more records would make 3 against the 2 allowed; the whole datagram is refused and
        // neither record is counted, so one more still fits.
        assertRejected(filter, "too many protected handshake records", record(1, new byte[16]), record(1, new byte[16]));
        assertTrue(accept(filter, record(1, new byte[16])));
        assertRejected(filter, "too many protected handshake records", record(1, new byte[16]));
    }

    @Test
    public void limitsOfZeroAreNotEnforced() {
        DTLSRecordFilter filter = new DTLSRecordFilter(true, new DTLSRecordFilter.Limits(0, 0, 0, 0, 0, 0, 0, 0));
        byte[] hello = message(HANDSHAKE_TYPE_SERVER_HELLO);
        // A 70000-byte message, a 1-byte middle fragment, 8 fragments in one record and three
        // 500-byte protected records all pass when every limit is 0.
        assertTrue(accept(filter, record(0, fragment(HANDSHAKE_TYPE_SERVER_HELLO, 70000, 0, 10),
            fragment(HANDSHAKE_TYPE_SERVER_HELLO, 70000, 60000, 1), hello, hello, hello, hello, hello, hello),
            record(1, new byte[500]), record(1, new byte[500]), record(1, new byte[500])));
        filter.handshakeFinished();
        // With the grace period and the post-handshake count both 0, three records after
        // handshakeFinished still pass.
        assertTrue(accept(filter, record(0, hello), record(1, new byte[500]), record(1, new byte[500])));
    }

    private static void assertRejected(DTLSRecordFilter filter, String reason, byte[]... records) {
        assertFalse(accept(filter, records));
        assertEquals(reason, filter.getRejectReason());
    }

    /** Passes the records as one datagram that lies between other bytes of a larger buffer. */
    private static boolean accept(DTLSRecordFilter filter, byte[]... records) {
        byte[] datagram = concat(records);
        // The surrounding bytes look like the start of a handshake record, so reading outside the
        // given offset and length would change the result.
        byte[] buffer = concat(new byte[] {CONTENT_TYPE_HANDSHAKE, 1}, datagram, new byte[] {CONTENT_TYPE_HANDSHAKE, 1});
        return filter.acceptInbound(buffer, 2, datagram.length);
    }

    /** A handshake record of the given epoch that holds the given bytes. */
    private static byte[] record(int epoch, byte[]... fragments) {
        byte[] body = concat(fragments);
        // The epoch goes big-endian into two bytes, the 6-byte sequence number stays 0, and the
        // body length fills the last two bytes.
        byte[] header = {CONTENT_TYPE_HANDSHAKE, (byte) 0xfe, (byte) 0xfd, (byte) (epoch >> 8), (byte) epoch,
            0, 0, 0, 0, 0, 0, (byte) (body.length >> 8), (byte) body.length};
        return concat(header, body);
    }

    private static byte[] fragment(int type, int messageLength, int fragmentOffset, int fragmentLength) {
        byte[] fragment = new byte[HANDSHAKE_HEADER_LENGTH + fragmentLength];
        fragment[0] = (byte) type;
        // Each 24-bit field is written big-endian with shifts 16, 8 and 0, so 1001 becomes 0x00
        // 0x03 0xE9; bytes 4 and 5 (the message sequence) and the body stay 0.
        for (int i = 0; i < 3; i++) {
            int shift = 16 - 8 * i;
            fragment[1 + i] = (byte) (messageLength >> shift);
            fragment[6 + i] = (byte) (fragmentOffset >> shift);
            fragment[9 + i] = (byte) (fragmentLength >> shift);
        }
        return fragment;
    }

    private static byte[] message(int type) {
        return fragment(type, 12, 0, 12);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
