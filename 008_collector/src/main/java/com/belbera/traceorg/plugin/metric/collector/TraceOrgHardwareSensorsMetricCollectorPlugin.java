/*
 * Serves hardware sensor metrics as a Python metric collector plugin by passing each call except
 * destroy, unchanged, to one SNMP metric collector held in a static field. Requests and result
 * maps pass through untouched, so discovery, collection and parsing behave as they do in the SNMP
 * collector.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;

import java.util.HashMap;

public class TraceOrgHardwareSensorsMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin
{
  /**
   * Static, so every instance of this class uses the same collector, created when the class loads.
   * State set by init on one instance is seen by all others.
   */
  private static final TraceOrgSNMPMetricCollectorPlugin m_snmpMetricCollector = new TraceOrgSNMPMetricCollectorPlugin();

  /**
   * init is passed on to the shared SNMP collector; destroy is not forwarded, so the collector is
   * never released here.
   */
  @Override
  public void init(HashMap<String, Object> discoveryRequestEntity) throws Exception
  {
    m_snmpMetricCollector.init(discoveryRequestEntity);
  }

  @Override
  public HashMap<String, Object> discover(HashMap<String, Object> discoveryRequestEntity) throws Exception
  {
    return m_snmpMetricCollector.discover(discoveryRequestEntity);
  }

  @Override
  public HashMap<String, Object> collect(HashMap<String, Object> discoveryRequestEntity) throws Exception
  {
    return m_snmpMetricCollector.collect(discoveryRequestEntity);
  }

  @Override
  public void destroy(HashMap<String, Object> discoveryRequestEntity) throws Exception
  {
  }

  @Override
  public HashMap<String, Object> parse(HashMap<String, Object> discoveryRequestEntity) throws Exception
  {
    return m_snmpMetricCollector.parse(discoveryRequestEntity);
  }

  @Override
  public HashMap<String, Object> getData() throws Exception
  {
    // Takes no request, so the result is whatever the shared collector holds from earlier calls
    // made through any instance.
    return m_snmpMetricCollector.getData();
  }

  @Override
  public HashMap<String, Object> testDiscover(HashMap<String, Object> discoveryRequestEntity)
  {
    return m_snmpMetricCollector.testDiscover(discoveryRequestEntity);
  }

  @Override
  public HashMap<String, Object> testCollect(HashMap<String, Object> discoveryRequestEntity)
  {
    return m_snmpMetricCollector.testCollect(discoveryRequestEntity);
  }
}
