/*
 * Sets up and reads IP SLA test entries on a device over SNMP, for eight test kinds chosen by the
 * plugin-context value sla-type. discover checks reachability and the addresses each kind needs,
 * then probes write access by sending a fixed set of bindings at index 1 through setDiscoverOid.
 * collect builds SNMP credentials and hands off to one getXRttDetails method per kind. That method
 * reads the entry at index monitor_id through TraceOrgPythonEngineUtil, using an OID-to-label map
 * it places in plugin-context under metrics. If the read-back type, name and status differ from
 * what this plugin writes, a setXOID method writes the entry again, and setOids reads it back and
 * turns the labelled values into the returned metrics.
 */
package com.belbera.traceorg.plugins.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import com.belbera.traceorg.snmputil.TraceOrgSNMPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Holds no instance state. Each SNMP session is opened and destroyed within one discover or
 * collect call, and all inputs and outputs pass through the context maps given as arguments.
 */
public class TraceOrgIPSLAMetricCollectorPlugin implements
    TraceOrgMetricCollectorPlugin
{

  /**
   * Accepted values of the plugin-context key sla-type. The validation chain in discover compares
   * them ignoring case, while the switch statements in discover and collect compare them exactly.
   */
  private static final String IP_SLA_PING = "Ping";
  private static final String IP_SLA_DNS = "DNS";
  private static final String IP_SLA_DHCP = "DHCP";
  private static final String IP_SLA_TCP = "TCP";
  private static final String IP_SLA_UDP_ECHO = "UDP ECHO";
  private static final String IP_SLA_UDP_JITTER = "UDP JITTER";
  private static final String IP_SLA_VOIP_JITTER = "VOIP JITTER";
  private static final String IP_SLA_HTTP = "HTTP";
  /**
   * Labels that getRTTOID and getUDPJitterRTTOID attach to OIDs. The Python engine's reply is read
   * back by these same strings, and IP_SLA_STATUS and several jitter labels also become keys of
   * the returned metrics, so changing a text changes both lookup and output.
   */
  private static final String IP_SLA_NAME = "IP SLA Name";
  private static final String IP_SLA_STATUS = "IP SLA Status";
  private static final String IP_SLA_TYPE = "IP SLA Type";
  private static final String IP_SLA_RTT = "IP SLA RTT";
  private static final String IP_SLA_AVAILABILITY = "IP SLA Availability";
  /**
   * Jitter statistics that only getUDPJitterRTTOID requests. setJitterRTTValues finds them by
   * these exact strings and chooses among several groups of them depending on which ones the
   * engine returns.
   */
  private static final String IP_SLA_UDP_JITTER_PACKET_LOSS_DS =
      "Destination To Source Packet Loss";
  private static final String IP_SLA_UDP_JITTER_PACKET_LOSS_SD =
      "Source To Destination Packet Loss";
  private static final String IP_SLA_JITTER_AVG = "Source To Jitter Avg";
  private static final String IP_SLA_JITTER_AVG_DS = "Destination To Source Avg";
  private static final String IP_SLA_JITTER_AVG_SD = "Source To Destination Avg";
  private static final String IP_SLA_JITTER_LATENCY_DS =
      "Latest Jitter Destination To Source Latency";
  private static final String IP_SLA_JITTER_LATENCY_SD =
      "Latest Jitter Source TO Destination Latency";
  private static final String IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG =
      "Latest Jitter Avg";
  private static final String IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG_DS =
      "Latest Positive Negative Destination To Source Avg";
  private static final String IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG_SD =
      "Latest Positive Negative Source To Destination Avg";
  private static final String IP_SLA_LATEST_JITTER_SUM_NEGATIVE_AVG_SD =
      "Latest Negative Source To Destination Avg";
  private static final String IP_SLA_LATEST_JITTER_SUM_POSITIVE_AVG_SD =
      "Latest Positive Source To Destination Avg";
  private static final String IP_SLA_LATEST_JITTER_SUM_NEGATIVE_AVG_DS =
      "Latest Negative Destination To Source Avg";
  private static final String IP_SLA_LATEST_JITTER_SUM_POSITIVE_AVG_DS =
      "Latest Positive Destination To Source Avg";
  private static final String IP_SLA_LATEST_JITTER_AVG_SD =
      "Latest Source To Destination Avg";
  private static final String IP_SLA_LATEST_JITTER_AVG_DS =
      "Latest Destination To Source Avg";
  private static final String IP_SLA_LATEST_JITTER_ONEWAY_SUM_DS =
      "Latest One Way Sum of Destination to Source";
  /**
   * Requested and reported only when the isVOIPJitter flag is true, that is, on the VOIP jitter
   * path.
   */
  private static final String IP_SLA_MEAN_OPINION_SCORE =
      "VOIP Mean Opinion Score";
  private static final String IP_SLA_UDP_LATEST_JITTER_ONEWAY_SUM_SD =
      "Latest One Way Sum of Source To Destination";

  private static final TraceOrgLogger _logger =
      new TraceOrgLogger(TraceOrgIPSLAMetricCollectorPlugin.class,
          "IPSLA Metric Collector");
  /**
   * Type and protocol number pairs. The type goes into the column that getRTTOID labels
   * IP_SLA_TYPE and is later compared, as a string, with the value read back, and the protocol
   * goes into the 1.3.6.1.4.1.9.9.42.1.2.2.1.1 column. TCP and UDP echo share protocol 24, so only
   * their type numbers tell them apart.
   */
  private static final int PING_RTTT_TYPE = 1;
  private static final int PING_PROTOCOL = 2;
  private static final int DNS_RTTT_TYPE = 8;
  private static final int DNS_PROTOCOL = 26;
  private static final int DHCP_RTTT_TYPE = 11;
  private static final int DHCP_PROTOCOL = 29;
  private static final int TCP_RTTT_TYPE = 6;
  private static final int TCP_PROTOCOL = 24;
  private static final int UDP_ECHO_RTTT_TYPE = 5;
  private static final int UDO_ECHO_PROTOCOL = 24;
  private static final int UDP_JITTER_RTTT_TYPE = 9;
  private static final int UDP_JITTER_PROTOCOL = 27;
  /**
   * Same numbers as UDP jitter, so the read-back type check cannot tell the two kinds apart. Only
   * sla-type in collect chooses between the VOIP and UDP jitter paths.
   */
  private static final int VOIP_JITTER_RTTT_TYPE = 9;
  private static final int VOIP_JITTER_PROTOCOL = 27;
  private static final int HTTP_RTTT_TYPE = 7;
  private static final int HTTP_PROTOCOL = 25;

  /**
   * Does nothing, because the plugin keeps no state between calls.
   */
  @Override
  public void init(final HashMap<String, Object> context)
      throws Exception
  {

  }

  /**
   * Returns a map whose Status is 0 when context, plugin-context, host or port is missing, 1 once
   * the host counts as reachable, and 4 when the ping check fails. Errors go under error-code,
   * plus error-exception for thrown exceptions. On success, status is "success" and result holds a
   * one-element list describing the host. Any SNMP session created here is destroyed in finally,
   * and exceptions from destroy are swallowed.
   */
  @Override
  @SuppressWarnings("unchecked")
  public HashMap<String, Object> discover(final HashMap<String, Object> context)
      throws Exception
  {

    final HashMap<String, Object> result = new HashMap<>();

    String host = null;

    var status = true;

    // This default is the only Status on the paths where required input is missing, because
    // nothing later overwrites it there.
    result.put("Status", (short) 0);

    var port = 161;

    TraceOrgSNMPUtil snmpUtil = null;

    if (context != null)
    {

      final var pluginContext = TraceOrgSDKUtil.getMapValue(context
          .get("plugin-context"));

      if (pluginContext != null)
      {
        try
        {

          // Read before any check so that error messages and the final debug line can name the
          // host, even when the steps that follow throw.
          host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
          _logger.debug("discovery request:" + host);

          // Host and port must both be present. Otherwise the method falls through with only
          // Status 0 in the result and never opens an SNMP session.
          if (pluginContext.get("host") != null  && pluginContext.get("port") != null)
          {
            if (pluginContext.get("port") != null)
            {
              port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
            }
            // Reachability is tested only when ping-check-required equals "yes". Otherwise status
            // stays true and SNMP is tried directly. An nmap-ping value of "yes" selects the
            // nmap-based probe instead of the plain one.
            if(context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
              if(context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
              } else {
                status = TraceOrgNetworkUtil.isHostReachable(host);
              }
            }
            if(status){
              // Status 1 records reachability even if the SNMP steps below fail. error-code then
              // says why.
              result.put("Status", (short) 1);
              snmpUtil = new TraceOrgSNMPUtil(pluginContext, host, port);

              // A false return from init means there is no usable session. It is reported as
              // invalid credentials through the else branch below, without any sla-type checks.
              if (snmpUtil.init())
              {
                // A missing sla-type yields null here, and the first equalsIgnoreCase call below
                // then throws. The catch block turns that into an Invalid Credentials error that
                // carries the exception message.
                final var target = TraceOrgSDKUtil.getStringValue(pluginContext.get("sla-type"));

                final List<VariableBinding> list = new ArrayList<>();
                String output = null;
                // Each branch below checks the fields that its kind's setXOID method later writes.
                // Only the branch whose name matches can clear this flag. A kind with all its
                // fields present, or an unknown kind, leaves the flag true and goes on to the
                // switch.
                var isValidIPSLAFound = Boolean.TRUE;

                if (target.equalsIgnoreCase(IP_SLA_PING)
                    && (!isMapValueNotEmpty(pluginContext, "target-ip") || !isMapValueNotEmpty(
                        pluginContext, "source-ip")))
                {
                  result.put("error-code", "Source IP and Target IP Required");
                  isValidIPSLAFound = Boolean.FALSE;
                }
                else if (target.equalsIgnoreCase(IP_SLA_DNS)
                    && (!isMapValueNotEmpty(pluginContext, "target-ip") || !isMapValueNotEmpty(
                        pluginContext, "source-ip") || !isMapValueNotEmpty(pluginContext,
                        "target-name")))
                {
                  result.put("error-code", "Source IP, Target IP and Target Name Required");
                  isValidIPSLAFound = Boolean.FALSE;
                }
                else if (target.equalsIgnoreCase(IP_SLA_DHCP)
                    && (!isMapValueNotEmpty(pluginContext, "target-ip") || !isMapValueNotEmpty(
                        pluginContext, "source-ip")))
                {
                  result.put("error-code", "Source IP and Target IP Required");
                  isValidIPSLAFound = Boolean.FALSE;
                }
                else if (target.equalsIgnoreCase(IP_SLA_TCP)
                    && (!isMapValueNotEmpty(pluginContext, "target-ip") || !isMapValueNotEmpty(
                        pluginContext, "source-ip") || !isMapValueNotEmpty(pluginContext,
                        "target-port")))
                {
                  result.put("error-code", "Source IP, Target IP and Target Port Required");
                  isValidIPSLAFound = Boolean.FALSE;
                }
                else if (target.equalsIgnoreCase(IP_SLA_UDP_ECHO)
                    && (!isMapValueNotEmpty(pluginContext, "target-ip") || !isMapValueNotEmpty(
                        pluginContext, "source-ip") || !isMapValueNotEmpty(pluginContext,
                        "target-port")))
                {
                  result.put("error-code", "Source IP, Target IP and Target Port Required");
                  isValidIPSLAFound = Boolean.FALSE;
                }
                else if (target.equalsIgnoreCase(IP_SLA_UDP_JITTER)
                    && (!isMapValueNotEmpty(pluginContext, "target-ip") || !isMapValueNotEmpty(
                        pluginContext, "source-ip") || !isMapValueNotEmpty(pluginContext,
                        "target-port")))
                {
                  result.put("error-code", "Source IP, Target IP and Target Port Required");
                  isValidIPSLAFound = Boolean.FALSE;
                }
                else if (target.equalsIgnoreCase(IP_SLA_VOIP_JITTER)
                    && (!isMapValueNotEmpty(pluginContext, "target-ip") || !isMapValueNotEmpty(
                        pluginContext, "source-ip") || !isMapValueNotEmpty(pluginContext,
                        "target-port")))
                {
                  result.put("error-code", "Source IP, Target IP and Target Port Required");
                  isValidIPSLAFound = Boolean.FALSE;
                }
                else if (target.equalsIgnoreCase(IP_SLA_HTTP)
                    && (!isMapValueNotEmpty(pluginContext, "target-ip")))
                {
                  result.put("error-code", "Target IP Required");
                  isValidIPSLAFound = Boolean.FALSE;
                }

                if (isValidIPSLAFound)
                {

                  // Compared exactly. A type that matched the checks above only by ignoring case
                  // falls into default, leaves output null, and is reported below as invalid
                  // credentials.
                  switch (target)
                  {
                    case IP_SLA_PING:
                      // Every kind probes at the fixed index 1 whatever the monitor_id is. Only
                      // the type and protocol numbers passed in differ between the cases.
                      output = setDiscoverOid(list, PING_RTTT_TYPE, PING_PROTOCOL, snmpUtil);
                      break;

                    case IP_SLA_DNS:
                      output = setDiscoverOid(list, DNS_RTTT_TYPE, DNS_PROTOCOL, snmpUtil);
                      break;

                    case IP_SLA_DHCP:
                      output = setDiscoverOid(list, DHCP_RTTT_TYPE, DHCP_PROTOCOL, snmpUtil);
                      break;

                    case IP_SLA_TCP:
                      output = setDiscoverOid(list, TCP_RTTT_TYPE, TCP_PROTOCOL, snmpUtil);
                      break;

                    case IP_SLA_UDP_ECHO:
                      output = setDiscoverOid(list, UDP_ECHO_RTTT_TYPE, UDO_ECHO_PROTOCOL,
                          snmpUtil);
                      break;

                    case IP_SLA_UDP_JITTER:
                      output = setDiscoverOid(list, UDP_JITTER_RTTT_TYPE, UDP_JITTER_PROTOCOL,
                          snmpUtil);
                      break;

                    case IP_SLA_VOIP_JITTER:
                      output = setDiscoverOid(list, VOIP_JITTER_RTTT_TYPE, VOIP_JITTER_PROTOCOL,
                          snmpUtil);
                      break;

                    case IP_SLA_HTTP:
                      output = setDiscoverOid(list, HTTP_RTTT_TYPE, HTTP_PROTOCOL, snmpUtil);
                      break;
                    default:
                      break;
                  }

                  // The check ignores case. Any other reply, including null from an exception
                  // inside setDiscoverOid, is reported as invalid credentials.
                  if (output != null && output.length() > 0
                      && output.equalsIgnoreCase("success"))
                  {
                    // Repeats the write of 6 to the index-1 status column that setDiscoverOid
                    // begins with, so the probe entry ends with that value rather than with the
                    // ones written during the probe.
                    snmpUtil.setOIDValueAsInt("1.3.6.1.4.1.9.9.42.1.2.1.1.9.1", 6);
                    result.put("status", "success");

                    final List<String> nodes = new ArrayList<>();

                    // Joins the resolved host name, the resolved IP and the sla-type as given, for
                    // example "host:<name>,ip:<address>,Type:TCP". It is wrapped in a list under
                    // result.
                    nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:"
                        + TraceOrgSDKUtil.resolveIp(host) + ",Type:" + target);

                    result.put("result", nodes);
                  }
                  else
                  {
                    result.put("error-code", String.format(
                        "Invalid Credentials [%s]", host));
                  }
                }
              }
              else
              {
                // A failed init is logged as a warning and reported with the same error text as a
                // failed probe, so the two cases look alike to the caller.
                _logger.warn("no valid credentials found:" + host);
                result.put("error-code", String.format(
                    "Invalid Credentials [%s]", host));
              }
            }else{
              // Status 4 replaces the initial 0, and no SNMP session was created on this path.
              result.put("error-code", String.format(
                  "Ping Failed [%s]", host));
              result.put("Status", (short) 4);
            }
          }
        }
        catch (final Exception exception)
        {
          // Any exception after the host was read ends up here, including one from the
          // reachability probe, from SNMP init or from a null sla-type. Status keeps whatever
          // value it had reached, 0 or 1.
          _logger.error(exception);
          result.put("error-exception", exception.getMessage());
          result.put("error-code", String.format(
              "Invalid Credentials [%s]", host));
          _logger.warn("failed to discover " + host);
        }
        finally
        {
          // The session is destroyed whether discovery succeeded, failed or threw. A failure while
          // destroying is ignored so that it cannot replace the result being returned.
          try
          {
            if (snmpUtil != null)
            {
              snmpUtil.destroy();
            }
          }
          catch (final Exception ignored)
          {
          }
        }
      }
    }

    _logger.debug(String.format("discovery result %s of %s ", result.toString(), host));
    return result;
  }

  /**
   * True only when the map is non-null, holds the key with a non-null value, and that value's
   * string form is not empty. discover uses it for every required-field check.
   */
  boolean isMapValueNotEmpty(final HashMap<String, Object> map, final String key)
  {
    var isFound = Boolean.FALSE;

    if (map != null && map.containsKey(key) && map.get(key) != null)
    {
      if (!TraceOrgSDKUtil.getStringValue(map.get(key)).isEmpty())
      {
        isFound = Boolean.TRUE;
      }
    }
    return isFound;
  }

  /**
   * Probes SNMP write access at the fixed index 1. It writes the status column directly, then
   * sends in one setOIDList call the status values 6 and 5, the given type, 1 in the .10 column
   * and the given protocol. It returns setOIDList's reply unchanged, or null if anything throws.
   */
  private String setDiscoverOid(final List<VariableBinding> list, final int rttType,
      final int protocol, final TraceOrgSNMPUtil snmpUtil)
  {

    try
    {

      // This direct write happens before the binding list is built and sent, so the status column
      // receives 6 once on its own and again as the first binding of the batch.
      snmpUtil.setOIDValueAsInt("1.3.6.1.4.1.9.9.42.1.2.1.1.9.1", 6);

      var variableBind = snmpUtil.setIntVariable(new OID("1.3.6.1.4.1.9.9.42.1.2.1.1.9.1"), 6);

      if (variableBind != null)
      {
        list.add(variableBind);
      }

      // The same status column appears twice in the list, first with 6 and then with 5, and
      // setOIDList receives them in that order.
      variableBind = snmpUtil.setIntVariable(new OID("1.3.6.1.4.1.9.9.42.1.2.1.1.9.1"), 5);

      if (variableBind != null)
      {
        list.add(variableBind);
      }

      // The .4 column is the one getRTTOID labels IP_SLA_TYPE, so this is the same field the
      // collect path later checks against the kind's type number.
      variableBind = snmpUtil.setIntVariable(
          new OID("1.3.6.1.4.1.9.9.42.1.2.1.1.4.1"), rttType);

      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(
          new OID("1.3.6.1.4.1.9.9.42.1.2.1.1.10.1"), 1);

      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.1.1"), protocol);

      if (variableBind != null)
      {
        list.add(variableBind);
      }

      // discover treats only a reply equal to "success", ignoring case, as proof that the device
      // accepts these writes. Any other text, or null, is reported as invalid credentials.
      return snmpUtil.setOIDList(list);
    }
    catch (final Exception exception)
    {
      // Returning null instead of rethrowing lets discover report a failed probe as invalid
      // credentials rather than through its own catch block.
      _logger.error(exception);
      return null;
    }
  }

  /**
   * Returns null when context, plugin-context, host, port or credentials are missing, when SNMP
   * init fails, when sla-type matches no case, or when anything throws. Otherwise it returns the
   * map built by the matching getXRttDetails method. It adds metric-collect-attempt,
   * metric-collect-timeout, port and credentials to plugin-context and puts that map back into
   * context, so the caller's context carries those keys afterwards.
   */
  @Override
  @SuppressWarnings("unchecked")
  public HashMap<String, Object> collect(final HashMap<String, Object> context)
      throws Exception
  {

    HashMap<String, Object> metrics = null;

    TraceOrgSNMPUtil snmpUtil = null;

    HashMap<String, Object> credentials;

    int monitorId;

    int port = 161;

    if (context != null)
    {
      final var pluginContext =
          TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
      if (pluginContext != null)
      {
        try
        {
          if (pluginContext.get("host") != null
              && pluginContext.get("port") != null)
          {
            final var host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

            if (pluginContext.get("port") != null)
            {
              port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
            }

            // The credentials map is empty only when plugin-context has no non-null version.
            // collect then returns null without opening a session. An unknown version text makes
            // getSNMPCredentials throw, which the catch below absorbs.
            credentials = getSNMPCredentials(pluginContext);

            if (!credentials.isEmpty())
            {
              // monitor_id is appended as the index to every OID that the later steps read or
              // write, so each monitor has its own entry on the device.
              monitorId = TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id"));
              // When context lacks these values, the defaults are 2 attempts and a timeout of
              // 2000. They are placed into plugin-context before TraceOrgSNMPUtil is built from
              // that map.
              if (context.get("metric-collect-attempt") != null)
              {
                pluginContext.put("metric-collect-attempt",
                    TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
              }
              else
              {
                pluginContext.put("metric-collect-attempt", 2);
              }
              if (context.get("metric-collect-timeout") != null)
              {
                pluginContext.put("metric-collect-timeout",
                    TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
              }
              else
              {
                pluginContext.put("metric-collect-timeout", 2000);
              }
              // Written back as an int so that both the SNMP helper built next and the Python
              // engine later see the port actually used.
              pluginContext.put("port", port);
              snmpUtil = new TraceOrgSNMPUtil(pluginContext, host, port);
              if (snmpUtil.init())
              {
                final var target =
                    TraceOrgSDKUtil.getStringValue(pluginContext.get("sla-type"));
                // Either address stays null when absent. setPingOID, setDNSOID, setDHCPOID,
                // setTCPOID, setUDPJitterOID and setVOIPJitterOID then send nothing and return
                // null.
                String sourceIP = null, targetIP = null;
                if (pluginContext.containsKey("source-ip")
                    && pluginContext.get("source-ip") != null)
                {
                  sourceIP =
                      TraceOrgSDKUtil.getStringValue(pluginContext.get("source-ip"));
                }
                if (pluginContext.containsKey("target-ip")
                    && pluginContext.get("target-ip") != null)
                {
                  targetIP =
                      TraceOrgSDKUtil.getStringValue(pluginContext.get("target-ip"));
                }
                // Writes the same attempt and timeout values a second time, now after init. Given
                // the same context they equal those written above.
                if (context.get("metric-collect-attempt") != null)
                {
                  pluginContext.put("metric-collect-attempt",
                      TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                }
                else
                {
                  pluginContext.put("metric-collect-attempt", 2);
                }
                if (context.get("metric-collect-timeout") != null)
                {
                  pluginContext.put("metric-collect-timeout",
                      TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                }
                else
                {
                  pluginContext.put("metric-collect-timeout", 2000);
                }
                pluginContext.put("port", port);
                // Placed here so that the context the getXRttDetails methods pass to
                // TraceOrgPythonEngineUtil.collect carries the credentials and port. Those methods
                // later add the metrics map to the same plugin-context.
                pluginContext.put("credentials", credentials);
                context.put("plugin-context", pluginContext);
                // No default case, so an unknown sla-type leaves metrics null. A null sla-type
                // makes the string switch throw NullPointerException, which the catch below
                // absorbs.
                switch (target)
                {

                  case IP_SLA_PING:
                    metrics = getPingRttDetails(snmpUtil, monitorId, sourceIP, targetIP, context);
                    break;
                  case IP_SLA_DNS:
                    metrics = getDNSRttDetails(snmpUtil, monitorId, sourceIP, targetIP, context);
                    break;
                  case IP_SLA_DHCP:
                    metrics = getDHCPRttDetails(snmpUtil, monitorId, sourceIP, targetIP, context);
                    break;
                  case IP_SLA_TCP:
                    metrics = getTCPRttDetails(snmpUtil, monitorId, sourceIP, targetIP, context);
                    break;
                  case IP_SLA_UDP_ECHO:
                    metrics =
                        getUDPECHORttDetails(snmpUtil, monitorId, sourceIP, targetIP, context);
                    break;
                  case IP_SLA_UDP_JITTER:
                    metrics = getUDPJitterRttDetails(snmpUtil, monitorId, sourceIP, targetIP, context);
                    break;
                  case IP_SLA_VOIP_JITTER:
                    metrics =
                        getVOIPJitterRttDetails(snmpUtil, monitorId, sourceIP, targetIP, context);
                    break;
                  case IP_SLA_HTTP:
                    // HTTP takes no source address, matching setHTTPOID, which writes only the
                    // target.
                    metrics = getHTTPRttDetails(snmpUtil, monitorId, targetIP, context);
                    break;
                }
              }
            }
          }
        }
        catch (final Exception exception)
        {
          // Only logged. metrics keeps its value from before the throw, which is null when the
          // throw happened before any getXRttDetails call returned.
          _logger.error(exception);
        }
        finally
        {
          // Runs after any return value has been chosen. Closing the session here keeps each
          // collect call from leaving an SNMP session open.
          if (snmpUtil != null)
          {
            try
            {
              snmpUtil.destroy();
            }
            catch (final Exception ignored)
            {

            }
          }
        }
      }
    }
    return metrics;
  }

  @Override
  public void destroy(final HashMap<String, Object> context)
      throws Exception
  {

  }

  /**
   * Builds the OID-to-label map the Python engine reads for plain RTT kinds, using five columns of
   * entry monitorId. For example, monitorId 7 maps 1.3.6.1.4.1.9.9.42.1.2.10.1.1.7 to "IP SLA
   * RTT". The name, type and status columns are the ones the setXOID methods write, which is how
   * the getXRttDetails methods tell whether their own entry is already in place.
   */
  private HashMap<String, String> getRTTOID(final int monitorId)
  {

    final HashMap<String, String> oid = new HashMap<>();

    oid.put("1.3.6.1.4.1.9.9.42.1.2.10.1.1." + monitorId, IP_SLA_RTT);
    oid.put("1.3.6.1.4.1.9.9.42.1.2.10.1.2." + monitorId, IP_SLA_AVAILABILITY);
    oid.put("1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId, IP_SLA_TYPE);
    oid.put("1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId, IP_SLA_NAME);
    oid.put("1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId, IP_SLA_STATUS);

    return oid;
  }

  /**
   * Returns the same five columns as getRTTOID plus jitter statistics from two further tables, all
   * indexed by monitorId. The mean opinion score column is added only when isVOIPJitter is true.
   * setJitterRTTValues later picks among these values by label.
   */
  private HashMap<String, String> getUDPJitterRTTOID(final int monitorId,
      final boolean isVOIPJitter)
  {

    final HashMap<String, String> oid = new HashMap<>();

    oid.put("1.3.6.1.4.1.9.9.42.1.2.10.1.1." + monitorId, IP_SLA_RTT);
    oid.put("1.3.6.1.4.1.9.9.42.1.2.10.1.2." + monitorId, IP_SLA_AVAILABILITY);
    oid.put("1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId, IP_SLA_TYPE);
    oid.put("1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId, IP_SLA_NAME);
    oid.put("1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId, IP_SLA_STATUS);
    oid.put("1.3.6.1.4.1.9.9.42.1.3.5.1.35." + monitorId,
        IP_SLA_UDP_JITTER_PACKET_LOSS_DS);
    oid.put("1.3.6.1.4.1.9.9.42.1.3.5.1.34." + monitorId,
        IP_SLA_UDP_JITTER_PACKET_LOSS_SD);
    oid.put("1.3.6.1.4.1.9.9.42.1.3.5.1.62." + monitorId,
        IP_SLA_JITTER_AVG);
    oid.put("1.3.6.1.4.1.9.9.42.1.3.5.1.64." + monitorId,
        IP_SLA_JITTER_AVG_DS);
    oid.put("1.3.6.1.4.1.9.9.42.1.3.5.1.63." + monitorId,
        IP_SLA_JITTER_AVG_SD);
    oid.put("1.3.6.1.4.1.9.9.42.1.3.5.1.46." + monitorId,
        IP_SLA_JITTER_LATENCY_DS);
    oid.put("1.3.6.1.4.1.9.9.42.1.3.5.1.41." + monitorId,
        IP_SLA_JITTER_LATENCY_SD);
    oid.put("1.3.6.1.4.1.9.9.42.1.5.2.1.46." + monitorId,
        IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG);
    oid.put(
        "1.3.6.1.4.1.9.9.42.1.5.2.1.48."
            + monitorId, IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG_DS);
    oid.put(
        "1.3.6.1.4.1.9.9.42.1.5.2.1.47."
            + monitorId, IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG_SD);
    oid.put(
        "1.3.6.1.4.1.9.9.42.1.5.2.1.14."
            + monitorId, IP_SLA_LATEST_JITTER_SUM_NEGATIVE_AVG_SD);
    oid.put(
        "1.3.6.1.4.1.9.9.42.1.5.2.1.9."
            + monitorId, IP_SLA_LATEST_JITTER_SUM_POSITIVE_AVG_SD);
    oid.put(
        "1.3.6.1.4.1.9.9.42.1.5.2.1.24."
            + monitorId, IP_SLA_LATEST_JITTER_SUM_NEGATIVE_AVG_DS);
    oid.put(
        "1.3.6.1.4.1.9.9.42.1.5.2.1.19."
            + monitorId, IP_SLA_LATEST_JITTER_SUM_POSITIVE_AVG_DS);
    oid.put(
        "1.3.6.1.4.1.9.9.42.1.5.2.1.49." + monitorId,
        IP_SLA_LATEST_JITTER_AVG_SD);
    oid.put(
        "1.3.6.1.4.1.9.9.42.1.5.2.1.50." + monitorId,
        IP_SLA_LATEST_JITTER_AVG_DS);
    oid.put(
        "1.3.6.1.4.1.9.9.42.1.5.2.1.37." + monitorId,
        IP_SLA_LATEST_JITTER_ONEWAY_SUM_DS);
    oid.put(
        "1.3.6.1.4.1.9.9.42.1.5.2.1.33." + monitorId,
        IP_SLA_UDP_LATEST_JITTER_ONEWAY_SUM_SD);

    if (isVOIPJitter)
    {
      oid.put(
          "1.3.6.1.4.1.9.9.42.1.5.2.1.42." + monitorId,
          IP_SLA_MEAN_OPINION_SCORE);
    }

    return oid;
  }

  /**
   * Reads the entry at monitorId and reuses it when its type reads "1", its name "TraceOrgIpSLA"
   * and its status "1". In any other case, including when one of the three is missing, setPingOID
   * writes the entry and reads it back. Returns null when snmpUtil is null, the sysDescr lookup
   * gives null, availability is missing on the reuse path, or anything throws.
   */
  private HashMap<String, Object> getPingRttDetails(final TraceOrgSNMPUtil snmpUtil,
      final int monitorId, final String sourceIP, final String targetIP,
      final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;
    try
    {
      // The sysDescr lookup serves as a liveness check. A null answer skips both the read and the
      // write, and the method returns null.
      if (snmpUtil != null
          && snmpUtil.getRemotePeerAddress(SnmpConstants.sysDescr) != null)
      {
        @SuppressWarnings("unchecked")
        final var pluginContext = (HashMap<String, Object>)context.get("plugin-context");
        // The metrics map must be in plugin-context before collect runs. setOids, reached through
        // setPingOID, reuses this same context for its own read-back and relies on the map still
        // being there.
        pluginContext.put("metrics", getRTTOID(monitorId));
        context.put("plugin-context", pluginContext);
        final var rttValues = TraceOrgPythonEngineUtil.collect(context);
        // getIPSLDetails strips double quotes and surrounding spaces, so values the engine returns
        // quoted still compare equal to "1" and "TraceOrgIpSLA".
        String ipSlaName = getIPSLDetails(rttValues, IP_SLA_NAME);
        String ipSlaType = getIPSLDetails(rttValues, IP_SLA_TYPE);
        String ipSlaStatus = getIPSLDetails(rttValues, IP_SLA_STATUS);
        if (ipSlaType != null && ipSlaName != null && ipSlaStatus != null)
        {
          // Comparing with "TraceOrgIpSLA" works because every setXOID method writes that text
          // into the .2 column that getRTTOID labels IP_SLA_NAME.
          if (ipSlaType.equals(String.valueOf(PING_RTTT_TYPE)) && ipSlaName.equals("TraceOrgIpSLA")
              && ipSlaStatus.equals("1"))
          {
            var availability = getIPSLDetails(rttValues, IP_SLA_AVAILABILITY);
            // A null availability leaves the result null. The other kinds pass it to setRTTValues,
            // which also returns null for null, so the outcome is the same.
            if (availability != null)
            {
              result = setRTTValues(availability, rttValues);
            }
          }
          else
          {
            result = setPingOID(snmpUtil, monitorId, sourceIP, targetIP, context);
          }
        }
        else
        {
          result = setPingOID(snmpUtil, monitorId, sourceIP, targetIP, context);
        }
      }
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }
    return result;

  }

  /**
   * Follows the flow of getPingRttDetails with type "8" and setDNSOID. It also reads target-name,
   * because setDNSOID requires that value and writes it into the entry.
   */
  private HashMap<String, Object> getDNSRttDetails(final TraceOrgSNMPUtil snmpUtil,
      final int monitorId, final String sourceIP, final String targetIP,
      final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    try
    {
      if (snmpUtil != null
          && snmpUtil.getRemotePeerAddress(SnmpConstants.sysDescr) != null)
      {
        // Stays null when target-name is absent. On the rewrite path setDNSOID then sends nothing
        // and the method returns null.
        String targetName = null;
        @SuppressWarnings("unchecked")
        final var pluginContext = (HashMap<String, Object>)context.get("plugin-context");
        if (pluginContext.containsKey("target-name")
            && pluginContext.get("target-name") != null)
        {
          targetName =
              TraceOrgSDKUtil.getStringValue(pluginContext.get("target-name"));
        }
        pluginContext.put("metrics", getRTTOID(monitorId));
        context.put("plugin-context", pluginContext);
        final var rttValues = TraceOrgPythonEngineUtil.collect(context);
        String ipSlaName = getIPSLDetails(rttValues, IP_SLA_NAME);
        String ipSlaType = getIPSLDetails(rttValues, IP_SLA_TYPE);
        String ipSlaStatus = getIPSLDetails(rttValues, IP_SLA_STATUS);
        if (ipSlaType != null && ipSlaName != null && ipSlaStatus != null)
        {
          if (ipSlaType.equals(String.valueOf(DNS_RTTT_TYPE)) && ipSlaName.equals("TraceOrgIpSLA")
              && ipSlaStatus.equals("1"))
          {
            var availability = getIPSLDetails(rttValues, IP_SLA_AVAILABILITY);
            result = setRTTValues(availability, rttValues);
          }
          else
          {
            result = setDNSOID(snmpUtil, monitorId, sourceIP, targetIP, targetName, context);
          }
        }
        else
        {
          result = setDNSOID(snmpUtil, monitorId, sourceIP, targetIP, targetName, context);
        }
      }
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }
    return result;
  }

  /**
   * Follows the flow of getPingRttDetails with type "11" and setDHCPOID. The reuse path passes
   * availability straight to setRTTValues, which returns null when it is missing.
   */
  private HashMap<String, Object> getDHCPRttDetails(final TraceOrgSNMPUtil snmpUtil,
      final int monitorId, final String sourceIP, final String targetIP,
      final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    try
    {
      if (snmpUtil != null
          && snmpUtil.getRemotePeerAddress(SnmpConstants.sysDescr) != null)
      {
        @SuppressWarnings("unchecked")
        final var pluginContext = (HashMap<String, Object>)context.get("plugin-context");
        pluginContext.put("metrics", getRTTOID(monitorId));
        context.put("plugin-context", pluginContext);
        final var rttValues = TraceOrgPythonEngineUtil.collect(context);
        String ipSlaName = getIPSLDetails(rttValues, IP_SLA_NAME);
        String ipSlaType = getIPSLDetails(rttValues, IP_SLA_TYPE);
        String ipSlaStatus = getIPSLDetails(rttValues, IP_SLA_STATUS);
        if (ipSlaType != null && ipSlaName != null && ipSlaStatus != null)
        {
          if (ipSlaType.equals(String.valueOf(DHCP_RTTT_TYPE)) && ipSlaName.equals("TraceOrgIpSLA")
              && ipSlaStatus.equals("1"))
          {
            var availability = getIPSLDetails(rttValues, IP_SLA_AVAILABILITY);
            result = setRTTValues(availability, rttValues);
          }
          else
          {
            result = setDHCPOID(snmpUtil, monitorId, sourceIP, targetIP, context);
          }
        }
        else
        {
          result = setDHCPOID(snmpUtil, monitorId, sourceIP, targetIP, context);
        }
      }
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }
    return result;
  }

  /**
   * Follows the flow of getPingRttDetails with type "6" and setTCPOID, and also passes a target
   * port for the entry.
   */
  private HashMap<String, Object> getTCPRttDetails(final TraceOrgSNMPUtil snmpUtil,
      final int monitorId, final String sourceIP, final String targetIP,
      final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    try
    {
      if (snmpUtil != null
          && snmpUtil.getRemotePeerAddress(SnmpConstants.sysDescr) != null)
      {
        // Used only when target-port is absent. discover requires target-port for TCP, but collect
        // does not, so this default applies to collect calls that lack it.
        var targetPort = 16584;
        @SuppressWarnings("unchecked")
        final var pluginContext = (HashMap<String, Object>)context.get("plugin-context");
        if (pluginContext.containsKey("target-port")
            && pluginContext.get("target-port") != null)
        {
          targetPort = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("target-port"));
        }
        pluginContext.put("metrics", getRTTOID(monitorId));
        context.put("plugin-context", pluginContext);
        final var rttValues = TraceOrgPythonEngineUtil.collect(context);
        String ipSlaName = getIPSLDetails(rttValues, IP_SLA_NAME);
        String ipSlaType = getIPSLDetails(rttValues, IP_SLA_TYPE);
        String ipSlaStatus = getIPSLDetails(rttValues, IP_SLA_STATUS);
        if (ipSlaType != null && ipSlaName != null && ipSlaStatus != null)
        {
          if (ipSlaType.equals(String.valueOf(TCP_RTTT_TYPE))
              && ipSlaName.equals("TraceOrgIpSLA") && ipSlaStatus.equals("1"))
          {
            var availability = getIPSLDetails(rttValues, IP_SLA_AVAILABILITY);
            result = setRTTValues(availability, rttValues);
          }
          else
          {
            result =
                setTCPOID(snmpUtil, monitorId, sourceIP, targetIP, targetPort, context);
          }
        }
        else
        {
          result =
              setTCPOID(snmpUtil, monitorId, sourceIP, targetIP, targetPort, context);
        }
      }
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }
    return result;
  }

  /**
   * Follows the flow of getTCPRttDetails with type "5" and setUDPECHOOID, with the same 16584
   * default when target-port is absent.
   */
  private HashMap<String, Object> getUDPECHORttDetails(
      final TraceOrgSNMPUtil snmpUtil, final int monitorId, final String sourceIP,
      final String targetIP, final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    try
    {
      if (snmpUtil != null
          && snmpUtil.getRemotePeerAddress(SnmpConstants.sysDescr) != null)
      {
        var targetPort = 16584;
        @SuppressWarnings("unchecked")
        final var pluginContext = (HashMap<String, Object>)context.get("plugin-context");
        if (pluginContext.containsKey("target-port")
            && pluginContext.get("target-port") != null)
        {
          targetPort = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("target-port"));
        }
        pluginContext.put("metrics", getRTTOID(monitorId));
        context.put("plugin-context", pluginContext);
        final var rttValues = TraceOrgPythonEngineUtil.collect(context);
        String ipSlaName = getIPSLDetails(rttValues, IP_SLA_NAME);
        String ipSlaType = getIPSLDetails(rttValues, IP_SLA_TYPE);
        String ipSlaStatus = getIPSLDetails(rttValues, IP_SLA_STATUS);
        if (ipSlaType != null && ipSlaName != null && ipSlaStatus != null)
        {
          if (ipSlaType.equals(String.valueOf(UDP_ECHO_RTTT_TYPE))
              && ipSlaName.equals("TraceOrgIpSLA") && ipSlaStatus.equals("1"))
          {
            var availability = getIPSLDetails(rttValues, IP_SLA_AVAILABILITY);
            result = setRTTValues(availability, rttValues);
          }
          else
          {
            result =
                setUDPECHOOID(snmpUtil, monitorId, sourceIP, targetIP, targetPort, context);
          }
        }
        else
        {
          result =
              setUDPECHOOID(snmpUtil, monitorId, sourceIP, targetIP, targetPort, context);
        }
      }
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }
    return result;
  }

  /**
   * Uses the jitter OID map without the opinion score, and builds the result with
   * setJitterRTTValues instead of setRTTValues, both on the reuse path and, through setOids, after
   * a rewrite.
   */
  private HashMap<String, Object> getUDPJitterRttDetails(
      final TraceOrgSNMPUtil snmpUtil, final int monitorId, final String sourceIP,
      final String targetIP, final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;
    try
    {
      if (snmpUtil != null
          && snmpUtil.getRemotePeerAddress(SnmpConstants.sysDescr) != null)
      {
        // Defaults to 161 when target-port is absent, whereas the TCP, UDP echo and VOIP paths
        // default to 16584.
        var targetPort = 161;
        @SuppressWarnings("unchecked")
        final var pluginContext = (HashMap<String, Object>)context.get("plugin-context");
        if (pluginContext.containsKey("target-port")
            && pluginContext.get("target-port") != null)
        {
          targetPort = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("target-port"));
        }

        pluginContext.put("metrics", getUDPJitterRTTOID(monitorId, false));
        context.put("plugin-context", pluginContext);
        final var rttValues = TraceOrgPythonEngineUtil.collect(context);
        String ipSlaName = getIPSLDetails(rttValues, IP_SLA_NAME);
        String ipSlaType = getIPSLDetails(rttValues, IP_SLA_TYPE);
        String ipSlaStatus = getIPSLDetails(rttValues, IP_SLA_STATUS);
        if (ipSlaType != null && ipSlaName != null && ipSlaStatus != null)
        {
          if (ipSlaType.equals(String.valueOf(UDP_JITTER_RTTT_TYPE))
              && ipSlaName.equals("TraceOrgIpSLA") && ipSlaStatus.equals("1"))
          {
            var availability = getIPSLDetails(rttValues, IP_SLA_AVAILABILITY);
            result = setJitterRTTValues(availability, rttValues, false);
          }
          else
          {
            result =
                setUDPJitterOID(snmpUtil, monitorId, sourceIP, targetIP, targetPort, context);
          }
        }
        else
        {
          result =
              setUDPJitterOID(snmpUtil, monitorId, sourceIP, targetIP, targetPort, context);
        }
      }
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }
    return result;
  }

  /**
   * Like getUDPJitterRttDetails, but the OID map and setJitterRTTValues also cover the mean
   * opinion score. The expected type "9" equals the UDP jitter type, so an existing entry of
   * either kind passes the reuse check here.
   */
  private HashMap<String, Object> getVOIPJitterRttDetails(
      final TraceOrgSNMPUtil snmpUtil, final int monitorId, final String sourceIP,
      final String targetIP, final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    try
    {
      if (snmpUtil != null
          && snmpUtil.getRemotePeerAddress(SnmpConstants.sysDescr) != null)
      {
        var targetPort = 16584;
        @SuppressWarnings("unchecked")
        final var pluginContext = (HashMap<String, Object>)context.get("plugin-context");
        if (pluginContext.containsKey("target-port")
            && pluginContext.get("target-port") != null)
        {
          targetPort = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("target-port"));
        }

        pluginContext.put("metrics", getUDPJitterRTTOID(monitorId, true));
        context.put("plugin-context", pluginContext);
        final var rttValues = TraceOrgPythonEngineUtil.collect(context);
        String ipSlaName = getIPSLDetails(rttValues, IP_SLA_NAME);
        String ipSlaType = getIPSLDetails(rttValues, IP_SLA_TYPE);
        String ipSlaStatus = getIPSLDetails(rttValues, IP_SLA_STATUS);
        if (ipSlaType != null && ipSlaName != null && ipSlaStatus != null)
        {
          if (ipSlaType.equals(String.valueOf(VOIP_JITTER_RTTT_TYPE))
              && ipSlaName.equals("TraceOrgIpSLA") && ipSlaStatus.equals("1"))
          {
            var availability = getIPSLDetails(rttValues, IP_SLA_AVAILABILITY);
            result = setJitterRTTValues(availability, rttValues, true);
          }
          else
          {
            result =
                setVOIPJitterOID(snmpUtil, monitorId, sourceIP, targetIP, targetPort, context);
          }
        }
        else
        {
          result =
              setVOIPJitterOID(snmpUtil, monitorId, sourceIP, targetIP, targetPort, context);
        }
      }
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }
    return result;
  }

  /**
   * Follows the flow of getPingRttDetails with type "7". It takes no source address, and
   * setHTTPOID writes the target as a string rather than as an IP value.
   */
  private HashMap<String, Object> getHTTPRttDetails(final TraceOrgSNMPUtil snmpUtil,
      final int monitorId, final String targetIP, final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    try
    {
      if (snmpUtil != null
          && snmpUtil.getRemotePeerAddress(SnmpConstants.sysDescr) != null)
      {
        @SuppressWarnings("unchecked")
        final var pluginContext = (HashMap<String, Object>)context.get("plugin-context");
        pluginContext.put("metrics", getRTTOID(monitorId));
        context.put("plugin-context", pluginContext);
        final var rttValues = TraceOrgPythonEngineUtil.collect(context);
        String ipSlaName = getIPSLDetails(rttValues, IP_SLA_NAME);
        String ipSlaType = getIPSLDetails(rttValues, IP_SLA_TYPE);
        String ipSlaStatus = getIPSLDetails(rttValues, IP_SLA_STATUS);
        if (ipSlaType != null && ipSlaName != null && ipSlaStatus != null)
        {
          if (ipSlaType.equals(String.valueOf(HTTP_RTTT_TYPE))
              && ipSlaName.equals("TraceOrgIpSLA") && ipSlaStatus.equals("1"))
          {
            var availability = getIPSLDetails(rttValues, IP_SLA_AVAILABILITY);
            result = setRTTValues(availability, rttValues);
          }
          else
          {
            result = setHTTPOID(snmpUtil, monitorId, targetIP, context);
          }
        }
        else
        {
          result = setHTTPOID(snmpUtil, monitorId, targetIP, context);
        }
      }
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }
    return result;
  }

  @SuppressWarnings("unused")
  private HashMap<String, Object> getFTPRttDetails(final TraceOrgSNMPUtil snmpUtil,
      final int monitorId, final String targetIP, final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    try
    {
      if (snmpUtil != null
          && snmpUtil.getRemotePeerAddress(SnmpConstants.sysDescr) != null)
      {
        @SuppressWarnings("unchecked")
        final var pluginContext =
            (HashMap<String, Object>)context.get("plugin-context");
        pluginContext.put("metrics", getRTTOID(monitorId));
        context.put("plugin-context", pluginContext);
        final var rttValues = TraceOrgPythonEngineUtil.collect(context);
        String ipSlaName = getIPSLDetails(rttValues, IP_SLA_NAME);
        String ipSlaType = getIPSLDetails(rttValues, IP_SLA_TYPE);
        String ipSlaStatus = getIPSLDetails(rttValues, IP_SLA_STATUS);
        if (ipSlaType != null && ipSlaName != null && ipSlaStatus != null)
        {
          if (ipSlaType.equals(String.valueOf(12))
              && ipSlaName.equals("TraceOrgIpSLA") && ipSlaStatus.equals("1"))
          {
            var availability = getIPSLDetails(rttValues, IP_SLA_AVAILABILITY);
            result = setRTTValues(availability, rttValues);
          }
          else
          {
            result = setFTPOID(snmpUtil, monitorId, targetIP, context);
          }
        }
        else
        {
          result = setFTPOID(snmpUtil, monitorId, targetIP, context);
        }
      }
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }
    return result;
  }

  /**
   * Builds the full binding list for a ping entry at monitorId and passes it to setOids for a
   * plain RTT result. Returns null without sending anything when either address is null or empty.
   * A binding whose builder returns null is left out, and the rest are still sent in one
   * setOIDList call.
   */
  @SuppressWarnings("unchecked")
  private HashMap setPingOID(final TraceOrgSNMPUtil snmputil, final int monitorId,
      final String sourceIP, final String targetIP, final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    if (sourceIP != null && !sourceIP.isEmpty() && targetIP != null
        && !targetIP.isEmpty())

    {
      try
      {
        // The status column, which getRTTOID reads as IP_SLA_STATUS, is listed twice, first with 6
        // and then with 4. The list keeps this order when setOIDList receives it.
        var variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 6);
        final List<VariableBinding> list = new ArrayList<>();
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 4);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId), PING_RTTT_TYPE);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        // Writes the name that the getXRttDetails methods compare against, which marks the entry
        // as this plugin's own when it is read later.
        variableBind = snmputil.setStringVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId), "TraceOrgIpSLA");
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.10." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        // The ping entry gets 5000 in this .5 column, where the other builders write 1000.
        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.5." + monitorId), 5000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.6." + monitorId), 300);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.7." + monitorId), 180000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.1." + monitorId),
            PING_PROTOCOL);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        // A time-ticks binding, not an integer one, with value 1 in the .5.1.2 column. Every
        // builder sends this same binding.
        variableBind = snmputil.setTimeTickVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.5.1.2." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        // Ping, DHCP, TCP, UDP echo and both jitter kinds put the target into the .2.2.1.2 column.
        // DNS uses .12 instead, and HTTP writes a string into .15.
        variableBind = snmputil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.2." + monitorId),
            targetIP);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.6." + monitorId), sourceIP);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        // Both flags false: the reply goes through setRTTValues, so the result carries RTT (MS)
        // and IP SLA Status only.
        result = setOids(snmputil, list, context, false, false);
      }
      catch (final Exception exception)
      {
        _logger.error(exception);
      }
    }

    return result;
  }

  /**
   * Writes a DNS entry at monitorId. It also requires a non-empty targetName and returns null
   * without sending anything if any of the three values is missing.
   */
  @SuppressWarnings("unchecked")
  private HashMap setDNSOID(final TraceOrgSNMPUtil snmputil, final int monitorId,
      final String sourceIP, final String targetIP, final String targetName,
      final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    if (sourceIP != null && !sourceIP.isEmpty() && targetIP != null
        && !targetIP.isEmpty() && targetName != null && !targetName.isEmpty())

    {
      try
      {
        var variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 6);
        final List<VariableBinding> list = new ArrayList<>();
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 4);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId), DNS_RTTT_TYPE);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setStringVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId), "TraceOrgIpSLA");
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.10." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.5." + monitorId), 1000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.6." + monitorId), 300);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.7." + monitorId), 180000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.1." + monitorId),
            DNS_PROTOCOL);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setTimeTickVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.5.1.2." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        // DNS puts the target IP into the .12 column and the name into .11, rather than using .2
        // as the other address-based kinds do.
        variableBind = snmputil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.12." + monitorId), targetIP);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setStringVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.11." + monitorId), targetName);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmputil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.6." + monitorId), sourceIP);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        result = setOids(snmputil, list, context, false, false);
      }
      catch (final Exception exception)
      {
        _logger.error(exception);
      }
    }

    return result;
  }

  /**
   * Writes the same columns and values as setPingOID except for the DHCP type and protocol and
   * 1000 in the .5 column. It also returns null when either address is missing.
   */
  @SuppressWarnings("unchecked")
  private HashMap setDHCPOID(final TraceOrgSNMPUtil snmpUtil, final int monitorId,
      final String sourceIP, final String targetIP, final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    if (sourceIP != null && !sourceIP.isEmpty() && targetIP != null
        && !targetIP.isEmpty())

    {
      try
      {
        var variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 6);
        final List<VariableBinding> list = new ArrayList<>();
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 4);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId), DHCP_RTTT_TYPE);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setStringVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId), "TraceOrgIpSLA");
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.10." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.5." + monitorId), 1000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.6." + monitorId), 300);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.7." + monitorId), 180000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.1." + monitorId),
            DHCP_PROTOCOL);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setTimeTickVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.5.1.2." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.2." + monitorId),
            targetIP);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.6." + monitorId), sourceIP);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        result = setOids(snmpUtil, list, context, false, false);
      }
      catch (final Exception exception)
      {
        _logger.error(exception);
      }
    }
    return result;
  }

  /**
   * Writes a TCP entry at monitorId. Compared with setDHCPOID it adds targetPort in the .2.2.1.5
   * column, and it returns null when either address is missing.
   */
  @SuppressWarnings("unchecked")
  private HashMap setTCPOID(final TraceOrgSNMPUtil snmpUtil, final int monitorId,
      final String sourceIP, final String targetIP, final int targetPort,
      final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    if (targetIP != null && !targetIP.isEmpty() && sourceIP != null
        && !sourceIP.isEmpty())

    {
      try
      {
        var variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 6);
        final List<VariableBinding> list = new ArrayList<>();
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 4);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId), TCP_RTTT_TYPE);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setStringVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId), "TraceOrgIpSLA");
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.10." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.5." + monitorId), 1000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.6." + monitorId), 300);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.7." + monitorId), 180000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.1." + monitorId),
            TCP_PROTOCOL);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setTimeTickVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.5.1.2." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.2." + monitorId),
            targetIP);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        // targetPort comes from getTCPRttDetails, which uses 16584 when plugin-context has no
        // target-port.
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.5." + monitorId),
            targetPort);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.6." + monitorId), sourceIP);

        if (variableBind != null)
        {
          list.add(variableBind);
        }
        result = setOids(snmpUtil, list, context, false, false);
      }
      catch (final Exception exception)
      {
        _logger.error(exception);
      }
    }

    return result;
  }

  /**
   * Builds the same columns as setTCPOID with the UDP echo type and protocol. It runs for any
   * sourceIP and targetIP, including null ones, because it has no address check.
   */
  @SuppressWarnings("unchecked")
  private HashMap setUDPECHOOID(final TraceOrgSNMPUtil snmpUtil, final int monitorId,
      final String sourceIP, final String targetIP, final int targetPort,
      final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    try
    {
      var variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 6);
      final List<VariableBinding> list = new ArrayList<>();
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 4);
      if (variableBind != null)
      {
        list.add(variableBind);
      }
      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId), UDP_ECHO_RTTT_TYPE);

      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setStringVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId), "TraceOrgIpSLA");
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.10." + monitorId), 1);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.5." + monitorId), 1000);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.6." + monitorId), 300);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.7." + monitorId), 180000);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.1." + monitorId),
          UDO_ECHO_PROTOCOL);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setTimeTickVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.5.1.2." + monitorId), 1);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIPVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.2." + monitorId),
          targetIP);

      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.5." + monitorId),
          targetPort);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIPVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.6." + monitorId), sourceIP);

      if (variableBind != null)
      {
        list.add(variableBind);
      }
      result = setOids(snmpUtil, list, context, false, false);
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }

    return result;
  }

  /**
   * Writes a UDP jitter entry at monitorId. It leaves out the .7 column that the other builders
   * set and adds four jitter-specific columns. Flags true and false make setOids parse the reply
   * with setJitterRTTValues, without the opinion score.
   */
  @SuppressWarnings("unchecked")
  private HashMap setUDPJitterOID(final TraceOrgSNMPUtil snmpUtil, final int monitorId,
      final String sourceIP, final String targetIP, final int targetPort,
      final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    if (sourceIP != null && !sourceIP.isEmpty() && targetIP != null
        && !targetIP.isEmpty())
    {
      try
      {
        var variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 6);
        final List<VariableBinding> list = new ArrayList<>();
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 4);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId), UDP_JITTER_RTTT_TYPE);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setStringVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId), "TraceOrgIpSLA");
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.10." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.5." + monitorId), 1000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.6." + monitorId), 300);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.1." + monitorId),
            UDP_JITTER_PROTOCOL);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setTimeTickVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.5.1.2." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.2." + monitorId),
            targetIP);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.5."
                + monitorId), targetPort);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        // The values 184, 100, 100 and 20 go into the .9, .3, .18 and .17 columns of the second
        // table. setVOIPJitterOID shares only the 184 in .9.
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.9." + monitorId), 184);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.3." + monitorId), 100);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.18." + monitorId), 100);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.17." + monitorId), 20);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.6." + monitorId), sourceIP);

        if (variableBind != null)
        {
          list.add(variableBind);
        }
        // true selects setJitterRTTValues in setOids, and false leaves out the mean opinion score.
        result = setOids(snmpUtil, list, context, true, false);
      }
      catch (final Exception exception)
      {
        _logger.error(exception);
      }
    }
    return result;
  }

  /**
   * Writes a VOIP jitter entry at monitorId. Unlike setUDPJitterOID it includes the .7 column with
   * 180000 and adds 1 in the .27 column. The reply is parsed with the opinion score included.
   */
  @SuppressWarnings("unchecked")
  private HashMap setVOIPJitterOID(final TraceOrgSNMPUtil snmpUtil, final int monitorId,
      final String sourceIP, final String targetIP, final int targetPort,
      final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    if (sourceIP != null && !sourceIP.isEmpty() && targetIP != null
        && !targetIP.isEmpty())
    {
      try
      {
        var variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 6);
        final List<VariableBinding> list = new ArrayList<>();
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 4);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId), VOIP_JITTER_RTTT_TYPE);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setStringVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId), "TraceOrgIpSLA");
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.10." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.5." + monitorId), 1000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.6." + monitorId), 300);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.1.1.7." + monitorId), 180000);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.1." + monitorId),
            VOIP_JITTER_PROTOCOL);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setTimeTickVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.5.1.2." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.2." + monitorId),
            targetIP);

        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.5."
                + monitorId), targetPort);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.9." + monitorId), 184);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        // The .27 column is written only by this builder.
        variableBind = snmpUtil.setIntVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.27." + monitorId), 1);
        if (variableBind != null)
        {
          list.add(variableBind);
        }

        variableBind = snmpUtil.setIPVariable(new OID(
            "1.3.6.1.4.1.9.9.42.1.2.2.1.6." + monitorId), sourceIP);

        if (variableBind != null)
        {
          list.add(variableBind);
        }
        // Both flags true: jitter parsing with the mean opinion score, matching the map
        // getVOIPJitterRttDetails placed in the context.
        result = setOids(snmpUtil, list, context, true, true);
      }
      catch (final Exception exception)
      {
        _logger.error(exception);
      }
    }
    return result;
  }

  /**
   * Writes an HTTP entry at monitorId without any source address and without checking targetIP.
   * The target goes into the string column .15, together with fixed values in .16, .13 and .14. It
   * uses 18000 in both the .5.1.1 and .7 columns, where the other builders write 180000 into .7.
   */
  @SuppressWarnings("unchecked")
  private HashMap setHTTPOID(final TraceOrgSNMPUtil snmpUtil, final int monitorId,
      final String targetIP, final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    try
    {
      // Here the list is created before the first binding, whereas the other builders create it
      // after their first status binding. The order of bindings sent is the same.
      final List<VariableBinding> list = new ArrayList<>();

      var variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 6);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 4);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId), HTTP_RTTT_TYPE);

      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setStringVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId), "TraceOrgIpSLA");
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.10." + monitorId), 1);
      if (variableBind != null)
      {
        list.add(variableBind);
      }
      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.5." + monitorId), 1000);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.1." + monitorId),
          HTTP_PROTOCOL);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setStringVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.15." + monitorId), targetIP);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.16." + monitorId), 2);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.13." + monitorId), 1);
      if (variableBind != null)
      {
        list.add(variableBind);
      }
      variableBind = snmpUtil.setStringVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.14." + monitorId), "1.0");
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setTimeTickVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.5.1.2." + monitorId), 1);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.5.1.1." + monitorId), 18000);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.6." + monitorId), 300);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.7." + monitorId), 18000);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      result = setOids(snmpUtil, list, context, false, false);
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }

    return result;
  }

  @SuppressWarnings("unchecked")
  private HashMap setFTPOID(final TraceOrgSNMPUtil snmpUtil, final int monitorId,
      final String targetIP, final HashMap<String, Object> context)
  {

    HashMap<String, Object> result = null;

    try
    {
      var variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 6);
      final List<VariableBinding> list = new ArrayList<>();
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.9." + monitorId), 4);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.4." + monitorId), 12);

      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setStringVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.2." + monitorId), "TraceOrgIpSLA");
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.10." + monitorId), 1);
      if (variableBind != null)
      {
        list.add(variableBind);
      }
      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.5." + monitorId), 1000);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.1." + monitorId), 30);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setStringVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.15." + monitorId), targetIP);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.16." + monitorId), 2);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.2.1.13." + monitorId), 1);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setTimeTickVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.5.1.2." + monitorId), 1);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.5.1.1." + monitorId), 18000);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.6." + monitorId), 300);
      if (variableBind != null)
      {
        list.add(variableBind);
      }

      variableBind = snmpUtil.setIntVariable(new OID(
          "1.3.6.1.4.1.9.9.42.1.2.1.1.7." + monitorId), 18000);
      if (variableBind != null)
      {
        list.add(variableBind);
      }
      result = setOids(snmpUtil, list, context, false, false);
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }

    return result;
  }

  /**
   * Sends all bindings in one setOIDList call and, on a "success" reply ignoring case, reads the
   * entry back through the Python engine. The engine uses the metrics map the calling
   * getXRttDetails method placed in context. Returns the parsed metrics, an error map with Status
   * 4, or null when the list is empty or anything throws.
   */
  private HashMap<String, Object> setOids(final TraceOrgSNMPUtil snmputil,
      final List<VariableBinding> list, final HashMap<String, Object> context,
      final boolean isJitterResult, final boolean isVOIPJitter)
  {

    HashMap<String, Object> result = null;

    try
    {
      // An empty list, meaning every binding builder returned null, sends nothing to the device,
      // and the method returns null.
      if (!list.isEmpty())
      {
        final var resultStatus = snmputil.setOIDList(list);
        if (resultStatus != null
            && resultStatus.equalsIgnoreCase("success"))
        {
          // Reads back at once after the write. It depends on context still holding the OID map
          // set before the setXOID call.
          final var rttValues = TraceOrgPythonEngineUtil.collect(context);
          var availability = getIPSLDetails(rttValues, IP_SLA_AVAILABILITY);

          if (availability != null)
          {
            if (isJitterResult)
            {
              result = setJitterRTTValues(availability, rttValues, isVOIPJitter);
            }
            else
            {
              result = setRTTValues(availability, rttValues);
            }
          }
          else
          {
            // Reached when the write succeeded but the read-back had no availability. resultStatus
            // equals "success" here ignoring case, so error-code carries that word and Status 4
            // alone marks the failure.
            result = new HashMap<>();
            result.put("error-code", resultStatus);
            result.put("Status", (short) 4);
          }
        }
        else
        {
          // The write reply was null or not "success". error-code holds that reply as it is, null
          // included.
          result = new HashMap<>();
          result.put("error-code", resultStatus);
          result.put("Status", (short) 4);
        }
      }
    }
    catch (final Exception exception)
    {
      _logger.error(exception);
    }
    return result;
  }

  /**
   * Returns null for null availability. For availability 1 it returns RTT (MS), converted to a
   * long, and "Reachable". Otherwise it returns only IP SLA Status with the text from
   * errorMessageForSla, for example "4" giving "Timed Out".
   */
  private HashMap<String, Object> setRTTValues(final String availability,
      final HashMap<String, Object> rttValues)
  {

    HashMap<String, Object> result = null;
    if (availability != null)
    {
      result = new HashMap<>();
      if (TraceOrgSDKUtil.getIntegerValue(availability) == 1)
      {
        result.put("RTT (MS)", TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_RTT)));
        result.put(IP_SLA_STATUS, "Reachable");
      }
      else
      {
        // Integer.parseInt throws NumberFormatException for text that is not a plain integer. The
        // callers' catch blocks then leave their result null.
        result.put(IP_SLA_STATUS, errorMessageForSla(Integer.parseInt(availability)));
      }
    }

    return result;
  }

  /**
   * Builds jitter metrics when availability is 1. It reports RTT, packet loss in both directions,
   * a Jitter Avg with per-direction averages and a Jitter Latency, each taken from the first group
   * of engine values that is present, plus the opinion score for VOIP. For any other availability
   * it reports only the status text, as setRTTValues does.
   */
  private HashMap<String, Object> setJitterRTTValues(final String availability,
      final HashMap<String, Object> rttValues, final boolean isVOIPJitter)
  {

    HashMap<String, Object> result = null;
    if (availability != null)
    {
      result = new HashMap<>();
      if (TraceOrgSDKUtil.getIntegerValue(availability) == 1)
      {
        result.put(IP_SLA_STATUS, "Reachable");
        // Stored as returned by the engine, without the long conversion that setRTTValues applies.
        result.put("RTT (MS)", rttValues.get(IP_SLA_RTT));
        // Only the destination-to-source value is tested. When it is present, the
        // source-to-destination value is converted and stored as well.
        if (rttValues.containsKey(IP_SLA_UDP_JITTER_PACKET_LOSS_DS)
            && rttValues.get(IP_SLA_UDP_JITTER_PACKET_LOSS_DS) != null)
        {
          result.put(IP_SLA_UDP_JITTER_PACKET_LOSS_DS,
              TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_UDP_JITTER_PACKET_LOSS_DS)));
          result.put(IP_SLA_UDP_JITTER_PACKET_LOSS_SD,
              TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_UDP_JITTER_PACKET_LOSS_SD)));
        }

        // First choice for the averages: the three values from the .3.5.1 table. They are stored
        // under "Jitter Avg" and the two per-direction labels.
        if (rttValues.containsKey(IP_SLA_JITTER_AVG)
            && rttValues.get(IP_SLA_JITTER_AVG) != null)
        {
          result.put("Jitter Avg", TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_JITTER_AVG)));
          result.put(IP_SLA_JITTER_AVG_SD, TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_JITTER_AVG_SD)));
          result.put(IP_SLA_JITTER_AVG_DS, TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_JITTER_AVG_DS)));
        }
        else
        {
          // Second choice: the latest positive and negative averages from the .5.2.1 table. They
          // are stored under the same three output keys as the first choice.
          if (rttValues.containsKey(IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG)
              && rttValues.get(IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG) != null)
          {
            result.put("Jitter Avg", TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG)));
            result.put(IP_SLA_JITTER_AVG_DS,
                TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG_DS)));
            result.put(IP_SLA_JITTER_AVG_SD,
                TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_LATEST_POSITIVE_NEGATIVE_JITTER_AVG_SD)));
          }
          else
          {
            // Last choice. The presence test uses the one-way sum, but the values averaged are the
            // negative and positive sums. For example, negative 4 and positive 6 give a
            // destination-to-source average of 5, and 3 and 4 give 3 by integer division. Jitter
            // Avg is then the halved sum of the two per-direction results.
            if (rttValues.get(IP_SLA_LATEST_JITTER_ONEWAY_SUM_DS) != null)
            {
              result.put(IP_SLA_JITTER_AVG_DS,
                  TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(rttValues
                      .get(IP_SLA_LATEST_JITTER_SUM_NEGATIVE_AVG_DS))
                      + TraceOrgSDKUtil.convertToLongValue(rttValues
                          .get(IP_SLA_LATEST_JITTER_SUM_POSITIVE_AVG_DS)))
                      / 2));
              result.put(IP_SLA_JITTER_AVG_SD,
                  TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(rttValues
                      .get(IP_SLA_LATEST_JITTER_SUM_NEGATIVE_AVG_SD))
                      + TraceOrgSDKUtil.convertToLongValue(rttValues
                          .get(IP_SLA_LATEST_JITTER_SUM_POSITIVE_AVG_SD)))
                      / 2));
              result.put("Jitter Avg",
                  TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(result
                      .get(IP_SLA_JITTER_AVG_DS)) + TraceOrgSDKUtil.convertToLongValue(result
                          .get(IP_SLA_JITTER_AVG_SD))) / 2));
            }
          }
        }
        // First choice for latency: the summed latest latencies of both directions divided by 200.
        // For example, 300 and 500 give 800 / 200 = 4.
        if (rttValues.containsKey(IP_SLA_JITTER_LATENCY_DS)
            && rttValues.get(IP_SLA_JITTER_LATENCY_DS) != null)
        {
          long latency = (TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_JITTER_LATENCY_DS)) + TraceOrgSDKUtil.convertToLongValue(rttValues
              .get(IP_SLA_JITTER_LATENCY_SD))) / 200;
          result.put("Jitter Latency", latency);
        }
        else
        {
          // Second choice: the two latest averages halved. For example, 10 and 20 give 15. This
          // divisor is 2, not 200.
          if (rttValues.containsKey(IP_SLA_LATEST_JITTER_AVG_DS)
              && rttValues.get(IP_SLA_LATEST_JITTER_AVG_DS) != null)
          {
            var latency = (TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_LATEST_JITTER_AVG_DS)) + TraceOrgSDKUtil.convertToLongValue(rttValues
                .get(IP_SLA_LATEST_JITTER_AVG_SD))) / 2;
            result.put("Jitter Latency", latency);
          }
          else if (rttValues.containsKey(IP_SLA_LATEST_JITTER_ONEWAY_SUM_DS)
              && rttValues.get(IP_SLA_LATEST_JITTER_ONEWAY_SUM_DS) != null)
          {
            // Last choice: the one-way sums of both directions divided by 200. For example, 250
            // and 150 give 2. When none of the three groups is present, no Jitter Latency key is
            // written.
            var latency = (TraceOrgSDKUtil.convertToLongValue(rttValues.get(IP_SLA_LATEST_JITTER_ONEWAY_SUM_DS)) + TraceOrgSDKUtil.convertToLongValue(rttValues
                .get(IP_SLA_UDP_LATEST_JITTER_ONEWAY_SUM_SD))) / 200;
            result.put("Jitter Latency", latency);
          }
        }
        // The opinion score is copied only on the VOIP path and only when present, and it is
        // stored as returned without conversion.
        if (isVOIPJitter)
        {
          if (rttValues.containsKey(IP_SLA_MEAN_OPINION_SCORE)
              && rttValues.get(IP_SLA_MEAN_OPINION_SCORE) != null)
          {
            result.put("Mean Opinion Score", rttValues.get(IP_SLA_MEAN_OPINION_SCORE));
          }
        }
      }
      else
      {
        result.put(IP_SLA_STATUS, errorMessageForSla(Integer.parseInt(availability)));
      }
    }

    return result;
  }

  /**
   * Maps a non-1 availability code to status text. Codes 4 and 11 to 14 all read "Timed Out", 15
   * reads "HTTP Error" and 16 reads "Other Error". Any code not listed, such as 8, falls back to
   * the same text as 6.
   */
  private static String errorMessageForSla(final int messageType)
  {
    String msg;

    if (messageType == 2)
    {
      msg = "Host is unreachable";
    }
    else if (messageType == 3)
    {
      msg = "IP-SLA is over threshold";
    }
    else if (messageType == 4)
    {
      msg = "Timed Out";
    }
    else if (messageType == 5)
    {
      msg = "Busy";
    }
    else if (messageType == 6)
    {
      msg = "Failed to connect to the target";
    }
    else if (messageType == 7)
    {
      msg = "Dropped";
    }
    else if (messageType == 11)
    {
      msg = "Timed Out";
    }
    else if (messageType == 12)
    {
      msg = "Timed Out";
    }
    else if (messageType == 13)
    {
      msg = "Timed Out";
    }
    else if (messageType == 14)
    {
      msg = "Timed Out";
    }
    else if (messageType == 15)
    {
      msg = "HTTP Error";
    }
    else if (messageType == 16)
    {
      msg = "Other Error";
    }
    else
    {
      msg = "Failed to connect to the target";
    }
    return msg;
  }

  /**
   * Returns the value's string form with double quotes removed and spaces trimmed, for example
   * "\"TraceOrgIpSLA\" " becomes "TraceOrgIpSLA". Returns null when the map is null or the key is
   * absent or null.
   */
  private String getIPSLDetails(final HashMap<String, Object> result, String key)
  {
    String value = null;
    if (result != null && result.containsKey(key) && result.get(key) != null)
    {
      value = TraceOrgSDKUtil.getStringValue(result.get(key)).replace("\"", "").trim();

    }
    return value;
  }

  /**
   * Copies from pluginContext only the credential keys that fit the SNMP version and security
   * level. It returns an empty map when version is missing or null, which collect treats as having
   * no credentials. pluginContext must be non-null, because the first containsKey call needs it.
   */
  public static HashMap<String, Object> getSNMPCredentials(
      final HashMap<String, Object> pluginContext)
  {

    final HashMap<String, Object> credentials = new HashMap<>();

    if (pluginContext.containsKey("version") && pluginContext.get("version") != null)
    {
      // The version value's string form must equal an enum constant name such as v3, because
      // Enum.valueOf throws IllegalArgumentException for any other text.
      if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v3)
      {
        credentials.put("version", TraceOrgSDKConstants.Version.v3);

        // Security levels 1, 2 and 3 copy successively more keys. A v3 request with any other
        // level, or none, gets only the version entry, which still counts as non-empty credentials
        // in collect.
        if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 1)
        {
          credentials.put("security-level", 1);
          if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null)
          {
            credentials.put("user-name", pluginContext.get("user-name"));
          }
        }
        else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 2)
        {
          // Level 2 adds the security name and the authentication protocol and password to the
          // user name.
          credentials.put("security-level", 2);
          if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null)
          {
            credentials.put("user-name", pluginContext.get("user-name"));
          }
          if (pluginContext.containsKey("security-name") && pluginContext.get("security-name") != null)
          {
            credentials.put("security-name", pluginContext.get("security-name"));
          }
          if (pluginContext.containsKey("auth-protocol") && pluginContext.get("auth-protocol") != null)
          {
            credentials.put("auth-protocol", pluginContext.get("auth-protocol"));
          }

          if (pluginContext.containsKey("auth-password") && pluginContext.get("auth-password") != null)
          {
            credentials.put("auth-password", pluginContext.get("auth-password"));
          }

        }
        else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 3)
        {
          // Level 3 copies everything level 2 does plus the private password and privacy protocol.
          credentials.put("security-level", 3);

          if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null)
          {
            credentials.put("user-name", pluginContext.get("user-name"));
          }
          if (pluginContext.containsKey("security-name") && pluginContext.get("security-name") != null)
          {
            credentials.put("security-name", pluginContext.get("security-name"));
          }
          if (pluginContext.containsKey("auth-password") && pluginContext.get("auth-password") != null)
          {
            credentials.put("auth-password", pluginContext.get("auth-password"));
          }
          if (pluginContext.containsKey("private-password") && pluginContext.get("private-password") != null)
          {
            credentials.put("private-password", pluginContext.get("private-password"));
          }
          if (pluginContext.containsKey("auth-protocol") && pluginContext.get("auth-protocol") != null)
          {
            credentials.put("auth-protocol", pluginContext.get("auth-protocol"));
          }
          if (pluginContext.containsKey("privacy-protocol") && pluginContext.get("privacy-protocol") != null)
          {
            credentials.put("privacy-protocol", pluginContext.get("privacy-protocol"));
          }
        }
      }
      else
      {
        // Starts at v1 and switches to v2c only on an exact match, so any non-v3 constant other
        // than v2c is sent as v1, with the community copied when present.
        credentials.put("version", TraceOrgSDKConstants.Version.v1);

        if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v2c)
        {
          credentials.put("version", TraceOrgSDKConstants.Version.v2c);
        }

        if (pluginContext.containsKey("community") && pluginContext.get("community") != null)
        {
          credentials.put("community", pluginContext.get("community"));
        }
      }
    }
    return credentials;
  }
}
