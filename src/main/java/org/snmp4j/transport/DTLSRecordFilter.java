/*
 * Screens incoming DTLS datagrams record by record and rejects those whose handshake content
 * breaks the configured limits, keeping running counters across calls. acceptInbound walks each
 * record header and parses plaintext (epoch 0) handshake fragments through checkFragment;
 * protected handshake records are only sized and counted. In server mode, outboundHandshakePackets
 * must see the sent ServerHello before inbound protected records and non-ClientHello messages are
 * allowed. In client mode, the same phase ends when an accepted datagram carries a ServerHello.
 * After handshakeFinished, handshake records are limited by count and by time since that call.
 */
package org.snmp4j.transport;

import java.net.DatagramPacket;
import java.util.List;

/**
 * Filter for DTLS handshake records.
 * <p>
 * This filter rejects abusive handshake records before they are processed further.
 * It keeps only a few counters and enforces limits on the handshake message length,
 * number of fragments per record, number of fragments before the handshake has been
 * finished, number and length of protected handshake records and number and age of
 * handshake records after a successful handshake completion (renegotiation).
 * A limit that is zero or negative is not enforced.
 * </p>
 */
final class DTLSRecordFilter {

    /**
     * Record header size; the code reads the content type at byte 0, the epoch at bytes 3 to 4 and
     * the body length at bytes 11 to 12.
     */
    static final int RECORD_HEADER_LENGTH = 13;
    /**
     * Handshake fragment header size; type at byte 0, message length at bytes 1 to 3, fragment
     * offset at bytes 6 to 8 and fragment length at bytes 9 to 11.
     */
    static final int HANDSHAKE_HEADER_LENGTH = 12;
    static final int CONTENT_TYPE_HANDSHAKE = 22;
    static final int HANDSHAKE_TYPE_CLIENT_HELLO = 1;
    static final int HANDSHAKE_TYPE_SERVER_HELLO = 2;
    static final int HANDSHAKE_TYPE_HELLO_VERIFY_REQUEST = 3;

    private final boolean clientMode;
    private final Limits limits;

    /**
     * Set when the hello exchange is done: in client mode by an accepted inbound ServerHello, in
     * server mode by an outbound one.
     */
    private boolean helloCompleted;
    /**
     * Running totals are only raised at the end of acceptInbound, so fragments in a rejected
     * datagram are never counted.
     */
    private int handshakeFragments;
    private int encryptedHandshakeRecords;
    private int postHandshakeRecords;
    /**
     * Taken from System.nanoTime in handshakeFinished and only compared by difference, so its
     * absolute value carries no meaning.
     */
    private long handshakeFinishedNanos;
    private boolean handshakeFinished;
    private String rejectReason;

    /**
     * minHandshakeFragmentLength applies only to fragments that do not start at offset 0, and the
     * grace period runs from the handshakeFinished call.
     */
    static final class Limits {
        final int maxHandshakeMessageLength;
        final int minHandshakeFragmentLength;
        final int maxHandshakeFragmentsPerRecord;
        final int maxHandshakeFragments;
        final int maxEncryptedHandshakeRecordLength;
        final int maxEncryptedHandshakeRecords;
        final int maxPostHandshakeRecords;
        final long postHandshakeGracePeriodNanos;

        Limits(int maxHandshakeMessageLength, int minHandshakeFragmentLength,
               int maxHandshakeFragmentsPerRecord, int maxHandshakeFragments,
               int maxEncryptedHandshakeRecordLength, int maxEncryptedHandshakeRecords,
               int maxPostHandshakeRecords, long postHandshakeGracePeriodNanos) {
            this.maxHandshakeMessageLength = maxHandshakeMessageLength;
            this.minHandshakeFragmentLength = minHandshakeFragmentLength;
            this.maxHandshakeFragmentsPerRecord = maxHandshakeFragmentsPerRecord;
            this.maxHandshakeFragments = maxHandshakeFragments;
            this.maxEncryptedHandshakeRecordLength = maxEncryptedHandshakeRecordLength;
            this.maxEncryptedHandshakeRecords = maxEncryptedHandshakeRecords;
            this.maxPostHandshakeRecords = maxPostHandshakeRecords;
            this.postHandshakeGracePeriodNanos = postHandshakeGracePeriodNanos;
        }
    }

    DTLSRecordFilter(boolean clientMode, Limits limits) {
        this.clientMode = clientMode;
        this.limits = limits;
    }

