package org.snmp4j.transport;

import java.util.EventObject;

import org.snmp4j.smi.Address;

/**
 * Transport audit event sent to a transport audit listener.
 *
 * @see TransportAuditListener
 */
public class TransportAuditEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Defines the self-describing operations which could be audited through
	 * this audit listener.
	 */
	public enum TransportOperation {
		LISTEN,
		SEND,
		RECEIVE,
		CLOSE
	}

	private final TransportOperation operation;
	private final Address peerAddress;
	private final Address localAddress;
	private final byte[] message;

	/**
	 * Constructor to create a new instance of this class.
	 *
	 * @param source          the source of the event.
	 * @param operation       the operation that has been performed on the transport
	 *                        mapping.
	 * @param peerAddress     the address associated with the sender of the message
	 *                        for a {@link TransportOperation#RECEIVE}
	 *                        or receiver of the message for a
	 *                        {@link TransportOperation#SEND}.
	 * @param localAddress    the interface address of the local transport
	 *                        mapping associated with the {@code peerAddress}.
	 * @param encodedMessage  the encoded message if applicable, or {@code null}
	 *                        otherwise.
	 */
	public TransportAuditEvent(Object source, TransportOperation operation,
	                           Address peerAddress, Address localAddress, byte[] encodedMessage) {
		// EventObject rejects a null source with an IllegalArgumentException, so every event must
		// name its origin.
		super(source);
		this.operation = operation;
		this.peerAddress = peerAddress;
		this.localAddress = localAddress;
		// The array is stored as given, not copied, so the caller and every listener share it;
		// changes made to it afterwards show through getMessage().
		this.message = encodedMessage;
	}

	/**
	 * Returns the operation that should be audited with this event.
	 *
	 * @return the operation to be audited.
	 */
	public TransportOperation getOperation() {
		return operation;
	}

	/**
	 * Returns the address of the remote peer associated with this event.
	 *
	 * @return a peer address.
	 */
	public Address getPeerAddress() {
		return peerAddress;
	}

	/**
	 * Returns the local address associated with {@link #getPeerAddress()}.
	 *
	 * @return a local address.
	 */
	public Address getLocalAddress() {
		return localAddress;
	}

	/**
	 * Returns the message associated with this event.
	 *
	 * @return the message bytes, or {@code null} if none was given.
	 */
	public byte[] getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "TransportAuditEvent[operation=" + operation +
				", peerAddress=" + peerAddress +
				", localAddress=" + localAddress +
				", messageLength=" + (message == null ? -1 : message.length) +
				", source=" + source +
				"]";
	}
}
