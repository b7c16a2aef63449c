package org.snmp4j.smi;

/**
 * The address of a transport endpoint, either a remote peer or a local interface.
 * <p>
 * A transport hands in addresses of its own kind, for example with a
 * {@link org.snmp4j.transport.TransportAuditEvent}.
 * </p>
 */
public interface Address {
}
