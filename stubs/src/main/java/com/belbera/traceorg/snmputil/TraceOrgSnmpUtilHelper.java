/* SKELETON: to be written (stand-in for the platform's SNMP target helper, on snmp4j). */
package com.belbera.traceorg.snmputil;

import org.snmp4j.Snmp;
import org.snmp4j.Target;

import java.util.HashMap;

public final class TraceOrgSnmpUtilHelper
{
    private TraceOrgSnmpUtilHelper()
    {
    }

    public static Target<?> buildSNMPTargetV3ForTrap(Snmp snmp, HashMap<String, Object> pluginContext, short retries, int timeout)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public static Target<?> buildSNMPTargetV1V2(HashMap<String, Object> pluginContext, short retries, int timeout)
    {
        throw new UnsupportedOperationException("skeleton");
    }
}
