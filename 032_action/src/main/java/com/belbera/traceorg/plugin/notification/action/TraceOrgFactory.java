/*
 * Creates a new SNMP session on a fresh UDP transport mapping; an IOException raised while
 * creating the transport reaches the caller.
 */
package com.belbera.traceorg.plugin.notification.action;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class TraceOrgFactory
{
    public static Snmp getSnmpObject() throws IOException
    {
        return new Snmp(new DefaultUdpTransportMapping());
    }
}
