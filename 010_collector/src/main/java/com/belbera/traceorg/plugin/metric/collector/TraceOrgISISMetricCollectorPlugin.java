/*
 * Runs SNMP discovery and metric collection for IS-IS routing through a Python engine, then turns
 * the raw rows it returns into readable metrics. discover checks that the host answers (optionally
 * by ping), builds SNMP credentials and probes up to two test OIDs. getData and collect send the
 * same six OID tables: the IS-IS system table, the neighbour table and the route table, each with
 * a primary and an alternate set. parse and collect then run the same post-processing. A primary
 * key in the engine output takes priority over its alternate, numeric codes are mapped through the
 * static label arrays, and neighbour addresses are matched to names loaded from
 * topology-interface.yml.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.esotericsoftware.yamlbeans.YamlReader;
import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.net.util.SubnetUtils;

/**
 * Holds no instance state, only static lookup tables, so one instance can serve every host and
 * call.
 */
public class TraceOrgISISMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgISISMetricCollectorPlugin.class, "ISIS Metric Collector");

    /**
     * Indexed by the route protocol code minus one in getRouteMetrics, so code 1 gives "Other" and
     * 9 gives "IS-IS"; codes below 1 or above 15 throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] PROTOCOLS = new String[]{"Other", "Local", "NetMgmt", "ICMP", "EGP", "GGP", "Hello", "RIP", "IS-IS", "ES-IS", "CiscoIGRP", "BbnSpfIgp", "OSPF", "BGP", "IDPR"};

    /**
     * Indexed by route type code minus one, so 3 gives "Direct" and 4 gives "Indirect".
     */
    private static final String[] TYPES = new String[]{"Other", "Invalid", "Direct", "Indirect"};

    /**
     * Indexed by neighbour system type code minus one, so 1 gives "L1 Intermediate System" and 4
     * gives "Unknown".
     */
    private static final String[] SYSTEM_TYPES = new String[]{"L1 Intermediate System", "L2 Intermediate System", "L1L2 Intermediate System", "Unknown"};

    /**
     * Indexed by system level code minus one in getISISMetrics, so 3 gives "Level1-2".
     */
    private static final String[] LEVELS = new String[]{"Level1", "Level2", "Level1-2"};

    /**
     * Indexed by admin state code minus one, so 1 gives "ON" and 2 gives "OFF".
     */
    private static final String[] ADMIN_STATS = new String[]{"ON", "OFF"};

    /**
     * Unlike the other tables, this one is indexed by the raw 3-way state code with no minus one,
     * so 0 gives "UP" and 3 gives "Failed".
     */
    private static final String[] WAY_STATS = new String[]{"UP", "Initializing", "Down", "Failed"};

    /**
     * Indexed by neighbour state code minus one, so 3 gives "Up".
     */
    private static final String[] STATS = new String[]{"Down", "Initializing", "Up", "Failed"};

    /**
     * Nothing to set up, because the plugin keeps only static tables.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {

    }

    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {

    }

    /**
     * Returns a result map with a short "Status" code, plus a lowercase "status" string, a
     * "result" node list, or an "error-code" depending on how far the checks get. The order is
     * fixed: reachability first, then credentials, then the two engine probes. Each later step
     * runs only if the earlier one passed.
     */
    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {

        HashMap<String, Object> result = new HashMap<>();

        // Starts as true, so a host is treated as reachable whenever no ping check is requested.
        boolean status = true;

        // Remains 0 when context is null or plugin-context has no host, because neither branch
        // below changes it in that case.
        result.put("Status", (short) 0);

        String host = null;

        // Standard SNMP port, used unless plugin-context supplies its own "port".
        int port = 161;

        try {

            if (context != null) {

                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                if (pluginContext != null && pluginContext.get("host") != null) {
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    _logger.debug("discovery request:" + host);

                    if (pluginContext.get("port") != null) {
                        port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                    }

                    // equals is called on the stored Object, so only the exact String "yes" turns
                    // the check on; other spellings or types skip the ping.
                    if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                        if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                            status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                        } else {
                            status = TraceOrgNetworkUtil.isHostReachable(host);

                        }
                    }

                    if (status) {
                        //根据主机ip是否可达到，设置不同的设备发现的状态码（0代表为发现失败，1代表发现成功，4代表时Ping失败）
                        result.put("Status", (short) 1);
                        // An empty map here means no "version" was supplied, which is reported as
                        // invalid credentials rather than as a probe failure.
                        HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
                        //如果未找到valid credentialys，则说明输入到凭证无效
                        if (!credentials.isEmpty()) {

                            // The retry count passed to the engine defaults to 2 when the caller
                            // sets none; no timeout is added unless one is given.
                            if (context.get("metric-collect-attempt") != null) {
                                pluginContext.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                            } else {
                                pluginContext.put("metric-collect-attempt", 2);
                            }

                            if (context.get("metric-collect-timeout") != null) {
                                pluginContext.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                            }

                            // Written back so the engine always sees a port, even when the 161
                            // default was used.
                            pluginContext.put("port", port);
                            pluginContext.put("credentials", credentials);

                            List<String> nodes = new ArrayList<>();

                            // The engine answers with non-null output only if this test OID can be
                            // read, which is what marks the device as supporting the first OID
                            // set.
                            pluginContext.put("discovery-test-oid", ".1.3.6.1.2.1.138.1.2.1.1.4");

                            // Stores the updated map back under "plugin-context" so the engine
                            // reads these additions whether or not getMapValue returned the same
                            // instance.
                            context.put("plugin-context", pluginContext);

                            String output = TraceOrgPythonEngineUtil.discover(context);

                            if (output != null) {
                                // This lowercase "status" key is separate from the short "Status"
                                // code above, and both end up in the same map.
                                result.put("status", "success");
                                // The single node string has the form "host:<name>,ip:<address>",
                                // built from two resolutions of the same host value.
                                nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
                                result.put("result", nodes);
                            } else {

                                // Fallback probe: the same context is sent again with the
                                // alternate test OID, and only if both probes return null is
                                // discovery marked as failed.
                                pluginContext.put("discovery-test-oid", "1.3.6.1.4.1.9.10.118.1.6.1.1.2");

                                context.put("plugin-context", pluginContext);

                                String ciscoOutput = TraceOrgPythonEngineUtil.discover(context);

                                if (ciscoOutput != null) {

                                    result.put("status", "success");
                                    nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
                                    result.put("result", nodes);

                                } else {
                                    // Here "Status" stays 1 from the reachability step while
                                    // "status" becomes "failed", so callers have to read both
                                    // keys.
                                    result.put("status", "failed");
                                    result.put("error-code", "Failed to discover " + host);
                                }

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
            }

            _logger.debug(String.format("discovery result %s of %s ", result.toString(), host));
        } catch (Exception exception) {
            _logger.error(exception);
            result.put("error-exception", exception.getMessage());
            result.put("error-code", String.format("Invalid Credentials [%s]", host));

            _logger.warn("failed to discover " + host);

        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {

        HashMap<String, Object> metrics = null;

        List<HashMap<String, Object>> tableMetrics = new ArrayList<>();

        List<HashMap<String, Object>> neighbourMetrics = new ArrayList<>();

        List<HashMap<String, Object>> routeMetrics = new ArrayList<>();

        try {

            if (context != null) {

                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

                if (pluginContext != null && pluginContext.get("host") != null && context.get("result") != null) {

                    // Loaded on every call; keys are expected to embed an IP after a "_|@#|_"
                    // separator, and values are the names shown for neighbours.
                    HashMap<String, Object> interfaceMapDetails = loadYmlMetrics();
                    if (interfaceMapDetails == null) {
                        interfaceMapDetails = new HashMap<>();
                    }

                    String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

                    HashMap<String, Object> outputs = (HashMap<String, Object>) context.get("result");

                    // Only error-free, non-empty output gets the transformations; otherwise the
                    // else branch hands back outputs as they are, and that may be null.
                    if (outputs != null && outputs.size() > 0 && !outputs.containsKey("error-code")) {

                        metrics = new HashMap<>();

                        if (outputs.containsKey("isis-oids") && outputs.get("isis-oids") != null) {
                            tableMetrics = (List<HashMap<String, Object>>) outputs.get("isis-oids");
                        }

                        // The alternate table is used only when the "isis-oids" key is absent
                        // entirely. A present key holding null therefore leaves tableMetrics as
                        // the empty list, and no IS-IS scalars are produced.
                        if (outputs.containsKey("cisco-isis-oids") && outputs.get("cisco-isis-oids") != null && !outputs.containsKey("isis-oids")) {
                            tableMetrics = (List<HashMap<String, Object>>) outputs.get("cisco-isis-oids");
                        }

                        if (tableMetrics != null && tableMetrics.size() > 0) {
                            // Writes scalar keys such as "Wait Time" straight into metrics instead
                            // of returning rows.
                            TraceOrgISISMetricCollectorPlugin.getISISMetrics(tableMetrics, metrics);
                        }

                        if (outputs.containsKey("ip-route") && outputs.get("ip-route") != null) {
                            routeMetrics = (List<HashMap<String, Object>>) outputs.get("ip-route");
                        }

                        // Same precedence as the IS-IS tables: "ip-forward-route" is read only
                        // when no "ip-route" key exists.
                        if (outputs.containsKey("ip-forward-route") && outputs.get("ip-forward-route") != null && !outputs.containsKey("ip-route")) {
                            routeMetrics = (List<HashMap<String, Object>>) outputs.get("ip-forward-route");
                        }

                        if (routeMetrics != null && routeMetrics.size() > 0) {
                            metrics.put("Routes", getRouteMetrics(routeMetrics));
                        }

                        // "Routing Entries" is the row count of the converted list, so it is
                        // present only when "Routes" was set above.
                        if (metrics.containsKey("Routes") && metrics.get("Routes") != null) {
                            metrics.put("Routing Entries", ((List<HashMap<String, Object>>) metrics.get("Routes")).size());
                        }

                        if (outputs.containsKey("neighbour-route") && outputs.get("neighbour-route") != null) {
                            neighbourMetrics = (List<HashMap<String, Object>>) outputs.get("neighbour-route");
                        }

                        // The alternate neighbour table is used only when the "neighbour-route"
                        // key is missing.
                        if (outputs.containsKey("neighbour-cisco-route") && outputs.get("neighbour-cisco-route") != null && !outputs.containsKey("neighbour-route")) {
                            neighbourMetrics = (List<HashMap<String, Object>>) outputs.get("neighbour-cisco-route");
                        }

                        if (neighbourMetrics != null && neighbourMetrics.size() > 0) {

                            HashMap<String, Object> interfaceMap = new HashMap<>();

                            StringBuilder stringBuilder = new StringBuilder();

                            // Inverts the YAML map into IP to name. HashMap iteration order is
                            // unspecified, so when names are joined the order in which they appear
                            // is not fixed.
                            for (Map.Entry interfaceMetrics : interfaceMapDetails.entrySet()) {

                                stringBuilder.setLength(0);

                                // Index 1 is the text after the first separator. A key without the
                                // separator makes this throw, which skips all neighbour output
                                // through the outer catch while the metrics gathered so far are
                                // still returned.
                                String interfaceIP = TraceOrgSDKUtil.getStringValue(interfaceMetrics.getKey()).trim().split("_\\|@#\\|_")[1];

                                if (interfaceIP.trim().length() > 0) {
                                    if (interfaceMap.get(interfaceIP) != null) {
                                        // A second name for the same IP is appended after the
                                        // stored value. For example, "r1" followed by "r2" builds
                                        // "r1/r2/", and a third name "r3" then builds "r1/r2/r3/".
                                        stringBuilder.append(interfaceMap.get(interfaceIP)).append("/").append(interfaceMetrics.getValue()).append("/");
                                    } else {
                                        interfaceMap.put(interfaceIP, interfaceMetrics.getValue());
                                    }

                                    // Drops the trailing slash that the append leaves, so the
                                    // stored value reads "r1/r2" rather than "r1/r2/".
                                    if (stringBuilder.length() > 0) {
                                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                        interfaceMap.put(interfaceIP, stringBuilder.toString());
                                    }
                                }
                            }

                            // The neighbour rows are converted in place, and the same list object
                            // is stored under "Neighbours".
                            metrics.put("Neighbours", getNeighbourMetrics(neighbourMetrics, interfaceMap));
                        }
                    } else {
                        // Passes error or empty output through, so callers see the engine's own
                        // "error-code" map.
                        metrics = outputs;
                    }
                    if (metrics != null && metrics.size() > 0) {

                        _logger.debug(String.format("metric details of %s : %s", host, metrics.toString()));
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return metrics;
    }

    @Override
    public HashMap<String, Object> getData() throws Exception {
        HashMap<String, Object> pluginContext = new HashMap<>();
        try {

            HashMap<String, Object> deviceMetrics = new HashMap<>();
            deviceMetrics.put("ip-route", getIPRouteOIDs());
            deviceMetrics.put("ip-forward-route", getIPForwardRouteOIDs());
            deviceMetrics.put("isis-oids", getISISOIDs());
            deviceMetrics.put("cisco-isis-oids", getCiscoISISOIDs());
            deviceMetrics.put("neighbour-route", getNeighbourOIDs());
            deviceMetrics.put("neighbour-cisco-route", getCiscoNeighbourOIDs());
            pluginContext.put("table-metrics", deviceMetrics);

        } catch (Exception exception) {
            _logger.error(exception);
        }
        return pluginContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> collect(HashMap<String, Object> context) {

        HashMap<String, Object> metrics = null;

        List<HashMap<String, Object>> tableMetrics = new ArrayList<>();

        List<HashMap<String, Object>> neighbourMetrics = new ArrayList<>();

        List<HashMap<String, Object>> routeMetrics = new ArrayList<>();

        int port = 161;

        try {
            if (context != null) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                if (pluginContext != null) {

                    // The interface YAML is read before the host check, so it is loaded even on
                    // calls that end up returning null.
                    HashMap<String, Object> interfaceMapDetails = loadYmlMetrics();
                    if (interfaceMapDetails == null) {
                        interfaceMapDetails = new HashMap<>();
                    }

                    if (pluginContext.get("host") != null) {
                        String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                        if (pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
                        // With empty credentials the method skips the engine entirely and returns
                        // null, without recording an error.
                        if (!credentials.isEmpty()) {

                            if (context.get("metric-collect-attempt") != null) {
                                pluginContext.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                            } else {
                                pluginContext.put("metric-collect-attempt", 2);
                            }
                            if (context.get("metric-collect-timeout") != null) {
                                pluginContext.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                            }

                            pluginContext.put("port", port);
                            pluginContext.put("credentials", credentials);


                            // Builds the same six-table request that getData returns, keyed by the
                            // names that the output lookups below expect.
                            HashMap<String, Object> deviceMetrics = new HashMap<>();
                            deviceMetrics.put("ip-route", getIPRouteOIDs());
                            deviceMetrics.put("ip-forward-route", getIPForwardRouteOIDs());
                            deviceMetrics.put("isis-oids", getISISOIDs());
                            deviceMetrics.put("cisco-isis-oids", getCiscoISISOIDs());
                            deviceMetrics.put("neighbour-route", getNeighbourOIDs());
                            deviceMetrics.put("neighbour-cisco-route", getCiscoNeighbourOIDs());
                            pluginContext.put("table-metrics", deviceMetrics);

                            context.put("plugin-context", pluginContext);

                            HashMap<String, Object> outputs;

                            // The engine is expected to answer with one list of row maps per
                            // requested key, labelled with the OID map values.
                            outputs = TraceOrgPythonEngineUtil.collect(context);

                            if (outputs != null && outputs.size() > 0) {

                                metrics = new HashMap<>();

                                // The primary key takes priority over its alternate in the same
                                // way as in parse, for the IS-IS, route and neighbour tables
                                // alike.
                                if (outputs.containsKey("isis-oids") && outputs.get("isis-oids") != null) {
                                    tableMetrics = (List<HashMap<String, Object>>) outputs.get("isis-oids");
                                }

                                if (outputs.containsKey("cisco-isis-oids") && outputs.get("cisco-isis-oids") != null && !outputs.containsKey("isis-oids")) {
                                    tableMetrics = (List<HashMap<String, Object>>) outputs.get("cisco-isis-oids");
                                }

                                if (tableMetrics != null && tableMetrics.size() > 0) {
                                    TraceOrgISISMetricCollectorPlugin.getISISMetrics(tableMetrics, metrics);
                                }

                                if (outputs.containsKey("ip-route") && outputs.get("ip-route") != null) {
                                    routeMetrics = (List<HashMap<String, Object>>) outputs.get("ip-route");
                                }

                                if (outputs.containsKey("ip-forward-route") && outputs.get("ip-forward-route") != null && !outputs.containsKey("ip-route")) {
                                    routeMetrics = (List<HashMap<String, Object>>) outputs.get("ip-forward-route");
                                }

                                if (routeMetrics != null && routeMetrics.size() > 0) {
                                    metrics.put("Routes", getRouteMetrics(routeMetrics));
                                }
                                if (metrics.containsKey("Routes") && metrics.get("Routes") != null) {
                                    metrics.put("Routing Entries", ((List<HashMap<String, Object>>) metrics.get("Routes")).size());
                                }

                                if (outputs.containsKey("neighbour-route") && outputs.get("neighbour-route") != null) {
                                    neighbourMetrics = (List<HashMap<String, Object>>) outputs.get("neighbour-route");
                                }

                                if (outputs.containsKey("neighbour-cisco-route") && outputs.get("neighbour-cisco-route") != null && !outputs.containsKey("neighbour-route")) {
                                    neighbourMetrics = (List<HashMap<String, Object>>) outputs.get("neighbour-cisco-route");
                                }

                                if (neighbourMetrics != null && neighbourMetrics.size() > 0) {

                                    HashMap<String, Object> interfaceMap = new HashMap<>();

                                    StringBuilder stringBuilder = new StringBuilder();

                                    // Same IP to name inversion as in parse, so both paths label
                                    // neighbours identically.
                                    for (Map.Entry interfaceMetrics : interfaceMapDetails.entrySet()) {

                                        stringBuilder.setLength(0);

                                        String interfaceIP = TraceOrgSDKUtil.getStringValue(interfaceMetrics.getKey()).trim().split("_\\|@#\\|_")[1];

                                        if (interfaceIP.trim().length() > 0) {
                                            if (interfaceMap.get(interfaceIP) != null) {
                                                stringBuilder.append(interfaceMap.get(interfaceIP)).append("/").append(interfaceMetrics.getValue()).append("/");
                                            } else {
                                                interfaceMap.put(interfaceIP, interfaceMetrics.getValue());
                                            }

                                            if (stringBuilder.length() > 0) {
                                                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                                interfaceMap.put(interfaceIP, stringBuilder.toString());
                                            }
                                        }
                                    }

                                    metrics.put("Neighbours", getNeighbourMetrics(neighbourMetrics, interfaceMap));
                                }
                            }
                            // metrics is still null at this point if the engine returned nothing,
                            // which is what the caller receives.
                            if (metrics != null && metrics.size() > 0) {

                                _logger.debug(String.format("metric details of %s : %s", host, metrics.toString()));
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return metrics;
    }

    /**
     * Rewrites each row in place and returns the same list. The raw "Neighbour" value is turned
     * into a dotted or colon address and looked up in interfaceMap to add "Device IP Address". A
     * conversion failure on one row is logged and does not stop the other rows.
     */
    private List<HashMap<String, Object>> getNeighbourMetrics(List<HashMap<String, Object>> tableMetrics, HashMap<String, Object> interfaceMap) {

        try {

            if (tableMetrics != null && tableMetrics.size() > 0) {
                for (HashMap<String, Object> metrics : tableMetrics) {
                    if (metrics.get("Neighbour") != null) {
                        try {
                            // Removes the first two characters of the trimmed text before hex
                            // parsing; a value shorter than two characters throws here and is
                            // caught for this row.
                            String hexaString = TraceOrgSDKUtil.getStringValue(metrics.get("Neighbour")).trim().substring(2);
                            if (hexaString.trim().length() > 0) {
                                String neighbour = TraceOrgSDKUtil.getStringValue(
                                        InetAddress.getByAddress(DatatypeConverter.parseHexBinary(hexaString.toUpperCase().replace(" ", ""))
                                        )).substring(1);
                                if (neighbour.trim().length() > 0) {
                                    metrics.put("Neighbour", neighbour);
                                    // The key matches only if the YAML key's IP text is written
                                    // exactly as InetAddress formats it.
                                    if (interfaceMap.get(neighbour) != null) {
                                        metrics.put("Device IP Address", TraceOrgSDKUtil.getStringValue(interfaceMap.get(neighbour)));
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            _logger.error(exception);
                        }
                    }
                    // Runs even when the address conversion failed, so code fields are still
                    // mapped for that row.
                    getCommonNeighbourMetrics(metrics);
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return tableMetrics;
    }

    /**
     * Replaces the numeric codes in one neighbour row with labels and formats the two time fields.
     * The steps share one try block, so the first out-of-range code stops the conversions that
     * follow it for that row only.
     */
    private void getCommonNeighbourMetrics(HashMap<String, Object> metrics) {
        HashMap<String, Object> protocolMetrics = new HashMap<>();
        try {
            // Keys are strings, so the lookup below matches on the code's string form; a code not
            // in this map keeps its raw value.
            protocolMetrics.put("204", "IPV4");
            protocolMetrics.put("142", "IPV6");
            protocolMetrics.put("129", "ISO8473");

            if (metrics.containsKey("Neighbour Protocol") && metrics.get("Neighbour Protocol") != null) {
                String protocolIndex = TraceOrgSDKUtil.getStringValue(metrics.get("Neighbour Protocol"));
                if (protocolMetrics.containsKey(protocolIndex)) {
                    metrics.put("Neighbour Protocol", TraceOrgSDKUtil.getStringValue(protocolMetrics.get(protocolIndex)));
                }
            }

            if (metrics.containsKey("Last UP Time") && metrics.get("Last UP Time") != null) {
                // The numeric value is converted to long and then formatted; a value that cannot
                // be converted throws and ends this row's processing.
                metrics.put("Last UP Time", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(metrics.get("Last UP Time"))));
            }
            if (metrics.containsKey("Hold Time") && metrics.get("Hold Time") != null) {
                metrics.put("Hold Time", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(metrics.get("Hold Time"))));
            }
            if (metrics.containsKey("System Type") && metrics.get("System Type") != null) {
                // Uses code minus one, so 2 gives "L2 Intermediate System".
                metrics.put("System Type", TraceOrgISISMetricCollectorPlugin.SYSTEM_TYPES[TraceOrgSDKUtil.getShortValue(metrics.get("System Type")) - 1]);
            }
            if (metrics.containsKey("3Way State") && metrics.get("3Way State") != null) {
                // Uses the raw code, so 2 gives "Down".
                metrics.put("3Way State", TraceOrgISISMetricCollectorPlugin.WAY_STATS[TraceOrgSDKUtil.getShortValue(metrics.get("3Way State"))]);
            }
            if (metrics.containsKey("State") && metrics.get("State") != null) {
                metrics.put("State", TraceOrgISISMetricCollectorPlugin.STATS[TraceOrgSDKUtil.getShortValue(metrics.get("State")) - 1]);
            }

        } catch (Exception exception) {
            _logger.error(exception);
        }

    }

    /**
     * Copies four scalar values from the IS-IS rows into metrics. Every row writes to the same
     * keys, so the last row that holds a value wins. An exception inside the lambda leaves the
     * forEach and is caught below, so later rows are not processed.
     */
    private static void getISISMetrics(List<HashMap<String, Object>> tableMetrics, HashMap<String, Object> metrics) {

        try {
            if (tableMetrics != null && tableMetrics.size() > 0) {
                tableMetrics.forEach(rowMetrics -> {
                    if (rowMetrics.containsKey("Wait Time") && rowMetrics.get("Wait Time") != null) {
                        metrics.put("Wait Time", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(rowMetrics.get("Wait Time"))));
                    }
                    if (rowMetrics.containsKey("Max Age") && rowMetrics.get("Max Age") != null) {
                        metrics.put("Max Age", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(rowMetrics.get("Max Age"))));
                    }
                    if (rowMetrics.containsKey("System Level") && rowMetrics.get("System Level") != null) {
                        // Code minus one: 1 gives "Level1", 2 gives "Level2".
                        metrics.put("System Level", TraceOrgISISMetricCollectorPlugin.LEVELS[TraceOrgSDKUtil.getShortValue(rowMetrics.get("System Level")) - 1]);
                    }
                    if (rowMetrics.containsKey("Admin State") && rowMetrics.get("Admin State") != null) {
                        metrics.put("Admin State", TraceOrgISISMetricCollectorPlugin.ADMIN_STATS[TraceOrgSDKUtil.getShortValue(rowMetrics.get("Admin State")) - 1]);
                    }
                });
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }

    }

    /**
     * Converts each route row in place and returns the same list. An out-of-range protocol or type
     * code throws to the outer catch, which ends the loop and leaves all later routes with their
     * raw values.
     */
    private List<HashMap<String, Object>> getRouteMetrics(List<HashMap<String, Object>> routes) {

        try {
            for (HashMap<String, Object> routeMetrics : routes) {
                if (routeMetrics.containsKey("Route Protocol") && routeMetrics.get("Route Protocol") != null) {
                    routeMetrics.put("Route Protocol", TraceOrgISISMetricCollectorPlugin.PROTOCOLS[TraceOrgSDKUtil.getShortValue(routeMetrics.get("Route Protocol")) - 1]);
                }

                // A CIDR is added only when both keys exist; one without the other leaves the row
                // without "CIDR".
                if (routeMetrics.containsKey("Subnet Mask") && routeMetrics.containsKey("Route")) {

                    // The all-zero route and mask pair is given CIDR 0 directly, without going
                    // through SubnetUtils.
                    if (TraceOrgSDKUtil.getStringValue(routeMetrics.get("Subnet Mask")).equalsIgnoreCase("0.0.0.0") && TraceOrgSDKUtil.getStringValue(routeMetrics.get("Route")).equalsIgnoreCase("0.0.0.0")) {
                        routeMetrics.put("CIDR", 0);
                    } else {
                        try {
                            SubnetUtils utils = new SubnetUtils(routeMetrics.get("Route").toString(), routeMetrics.get("Subnet Mask").toString());
                            routeMetrics.put("CIDR", utils.getInfo().getCidrSignature().split("/")[1]);
                        } catch (Exception exception) {
                            _logger.error(exception);
                        }

                    }
                }

                if (routeMetrics.containsKey("Route Type") && routeMetrics.get("Route Type") != null) {
                    // Code minus one, so 3 gives "Direct".
                    routeMetrics.put("Route Type", TYPES[TraceOrgSDKUtil.getShortValue(routeMetrics.get("Route Type")) - 1]);
                }

                if (routeMetrics.containsKey("Last Updated (sec)") && routeMetrics.get("Last Updated (sec)") != null) {
                    // Stored under a new "Last Updated" key, while the raw "Last Updated (sec)"
                    // value stays in the row.
                    routeMetrics.put("Last Updated", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(routeMetrics.get("Last Updated (sec)"))));
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }

        return routes;
    }

    /**
     * Maps each polled OID to the label that the rows returned for it carry; these labels are the
     * keys getISISMetrics reads.
     */
    private HashMap<String, String> getISISOIDs() {

        HashMap<String, String> oids = new HashMap<>();

        oids.put(".1.3.6.1.2.1.138.1.1.1.7", "Wait Time");
        oids.put(".1.3.6.1.2.1.138.1.1.1.10", "Max Age");
        oids.put(".1.3.6.1.2.1.138.1.1.1.2", "System Level");
        oids.put(".1.3.6.1.2.1.138.1.1.1.8", "Admin State");

        return oids;
    }

    /**
     * Labels here are the keys read by getNeighbourMetrics and getCommonNeighbourMetrics, so
     * changing one requires changing the matching lookup.
     */
    private HashMap<String, String> getNeighbourOIDs() {

        HashMap<String, String> oids = new HashMap<>();

        oids.put(".1.3.6.1.2.1.138.1.6.3.1.3", "Neighbour");
        oids.put(".1.3.6.1.2.1.138.1.6.4.1.1", "Neighbour Protocol");
        oids.put(".1.3.6.1.2.1.138.1.6.1.1.11", "Last UP Time");
        oids.put(".1.3.6.1.2.1.138.1.6.1.1.9", "Hold Time");
        oids.put(".1.3.6.1.2.1.138.1.6.1.1.5", "System Type");
        oids.put(".1.3.6.1.2.1.138.1.6.1.1.3", "3Way State");
        oids.put(".1.3.6.1.2.1.138.1.6.1.1.2", "State");

        return oids;
    }

    /**
     * Same four labels as getISISOIDs under a different OID branch, so the alternate output is
     * processed by the same code.
     */
    private HashMap<String, String> getCiscoISISOIDs() {

        HashMap<String, String> oids = new HashMap<>();

        oids.put(".1.3.6.1.4.1.9.10.118.1.1.1.7", "Wait Time");
        oids.put(".1.3.6.1.4.1.9.10.118.1.1.1.10", "Max Age");
        oids.put(".1.3.6.1.4.1.9.10.118.1.1.1.2", "System Level");
        oids.put(".1.3.6.1.4.1.9.10.118.1.1.1.8", "Admin State");

        return oids;
    }

    /**
     * Same seven labels as getNeighbourOIDs under a different OID branch, fed to the same
     * neighbour processing.
     */
    private HashMap<String, String> getCiscoNeighbourOIDs() {

        HashMap<String, String> oids = new HashMap<>();

        oids.put(".1.3.6.1.4.1.9.10.118.1.6.3.1.3", "Neighbour");
        oids.put(".1.3.6.1.4.1.9.10.118.1.6.4.1.1", "Neighbour Protocol");
        oids.put(".1.3.6.1.4.1.9.10.118.1.6.1.1.11", "Last UP Time");
        oids.put(".1.3.6.1.4.1.9.10.118.1.6.1.1.9", "Hold Time");
        oids.put(".1.3.6.1.4.1.9.10.118.1.6.1.1.5", "System Type");
        oids.put(".1.3.6.1.4.1.9.10.118.1.6.1.1.3", "3Way State");
        oids.put(".1.3.6.1.4.1.9.10.118.1.6.1.1.2", "State");

        return oids;
    }

    /**
     * Labels must match the keys that getRouteMetrics reads, such as "Route", "Subnet Mask" and
     * "Route Protocol".
     */
    private HashMap<String, String> getIPRouteOIDs() {

        HashMap<String, String> oids = new HashMap<>();

        oids.put(".1.3.6.1.2.1.4.21.1.1", "Route");
        oids.put(".1.3.6.1.2.1.4.21.1.11", "Subnet Mask");
        oids.put(".1.3.6.1.2.1.4.21.1.7", "Next Hope");
        oids.put(".1.3.6.1.2.1.4.21.1.2", "Interface Index");
        oids.put(".1.3.6.1.2.1.4.21.1.9", "Route Protocol");
        oids.put(".1.3.6.1.2.1.4.21.1.3", "Metric");
        oids.put(".1.3.6.1.2.1.4.21.1.10", "Last Updated (sec)");
        oids.put(".1.3.6.1.2.1.4.21.1.8", "Route Type");

        return oids;
    }

    /**
     * Same eight labels as getIPRouteOIDs under different columns, so either table goes through
     * getRouteMetrics unchanged.
     */
    private HashMap<String, String> getIPForwardRouteOIDs() {

        HashMap<String, String> oids = new HashMap<>();

        oids.put(".1.3.6.1.2.1.4.24.4.1.1", "Route");
        oids.put(".1.3.6.1.2.1.4.24.4.1.2", "Subnet Mask");
        oids.put(".1.3.6.1.2.1.4.24.4.1.4", "Next Hope");
        oids.put(".1.3.6.1.2.1.4.24.4.1.5", "Interface Index");
        oids.put(".1.3.6.1.2.1.4.24.4.1.7", "Route Protocol");
        oids.put(".1.3.6.1.2.1.4.24.4.1.11", "Metric");
        oids.put(".1.3.6.1.2.1.4.24.4.1.8", "Last Updated (sec)");
        oids.put(".1.3.6.1.2.1.4.24.4.1.6", "Route Type");

        return oids;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> loadYmlMetrics() {

        HashMap<String, Object> result = new HashMap<>();

        FileReader fileReader = null;
        YamlReader reader = null;

        try {
            String filePath = TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "topology" + TraceOrgSDKConstants.PATH_SEPARATOR + "topology-interface.yml";
            File file = new File(filePath);
            if (file.exists()) {
                _logger.info("topology-interface.yml file loaded");
                fileReader = new FileReader(filePath);
                reader = new YamlReader(fileReader);

                // The whole document is read as one HashMap, so a YAML file whose top level is not
                // a mapping ends up in the catch.
                Object fileContents = reader.read(HashMap.class);
                if (fileContents != null) {
                    result = (HashMap<String, Object>) fileContents;
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        } finally {
            // The YAML reader is closed before the underlying FileReader, and a failure while
            // closing is logged, not thrown.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception exception) {
                _logger.error(exception);
            }
        }

        return result;
    }

    /**
     * Copies only the fields that the selected SNMP version and v3 security level need into a new
     * map. The map is empty only when "version" is missing or null. An unknown version name makes
     * Version.valueOf throw IllegalArgumentException to the caller.
     */
    private static HashMap<String, Object> getSNMPCredentials(HashMap<String, Object> pluginContext) {

        HashMap<String, Object> credentials = new HashMap<>();

        if (pluginContext.containsKey("version") && pluginContext.get("version") != null) {
            if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v3) {
                credentials.put("version", TraceOrgSDKConstants.Version.v3);
                // Security level 1 carries just the user name. For any v3 level other than 1, 2 or
                // 3, the map holds only "version" and is still non-empty.
                if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 1) {
                    credentials.put("security-level", 1);
                    if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
                        credentials.put("user-name", pluginContext.get("user-name"));
                    }
                } else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 2) {
                    // Level 2 adds the security name, authentication protocol and authentication
                    // password, with no privacy fields.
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
                    // Level 3 adds the privacy password and privacy protocol on top of the level 2
                    // fields.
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
                // Any non-v3 version starts as v1 and is raised to v2c only on an exact v2c match;
                // in both cases the community is copied if present.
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
