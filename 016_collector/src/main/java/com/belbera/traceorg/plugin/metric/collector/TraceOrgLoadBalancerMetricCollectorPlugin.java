package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;

import java.util.HashMap;

/**
 * Load-balancer metrics are gathered over SNMP: every operation forwards unchanged to one shared
 * SNMP collector, so all instances of this plugin share its state.
 */
public class TraceOrgLoadBalancerMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

	/**
	 * SNMP collector that this plugin delegates discovery, collection and parsing to.
	 */
	private static final TraceOrgSNMPMetricCollectorPlugin m_snmpMetricCollector = new TraceOrgSNMPMetricCollectorPlugin();

	/**
	 * Passes init on to the SNMP collector, which is created once with the class.
	 */
	@Override
	public void init(HashMap<String, Object> context) throws Exception {
		m_snmpMetricCollector.init(context);
	}

	@Override
	public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
		return m_snmpMetricCollector.discover(context);
	}

	@Override
	public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
		return m_snmpMetricCollector.collect(context);
	}

	@Override
	public void destroy(HashMap<String, Object> context) throws Exception {
		
	}
	
	public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception{
		return m_snmpMetricCollector.parse(context);
	}

	@Override
	public HashMap<String, Object> getData() throws Exception {
		// Returns whatever the shared SNMP collector holds, so results may reflect calls made
		// through any instance.
		return m_snmpMetricCollector.getData();
	}
}