    /**
     * Validates a received datagram.
     *
     * @return {@code true} when the full datagram passed all limits.
     */
    synchronized boolean acceptInbound(byte[] data, int offset, int length) {
        // Cleared first so getRejectReason always describes the latest datagram, and is null after
        // an accepted one.
        rejectReason = null;
        int end = offset + length;
        // Tallies for this datagram only; they are added to the fields after every record has
        // passed.
        int newHandshakeFragments = 0;
        int newEncryptedHandshakeRecords = 0;
        int newPostHandshakeRecords = 0;
        // Records a ServerHello seen earlier in this same datagram, which lets later fragments of
        // other types through in client mode.
        boolean serverHello = false;

        int p = offset;
        while (p < end) {
            // An empty datagram skips the loop and is accepted, but leftover bytes shorter than a
            // header reject the whole datagram.
            if (end - p < RECORD_HEADER_LENGTH) {
                return reject("truncated record header");
            }
            int contentType = data[p] & 0xff;
            int epoch = getUInt(data, p + 3, 2);
            int recordLength = getUInt(data, p + 11, 2);
            int body = p + RECORD_HEADER_LENGTH;
            // The declared body must fit in the remaining bytes, which also keeps the next header
            // read in bounds.
            if (recordLength > end - body) {
                return reject("truncated record");
            }

            if (contentType == CONTENT_TYPE_HANDSHAKE) {
                // Once finished, these checks apply to handshake records of every epoch, before
                // the epoch-specific checks below.
                if (handshakeFinished) {
                    if (isLimited(limits.maxPostHandshakeRecords)) {
                        newPostHandshakeRecords++;
                        if (newPostHandshakeRecords + postHandshakeRecords > limits.maxPostHandshakeRecords) {
                            return reject("too many handshake records after handshake completion");
                        }
                    }
                    // Comparing a nanoTime difference stays correct even if the counter wraps.
                    if (limits.postHandshakeGracePeriodNanos > 0 && System.nanoTime() - handshakeFinishedNanos > limits.postHandshakeGracePeriodNanos) {
                        return reject("handshake record after the post handshake grace period");
                    }
                }
                // Epoch 0 records are plaintext, so each handshake fragment header in the body can
                // be parsed and checked.
                if (epoch == 0) {
                    int recordFragments = 0;
                    int f = body;
                    int recordEnd = body + recordLength;
                    while (f < recordEnd) {
                        if (recordEnd - f < HANDSHAKE_HEADER_LENGTH) {
                            return reject("truncated handshake fragment header");
                        }
                        if (isLimited(limits.maxHandshakeFragmentsPerRecord)) {
                            recordFragments++;
                            if (recordFragments > limits.maxHandshakeFragmentsPerRecord) {
                                return reject("too many handshake fragments in one record");
                            }
                        }
                        int handshakeType = data[f] & 0xff;
                        int messageLength = getUInt(data, f + 1, 3);
                        int fragmentOffset = getUInt(data, f + 6, 3);
                        int fragmentLength = getUInt(data, f + 9, 3);
                        f += HANDSHAKE_HEADER_LENGTH;
                        // A fragment body that runs past its record rejects the datagram before
                        // checkFragment sees its header values.
                        if (fragmentLength > recordEnd - f) {
                            return reject("handshake fragment exceeds record");
                        }
                        f += fragmentLength;

                        String violation = checkFragment(handshakeType, messageLength, fragmentOffset, fragmentLength, serverHello);
                        if (violation != null) {
                            return reject(violation);
                        }
                        if (handshakeType == HANDSHAKE_TYPE_SERVER_HELLO) {
                            serverHello = true;
                        }
                        newHandshakeFragments++;
                    }
                    // For example, with a limit of 10, 8 fragments already counted and 3 in this
                    // datagram, 8 plus 3 is 11 and the datagram is rejected.
                    if (!handshakeFinished && isLimited(limits.maxHandshakeFragments)
                        && handshakeFragments + newHandshakeFragments > limits.maxHandshakeFragments) {
                        return reject("handshake fragment budget exhausted");
                    }
                } else {
                    // Protected handshake records (epoch > 0) cannot be inspected, only counted and size checked.
                    if (!clientMode && !helloCompleted) {
                        return reject("protected handshake record before ServerHello has been sent");
                    }
                    if (isLimited(limits.maxEncryptedHandshakeRecordLength)
                        && recordLength > limits.maxEncryptedHandshakeRecordLength) {
                        return reject("protected handshake record too long");
                    }
                    // Protected records are only counted while the handshake is running; after
                    // completion the post handshake count applies.
                    if (!handshakeFinished && isLimited(limits.maxEncryptedHandshakeRecords)) {
                        newEncryptedHandshakeRecords++;
                        if (newEncryptedHandshakeRecords + encryptedHandshakeRecords > limits.maxEncryptedHandshakeRecords) {
                            return reject("too many protected handshake records");
                        }
                    }
                }
            }
            // Records of other content types are stepped over with only their length checked.
            p = body + recordLength;
        }

        // Commit point: reached only when no record was rejected, so a rejected datagram leaves
        // all counters and flags as they were.
        if (handshakeFinished) {
            postHandshakeRecords += newPostHandshakeRecords;
        } else {
            handshakeFragments += newHandshakeFragments;
            encryptedHandshakeRecords += newEncryptedHandshakeRecords;
            if (clientMode && serverHello) {
                helloCompleted = true;
            }
        }
        return true;
    }

