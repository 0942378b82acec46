/* SKELETON: to be written (stand-in for the platform's SNMP utility, on snmp4j). */
package com.belbera.traceorg.snmputil;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

import java.util.HashMap;
import java.util.List;

public class TraceOrgSNMPUtil
{
    public TraceOrgSNMPUtil(HashMap<String, Object> pluginContext, String host, int port)
    {
    }

    public boolean init()
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public void destroy()
    {
    }

    public VariableBinding setIntVariable(OID oid, int value)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public VariableBinding setStringVariable(OID oid, String value)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public VariableBinding setIPVariable(OID oid, String ip)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public VariableBinding setTimeTickVariable(OID oid, long ticks)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public String setOIDList(List<VariableBinding> bindings)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public String setOIDValueAsInt(String oid, int value)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public Object getRemotePeerAddress(OID oid)
    {
        throw new UnsupportedOperationException("skeleton");
    }
}
