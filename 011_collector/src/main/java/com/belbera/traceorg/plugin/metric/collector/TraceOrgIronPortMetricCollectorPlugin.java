/*
 * Polls a device over SNMP by handing OID maps and credentials to the Python engine, then turns
 * the engine's raw output into named, decoded metric maps. discover checks reachability and
 * credentials and reads one test OID. collect gathers and post-processes in a single call, while
 * parse post-processes a result gathered elsewhere and also records the device uptime. Both send
 * interface rows through getInterfaceMetrics, which derives rates, utilization and packet loss
 * using two static maps that every instance shares, keyed by monitor id. In 32-bit mode those
 * rates use the uptime that parse stored earlier for the monitor.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.redis.client.TraceOrgRedisClient;
import com.belbera.traceorg.redis.client.TraceOrgRedisClientUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import static com.belbera.traceorg.sdk.util.TraceOrgSDKUtil.convertToLongValue;
import static com.belbera.traceorg.sdk.util.TraceOrgSDKUtil.formatTime;
import static com.belbera.traceorg.sdk.util.TraceOrgSDKUtil.getIntegerValue;
import static com.belbera.traceorg.sdk.util.TraceOrgSDKUtil.getLongValue;
import static com.belbera.traceorg.sdk.util.TraceOrgSDKUtil.getMapValue;
import static com.belbera.traceorg.sdk.util.TraceOrgSDKUtil.getShortValue;
import static com.belbera.traceorg.sdk.util.TraceOrgSDKUtil.getStringValue;
import static com.belbera.traceorg.sdk.util.TraceOrgSDKUtil.isMapValueNotNull;
import static com.belbera.traceorg.sdk.util.TraceOrgSDKUtil.resolveHost;
import static com.belbera.traceorg.sdk.util.TraceOrgSDKUtil.resolveIp;

public class TraceOrgIronPortMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

    /**
     * Logger shared by all instances. Every catch block in this class logs through it instead of
     * rethrowing, so callers get null, partial or error-coded results rather than exceptions.
     */
    private final static TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgIronPortMetricCollectorPlugin.class, "IronPort Metric Collector");

    /**
     * Last known uptime in seconds per monitor id. parse writes it after normalizing "Uptime
     * (Seconds)", and getInterfaceMetrics reads it as the uptime argument for 32-bit counter
     * rates. It is static, so all instances share it, and no code here ever removes an entry.
     */
    private final static ConcurrentHashMap<Integer, Long> monitor_uptimes = new ConcurrentHashMap<>();
    /**
     * Last computed IN, OUT and overall utilization per interface, keyed "<monitor_id>_<interface
     * index>". getInterfaceMetrics creates an empty entry the first time it sees an indexed
     * interface and merges each new set of percentages into it.
     */
    private final static ConcurrentHashMap<String, HashMap<String, Long>> monitor_utilization = new ConcurrentHashMap<>();
    /**
     * Nothing to prepare: the class has no instance fields, and all shared data lives in the two
     * static maps above.
     */
    public void init(HashMap<String, Object> context) throws Exception {
    }

    /**
     * Checks that the device answers, builds credentials and asks the Python engine to read one
     * test OID. The short "Status" records the outcome: 0 when host or port is missing or a
     * failure happens before the ping verdict, 4 when the ping fails, and 1 once the ping passes
     * or is skipped, even if credentials or the engine call fail afterwards. A lower-case "status"
     * of "success" or "failed" is added only when the engine is actually called.
     */
    @SuppressWarnings({"unchecked"})
    public HashMap<String,Object> discover(HashMap<String,Object> context) throws Exception {
        HashMap<String,Object> result = new HashMap<>();
        // status starts true, so when no ping check is requested, discovery goes straight on to
        // credentials as if the ping had passed.
        boolean status = true;
        // Status 0 is the answer for every path that returns before the ping decision, including a
        // null context or plugin context.
        result.put("Status", (short) 0);
        String host = null;
        int port = 161;
        if (context != null) {
            HashMap<String, Object> pluginContext = getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                try {
                    host = getStringValue(pluginContext.get("host"));
                    _logger.debug("discovery request:"+host);
                    // Both host and port must be present; otherwise nothing is tried and only
                    // Status 0 and the debug log line result.
                    if (pluginContext.get("host") != null && pluginContext.get("port") != null) {
                        if (pluginContext.get("port") != null) {
                            port = getIntegerValue(pluginContext.get("port"));
                        }
                        // The flags must equal "yes" exactly; any other value, including "YES",
                        // skips the ping or falls back from the nmap variant to the plain
                        // reachability check.
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            } else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }
                        // Status moves to 1 here, before credentials are checked, so "Invalid
                        // Credentials" results still carry Status 1.
                        if (status) {
                            result.put("Status", (short) 1);
                            // The credential map is empty only when plugin-context has no usable
                            // "version". In that case discovery reports invalid credentials
                            // without calling the engine.
                            HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
                            if (!credentials.isEmpty()) {
                                // Retry count and timeout go into the plugin context for the
                                // engine. Caller values are converted with getLongValue; the
                                // defaults are the ints 2 and 2000.
                                if (context.get("metric-collect-attempt") != null) {
                                    pluginContext.put("metric-collect-attempt", getLongValue(context.get("metric-collect-attempt")));
                                } else {
                                    pluginContext.put("metric-collect-attempt", 2);
                                }
                                if (context.get("metric-collect-timeout") != null) {
                                    pluginContext.put("metric-collect-timeout", getLongValue(context.get("metric-collect-timeout")));
                                } else {
                                    pluginContext.put("metric-collect-timeout", 2000);
                                }
                                // Port, credentials and test OID are merged into pluginContext,
                                // which is put back under "plugin-context" so the engine sees the
                                // merged settings. The caller's context map is changed as a side
                                // effect.
                                pluginContext.put("port",port);
                                pluginContext.put("credentials",credentials);
                                pluginContext.put("discovery-test-oid",".1.3.6.1.4.1.15497.1.1.1.2.0");
                                context.put("plugin-context",pluginContext);
                                // Only a null output counts as failure. Any non-null output is
                                // taken as success without looking at its content.
                                String output = TraceOrgPythonEngineUtil.discover(context);
                                if (output != null) {
                                    result.put("status", "success");
                                    List<String> nodes = new ArrayList<>();
                                    // The single discovered node is reported as
                                    // "host:<name>,ip:<address>", using resolveHost and resolveIp
                                    // on the configured host.
                                    nodes.add("host:"+resolveHost(host)+",ip:"+ resolveIp(host));
                                    result.put("result",nodes);
                                } else {
                                    result.put("status", "failed");
                                    result.put("error-code", "Failed to discover " + host);
                                }
                            } else {
                                // A missing version is reported the same way as wrong credentials,
                                // with Status already at 1.
                                _logger.warn("no valid credentials found:"+host);
                                result.put("error-code",String.format("Invalid Credentials [%s]",host));
                            }
                        } else {
                            // Status 4 marks a failed ping. Neither credentials nor the engine are
                            // touched on this path.
                            result.put("error-code",String.format("Ping Failed [%s]",host));
                            result.put("Status", (short) 4);
                        }
                    }
                } catch (Exception exception) {
                    _logger.error(exception);
                    result.put("error-exception",exception.getMessage());
                    result.put("error-code",String.format("Invalid Credentials [%s]",host));
                    _logger.warn("failed to discover "+ host);
                }
            }
        }
        _logger.debug(String.format("discovery result %s of %s ",result.toString(),host));
        return result;
    }

    /**
     * Runs a full poll through the Python engine and post-processes it in one step. Uptime is
     * normalized and status codes are decoded, table results are attached under display names,
     * ping details are merged and interface rows go through getInterfaceMetrics. It returns null
     * when host, port or credentials are missing, when the engine gives nothing, or when an
     * exception is caught first. Unlike parse, it never writes monitor_uptimes, so 32-bit
     * interface rates use whatever parse last stored, or -1.
     */
    @SuppressWarnings({"unchecked"})
    public HashMap<String,Object> collect(HashMap<String,Object> context) throws Exception {
        HashMap<String,Object> metrics = null; int port = 161;
        if (context != null) {
            HashMap<String,Object> pluginContext = getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                try {
                    // Same preconditions as discover: host and port must both be set, and
                    // getSNMPCredentials must return a non-empty map, or the method returns null
                    // without contacting the device.
                    if (pluginContext.get("host") != null && pluginContext.get("port") != null) {
                        String host = getStringValue(pluginContext.get("host"));
                        if (pluginContext.get("port") != null) {
                            port = getIntegerValue(pluginContext.get("port"));
                        }
                        HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
                        if (!credentials.isEmpty()) {
                            // Attempt and timeout defaults match discover: 2 and 2000 unless the
                            // caller's context supplies values.
                            if (context.get("metric-collect-attempt") != null) {
                                pluginContext.put("metric-collect-attempt", getLongValue(context.get("metric-collect-attempt")));
                            } else {
                                pluginContext.put("metric-collect-attempt", 2);
                            }
                            if (context.get("metric-collect-timeout") != null) {
                                pluginContext.put("metric-collect-timeout", getLongValue(context.get("metric-collect-timeout")));
                            } else {
                                pluginContext.put("metric-collect-timeout", 2000);
                            }
                            pluginContext.put("port",port);
                            pluginContext.put("credentials",credentials);
                            // The engine receives the scalar OIDs, five walked tables, both
                            // interface OID sets and a 64-bit test OID. The output keys read below
                            // are "scalar_metrics", the five table names, "interface_oid_result"
                            // and "64-bit-counter".
                            pluginContext.put("metrics",getOIDDetails());
                            HashMap<String, Object> metricOIDs = new HashMap<>();
                            metricOIDs.put("fanTable", getFanTableOIDs());
                            metricOIDs.put("powerSupplyTable", getPowerSupplyOIDs());
                            metricOIDs.put("temperatureTable", getTemperatureTableOIDs());
                            metricOIDs.put("updateTable", getServiceUpdateTableOIDs());
                            metricOIDs.put("raidTable", getRAIDTableOIDs());
                            pluginContext.put("table-metrics",metricOIDs);
                            pluginContext.put("interface-static", getInterface32BitsOIDs());
                            pluginContext.put("interface-dynamic", getInterface64BitsOIDs());
                            // Passed to the engine together with both interface OID sets. The
                            // engine's reply under "64-bit-counter" is what later switches
                            // getInterfaceMetrics between rate helpers and speed units.
                            pluginContext.put("test-64-bit-oid", ".1.3.6.1.2.1.31.1.1.1.6");
                            context.put("plugin-context",pluginContext);
                            HashMap<String, Object> outputs = TraceOrgPythonEngineUtil.collect(context);
                            // An empty or null engine result leaves metrics null, and the method
                            // returns null.
                            if (outputs != null && outputs.size() > 0) {
                                if ((outputs.containsKey("scalar_metrics"))) {
                                    // The engine's scalar map is edited in place and becomes the
                                    // result, so converted values replace raw ones under the same
                                    // keys.
                                    metrics = (HashMap<String, Object>) outputs.get("scalar_metrics");
                                }
                                if (metrics != null && metrics.size() > 0) {
                                    // Normalization prefers "Uptime (Seconds)". The word "seconds"
                                    // is stripped and the rest must be all digits: "86400 seconds"
                                    // becomes the long 86400, plus formatTime text under "Uptime".
                                    // Any other text removes the key. "Uptime" is parsed only when
                                    // this key is absent or null.
                                    if (metrics.containsKey("Uptime (Seconds)") && metrics.get("Uptime (Seconds)") != null) {
                                        String uptime = getStringValue(metrics.get("Uptime (Seconds)")).replace("seconds", "").trim();
                                        if (uptime.matches("^[0-9]+$")) {
                                            metrics.put("Uptime", formatTime(getLongValue(uptime)));
                                            metrics.put("Uptime (Seconds)", convertToLongValue(uptime));
                                        } else {
                                            metrics.remove("Uptime (Seconds)");
                                        }
                                    } else if (metrics.containsKey("Uptime") && metrics.get("Uptime") != null && metrics.get("Uptime").toString().length() > 0) {
                                        String uptime = getStringValue(metrics.get("Uptime")).replace("seconds","").trim();
                                        if (uptime.matches("\\d+:\\d+\\d+\\d+.\\d+") || (uptime.matches("\\d+:\\d+:\\d+:\\d+.\\d+"))) {
                                            // Only a four-part split is converted. For
                                            // "1:02:03:04.56" the days, hours and minutes add
                                            // 86400 + 7200 + 180 = 93780 seconds, plus the long
                                            // value of the last field. Zero parts are left out of
                                            // the text.
                                            StringBuilder builder = new StringBuilder(); String[] uptimeValues = uptime.split(":"); long seconds = 0l;
                                            if (uptimeValues.length == 4) {
                                                if (getIntegerValue(uptimeValues[0]) > 0) {
                                                    builder.append(uptimeValues[0]).append(" days ");
                                                    seconds+= (convertToLongValue(uptimeValues[0]) * 3600 * 24);
                                                }
                                                if (getIntegerValue(uptimeValues[1]) > 0) {
                                                    builder.append(uptimeValues[1]).append(" hours ");
                                                    seconds+= (convertToLongValue(uptimeValues[1]) * 3600);
                                                }
                                                if (getIntegerValue(uptimeValues[2]) > 0) {
                                                    builder.append(uptimeValues[2]).append(" minutes ");
                                                    seconds+= (convertToLongValue(uptimeValues[2]) * 60);
                                                }
                                                if (convertToLongValue(uptimeValues[3]) > 0) {
                                                    builder.append(convertToLongValue(uptimeValues[3])).append(" seconds");
                                                    seconds+= convertToLongValue(uptimeValues[3]);
                                                }
                                            }
                                            // If every part is zero, or the split does not give
                                            // four parts, the builder stays empty. The raw
                                            // "Uptime" text is then kept, and no seconds value is
                                            // added.
                                            if (builder.length() > 0) {
                                                metrics.put("Uptime", builder.toString());
                                                metrics.put("Uptime (Seconds)", seconds);
                                            }
                                        } else if (uptime.matches("[0-9]+")) {

                                            // A bare number is read as hundredths of a second:
                                            // 360000 becomes 3600 seconds, and "Uptime" is
                                            // replaced by formatTime text. Zero leaves the raw
                                            // value untouched.
                                            if (getLongValue(uptime) > 0) {
                                                metrics.put("Uptime (Seconds)", convertToLongValue(getLongValue(uptime)/100));
                                                metrics.put("Uptime", formatTime(convertToLongValue(getLongValue(uptime)/100)));
                                            }
                                        } else {
                                            metrics.remove("Uptime");
                                        }
                                    }
                                    // Availability statuses arrive as numeric codes and are
                                    // replaced by text through getQueueStatus and getMemoryStatus.
                                    if (metrics.containsKey("Queue Availability Status") && metrics.get("Queue Availability Status") != null) {
                                        metrics.put("Queue Availability Status", getQueueStatus(getShortValue(metrics.get("Queue Availability Status"))));
                                    }
                                    if (metrics.containsKey("Memory Availability Status") && metrics.get("Memory Availability Status") != null) {
                                        metrics.put("Memory Availability Status", getMemoryStatus(getShortValue(metrics.get("Memory Availability Status"))));
                                    }
                                    // Table results are copied into the scalar map under display
                                    // names. Fan, temperature and service rows pass through
                                    // unchanged; power supply and RAID rows are decoded in place
                                    // first.
                                    if (outputs.containsKey("fanTable") && outputs.get("fanTable") != null) {
                                        metrics.put("Fans", outputs.get("fanTable"));
                                    }
                                    if (outputs.containsKey("powerSupplyTable") && outputs.get("powerSupplyTable") != null) {
                                        metrics.put("Power Supplies", decodePowerSupplySensors((List<HashMap<String, Object>>) outputs.get("powerSupplyTable")));
                                    }
                                    if (outputs.containsKey("temperatureTable") && outputs.get("temperatureTable") != null) {
                                        metrics.put("Temperature Sensors", outputs.get("temperatureTable"));
                                    }
                                    if (outputs.containsKey("updateTable") && outputs.get("updateTable") != null) {
                                        metrics.put("Services", outputs.get("updateTable"));
                                    }
                                    if (outputs.containsKey("raidTable") && outputs.get("raidTable") != null) {
                                        metrics.put("RAID Controllers", decodeRAIDControllerSensors((List<HashMap<String, Object>>) outputs.get("raidTable")));
                                    }
                                    // Ping statistics are merged into the same map. The method
                                    // follows "nmap-ping" as in discover, and putAll overwrites
                                    // any key the ping details share with SNMP metrics. This runs
                                    // only when scalar metrics were returned.
                                    if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                        metrics.putAll(TraceOrgNetworkUtil.getPingDetailsUsingNMap(host));
                                    } else {
                                        metrics.putAll(TraceOrgNetworkUtil.getPingDetails(host));
                                    }
                                }
                                if (outputs.containsKey("interface_oid_result") && outputs.get("interface_oid_result") != null) {
                                    // Interface results join the scalar values built above
                                    // (a new map only when there were none), as in parse().
                                    metrics = metrics == null ? new HashMap<>() : metrics;
                                    List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) outputs.get("interface_oid_result");
                                    _logger.debug(interfaces);
                                     // is64BitCounter stays 0 (32-bit handling) when the engine
                                     // reports nothing. Only the exact value 1 selects 64-bit
                                     // handling, and this is echoed as "64 Bit Counter" yes or no.
                                     short is64BitCounter = 0; HashMap<String, Object> monitorInterfacesSpeed = null;
                                    // Speed overrides for this monitor, keyed by interface name.
                                    // They win over both the polled speed and the host-wide
                                    // pattern rules.
                                    if (isMapValueNotNull(pluginContext, "monitor-interfaces-speed")) {
                                        monitorInterfacesSpeed = (HashMap<String, Object>) pluginContext.get("monitor-interfaces-speed");
                                    }
                                    if (outputs.containsKey("64-bit-counter") && outputs.get("64-bit-counter") != null) {
                                        is64BitCounter = getShortValue(outputs.get("64-bit-counter"));
                                    }
                                    metrics.put("64 Bit Counter", is64BitCounter == 1 ? "yes" : "no");
                                    // Unused ports are reported only when "monitor-unused-port" is
                                    // present and is not "no" (in any case). When it is absent or
                                    // "no", only used interfaces that are admin-up are kept.
                                    if (pluginContext.containsKey("monitor-unused-port") && pluginContext.get("monitor-unused-port") != null) {
                                        if (getStringValue((pluginContext.get("monitor-unused-port"))).equalsIgnoreCase("no")) {
                                            metrics.put("Interfaces", getInterfaceMetrics(context, interfaces,is64BitCounter,false, monitorInterfacesSpeed));
                                        } else {
                                            metrics.put("Interfaces", getInterfaceMetrics(context, interfaces,is64BitCounter,true, monitorInterfacesSpeed));
                                        }
                                    } else {
                                        metrics.put("Interfaces", getInterfaceMetrics(context, interfaces,is64BitCounter,false, monitorInterfacesSpeed));
                                    }
                                }
                            }
                            if (metrics != null && metrics.size() > 0) {
                                _logger.debug(String.format("metric details of %s : %s", host, metrics.toString()));
                            }
                        }
                    }
                } catch (Exception exception) {
                    // Failures are logged, and whatever metrics map was built so far, possibly
                    // null or partly converted, is returned.
                    _logger.error(exception);
                }
            }
        }
        return metrics;
    }

    /**
     * Code 1 is Available, 2 Shortage and 3 Full; 0, negative or any other code gives "Unknown".
     */
    private String getQueueStatus(short statusCode) {
        String status = "Unknown";
        switch (statusCode) {
            case 1:
                status = "Available";
                break;
            case 2:
                status = "Shortage";
                break;
            case 3:
                status = "Full";
                break;
        }
        return status;
    }

    /**
     * Uses the same code table as getQueueStatus, applied to the memory availability code.
     */
    private String getMemoryStatus(short statusCode) {
        String status = "Unknown";
        switch (statusCode) {
            case 1:
                status = "Available";
                break;
            case 2:
                status = "Shortage";
                break;
            case 3:
                status = "Full";
                break;
        }
        return status;
    }

    /**
     * Scalar OIDs to poll, each mapped to its metric name. collect and parse look up "Uptime
     * (Seconds)" and the two availability statuses by these exact names, so renaming them here
     * means changing those lookups too.
     */
    @SuppressWarnings({"unchecked"})
    private HashMap<String,String> getOIDDetails() {
        HashMap<String,String> result = new HashMap<>();
        result.put(".1.3.6.1.2.1.1.1.0","System Description");
        result.put(".1.3.6.1.6.3.10.2.1.3.0","Uptime (Seconds)");
        result.put(".1.3.6.1.2.1.1.5.0","System Name");
        result.put(".1.3.6.1.4.1.15497.1.1.1.14.0","Oldest Message Age");
        result.put(".1.3.6.1.4.1.15497.1.1.1.11.0","Work Queue Messages");
        result.put(".1.3.6.1.4.1.15497.1.1.1.20.0","Mail Transfer Threads");
        result.put(".1.3.6.1.4.1.15497.1.1.1.19.0","Open Files/Sockets");
        result.put(".1.3.6.1.4.1.15497.1.1.1.15.0","Outstanding DNS Requests");
        result.put(".1.3.6.1.4.1.15497.1.1.1.16.0","Pending DNS Requests");
        result.put(".1.3.6.1.4.1.15497.1.1.1.2.0","CPU Utilization (%)");
        result.put(".1.3.6.1.4.1.15497.1.1.1.3.0","Disk I/O Utilization (%)");
        result.put(".1.3.6.1.4.1.15497.1.1.1.1.0","Memory Utilization (%)");
        result.put(".1.3.6.1.4.1.15497.1.1.1.4.0","Queue Utilization (%)");
        result.put(".1.3.6.1.4.1.15497.1.1.1.5.0","Queue Availability Status");
        result.put(".1.3.6.1.4.1.15497.1.1.1.7.0","Memory Availability Status");
        return result;
    }

    /**
     * Fan table column OIDs mapped to column names. The rows come back under "fanTable" and are
     * reported unchanged as "Fans".
     */
    private HashMap<String,String> getFanTableOIDs() {
        HashMap<String,String> result = new HashMap<>();
        result.put(".1.3.6.1.4.1.15497.1.1.1.10.1.3","Fan");
        result.put("1.3.6.1.4.1.15497.1.1.1.10.1.2","Fan RPM");
        return result;
    }

    /**
     * Power supply columns. "Power Supply Status" and "Power Supply Redundancy" must match the
     * keys that decodePowerSupplySensors converts.
     */
    private HashMap<String,String> getPowerSupplyOIDs() {
        HashMap<String,String> result = new HashMap<>();
        result.put(".1.3.6.1.4.1.15497.1.1.1.8.1.2","Power Supply Status");
        result.put(".1.3.6.1.4.1.15497.1.1.1.8.1.3","Power Supply Redundancy");
        result.put(".1.3.6.1.4.1.15497.1.1.1.8.1.4","Power Supply");
        return result;
    }

    /**
     * This method is used to decode the values of power supply sensors. Such as power supply status, power supply redundancy
     * @param powerSupplySensors is list of metrics which is collected from the devices
     * @return decoded main list
     *
     * Descriptions
     * Power Supply Status (.1.3.6.1.4.1.15497.1.1.1.8.1.2)
     * 1 : notInstalled
     * 2 : healthy
     * 3 : no AC
     * 4 : fault
     * Power Supply Redundancy (.1.3.6.1.4.1.15497.1.1.1.8.1.3)
     * 1 : notInstalled
     * 2 : healthy
     *
     */
    private List<HashMap<String,Object>> decodePowerSupplySensors(List<HashMap<String,Object>> powerSupplySensors) {
        // Rows are edited in place and the same list is returned. An exception stops forEach at
        // that row, so later rows may stay undecoded, and the error is only logged.
        try {
            powerSupplySensors.forEach(powerSupplySensor -> {
                if (powerSupplySensor.containsKey("Power Supply Status") && powerSupplySensor.get("Power Supply Status") != null) {
                    powerSupplySensor.put("Power Supply Status",decodePowerSupplyStatus(getShortValue(powerSupplySensor.get("Power Supply Status"))));
                }
                if (powerSupplySensor.containsKey("Power Supply Redundancy") && powerSupplySensor.get("Power Supply Redundancy") != null) {
                    powerSupplySensor.put("Power Supply Redundancy",decodePowerRedundancy(getShortValue(powerSupplySensor.get("Power Supply Redundancy"))));
                }
            });
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return powerSupplySensors;
    }

    /**
     * Codes outside 1 to 4 give "Unknown". Case 4 is the last branch, so the missing break has no
     * effect.
     */
    private String decodePowerSupplyStatus(short statusCode) {
        String status = "Unknown";
        switch (statusCode) {
            case 1: status = "Not Installed";
                break;
            case 2 : status = "Healthy";
                break;
            case 3 : status = "No A.C.";
                break;
            case 4 : status = "Faulty";
        }
        return status;
    }

    /**
     * Only codes 1 and 2 have text; every other redundancy code gives "Unknown".
     */
    private String decodePowerRedundancy(short code) {
        String value = "Unknown";
        switch (code) {
            case 1 : value = "Not Installed";
                break;
            case 2 : value = "Healthy";
                break;
        }
        return value;
    }

    /**
     * Temperature columns, reported unchanged under "Temperature Sensors".
     */
    private  HashMap<String,String> getTemperatureTableOIDs() {
        HashMap<String,String> result = new HashMap<>();
        result.put(".1.3.6.1.4.1.15497.1.1.1.9.1.2","Temperature Sensor Value (Celsius)");
        result.put(".1.3.6.1.4.1.15497.1.1.1.9.1.3","Temperature Sensor");
        return result;
    }

    /**
     * Service update columns, reported unchanged under "Services".
     */
    private  HashMap<String,String> getServiceUpdateTableOIDs() {
        HashMap<String,String> result = new HashMap<>();
        result.put(".1.3.6.1.4.1.15497.1.1.1.13.1.2","Service");
        result.put(".1.3.6.1.4.1.15497.1.1.1.13.1.3","Service Updates");
        result.put(".1.3.6.1.4.1.15497.1.1.1.13.1.4","Service Update Failures");
        return result;
    }

    /**
     * RAID columns. Only "RAID Controller Status" is decoded later; the name and last-error
     * columns stay as the engine returned them.
     */
    private  HashMap<String,String> getRAIDTableOIDs() {
        HashMap<String,String> result = new HashMap<>();
        result.put(".1.3.6.1.4.1.15497.1.1.1.18.1.2","RAID Controller Status");
        result.put(".1.3.6.1.4.1.15497.1.1.1.18.1.3","RAID Controller");
        result.put(".1.3.6.1.4.1.15497.1.1.1.18.1.4","RAID Controller Last Error");
        return result;
    }

    /**
     * Same in-place pattern as decodePowerSupplySensors: each row's status code is replaced by
     * text, and an exception stops the loop but still returns the list.
     */
    private List<HashMap<String,Object>> decodeRAIDControllerSensors(List<HashMap<String,Object>> controllers) {
        try {
            controllers.forEach(controller -> {
                if (controller.containsKey("RAID Controller Status") && null != controller.get("RAID Controller Status")) {
                    controller.put("RAID Controller Status", decodeRAIDStatus(getShortValue(controller.get("RAID Controller Status"))));
                }
            });
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return controllers;
    }

    /**
     * 1 is Healthy, 2 Failure and 3 Rebuild; any other code gives "Unknown".
     */
    private String decodeRAIDStatus(short statusCode) {
        String status = "Unknown";
        switch (statusCode) {
            case 1:
                status = "Healthy";
                break;
            case 2:
                status = "Failure";
                break;
            case 3:
                status = "Rebuild";
                break;
        }
        return status;
    }

    /**
     * Interface columns for 32-bit mode. Here "interface-speed" is in bits per second and is
     * divided down to Mbps in getInterfaceMetrics, and the octet counters feed calculateRate.
     */
    private HashMap<String,String> getInterface32BitsOIDs() {
        HashMap<String,String> result = new HashMap<>();
        result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");
        result.put(".1.3.6.1.2.1.31.1.1.1.1","interface");
        result.put(".1.3.6.1.2.1.2.2.1.3","interface-type");
        result.put(".1.3.6.1.2.1.2.2.1.2","interface-description");
        result.put(".1.3.6.1.2.1.31.1.1.1.18","interface-alias");
        result.put(".1.3.6.1.2.1.2.2.1.5","interface-speed");
        result.put(".1.3.6.1.2.1.2.2.1.6","interface-address");
        result.put(".1.3.6.1.2.1.2.2.1.7","interface-admin-status");
        result.put(".1.3.6.1.2.1.2.2.1.8","interface-operational-status");
        result.put(".1.3.6.1.2.1.2.2.1.10","received-octets");
        result.put(".1.3.6.1.2.1.2.2.1.11","interface-in-packets");
        result.put(".1.3.6.1.2.1.2.2.1.13","received-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.14","received-error-packets");
        result.put(".1.3.6.1.2.1.2.2.1.16","sent-octets");
        result.put(".1.3.6.1.2.1.2.2.1.17","interface-out-packets");
        result.put(".1.3.6.1.2.1.2.2.1.19","sent-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.20","sent-error-packets");
        result.put(".1.3.6.1.2.1.2.2.1.9","interface-last-change");
        return result;
    }

    /**
     * Same column names as the 32-bit set, with different OIDs for speed, octet and packet
     * counters. In this mode the speed is used as Mbps without conversion, and counters go to the
     * 64-bit rate helpers. Both maps must keep identical names, because getInterfaceMetrics reads
     * a single set of keys.
     */
    private HashMap<String,String> getInterface64BitsOIDs() {
        HashMap<String,String> result = new HashMap<>();
        result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");
        result.put(".1.3.6.1.2.1.31.1.1.1.1","interface");
        result.put(".1.3.6.1.2.1.2.2.1.3","interface-type");
        result.put(".1.3.6.1.2.1.2.2.1.2","interface-description");
        result.put(".1.3.6.1.2.1.31.1.1.1.18","interface-alias");
        result.put(".1.3.6.1.2.1.31.1.1.1.15","interface-speed");
        result.put(".1.3.6.1.2.1.2.2.1.6","interface-address");
        result.put(".1.3.6.1.2.1.2.2.1.7","interface-admin-status");
        result.put(".1.3.6.1.2.1.2.2.1.8","interface-operational-status");
        result.put(".1.3.6.1.2.1.31.1.1.1.6","received-octets");
        result.put(".1.3.6.1.2.1.31.1.1.1.7","interface-in-packets");
        result.put(".1.3.6.1.2.1.2.2.1.13","received-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.14","received-error-packets");
        result.put(".1.3.6.1.2.1.31.1.1.1.10","sent-octets");
        result.put(".1.3.6.1.2.1.31.1.1.1.11","interface-out-packets");
        result.put(".1.3.6.1.2.1.2.2.1.19","sent-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.20","sent-error-packets");
        result.put(".1.3.6.1.2.1.2.2.1.9","interface-last-change");
        return result;
    }

    /**
     * Turns raw interface rows into report rows. For each row it picks a display name, decodes
     * statuses and last-change time, settles the speed in Mbps, derives IN/OUT rates and
     * utilization from the rate helpers, and sums errors and discards into a loss percentage. A
     * row is kept only if it passes the validity checks and either unused ports are wanted or it
     * has traffic and admin status "up". Each row has its own try, so one bad row is logged and
     * skipped.
     */
    @SuppressWarnings({"unchecked"})
    private static List<HashMap<String,Object>> getInterfaceMetrics(HashMap<String, Object> context, List<HashMap<String,Object>> interfaces,short is64BitCounter,boolean monitorUnusedPort, HashMap<String, Object> monitorInterfacesSpeed) {
        List<HashMap<String,Object>> rows = new ArrayList<>();
        try {
            // Pattern-to-speed rules for this host, built once per call and shared by all rows.
            HashMap<String, Object> interfaceSpeedContext = getInterfaceSpeedContext(context);
            // One-element arrays let the forEach lambda change these flags. Both are reset at the
            // start of each row.
            boolean[] isInterfaceValid = new boolean[]{Boolean.TRUE};
            boolean[] isUnusedInterface = new boolean[]{Boolean.FALSE};
            if (interfaces != null && interfaces.size() > 0) {
                interfaces.forEach(tableRow -> {
                    try {
                        isInterfaceValid[0] = Boolean.TRUE;
                        isUnusedInterface[0] = Boolean.FALSE;
                        // A fresh output map per row: the raw engine row is only read, never
                        // changed.
                        HashMap<String, Object> row = new HashMap<>();
                        String interfaceName = null, interfaceIndex = null;
                        // The name is taken from "interface", else the description, else
                        // "interface-index-<index>". A row with none of the three is skipped
                        // entirely.
                        if (tableRow.get("interface") != null) {
                            interfaceName = tableRow.get("interface").toString();
                            if (tableRow.get("interface-description") != null) {
                                row.put("Interface Description", tableRow.get("interface-description"));
                            }
                        } else if (tableRow.get("interface-description") != null) {
                            interfaceName = tableRow.get("interface-description").toString();
                            row.put("Interface Description", tableRow.get("interface-description"));
                        } else if (tableRow.get("interface-index") != null) {
                            interfaceName = "interface-index-" + tableRow.get("interface-index").toString();
                        }
                        if (interfaceName != null) {
                            // Double quotes are stripped from name and alias so quoted engine
                            // values appear unquoted. The speed override lookup below uses the
                            // unstripped name.
                            row.put("Interface", interfaceName.replace("\"", ""));
                            if (tableRow.get("interface-index") != null) {
                                interfaceIndex = getStringValue(tableRow.get("interface-index"));
                                row.put("Interface Index", tableRow.get("interface-index"));
                                // Creates this interface's utilization slot on first sight.
                                // putIfAbsent keeps the values already stored from earlier polls.
                                monitor_utilization.putIfAbsent(getStringValue(context.get("monitor_id")) + "_" + interfaceIndex, new HashMap<>());
                            }
                            if (tableRow.get("interface-alias") != null) {
                                row.put("Interface Alias", tableRow.get("interface-alias").toString().replace("\"", ""));
                            }
                            if (tableRow.get("interface-type") != null) {
                                row.put("Interface Type", tableRow.get("interface-type"));
                            }
                            if (tableRow.get("interface-ip-address") != null) {
                                row.put("Interface IP Address", tableRow.get("interface-ip-address"));
                            }
                            if (tableRow.get("interface-last-change") != null) {
                                StringBuilder lastChangeTime = new StringBuilder();
                                // Last-change text in "d:h:m:s" form is spelled out with zero
                                // parts omitted, so "2:5:0:30" becomes "2 days 5 hours 30
                                // seconds". Any other shape, or all zeros, keeps the raw value.
                                String[] interfaceLastChangeValues = getStringValue(tableRow.get("interface-last-change")).split(":");
                                if (interfaceLastChangeValues.length == 4) {
                                    if (getIntegerValue(interfaceLastChangeValues[0]) > 0) {
                                        lastChangeTime.append(interfaceLastChangeValues[0]).append(" days ");
                                    }
                                    if (getIntegerValue(interfaceLastChangeValues[1]) > 0) {
                                        lastChangeTime.append(interfaceLastChangeValues[1]).append(" hours ");
                                    }
                                    if (getIntegerValue(interfaceLastChangeValues[2]) > 0) {
                                        lastChangeTime.append(interfaceLastChangeValues[2]).append(" minutes ");
                                    }
                                    if (convertToLongValue(interfaceLastChangeValues[3]) > 0) {
                                        lastChangeTime.append(convertToLongValue(interfaceLastChangeValues[3])).append(" seconds");
                                    }
                                }
                                if (lastChangeTime.length() > 0) {
                                    row.put("Interface Last Change", lastChangeTime.toString());
                                } else {
                                    row.put("Interface Last Change", tableRow.get("interface-last-change"));
                                }
                            }
                            if (tableRow.get("interface-admin-status") != null) {
                                // A numeric admin status is decoded (1 up, 2 down, any other
                                // number "testing"); non-numeric text is kept as delivered.
                                String adminStatus = getStringValue(tableRow.get("interface-admin-status")).trim();
                                if (adminStatus.matches("[0-9]+")) {
                                    row.put("Interface Admin Status", getInterfaceAdminStatus(getShortValue(adminStatus)));
                                } else {
                                    row.put("Interface Admin Status", adminStatus);
                                }
                            }
                            if (tableRow.get("interface-operational-status") != null) {
                                // Operational codes 1 to 6 are decoded and others give "unknown".
                                // A "down" result marks the interface unused for now, but positive
                                // traffic counters below can clear that mark.
                                String operationalStatus = getStringValue(tableRow.get("interface-operational-status")).trim();
                                if (operationalStatus.matches("[0-9]+")) {
                                    row.put("Interface Operational Status", getInterfaceOperationalStatus(getShortValue(operationalStatus)));
                                } else {
                                    row.put("Interface Operational Status", operationalStatus);
                                }
                                if (getStringValue(row.get("Interface Operational Status")).equalsIgnoreCase("down")) {
                                    isUnusedInterface[0] = Boolean.TRUE;
                                }
                            }
                            if (tableRow.get("interface-address") != null) {
                                row.put("Interface Address", tableRow.get("interface-address"));
                                // Each interface address is also registered against every monitor
                                // sharing the device IP through updateMACAddress, once per
                                // interface on every poll.
                                updateMACAddress(tableRow.get("interface-address").toString(), context);
                            }
                            if (tableRow.get("interface-speed") != null) {
                                long value;
                                // In 64-bit mode the speed is taken as already in Mbps. Otherwise
                                // bits per second are integer-divided: 1,000,000,000 becomes 1000,
                                // while anything under 1,000,000 becomes 0 and no speed is
                                // recorded.
                                if (is64BitCounter == 1) {
                                    value = getLongValue(tableRow.get("interface-speed"));
                                } else {
                                    value = getLongValue(tableRow.get("interface-speed")) / (1000 * 1000); // bps to Mbps
                                }
                                // A zero or negative speed leaves "Interface Speed (Mbps)" unset,
                                // which in turn skips every utilization figure below.
                                if (value > 0) {
                                    row.put("Interface Speed (Mbps)", value);
                                    // Speed precedence: a per-monitor override for the exact
                                    // interface name wins outright. Otherwise host rules are tried
                                    // against name, then index, then description, then alias,
                                    // stopping at the first that changes the speed. A rule whose
                                    // speed equals the polled one looks like no match and falls
                                    // through.
                                    if (monitorInterfacesSpeed != null && monitorInterfacesSpeed.containsKey(interfaceName) && monitorInterfacesSpeed.get(interfaceName) != null) {
                                        row.put("Interface Speed (Mbps)", monitorInterfacesSpeed.get(interfaceName));
                                    } else {
                                        if (interfaceSpeedContext != null && interfaceSpeedContext.size() > 0) {
                                            long calculatedValue = getInterfaceSpeed(interfaceName, value, interfaceSpeedContext);
                                            if (calculatedValue != value) {
                                                row.put("Interface Speed (Mbps)", calculatedValue);
                                            } else {
                                                calculatedValue = getInterfaceSpeed(getStringValue(row.get("Interface Index")), value, interfaceSpeedContext);
                                                if (calculatedValue != value) {
                                                    row.put("Interface Speed (Mbps)", calculatedValue);
                                                } else if (row.containsKey("Interface Description")) {
                                                    calculatedValue = getInterfaceSpeed(getStringValue(row.get("Interface Description")), value, interfaceSpeedContext);
                                                    if (calculatedValue != value) {
                                                        row.put("Interface Speed (Mbps)", calculatedValue);
                                                    } else if (row.containsKey("Interface Alias")) {
                                                        calculatedValue = getInterfaceSpeed(getStringValue(row.get("Interface Alias")), value, interfaceSpeedContext);
                                                        if (calculatedValue != value) {
                                                            row.put("Interface Speed (Mbps)", calculatedValue);
                                                        }
                                                    }
                                                } else if (row.containsKey("Interface Alias")) {
                                                    calculatedValue = getInterfaceSpeed(getStringValue(row.get("Interface Alias")), value, interfaceSpeedContext);
                                                    if (calculatedValue != value) {
                                                        row.put("Interface Speed (Mbps)", calculatedValue);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Rates are computed only when both octet counters are present and
                            // positive. Otherwise the interface is marked unused, and every
                            // traffic, utilization and packet metric is set to 0 by
                            // initInterfaceMetrics.
                            if (tableRow.get("sent-octets") != null && tableRow.get("received-octets") != null) {
                                HashMap<String,Long> interfacePreviousUtilization = new HashMap<>();
                                if (getLongValue(tableRow.get("sent-octets")) > 0 && getLongValue(tableRow.get("received-octets")) > 0) {
                                    // Positive counters in both directions override an
                                    // operationally "down" status, so such an interface still
                                    // counts as used.
                                    isUnusedInterface[0] = Boolean.FALSE;
                                    long calculatedValue = 0l; long interfaceUtilization;
                                    long uptime = -1l; // -1 when no uptime is known for the monitor
                                    // Looked up with getIntegerValue of monitor_id, the same key
                                    // parse uses when storing the uptime. This value reaches only
                                    // calculateRate in 32-bit mode.
                                    if (monitor_uptimes.containsKey(getIntegerValue(context.get("monitor_id")))) {
                                        uptime = getLongValue(monitor_uptimes.get(getIntegerValue(context.get("monitor_id"))));
                                    }
                                    if (tableRow.get("received-octets") != null) {
                                        calculatedValue = getLongValue(tableRow.get("received-octets"));
                                        long value = calculatedValue; long calculatedByteValue;
                                        if (is64BitCounter == 1) {
                                            // Rate keys combine monitor id, counter name and
                                            // interface index, so each interface, direction and
                                            // measure (octets versus bytes) has its own key in the
                                            // helpers.
                                            calculatedValue = TraceOrgRedisClientUtil.calculate64BitCounterRate(context.get("monitor_id") + "_received-octets_" + interfaceIndex, calculatedValue);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculate64BitCounterByteRate(context.get("monitor_id") + "_received-bytes_" + interfaceIndex, value);
                                        } else {
                                            calculatedValue = TraceOrgRedisClientUtil.calculateRate(context.get("monitor_id") + "_received-octets_" + interfaceIndex, calculatedValue, uptime);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculateByteRate(context.get("monitor_id") + "_received-bytes_" + interfaceIndex, value);
                                        }
                                        // The rate helper's result is multiplied by 8 and reported
                                        // in bps. On a 100 Mbps link (100,000,000 bps), 1,250,000
                                        // × 8 = 10,000,000 bps gives 10 % IN utilization by
                                        // integer division.
                                        if (calculatedValue > 0) {
                                            row.put("Interface IN Traffic (bps)", calculatedValue * 8);
                                            // Volume is the raw counter reading from the row, not
                                            // a difference between polls.
                                            row.put("Interface IN Traffic Volume (Bytes)", convertToLongValue(value));
                                            if (row.containsKey("Interface Speed (Mbps)") && row.get("Interface Speed (Mbps)") != null) {
                                                value = getLongValue(row.get("Interface Speed (Mbps)"));
                                                value = (value * 1000 * 1000);
                                                interfaceUtilization = convertToLongValue(convertToLongValue(row.get("Interface IN Traffic (bps)")) * 100 / value);
                                                row.put("Interface IN Utilization (%)", interfaceUtilization);
                                                interfacePreviousUtilization.put("Interface IN Utilization (%)", interfaceUtilization);
                                            }
                                        }
                                        // The byte rate is reported on its own, only when
                                        // positive, and does not depend on the octet rate.
                                        if (calculatedByteValue > 0) {
                                            row.put("Interface IN Traffic (Bytes)", calculatedByteValue);
                                        }
                                    }
                                    if (tableRow.get("sent-octets") != null) {
                                        // The OUT side mirrors IN and also produces the combined
                                        // volume and traffic figures from the IN values already in
                                        // the row.
                                        calculatedValue = getLongValue(tableRow.get("sent-octets"));
                                        long value = calculatedValue; long calculatedByteValue;
                                        if (is64BitCounter == 1) {
                                            calculatedValue = TraceOrgRedisClientUtil.calculate64BitCounterRate(context.get("monitor_id") + "_sent-octets_" + interfaceIndex, calculatedValue);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculate64BitCounterByteRate(context.get("monitor_id") + "_sent-bytes_" + interfaceIndex, value);
                                        } else {
                                            calculatedValue = TraceOrgRedisClientUtil.calculateRate(context.get("monitor_id") + "_sent-octets_" + interfaceIndex, calculatedValue, uptime);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculateByteRate(context.get("monitor_id") + "_sent-bytes_" + interfaceIndex, value);
                                        }
                                        if (calculatedValue > 0) {
                                            row.put("Interface OUT Traffic (bps)", calculatedValue * 8);
                                            row.put("Interface OUT Traffic Volume (Bytes)", convertToLongValue(value));
                                            // Total volume is the IN volume in the row plus the
                                            // raw OUT counter. Total bps is IN bps plus OUT bps.
                                            row.put("Interface Traffic Volume (Bytes)", convertToLongValue(row.get("Interface IN Traffic Volume (Bytes)")) + convertToLongValue(value));
                                            row.put("Interface Traffic (bps)", convertToLongValue(row.get("Interface IN Traffic (bps)")) + convertToLongValue(row.get("Interface OUT Traffic (bps)")));
                                            if (row.containsKey("Interface Speed (Mbps)") && row.get("Interface Speed (Mbps)") != null) {
                                                value = getLongValue(row.get("Interface Speed (Mbps)"));
                                                value = (value * 1000 * 1000);
                                                interfaceUtilization = convertToLongValue(convertToLongValue(row.get("Interface OUT Traffic (bps)")) * 100 / value);
                                                row.put("Interface OUT Utilization (%)", interfaceUtilization);
                                                interfacePreviousUtilization.put("Interface OUT Utilization (%)", interfaceUtilization);
                                                // While calculating the interface utilization, In & Out Utilization are considered.
                                                interfaceUtilization = convertToLongValue((convertToLongValue(row.get("Interface IN Utilization (%)")) + convertToLongValue(row.get("Interface OUT Utilization (%)"))) / 2);
                                                // Overall utilization is the integer average of IN
                                                // and OUT, so 10 % and 30 % give 20 %. Above 100 %
                                                // the row is marked invalid and is not reported.
                                                if (interfaceUtilization > 100) {
                                                    isInterfaceValid[0] = false;
                                                }
                                                row.put("Interface Utilization (%)", interfaceUtilization);
                                                interfacePreviousUtilization.put("Interface Utilization (%)",interfaceUtilization);
                                                // The new percentages are merged into this
                                                // interface's monitor_utilization entry before the
                                                // over-100 check. On that path the row is then
                                                // overwritten from the entry.
                                                monitor_utilization.get(getStringValue(context.get("monitor_id")) + "_" + interfaceIndex).putAll(interfacePreviousUtilization);
                                                if (interfaceUtilization > 100) {
                                                    row.putAll(monitor_utilization.get(getStringValue(context.get("monitor_id")) + "_" + interfaceIndex));
                                                }
                                                // Second check: total IN+OUT bps must not exceed the
                                                // link speed in bps. For example, 150,000,000 bps on
                                                // a 100 Mbps link marks the row invalid.
                                                if (value < (convertToLongValue(row.get("Interface Traffic (bps)")))) {
                                                    isInterfaceValid[0] = false;
                                                }
                                            }
                                        }
                                        if (calculatedByteValue > 0) {
                                            row.put("Interface OUT Traffic (Bytes)", calculatedByteValue);
                                        }
                                        // The combined byte rate is written only when the IN byte
                                        // rate exists; the OUT rate alone is not summed.
                                        if (row.containsKey("Interface IN Traffic (Bytes)")) {
                                            row.put("Interface Traffic (Bytes)", convertToLongValue(convertToLongValue(row.get("Interface IN Traffic (Bytes)")) + calculatedByteValue));
                                        }
                                    }
                                    // Discards and errors are each summed across both directions.
                                    // Their total is left in calculatedValue as the numerator of
                                    // the packet loss percentage.
                                    if (tableRow.get("received-error-packets") != null && tableRow.get("sent-discard-packets") != null && tableRow.get("sent-error-packets") != null && tableRow.get("received-discard-packets") != null) {
                                        long value = getLongValue(tableRow.get("sent-discard-packets")) + getLongValue(tableRow.get("received-discard-packets"));
                                        row.put("Interface Packet Discards", value);
                                        calculatedValue = value;
                                        value = getLongValue(tableRow.get("sent-error-packets")) + getLongValue(tableRow.get("received-error-packets"));
                                        row.put("Interface Packet Errors", value);
                                        calculatedValue += value;
                                    }
                                    if (tableRow.get("interface-out-packets") != null && (tableRow.get("interface-in-packets") != null)) {
                                        row.put("Interface OUT Packets", convertToLongValue(tableRow.get("interface-out-packets")));
                                        row.put("Interface IN Packets", convertToLongValue(tableRow.get("interface-in-packets")));
                                        long value = getLongValue(tableRow.get("interface-out-packets"));
                                        value += getLongValue(tableRow.get("interface-in-packets"));
                                        row.put("Interface Packets", value);
                                        // Loss is (discards + errors) × 100 / (in + out packets)
                                        // by integer division: 5 over 1000 packets gives 0, and 25
                                        // gives 2. The value > 0 guard avoids division by zero.
                                        // These are raw counter totals, not per-poll deltas.
                                        if (value > 0) {
                                            row.put("Interface Packet Lost (%)", convertToLongValue((calculatedValue * 100) / value));
                                        }
                                    }
                                } else {
                                    // Counters are present but zero (or less) in either direction,
                                    // so the interface is treated as unused and zero-filled.
                                    isUnusedInterface[0] = Boolean.TRUE;
                                    initInterfaceMetrics(row);
                                }
                            } else {
                                isUnusedInterface[0] = Boolean.TRUE;
                               initInterfaceMetrics(row);
                            }
                            // Invalid rows (utilization over 100 % or traffic above link speed)
                            // are never reported, even when unused ports are monitored.
                            if (isInterfaceValid[0]) {
                                if (monitorUnusedPort) { // here we are sending all the interfaces which includes the up & down status interfaces.
                                    rows.add(row);
                                } else if (!isUnusedInterface[0] && (row.containsKey("Interface Admin Status") && row.get("Interface Admin Status") != null && getStringValue(row.get("Interface Admin Status")).equalsIgnoreCase("up"))) { // here we are sending the used interfaces with Admin status up only.
                                    rows.add(row);
                                }
                            }
                        }
                    } catch (Exception exception1) {
                        _logger.error(exception1);
                    }
                });
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return rows;
    }

    /**
     * Anything other than 1 or 2, including 0 or 3, reads as "testing".
     */
    private static String getInterfaceAdminStatus(short status) {
        return status == 1 ? "up" : (status == 2) ? "down" : "testing";
    }

    /**
     * Codes outside 1 to 6 fall back to "unknown", the same text code 4 produces.
     */
    private static String getInterfaceOperationalStatus(short status) {
        String result = "unknown";
        switch (status) {
            case 1:
                result = "up";
                break;
            case 2:
                result = "down";
                break;
            case 3:
                result = "testing";
                break;
            case 4:
                result = "unknown";
                break;
            case 5:
                result = "dormant";
                break;
            case 6:
                result = "notPresent";
                break;
        }
        return result;
    }

    /**
     * Builds the credential map the engine uses from plugin-context. It is empty only when
     * "version" is missing or null, and an unrecognized version name makes the enum valueOf call
     * throw. For v3, security levels 1, 2 and 3 copy more user and key fields at each step, and
     * any other level yields only the version. A non-v3 version becomes v1 unless it is exactly
     * v2c, and carries only the community.
     */
    @SuppressWarnings({"unchecked"})
    public static HashMap<String, Object> getSNMPCredentials(HashMap<String, Object> pluginContext) {
        HashMap<String, Object> credentials = new HashMap<>();
        if (pluginContext.containsKey("version") && pluginContext.get("version") != null) {
            if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v3) {
                credentials.put("version", TraceOrgSDKConstants.Version.v3);
                // Level 1 copies only the user name. Level 2 adds security name, auth protocol and
                // auth password. Level 3 also adds private password and privacy protocol. Each
                // field is copied only when present and non-null.
                if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && getIntegerValue(pluginContext.get("security-level")) == 1) {
                    credentials.put("security-level", 1);
                    if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
                        credentials.put("user-name", pluginContext.get("user-name"));
                    }
                } else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && getIntegerValue(pluginContext.get("security-level")) == 2) {
                    credentials.put("security-level",2);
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
                } else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && getIntegerValue(pluginContext.get("security-level")) == 3) {
                    credentials.put("security-level",3);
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
                credentials.put("version", TraceOrgSDKConstants.Version.v1);
                // v1 is written first and replaced only for v2c, so every other non-v3 name falls
                // back to v1.
                if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v2c) {
                    credentials.put("version", TraceOrgSDKConstants.Version.v2c);
                }
                // A missing community still leaves a non-empty map because the version is set, so
                // discover and collect go ahead and call the engine.
                if (pluginContext.containsKey("community") && pluginContext.get("community") != null) {
                    credentials.put("community", pluginContext.get("community"));
                }
            }
        }
        return credentials;
    }

    /**
     * No resources to release. The static maps are left untouched, so stored uptimes and
     * utilization outlive the instance.
     */
    public void destroy(HashMap<String, Object> context) {
    }

    /**
     * Merges this host's speed rules from the context's "interface-speed": a list of maps from
     * host name to lists of pattern-to-speed maps. Hosts must match the key exactly, and later
     * maps replace earlier ones with the same pattern. Any error, such as a value of another
     * shape, is logged and leaves an empty or partial map; an empty map turns off pattern lookups
     * in getInterfaceMetrics.
     */
    @SuppressWarnings({"unchecked"})
    private static HashMap<String,Object> getInterfaceSpeedContext(HashMap<String,Object> context) {
        HashMap<String,Object> result = new HashMap<>();
        try {
            if (context != null) {
                HashMap<String, Object> pluginContext = getMapValue(context.get("plugin-context"));
                if (pluginContext != null) {
                    String host = getStringValue(pluginContext.get("host"));
                    if (host != null && context.get("interface-speed") != null && !getStringValue(context.get("interface-speed")).equalsIgnoreCase("")) {
                        List<HashMap<String, List<HashMap<String, Object>>>> deviceSpeedContexts = (List<HashMap<String, List<HashMap<String, Object>>>>) context.get("interface-speed");
                        if (deviceSpeedContexts.size() > 0) {
                            deviceSpeedContexts.forEach(speedContext -> {
                                if (speedContext.containsKey(host) && speedContext.get(host) != null) {
                                    List<HashMap<String, Object>> speeds = speedContext.get(host);
                                    if (speeds != null && speeds.size() > 0) {
                                        // putAll merges in list order, so the last map to name a
                                        // pattern decides its speed.
                                        speeds.forEach(result::putAll);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return result;
    }

    /**
     * Applies speed rules whose keys may carry "*" at the start, the end or both, all matched
     * ignoring case. "*0/1" matches names ending in "0/1", "eth*" names starting with "eth",
     * "*eth*" names containing "eth", and plain keys need an exact match. Every key is tested and
     * the last match in the HashMap's unspecified iteration order wins. With no match the polled
     * speed comes back unchanged, which callers treat as a miss.
     */
    @SuppressWarnings({"unchecked"})
    private static long getInterfaceSpeed(String value,long speed,HashMap<String,Object> interfaceSpeedContext) {
        // A one-element array lets the lambda write the result.
        final long[] result = new long[]{speed};
        interfaceSpeedContext.keySet().forEach(key -> {
            if (key.startsWith("*") && !key.endsWith("*")) {
                if (value.toLowerCase().endsWith(key.toLowerCase().substring(1))) {
                    result[0] = getLongValue(interfaceSpeedContext.get(key));
                }
            } else if (!key.startsWith("*") && key.endsWith("*")) {
                if (value.toLowerCase().startsWith(key.toLowerCase().substring(0, key.length() - 1))) {
                    result[0] = getLongValue(interfaceSpeedContext.get(key));
                }
            } else if (key.startsWith("*") && key.endsWith("*")) {
                if (value.toLowerCase().contains(key.toLowerCase().substring(1, key.length() - 1))) {
                    result[0] = getLongValue(interfaceSpeedContext.get(key));
                }
            } else {
                if (!key.startsWith("*") && !key.endsWith("*")) {
                    if (value.equalsIgnoreCase(key)) {
                        result[0] = getLongValue(interfaceSpeedContext.get(key));
                    }
                }
            }
        });
        return result[0];
    }

    /**
     * Zero-fills every traffic, utilization and packet key so idle or unused interfaces report the
     * same columns as active ones. Name, status and speed keys already in the row are left as they
     * are.
     */
    private static void initInterfaceMetrics(HashMap<String,Object> interfaceMetrics) {
        interfaceMetrics.put("Interface Packet Lost (%)",0);
        interfaceMetrics.put("Interface Packets",0);
        interfaceMetrics.put("Interface OUT Packets",0);
        interfaceMetrics.put("Interface IN Packets",0);
        interfaceMetrics.put("Interface Packet Errors",0);
        interfaceMetrics.put("Interface Packet Discards",0);

        interfaceMetrics.put("Interface Utilization (%)",0);
        interfaceMetrics.put("Interface OUT Utilization (%)",0);
        interfaceMetrics.put("Interface IN Utilization (%)",0);

        interfaceMetrics.put("Interface Traffic (bps)",0);
        interfaceMetrics.put("Interface Traffic Volume (Bytes)",0);

        interfaceMetrics.put("Interface OUT Traffic Volume (Bytes)",0);
        interfaceMetrics.put("Interface OUT Traffic (bps)",0);

        interfaceMetrics.put("Interface IN Traffic Volume (Bytes)",0);
        interfaceMetrics.put("Interface IN Traffic (bps)",0);

        interfaceMetrics.put("Interface IN Traffic (Bytes)",0);
        interfaceMetrics.put("Interface OUT Traffic (Bytes)",0);
        interfaceMetrics.put("Interface Traffic (Bytes)",0);
    }

    /**
     * Looks up all monitor ids registered for the device IP and writes one entry mapping this MAC
     * address to their comma-joined list; monitors 3 and 7 give "3,7", in HashSet order. Nothing
     * is written when the IP is missing or no monitors come back, and failures are only logged.
     */
    @SuppressWarnings({"unchecked"})
    private static void updateMACAddress(String macAddress,HashMap<String, Object> context) {
        StringBuilder monitorBuilder = new StringBuilder();
        try {
            String ipAddress = getDeviceIPAddress(context);
            if (ipAddress != null && ipAddress.length() > 0) {
                TraceOrgRedisClient redisClient = TraceOrgRedisClientUtil.getRedisClient();
                HashSet<Integer> monitors = redisClient.getMonitors(ipAddress);
                if (monitors != null) {
                    monitors.forEach(monitor -> monitorBuilder.append(monitor).append(","));
                }
                if (monitorBuilder.length() > 0) {
                    HashMap<String, String> result = new HashMap<>();
                    // Removes the trailing comma left by the join loop; the length check above
                    // ensures there is one.
                    monitorBuilder.deleteCharAt(monitorBuilder.length() - 1);
                    result.put(macAddress, monitorBuilder.toString());
                    redisClient.updateMACAddresses(result);
                    _logger.debug(String.format("mac updated for %s ",monitorBuilder.toString()));
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
    }

    /**
     * Reads "ip" from plugin-context, not "host". It returns null when the key is absent or when
     * plugin-context is not a HashMap, in which case the cast fails and is logged.
     */
    @SuppressWarnings({"unchecked"})
    private static String getDeviceIPAddress(HashMap<String,Object> context) {
        String result = null;
        try {
            if (context != null && context.size() > 0 && context.containsKey("plugin-context")) {
                HashMap<String,Object> pluginContext = (HashMap<String,Object>) context.get("plugin-context");
                if (pluginContext != null && pluginContext.containsKey("ip")) {
                    result = getStringValue(pluginContext.get("ip"));
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return result;
    }

    /**
     * Post-processes a result collected earlier, passed in the context's "result" key. It applies
     * the same uptime, status, table and interface handling as collect, but without calling the
     * engine or pinging. Unlike collect, it stores the normalized uptime in monitor_uptimes before
     * interfaces are handled, so this poll's 32-bit rates get the current uptime. An exception is
     * logged, and the partly built map, or null, is returned.
     */
    @SuppressWarnings({"unchecked"})
    public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
        HashMap<String,Object> metrics = null;
        if (context != null) {
            HashMap<String,Object> pluginContext = getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                try {
                    // Needs host, port and a non-null "result". The port is only checked for
                    // presence here, never read.
                    if (pluginContext.get("host") != null && pluginContext.get("port") != null && context.containsKey("result") && context.get("result") != null) {
                        String host = getStringValue(pluginContext.get("host"));
                        HashMap<String, Object> outputs = (HashMap<String, Object>)context.get("result");
                        if (outputs != null && outputs.size() > 0 && !outputs.containsKey("error-code")) { // error code is the key when encounters an error
                            // As in collect, the scalar map inside the result is edited in place
                            // and becomes the returned value.
                            if ((outputs.containsKey("scalar_metrics"))) {
                                metrics = (HashMap<String, Object>) outputs.get("scalar_metrics");
                            }
                            if (metrics != null && metrics.size() > 0) {
                                // Uptime is handled exactly as in collect: digits from "Uptime
                                // (Seconds)" first, then the four-part colon form or hundredths of
                                // a second from "Uptime", otherwise the key is removed.
                                if (metrics.containsKey("Uptime (Seconds)") && metrics.get("Uptime (Seconds)") != null) {
                                    String uptime = getStringValue(metrics.get("Uptime (Seconds)")).replace("seconds", "").trim();
                                    if (uptime.matches("^[0-9]+$")) {
                                        metrics.put("Uptime", formatTime(getLongValue(uptime)));
                                        metrics.put("Uptime (Seconds)", convertToLongValue(uptime));
                                    } else {
                                        metrics.remove("Uptime (Seconds)");
                                    }
                                } else if (metrics.containsKey("Uptime") && metrics.get("Uptime") != null && metrics.get("Uptime").toString().length() > 0) {
                                    String uptime = getStringValue(metrics.get("Uptime")).replace("seconds","").trim();
                                    if (uptime.matches("\\d+:\\d+\\d+\\d+.\\d+") || (uptime.matches("\\d+:\\d+:\\d+:\\d+.\\d+"))) {
                                        StringBuilder builder = new StringBuilder(); String[] uptimeValues = uptime.split(":"); long seconds = 0l;
                                        if (uptimeValues.length == 4) {
                                            if (getIntegerValue(uptimeValues[0]) > 0) {
                                                builder.append(uptimeValues[0]).append(" days ");
                                                seconds+= (convertToLongValue(uptimeValues[0]) * 3600 * 24);
                                            }
                                            if (getIntegerValue(uptimeValues[1]) > 0) {
                                                builder.append(uptimeValues[1]).append(" hours ");
                                                seconds+= (convertToLongValue(uptimeValues[1]) * 3600);
                                            }
                                            if (getIntegerValue(uptimeValues[2]) > 0) {
                                                builder.append(uptimeValues[2]).append(" minutes ");
                                                seconds+= (convertToLongValue(uptimeValues[2]) * 60);
                                            }
                                            if (convertToLongValue(uptimeValues[3]) > 0) {
                                                builder.append(convertToLongValue(uptimeValues[3])).append(" seconds");
                                                seconds+= convertToLongValue(uptimeValues[3]);
                                            }
                                        }
                                        if (builder.length() > 0) {
                                            metrics.put("Uptime", builder.toString());
                                            metrics.put("Uptime (Seconds)", seconds);
                                        }
                                    } else if (uptime.matches("[0-9]+")) {
                                        if (getLongValue(uptime) > 0) {
                                            metrics.put("Uptime (Seconds)", convertToLongValue(getLongValue(uptime)/100));
                                            metrics.put("Uptime", formatTime(convertToLongValue(getLongValue(uptime)/100)));
                                        }
                                    } else {
                                        metrics.remove("Uptime");
                                    }
                                }
                                // Availability codes are decoded to Available, Shortage, Full or
                                // Unknown, as in collect.
                                if (metrics.containsKey("Queue Availability Status") && metrics.get("Queue Availability Status") != null) {
                                    metrics.put("Queue Availability Status", getQueueStatus(getShortValue(metrics.get("Queue Availability Status"))));
                                }
                                if (metrics.containsKey("Memory Availability Status") && metrics.get("Memory Availability Status") != null) {
                                    metrics.put("Memory Availability Status", getMemoryStatus(getShortValue(metrics.get("Memory Availability Status"))));
                                }
                                // Tables are attached under the same display names as in collect;
                                // power supply and RAID rows are decoded in place.
                                if (outputs.containsKey("fanTable") && outputs.get("fanTable") != null) {
                                    metrics.put("Fans", outputs.get("fanTable"));
                                }
                                if (outputs.containsKey("powerSupplyTable") && outputs.get("powerSupplyTable") != null) {
                                    metrics.put("Power Supplies", decodePowerSupplySensors((List<HashMap<String, Object>>) outputs.get("powerSupplyTable")));
                                }
                                if (outputs.containsKey("temperatureTable") && outputs.get("temperatureTable") != null) {
                                    metrics.put("Temperature Sensors", outputs.get("temperatureTable"));
                                }
                                if (outputs.containsKey("updateTable") && outputs.get("updateTable") != null) {
                                    metrics.put("Services", outputs.get("updateTable"));
                                }
                                if (outputs.containsKey("raidTable") && outputs.get("raidTable") != null) {
                                    metrics.put("RAID Controllers", decodeRAIDControllerSensors((List<HashMap<String, Object>>) outputs.get("raidTable")));
                                }
                                if (metrics.containsKey("Uptime (Seconds)")) { // for monitoring interface utilization, we have to update the uptime in Map.
                                    // Written only when normalization left the key in place. If
                                    // the uptime text was rejected, the previously stored value
                                    // stays. The key is getIntegerValue of monitor_id, which
                                    // getInterfaceMetrics reads back.
                                    monitor_uptimes.put(getIntegerValue(context.get("monitor_id")), getLongValue(metrics.get("Uptime (Seconds)")));
                                }
                                // Here interfaces are processed only inside the non-empty scalar
                                // branch, so a result without scalar metrics yields no interface
                                // rows.
                                if (outputs.containsKey("interface_oid_result") && outputs.get("interface_oid_result") != null) {
                                    List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) outputs.get("interface_oid_result");
                                    _logger.debug(interfaces);
                                    short is64BitCounter = 0; HashMap<String, Object> monitorInterfacesSpeed = null;
                                    if (isMapValueNotNull(pluginContext, "monitor-interfaces-speed")) {
                                        monitorInterfacesSpeed = (HashMap<String, Object>) pluginContext.get("monitor-interfaces-speed");
                                    }
                                    // The counter mode and unused-port choice follow the same
                                    // rules as in collect.
                                    if (outputs.containsKey("64-bit-counter") && outputs.get("64-bit-counter") != null) {
                                        is64BitCounter = getShortValue(outputs.get("64-bit-counter"));
                                    }
                                    metrics.put("64 Bit Counter", is64BitCounter == 1 ? "yes" : "no");
                                    if (pluginContext.containsKey("monitor-unused-port") && pluginContext.get("monitor-unused-port") != null) {
                                        if (getStringValue((pluginContext.get("monitor-unused-port"))).equalsIgnoreCase("no")) {
                                            metrics.put("Interfaces", getInterfaceMetrics(context, interfaces,is64BitCounter,false, monitorInterfacesSpeed));
                                        } else {
                                            metrics.put("Interfaces", getInterfaceMetrics(context, interfaces,is64BitCounter,true, monitorInterfacesSpeed));
                                        }
                                    } else {
                                        metrics.put("Interfaces", getInterfaceMetrics(context, interfaces,is64BitCounter,false, monitorInterfacesSpeed));
                                    }
                                }
                            }
                            if (metrics != null && metrics.size() > 0) {
                                _logger.debug(String.format("metric details of %s : %s", host, metrics.toString()));
                            }
                        } else {
                            // A result carrying "error-code", or an empty one, is returned
                            // unchanged so the caller sees the engine's error.
                            metrics = outputs;
                        }
                    }
                } catch (Exception exception) {
                    _logger.error(exception);
                }
            }
        }
        return metrics;
    }

    /**
     * Returns the same OID definitions collect gives the engine: scalar OIDs, both interface sets
     * and the five tables. Host, credentials, retry settings and the 64-bit test OID are not
     * included. Errors are logged and leave a partly filled map.
     */
    public HashMap<String, Object> getData() throws Exception {
        HashMap<String,Object> deviceContext = new HashMap<>();
        try {
            deviceContext.put("metrics",getOIDDetails());
            deviceContext.put("interface-static", getInterface32BitsOIDs());
            deviceContext.put("interface-dynamic", getInterface64BitsOIDs());
            HashMap<String, Object> deviceMetric = new HashMap<>();
            deviceMetric.put("fanTable", getFanTableOIDs());
            deviceMetric.put("powerSupplyTable", getPowerSupplyOIDs());
            deviceMetric.put("temperatureTable", getTemperatureTableOIDs());
            deviceMetric.put("updateTable", getServiceUpdateTableOIDs());
            deviceMetric.put("raidTable", getRAIDTableOIDs());
            deviceContext.put("table-metrics", deviceMetric);
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return deviceContext;
    }
}
