package org.snmp4j.transport;

/**
 * The TCP transport mapping.
 * <p>
 * No TCP transport is part of this library: the class serves only as the logger category of
 * {@link org.snmp4j.util.WorkerUncaughtExceptionHandler}, so it has no members.
 * </p>
 */
public class DefaultTcpTransportMapping {
}
