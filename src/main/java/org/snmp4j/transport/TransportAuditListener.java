package org.snmp4j.transport;

import java.util.EventListener;

/**
 * The {@code TransportAuditListener} receives {@link TransportAuditEvent}s
 * describing operations performed on a transport.
 */
public interface TransportAuditListener extends EventListener {

    /**
     * Audit an event processed by the transport.
     *
     * @param event the event from the transport to audit.
     * @return the result of the audit.
     */
    boolean transportAudit(TransportAuditEvent event);
}
