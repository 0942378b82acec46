/*
 * Turns an alert into one SNMP trap and sends it over UDP. execute reads the SNMP version,
 * destination, port and a nested plugin context from the plugin-context map, and the alert details
 * from the alert-context map. It then fills a version-specific PDU with variable bindings and
 * sends it through the session held in m_snmp. init must run first to open that session and the
 * shared Redis client, which execute queries for severity and monitor names; destroy closes both.
 * A failure inside execute tears down the session, rebuilds it and yields "fail"; otherwise the
 * result is "success".
 */
package com.belbera.traceorg.plugin.notification.action;

import com.belbera.traceorg.redis.client.TraceOrgRedisClient;
import com.belbera.traceorg.sdk.plugin.action.TraceOrgActionPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import com.belbera.traceorg.snmputil.TraceOrgSnmpUtilHelper;

import java.util.Date;
import java.util.HashMap;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class TraceOrgSNMPTrapActionPlugin implements TraceOrgActionPlugin
{
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgSNMPTrapActionPlugin.class, "SNMP Trap Action");
    
    /**
     * Static, so every instance of the plugin shares one Redis client and its init and destroy
     * calls; it turns severity ids and monitor ids into display names.
     */
    private static final TraceOrgRedisClient m_redisClient = new TraceOrgRedisClient(TraceOrgConfigUtil.getRedisServerHost(), TraceOrgConfigUtil.getRedisServerPort());
    
    /**
     * Stays null until init runs; while it is null, execute builds the trap but sends nothing and
     * still reports success.
     */
    private Snmp m_snmp = null;

    /**
     * Rebuilt on every send, so it only holds the target of the most recent trap.
     */
    private Target m_target;

    /**
     * Each guard below that does not hold (null context or plugin-context, blank destination or
     * port, nested context without a plugin-id, empty alert-context, no session, blank v3 user
     * name) skips the send silently, and the method still returns "success".
     */
    @Override
    public String execute(HashMap<String, Object> context) throws Exception
    {
        String result = "success";
        
        // Only separates v3 from the rest at the send step; v2c is stored as 1 and v1 as 0, which
        // follows the SNMP message-version numbering.
        int version = 0;

        // Retry count and timeout are passed unchanged to the target builders.
        short retryCount = 1;

        int timeout = 1000;

        // Stays null when the version key is missing, so the first pdu.add below throws.
        PDU pdu = null;

        try
        {
            if (context != null)
            {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

                _logger.notification("Trap", "Trap Action Context keys: " + context.keySet());

                if (pluginContext != null)
                {
                    if (pluginContext.containsKey("version") && pluginContext.get("version") != null)
                    {
                        // Any version other than v3 or v2c falls through to the v1 branch.
                        if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v3)
                        {
                            version = 3;

                            // SNMPv3 needs a ScopedPDU; v2c uses a plain PDU with the same TRAP
                            // type.
                            pdu = new ScopedPDU();

                            pdu.setType(PDU.TRAP);
                        }
                        else if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v2c)
                        {
                            version = 1;

                            pdu = new PDU();

                            pdu.setType(PDU.TRAP);
                        }
                        else
                        {
                            version = 0;

                            // v1 traps use their own PDU format, which carries an enterprise OID
                            // and a generic trap type instead of a trap-OID binding.
                            pdu = new PDUv1();

                            pdu.setType(PDU.V1TRAP);

                            ((PDUv1) pdu).setEnterprise(new OID("1.3.6.1.4.1.38025"));

                            ((PDUv1) pdu).setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
                        }
                    }

                    String destination = TraceOrgSDKUtil.getStringValue(pluginContext.get("destination"));

                    String port = TraceOrgSDKUtil.getStringValue(pluginContext.get("port"));

                    // A nested value that is not a HashMap makes this cast throw
                    // ClassCastException, which sends execute to the catch block.
                    HashMap<String, Object> pluginAlertContext = (HashMap<String, Object>) pluginContext.get("plugin-context");

                    if (pluginAlertContext != null && pluginAlertContext.size() > 0 && pluginAlertContext.containsKey("plugin-id") && destination != null && destination.trim().length() > 0 && port != null && port.trim().length() > 0)
                    {
                        _logger.notification("Trap", "pluginAlertContext: " + pluginAlertContext.toString());

                        HashMap<String, Object> alertContext = TraceOrgSDKUtil.getMapValue(context.get("alert-context"));

                        if (alertContext != null && alertContext.size() > 0)
                        {
                            _logger.notification("Trap", "alertContext: " + alertContext.toString());

                            // A non-positive id leaves out the monitor name and the .1.1 and .1.2
                            // bindings, and the default subject is kept.
                            int monitorId = TraceOrgSDKUtil.getIntegerValue(alertContext.get("monitor_id"));

                            // The trap-OID binding and the sysUpTime binding go in first, ahead of
                            // the data bindings; the uptime slot carries the current date as text.
                            pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.38025")));

                            pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new OctetString(new Date().toString())));

                            // Default subject, replaced below only when monitorId is positive.
                            String subject = "Trap generated by ExampleCorp";

                            String host = TraceOrgSDKUtil.getStringValue(alertContext.get("source_host"));

                            pdu.add(new VariableBinding(SnmpConstants.snmpTrapAddress, new IpAddress(host)));

                            String message = TraceOrgSDKUtil.getStringValue(alertContext.get("alert-message"));

                            String time = TraceOrgSDKUtil.getStringValue(alertContext.get("alert-triggered-time"));

                            // Looked up in Redis from the short severity id; used both in the
                            // subject and in the .1.3 binding.
                            String severityDescription = m_redisClient.getSeverityName(TraceOrgSDKUtil.getShortValue(alertContext.get("alert-severity-id")));

                            if (pluginAlertContext.containsKey("plugin-id") && pluginAlertContext.get("plugin-id") != null)
                            {
                                String pluginId = TraceOrgSDKUtil.getStringValue(pluginAlertContext.get("plugin-id"));

                                if (monitorId > 0)
                                {
                                    String monitorName = m_redisClient.getMonitorName(monitorId);

                                    String metricInstance = TraceOrgSDKUtil.getStringValue(alertContext.get("instance_name"));

                                    String metricValue = TraceOrgSDKUtil.getStringValue(alertContext.get("metric_string_value"));

                                    String metricName = TraceOrgSDKUtil.getStringValue(alertContext.get("metric_name"));

                                    // For severity Critical, monitor web01, instance eth0, metric
                                    // cpu and value 95 this gives "Critical: web01 eth0 - cpu has
                                    // entered into Critical state with value [95]"; without an
                                    // instance it reads "Critical: web01 cpu has entered into
                                    // Critical state with value [95]".
                                    if (metricInstance != null)
                                        subject = severityDescription + ": " + monitorName + " " + metricInstance + " - " + metricName + " has entered into " + severityDescription + " state with value [" + metricValue + "]";
                                    else
                                        subject = severityDescription + ": " + monitorName + " " + metricName + " has entered into " + severityDescription + " state with value [" + metricValue + "]";

                                    // Data bindings use fixed OIDs with suffixes .1.1 to .1.9
                                    // under the trap OID's prefix: monitor, metric, severity,
                                    // message, time, subject, host, plugin name and alert id.
                                    pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.1"), new OctetString(monitorName)));

                                    if (metricInstance != null)
                                        pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.2"), new OctetString(metricInstance + " - " + metricName)));
                                    else
                                        pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.2"), new OctetString(metricName)));
                                }

                                pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.3"), new OctetString(severityDescription)));

                                // Message and time bindings are left out when absent, so a
                                // receiver cannot count on .1.4 or .1.5 being present.
                                if (message != null)
                                {
                                    pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.4"), new OctetString(message)));
                                }

                                if (time != null)
                                {
                                    pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.5"), new OctetString(time)));
                                }

                                pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.6"), new OctetString(subject)));

                                pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.7"), new OctetString(host)));

                                // Falls back to the plugin id when the nested context has no
                                // plugin name, so .1.8 is present in every trap built here.
                                if (pluginAlertContext.get("plugin-name") != null)
                                {
                                    pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.8"), new OctetString(TraceOrgSDKUtil.getStringValue(pluginAlertContext.get("plugin-name")))));
                                }
                                else
                                {
                                    pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.8"), new OctetString(pluginId)));
                                }

                                pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.38025.1.9"), new OctetString(TraceOrgSDKUtil.getStringValue(alertContext.get("alert-id")))));

                                // Destination and port are joined in the host/port form that
                                // UdpAddress parses.
                                Address targetAddress = new UdpAddress(destination + "/" + port);

                                _logger.notification("Trap", "SNMP client initializing...");

                                if (m_snmp != null)
                                {
                                    if (version == 3)
                                    {
                                        // Each v3 send builds a new USM with a fresh local engine
                                        // id and registers it with the process-wide SecurityModels
                                        // singleton. The authentication and privacy protocols are
                                        // added to the shared SecurityProtocols instance.
                                        USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
                                        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
                                        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
                                        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivDES());
                                        SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
                                        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES128());
                                        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192());
                                        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256());
                                        usm.setEngineDiscoveryEnabled(true);
                                        SecurityModels.getInstance().addSecurityModel(usm);

                                        // Without a non-blank user name no v3 trap is sent, and
                                        // the result stays "success".
                                        if (pluginContext.get("user-name") != null && TraceOrgSDKUtil.getStringValue(pluginContext.get("user-name")).trim().length() > 0)
                                        {
                                            // The v3 builder takes the session as well as
                                            // pluginContext; in both branches the destination
                                            // address is set on the built target afterwards.
                                            m_target = TraceOrgSnmpUtilHelper.buildSNMPTargetV3ForTrap(m_snmp, pluginContext, retryCount, timeout);

                                            m_target.setAddress(targetAddress);

                                            _logger.trace(pdu.getVariableBindings());

                                            _logger.notification("Trap", "Trap context " + pdu.toString() + " sending to target [" + m_target.toString() + "]");

                                            m_snmp.send(pdu, m_target);

                                            _logger.notification("Trap", "Trace successfully sent......");
                                        }
                                    }
                                    else
                                    {
                                        // v1 and v2c share this branch; the PDU type chosen above
                                        // keeps them apart.
                                        m_target = TraceOrgSnmpUtilHelper.buildSNMPTargetV1V2(pluginContext, retryCount, timeout);

                                        m_target.setAddress(targetAddress);

                                        _logger.trace(pdu.getVariableBindings());

                                        _logger.notification("Trap", "Trap context " + pdu.toString() + " sending to target [" + m_target.toString() + "]");

                                        m_snmp.send(pdu, m_target);

                                        _logger.notification("Trap", "Trace successfully sent......");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // Any failure, including a missing version or an unparsable host, lands here; after
            // the session is reset the result reports "fail".
            _logger.error(exception);
            
            // reset the SNMP session and redis connection after a failure
            destroy(context);
            
            // init runs after destroy so the next execute gets a new session and a re-initialised
            // Redis client; an exception from destroy or init is not caught here and leaves
            // execute instead of returning "fail".
            init(context);

            result = "fail";
        }

        _logger.notification("Trap", "result: " + result);

        return result;
    }

    /**
     * Opens a new SNMP session, replaces m_snmp with it, then initialises the shared Redis client;
     * the catch block in execute also calls it.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception
    {
        m_snmp = TraceOrgFactory.getSnmpObject();
        
        m_redisClient.init();
    }

    /**
     * Closes the session when one exists and shuts down the shared Redis client; m_snmp keeps the
     * closed session until init replaces it.
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception
    {
        if (m_snmp != null)
        {
            m_snmp.close();
        }
        
        m_redisClient.destroy();
    }
}