    /**
     * Returns a violation text or null. Example of the short-fragment rule: message length 1000,
     * minimum 100, offset 950 leaves 50 bytes, so min(100, 50) is 50; a 50-byte tail passes and a
     * 40-byte fragment is rejected. A minimum of zero or less never rejects, since fragment length
     * is already above zero there.
     */
    private String checkFragment(int handshakeType, int messageLength, int fragmentOffset, int fragmentLength, boolean serverHello) {
        if (isLimited(limits.maxHandshakeMessageLength) && messageLength > limits.maxHandshakeMessageLength) {
            return "handshake message too long";
        }
        // An empty message must arrive as exactly one fragment with offset and length both zero.
        if (messageLength == 0) {
            if (fragmentOffset != 0 || fragmentLength != 0) {
                return "invalid fragment of an empty handshake message";
            }
        } else if (fragmentOffset >= messageLength || fragmentLength == 0
            || fragmentLength > messageLength - fragmentOffset) {
            return "handshake fragment outside of its message";
        } else if (fragmentOffset > 0
            && fragmentLength < Math.min(limits.minHandshakeFragmentLength, messageLength - fragmentOffset)) {
            // Only non-initial fragments that are shorter than the minimum and not the message tail are dismissed.
            return "handshake fragment too short";
        }
        // Message types are checked only until the hello phase or the whole handshake has
        // completed.
        if (!helloCompleted && !handshakeFinished) {
            // A client accepts only HelloVerifyRequest or ServerHello until a ServerHello has
            // appeared, earlier in this datagram or in an accepted one.
            if (clientMode) {
                if (handshakeType != HANDSHAKE_TYPE_HELLO_VERIFY_REQUEST
                    && handshakeType != HANDSHAKE_TYPE_SERVER_HELLO && !serverHello) {
                    return "unexpected handshake message type " + handshakeType + " before ServerHello";
                }
            } else if (handshakeType != HANDSHAKE_TYPE_CLIENT_HELLO) {
                return "unexpected handshake message type " + handshakeType + " before ServerHello has been sent";
            }
        }
        return null;
    }

    /**
     * In server mode, checks outbound handshake packets for a ServerHello and marks the hello phase as completed.
     */
    synchronized void outboundHandshakePackets(List<DatagramPacket> packets) {
        // Clients learn of the ServerHello on the inbound side, and once the flag is set the scan
        // is skipped.
        if (clientMode || helloCompleted) {
            return;
        }
        for (DatagramPacket packet : packets) {
            // One packet with a ServerHello is enough to end the hello phase.
            if (containsServerHello(packet.getData(), packet.getOffset(), packet.getLength())) {
                helloCompleted = true;
                return;
            }
        }
    }

    /** Marks the handshake as finished and starts the post handshake grace period. */
    synchronized void handshakeFinished() {
        handshakeFinished = true;
        // Starts the clock that the grace period check in acceptInbound compares against.
        handshakeFinishedNanos = System.nanoTime();
    }

    synchronized String getRejectReason() {
        return rejectReason;
    }

    synchronized int getHandshakeFragments() {
        return handshakeFragments;
    }

    /**
     * Looks only at the first handshake message type in each plaintext handshake record and stops
     * once fewer than a header's worth of bytes remain.
     */
    private static boolean containsServerHello(byte[] data, int offset, int length) {
        int end = offset + length;
        int p = offset;
        while (end - p >= RECORD_HEADER_LENGTH) {
            int recordLength = getUInt(data, p + 11, 2);
            int body = p + RECORD_HEADER_LENGTH;
            // The body < end check keeps the type read in bounds when a header ends the packet.
            if ((data[p] & 0xff) == CONTENT_TYPE_HANDSHAKE && getUInt(data, p + 3, 2) == 0
                && recordLength >= HANDSHAKE_HEADER_LENGTH && body < end
                && (data[body] & 0xff) == HANDSHAKE_TYPE_SERVER_HELLO) {
                return true;
            }
            p = body + recordLength;
        }
        return false;
    }

    /**
     * Stores the reason and returns false so callers can write return reject(...) in one step.
     */
    private boolean reject(String reason) {
        rejectReason = reason;
        return false;
    }

    private static boolean isLimited(int limit) {
        return limit > 0;
    }

    /**
     * Reads a big-endian unsigned value; bytes 0x01 0x02 give 1 times 256 plus 2, which is 258.
     */
    private static int getUInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (data[offset + i] & 0xff);
        }
        return value;
    }

}
