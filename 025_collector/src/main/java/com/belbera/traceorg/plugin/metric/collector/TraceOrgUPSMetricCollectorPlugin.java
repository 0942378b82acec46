/*
 * Serves UPS metrics by handing init, discover, collect, parse and getData straight to one SNMP
 * collector held in a static field, so every instance of this class works through the same
 * collector object; destroy does nothing.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;

import java.util.HashMap;

public class TraceOrgUPSMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin
{
    /**
     * Static, so the collector is shared across all instances of this class rather than owned by
     * one.
     */
    private static final TraceOrgSNMPMetricCollectorPlugin m_snmpMetricCollector;

    static
    {
        m_snmpMetricCollector = new TraceOrgSNMPMetricCollectorPlugin();
    }


    /**
     * Passes init on to the shared SNMP collector, which is built once when the class loads.
     */
    @Override
    public void init(final HashMap<String, Object> context) throws Exception
    {
        TraceOrgUPSMetricCollectorPlugin.m_snmpMetricCollector.init(context);
    }


    /**
     * The discover, collect and parse overrides return the shared collector's result unchanged.
     */
    @Override
    public HashMap<String, Object> discover(final HashMap<String, Object> context) throws Exception
    {
        return TraceOrgUPSMetricCollectorPlugin.m_snmpMetricCollector.discover(context);
    }


    @Override
    public HashMap<String, Object> collect(final HashMap<String, Object> context) throws Exception
    {
        return TraceOrgUPSMetricCollectorPlugin.m_snmpMetricCollector.collect(context);
    }


    /**
     * Left empty, so the shared collector is never destroyed from here and other instances can
     * keep using it.
     */
    @Override
    public void destroy(final HashMap<String, Object> context) throws Exception
    {
    }


    @Override
    public HashMap<String, Object> parse(final HashMap<String, Object> context) throws Exception
    {
        return TraceOrgUPSMetricCollectorPlugin.m_snmpMetricCollector.parse(context);
    }


    /**
     * Reads from the collector that every instance of this class shares.
     */
    @Override
    public HashMap<String, Object> getData() throws Exception
    {
        return TraceOrgUPSMetricCollectorPlugin.m_snmpMetricCollector.getData();
    }
}
