/*
 * Collects Cisco VLAN port membership over SNMP as a metric collector plugin, handing the SNMP
 * work itself to the Python engine. discover optionally pings the host, builds credentials, asks
 * the engine to probe one VLAN OID and reports the host as a single node. collect fills the plugin
 * context with credentials, retry and timeout settings and three OID-to-label tables, gets rows
 * back per table, and joins them in getVLANMetrics: VLAN names are matched by VLAN number and
 * ports are labelled with interface names by interface index. Both entry points write into the
 * caller's plugin context and put it back into the outer context before calling the engine, so the
 * engine reads all settings from there.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TraceOrgCiscoVLANMetricCollectorPlugin implements TraceOrgMetricCollectorPlugin {

    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgCiscoVLANMetricCollectorPlugin.class, "Cisco VLAN Metric Collector");
    /**
     * Labels for the numeric VLAN Type reported by the device, looked up by value minus one, so 1
     * is Static, 2 Dynamic and 3 Multi VLAN.
     */
    private static final String[] TYPES = {"Static","Dynamic","Multi VLAN"};
    /**
     * Labels for VLAN Status, looked up the same way: 1 Inactive, 2 Active, 3 Shutdown.
     */
    private static final String[] STATUS = {"Inactive","Active","Shutdown"};

    /**
     * No state is kept between calls; each discover and collect builds everything from its own
     * context.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {

    }

    /**
     * Returns a map whose short Status is 0 until the host passes the optional ping, 1 once it
     * does and 4 when the ping fails; a separate lower-case status string says success or failed
     * for the engine probe, and error-code carries a readable reason. A null context, a missing
     * plugin-context, or a missing host or port leave only Status 0.
     */
    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
        HashMap<String,Object> result = new HashMap<>();
        // Starts true so that, when no ping check is asked for, the host is treated as reachable.
        boolean status = true;
        result.put("Status", (short) 0);
        String host = null;
        // Default SNMP port, replaced by the plugin context value when one is given.
        int port = 161;
        if(context != null) {
            HashMap<String,Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if(pluginContext != null) {
                try {
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    _logger.debug("discovery request:" + host);
                    if(pluginContext.get("host") != null && pluginContext.get("port") != null){
                        if(pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        // The ping runs only when ping-check-required is exactly yes; nmap-ping
                        // set to yes picks the NMap-based check instead of the plain one.
                        if(context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            } else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }
                        if(status) {
                            result.put("Status", (short) 1);
                            HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
                            // An empty map means no version was given; with a version set the map
                            // is never empty, even when the v3 security level is unknown and only
                            // the version is stored.
                            if (!credentials.isEmpty()) {
                                // Attempt count and timeout come from the outer context, read as
                                // long, with defaults of 2 attempts and a timeout of 2000, both
                                // stored as int, when absent.
                                if (context.get("metric-collect-attempt") != null) {
                                    pluginContext.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                                } else {
                                    pluginContext.put("metric-collect-attempt", 2);
                                }
                                if (context.get("metric-collect-timeout") != null) {
                                    pluginContext.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                                } else {
                                    pluginContext.put("metric-collect-timeout", 2000);
                                }
                                pluginContext.put("port",port);
                                pluginContext.put("credentials",credentials);
                                List<String> nodes = new ArrayList<>();
                                // The engine probes only this OID, the column getVLANOIDs labels
                                // VLAN Type, to prove SNMP access; any non-null output counts as
                                // success.
                                pluginContext.put("discovery-test-oid",".1.3.6.1.4.1.9.9.68.1.2.2.1.1");
                                // Put back so the engine, which takes only the outer context, sees
                                // the enriched plugin context.
                                context.put("plugin-context", pluginContext);
                                String output = TraceOrgPythonEngineUtil.discover(context);
                                if (output != null) {
                                    result.put("status", "success");
                                    // The single node string has the form host:<resolved
                                    // name>,ip:<resolved address>.
                                    nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
                                    result.put("result", nodes);
                                } else {
                                    result.put("status", "failed");
                                    result.put("error-code", "Failed to discover " + host);
                                }
                            } else {
                                _logger.warn("no valid credentials found:" + host);
                                result.put("error-code", String.format("Invalid Credentials [%s]", host));
                            }
                        } else {
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            result.put("Status", (short) 4);
                        }
                    }
                } catch (Exception exception) {
                    _logger.error(exception);
                    result.put("error-exception",exception.getMessage());
                    result.put("error-code", String.format("Invalid Credentials [%s]", host));
                    _logger.warn("failed to discover "+host);
                }
            }
        }
        _logger.debug(String.format("discovery result %s of %s ", result.toString(), host));
        return result;
    }

    /**
     * Returns null when the context is unusable, credentials are empty, the engine returns nothing
     * or anything throws; otherwise it returns a map that holds VLAN Ports only if the engine
     * returned interface, VLAN and VLAN name results.
     */
    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        HashMap<String,Object> metrics = null;
        String host = null;
        int port = 161;
        if(context != null) {
            HashMap<String,Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if(pluginContext != null) {
                try {
                    // Host and port are both required; without either the method returns null
                    // without calling the engine.
                    if(pluginContext.get("host") != null && pluginContext.get("port") != null) {
                        host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                        if(pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
                        if (!credentials.isEmpty()) {
                            // Same attempt and timeout defaults as discover.
                            if (context.get("metric-collect-attempt") != null) {
                                pluginContext.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                            } else {
                                pluginContext.put("metric-collect-attempt", 2);
                            }
                            if (context.get("metric-collect-timeout") != null) {
                                pluginContext.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                            } else {
                                pluginContext.put("metric-collect-timeout", 2000);
                            }
                            pluginContext.put("port",port);
                            pluginContext.put("credentials",credentials);
                            // Each entry names a result table and maps OIDs to the labels used as
                            // row keys; the outputs map is read back under these same three names.
                            HashMap<String,Object> deviceMetrics = new HashMap<>();
                            deviceMetrics.put("vlan_oid",getVLANOIDs());
                            deviceMetrics.put("vlan_name_oid",getVLANNameOIDs());
                            deviceMetrics.put("interface_oid_result",getInterface32BitsOIDs());
                            pluginContext.put("table-metrics",deviceMetrics);
                            context.put("plugin-context", pluginContext);
                            HashMap<String,Object> outputs = TraceOrgPythonEngineUtil.collect(context);
                            // Maps a VLAN name row's interface-vlan-index, as a string, to its
                            // VLAN Name; a later row with the same index overwrites an earlier
                            // one.
                            HashMap<String,Object> vlanMap = new HashMap<>();
                            if(outputs != null && outputs.size() > 0) {
                                metrics = new HashMap<>();
                                if (outputs.containsKey("interface_oid_result") && outputs.get("interface_oid_result") != null) {
                                    List<HashMap<String,Object>> interfaces = (List<HashMap<String,Object>>) outputs.get("interface_oid_result");
                                    if (outputs.containsKey("vlan_oid") && outputs.containsKey("vlan_name_oid")) {
                                        List<HashMap<String, Object>> vlanMetrics = (List<HashMap<String, Object>>) outputs.get("vlan_oid");
                                        List<HashMap<String, Object>> vlanNameMetrics = (List<HashMap<String, Object>>) outputs.get("vlan_name_oid");
                                        if (vlanNameMetrics != null && vlanNameMetrics.size() > 0) {
                                            for (HashMap<String, Object> vlanNameMetric : vlanNameMetrics) {
                                                // Rows missing either key are skipped, so VLANs
                                                // matching them get no name.
                                                if (vlanNameMetric.containsKey("interface-vlan-index") && vlanNameMetric.containsKey("VLAN Name")) {
                                                    vlanMap.put(TraceOrgSDKUtil.getStringValue(vlanNameMetric.get("interface-vlan-index")), vlanNameMetric.get("VLAN Name"));
                                                }
                                            }
                                        }
                                        // The vlan_oid rows are changed in place and the same list
                                        // is stored under VLAN Ports.
                                        metrics.put("VLAN Ports",getVLANMetrics(interfaces, vlanMetrics, vlanMap));
                                    }
                                }
                            }
                            if(metrics != null && metrics.size() > 0) {
                                _logger.debug(String.format("metric details of %s : %s",host,metrics.toString()));
                            }
                        }
                    }
                } catch (Exception exception) {
                    _logger.error(exception);
                    _logger.warn("failed to collect cisco vlan metric "+host);
                }
            }
        }
        return metrics;
    }

    /**
     * Rewrites each VLAN port row in place and returns the same list, or returns it unchanged when
     * the name map is null or either list is empty. The VLAN value is the key into vlanMap; the
     * row's interface-vlan-index is then removed and matched against interface-index to label the
     * port. Example: row {VLAN=10, interface-vlan-index=5, VLAN Type=1, VLAN Status=2} with
     * vlanMap {10=Sales} and interface row {interface-index=5, interface=Gi0/5} becomes {VLAN=10,
     * VLAN Name=Sales, VLAN Port=Gi0/5, VLAN Type=Static, VLAN Status=Active}.
     */
    private static List<HashMap<String,Object>> getVLANMetrics(List<HashMap<String,Object>> interfaces, List<HashMap<String,Object>> vlanMetrics, HashMap<String,Object> vlanMap) {
        try {
            if(vlanMap != null && vlanMetrics != null && vlanMetrics.size() > 0 && interfaces.size() > 0) {
                for (HashMap<String, Object> vlanMetric : vlanMetrics) {
                    String vlanId = TraceOrgSDKUtil.getStringValue(vlanMetric.get("VLAN"));
                    if (vlanId != null) {
                        if(TraceOrgSDKUtil.isMapValueNotBlank(vlanMap,vlanId) && TraceOrgSDKUtil.getStringValue(vlanMetric.get("VLAN")).equalsIgnoreCase(vlanId)) {
                            vlanMetric.put("VLAN Name",vlanMap.get(vlanId));
                        }
                        // Removed so the raw index does not stay in the reported row; after this
                        // only VLAN Port identifies the port.
                        String vlanInterfaceIndex = TraceOrgSDKUtil.getStringValue(vlanMetric.remove("interface-vlan-index"));
                        // Every interface row is scanned with no early exit, so when several rows
                        // share an index the last one wins.
                        for(HashMap<String,Object> networkInterface : interfaces) {
                            String interfaceIndex = TraceOrgSDKUtil.getStringValue(networkInterface.get("interface-index"));
                            if(vlanInterfaceIndex != null && interfaceIndex != null) {
                                // A VLAN number equal to some interface index replaces VLAN with
                                // that interface's name; the comparison keeps using the local
                                // vlanId, so later interface rows still match on the original
                                // number.
                                if (TraceOrgSDKUtil.isMapValueNotBlank(networkInterface, "interface-index") && vlanId.equalsIgnoreCase(interfaceIndex)) {
                                    vlanMetric.put("VLAN", networkInterface.get("interface"));
                                }
                                if (TraceOrgSDKUtil.isMapValueNotBlank(networkInterface, "interface-index") && vlanInterfaceIndex.equalsIgnoreCase(interfaceIndex)) {
                                    vlanMetric.put("VLAN Port", networkInterface.get("interface"));
                                }
                            }
                        }
                    }
                    // A code outside 1 to 3 indexes outside TYPES and throws; the catch below then
                    // logs it, leaving this and all later rows unconverted but still returned.
                    if(TraceOrgSDKUtil.isMapValueNotBlank(vlanMetric,"VLAN Type")) {
                        vlanMetric.put("VLAN Type", TYPES[(TraceOrgSDKUtil.getShortValue(vlanMetric.get("VLAN Type"))) - 1]);
                    }
                    if(TraceOrgSDKUtil.isMapValueNotBlank(vlanMetric,"VLAN Status")) {
                        vlanMetric.put("VLAN Status", STATUS[(TraceOrgSDKUtil.getShortValue(vlanMetric.get("VLAN Status"))) - 1]);
                    }
                }
            }
        }catch (Exception exception) {
            _logger.error(exception);
        }
        return vlanMetrics;
    }

    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {

    }

    /**
     * Columns of the VLAN port table, keyed to the labels the engine uses as row keys; its rows
     * become VLAN Ports after getVLANMetrics joins them.
     */
    private HashMap<String,String> getVLANOIDs() {
        HashMap<String,String> oids = new HashMap<>();
        oids.put(".1.3.6.1.4.1.9.9.68.1.2.2.1.1","VLAN Type");
        oids.put(".1.3.6.1.4.1.9.9.68.1.2.2.1.2","VLAN");
        oids.put(".1.3.6.1.4.1.9.9.68.1.2.2.1.3","VLAN Status");
        return oids;
    }

    /**
     * VLAN name column; its rows are indexed by interface-vlan-index in collect and joined on the
     * VLAN number.
     */
    private HashMap<String,String> getVLANNameOIDs() {
        HashMap<String,String> oids = new HashMap<>();
        oids.put(".1.3.6.1.4.1.9.9.46.1.3.1.1.4","VLAN Name");
        return oids;
    }

    /**
     * Interface columns; interface-index and interface are the two keys getVLANMetrics reads to
     * label VLANs and ports.
     */
    private HashMap<String, String> getInterface32BitsOIDs() {
        HashMap<String, String> result = new HashMap<>();
        result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");
        result.put(".1.3.6.1.2.1.31.1.1.1.1", "interface");
        result.put(".1.3.6.1.2.1.2.2.1.2", "interface-description");
        result.put(".1.3.6.1.2.1.31.1.1.1.18", "interface-alias");
        return result;
    }

    /**
     * Copies only the SNMP settings that fit the requested version into a new map, leaving the
     * plugin context itself unchanged. Version strings are converted with Enum.valueOf, so a name
     * not in TraceOrgSDKConstants.Version throws IllegalArgumentException to the caller. For v3,
     * security level 1 copies only user-name, 2 adds security-name, auth-protocol and
     * auth-password, and 3 further adds private-password and privacy-protocol; any other level
     * stores just the version.
     */
    private static HashMap<String,Object> getSNMPCredentials(HashMap<String, Object> pluginContext) {
        HashMap<String, Object> credentials = new HashMap<>();
        if (pluginContext.containsKey("version") && pluginContext.get("version") != null) {
            if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v3) {
                credentials.put("version", TraceOrgSDKConstants.Version.v3);
                if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 1) {
                    credentials.put("security-level", 1);
                    if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
                        credentials.put("user-name", pluginContext.get("user-name"));
                    }

                } else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 2) {
                    credentials.put("security-level", 2);
                    if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
                        credentials.put("user-name", pluginContext.get("user-name"));
                    }
                    if (pluginContext.containsKey("security-name") && pluginContext.get("security-name") != null) {
                        credentials.put("security-name", pluginContext.get("security-name"));
                    }
                    if (pluginContext.containsKey("auth-protocol") && pluginContext.get("auth-protocol") != null) {
                        credentials.put("auth-protocol", pluginContext.get("auth-protocol"));
                    }
                    if (pluginContext.containsKey("auth-password") && pluginContext.get("auth-password") != null) {
                        credentials.put("auth-password", pluginContext.get("auth-password"));
                    }
                } else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 3) {
                    credentials.put("security-level", 3);
                    if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
                        credentials.put("user-name", pluginContext.get("user-name"));
                    }
                    if (pluginContext.containsKey("security-name") && pluginContext.get("security-name") != null) {
                        credentials.put("security-name", pluginContext.get("security-name"));
                    }
                    if (pluginContext.containsKey("auth-password") && pluginContext.get("auth-password") != null) {
                        credentials.put("auth-password", pluginContext.get("auth-password"));
                    }
                    if (pluginContext.containsKey("private-password") && pluginContext.get("private-password") != null) {
                        credentials.put("private-password", pluginContext.get("private-password"));
                    }
                    if (pluginContext.containsKey("auth-protocol") && pluginContext.get("auth-protocol") != null) {
                        credentials.put("auth-protocol", pluginContext.get("auth-protocol"));
                    }
                    if (pluginContext.containsKey("privacy-protocol") && pluginContext.get("privacy-protocol") != null) {
                        credentials.put("privacy-protocol", pluginContext.get("privacy-protocol"));
                    }
                }
            } else {
                // Any non-v3 version starts as v1 and is raised to v2c only when that was asked
                // for; community is copied for both.
                credentials.put("version", TraceOrgSDKConstants.Version.v1);
                if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v2c) {
                    credentials.put("version", TraceOrgSDKConstants.Version.v2c);
                }
                if (pluginContext.containsKey("community") && pluginContext.get("community") != null) {
                    credentials.put("community", pluginContext.get("community"));
                }
            }
        }
        return credentials;
    }
}
