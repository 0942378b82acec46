/*
 * Monitors a Linux host over SNMP in three stages. discover checks that the host is reachable and
 * has usable credentials, then asks the Python engine to read one test OID. collect builds a full
 * OID request (base scalars, storage, CPU, the interface tables and, optionally, processes), runs
 * it through the same engine, and turns the raw tables into named metrics. parse applies the same
 * conversions to a result the engine has already produced and passes in through the context. Two
 * static maps share per-monitor uptime and the last interface utilization between calls, and
 * parse's stored uptime feeds the later 32-bit interface rate calculation.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.redis.client.TraceOrgRedisClient;
import com.belbera.traceorg.redis.client.TraceOrgRedisClientUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances hold no fields of their own. All mutable state is in the two static concurrent maps,
 * so every instance and every calling thread sees the same per-monitor uptime and utilization
 * entries.
 */
public class TraceOrgLinuxSNMPMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin{

    /**
     * The second argument is the display label attached to this plugin's log lines.
     */
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgLinuxSNMPMetricCollectorPlugin.class, "Linux Metric Collector (SNMP)");
    // Storage OID constants
    private static final String HR_STORAGE_NAME_OID = ".1.3.6.1.2.1.25.2.3.1.3";
    /**
     * In a storage row the capacity and used columns are counts of allocation units, not bytes.
     * The disk and memory helpers multiply them by the number read from the allocation-unit
     * column.
     */
    private static final String HR_STORAGE_CAPACITY_OID = ".1.3.6.1.2.1.25.2.3.1.5";
    private static final String HR_STORAGE_USED_OID = ".1.3.6.1.2.1.25.2.3.1.6";
    /**
     * The value can carry a unit after a space, so only the text before the first space is
     * converted to a number before it multiplies capacity and used.
     */
    private static final String HR_DISK_STORAGE_ALLOCATION_UNIT_OID = ".1.3.6.1.2.1.25.2.3.1.4";
    private static final String HR_STORAGE_TYPE_OID = ".1.3.6.1.2.1.25.2.3.1.2";
    /**
     * Written without the leading dot. setDiskDetails compares the row's type against both this
     * form and a dotted copy, so a match does not depend on how the engine formats the type OID.
     */
    private static final String HR_STORAGE_TYPE_FIXED_OID = "1.3.6.1.2.1.25.2.1.4";
    /**
     * setMemoryDetails checks this dotted form and the undotted constant below, so a RAM row is
     * recognised whichever form the engine returns.
     */
    private static final String HR_STORAGE_TYPE_RAM_FIXED_OID = ".1.3.6.1.2.1.25.2.1.2";
    private static final String HR_STORAGE_TYPE_RAM_FIXED_OID_WITHOUT_INITIAL = "1.3.6.1.2.1.25.2.1.2";
    /**
     * Keyed by monitor id and interface index joined with an underscore, for example "12_3". Each
     * value holds the latest IN, OUT and overall utilization percentages. getInterfaceMetrics
     * creates the entry with putIfAbsent before it ever reads one, so the later get does not
     * return null.
     */
    private static final ConcurrentHashMap<String, HashMap<String,Long>> monitor_utilization = new ConcurrentHashMap<>();
    /**
     * Monitor id mapped to uptime in seconds. Only parse writes it, from "Uptime (Seconds)".
     * getInterfaceMetrics reads it as the uptime argument for 32-bit rate calculations and passes
     * -1 when no entry exists yet.
     */
    private static final ConcurrentHashMap<Integer,Long> monitor_uptimes = new ConcurrentHashMap<>();
    /**
     * No setup is required; the plugin works from the context passed to each call and from the
     * static maps.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {

    }

    /**
     * Returns a map where "Status" is 0 until a port is present, 1 once the host counts as
     * reachable, and 4 when the ping fails. A separate lowercase "status" is set to success or
     * failed only after the engine has been asked. On success, "result" holds a single host/ip
     * descriptor.
     */
    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {

        HashMap<String, Object> result = new HashMap<>();
        boolean status = true;
        // Status 0 remains when the context, plugin context, host or port is missing; in that case
        // no error-code is added either.
        result.put("Status", (short) 0);
        String host = null;
        // This default is overwritten below, because the discovery body only runs when a port
        // value is supplied.
        int port = 161;
        if (context != null) {
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                try {
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    // Host and port must both be set before anything is attempted. A missing port
                    // skips discovery silently instead of falling back to 161.
                    if (pluginContext.get("host") != null && pluginContext.get("port") != null) {
                        if (pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        // Reachability is tested only when the context says "yes". In every other
                        // case status stays true and the host is treated as reachable. The
                        // "nmap-ping" flag picks which of the two reachability checks runs.
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes"))
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            else status = TraceOrgNetworkUtil.isHostReachable(host);
                        }
                        if (status) {
                            // Status 1 means the host answered, even if the credential or engine
                            // steps below go on to fail.
                            result.put("Status", (short) 1);
                            HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
                            // An empty map means the plugin context had no "version"; see
                            // getSNMPCredentials.
                            if (!credentials.isEmpty()) {
                                // Retry count and timeout come from the outer context when
                                // present. Otherwise they default to 2 and 2000, stored in the
                                // plugin context where the engine reads them.
                                if (context.get("metric-collect-attempt") != null) {
                                    pluginContext.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                                } else pluginContext.put("metric-collect-attempt", 2);
                                if (context.get("metric-collect-timeout") != null) {
                                    pluginContext.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                                } else pluginContext.put("metric-collect-timeout", 2000);
                                // The port is written back as a parsed int, so the engine receives
                                // a number even if the context held a string.
                                pluginContext.put("port", port);
                                pluginContext.put("credentials", credentials);
                                // This is the same system-description object that getOIDDetails
                                // asks for with a trailing ".0". Reading it is enough to prove
                                // that SNMP answers with these credentials.
                                pluginContext.put("discovery-test-oid", "1.3.6.1.2.1.1.1");
                                // The enriched plugin context is stored back into the context,
                                // because the engine receives the whole context and not the plugin
                                // map alone.
                                context.put("plugin-context", pluginContext);
                                // Any non-null output counts as success; its content is not
                                // checked here.
                                String output = TraceOrgPythonEngineUtil.discover(context);
                                if(output!=null){
                                    result.put("status", "success");
                                    List<String> nodes = new ArrayList<>();
                                    // Produces one entry like "host:<resolved name>,ip:<resolved
                                    // address>", built from the same host string in both parts.
                                    nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
                                    result.put("result",  nodes);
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
                            // Status 4 marks a failed ping and overrides the earlier 0. The engine
                            // is never called in this case.
                            result.put("Status", (short) 4);
                        }
                    }
                } catch (Exception exception) {
                    _logger.error(exception);
                    // Any exception is reported as invalid credentials. This includes the
                    // IllegalArgumentException that Enum.valueOf throws in getSNMPCredentials when
                    // "version" is not a known constant.
                    result.put("error-exception", exception.getMessage());
                    result.put("error-code", String.format("Invalid Credentials [%s]", host));
                    _logger.warn("failed to discover " + host);
                }
            }
        }
        _logger.debug(String.format("discovery result %s of %s ", result.toString(), host));
        return result;
    }

    /**
     * Runs a live collection. The result is the engine's scalar_metrics map, enriched in place
     * with uptime, interface, disk, memory, CPU and process entries. It returns null when the
     * context is incomplete, the ping fails, there are no credentials, the engine returns nothing,
     * or an exception is logged.
     */
    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        // Stays null unless the engine returns a non-empty scalar_metrics map. Every enrichment
        // below writes into this same map.
        HashMap<String, Object> metrics = null;
        long totalMemory = 0;
        int port = 161;
        boolean monitorProcess = false;
        // interfacesList holds the names or indexes used to filter interface rows.
        // rediscoverInterfacesList holds the raw comma-separated entries of "monitor-interfaces".
        HashSet<String> interfacesList = new HashSet<>();
        HashSet<String> rediscoverInterfacesList = new HashSet<>();
        if (context != null) {
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                try {
                    // As in discover, both host and port must be present.
                    if (pluginContext.get("host") != null && pluginContext.get("port") != null) {
                        String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                        HashMap<String, Object> availabilityMetrics;
                        // Check ping status, using nmap when configured
                        if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes"))
                            availabilityMetrics = TraceOrgNetworkUtil.getPingDetailsUsingNMap(host);
                        else availabilityMetrics = TraceOrgNetworkUtil.getPingDetails(host);
                        // Proceed only when host is reachable
                        if (availabilityMetrics != null && TraceOrgSDKUtil.getShortValue(availabilityMetrics.get("Status")) == 1) {
                            // The port was already checked to be non-null, so this always replaces
                            // the default of 161.
                            if (pluginContext.get("port") != null) {
                                port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                            }
                            HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
                            if (!credentials.isEmpty()) {
                                if (context.get("metric-collect-attempt") != null) {
                                    pluginContext.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                                } else pluginContext.put("metric-collect-attempt", 2);
                                if (context.get("metric-collect-timeout") != null) {
                                    pluginContext.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                                } else pluginContext.put("metric-collect-timeout", 2000);
                                pluginContext.put("port", port);
                                pluginContext.put("credentials", credentials);
                                // set base OIDs
                                pluginContext.put("metrics", getOIDDetails());
                                // Table requests are grouped by name. The engine's output uses the
                                // same names ("Storage", "CPU", "Process") as keys for the row
                                // lists read below.
                                HashMap<String, Object> oids = new HashMap<>();
                                oids.put("Storage", getStorageMetricOIDs());
                                oids.put("CPU", getCPUMetricOIDs());
                                // Process rows are requested and later converted only when
                                // "process-monitoring" is "yes", trimmed and in any case. The same
                                // flag gates setProcessDetails after collection.
                                if (pluginContext.containsKey("process-monitoring") && "yes".equalsIgnoreCase(pluginContext.get("process-monitoring").toString().trim())) {
                                    monitorProcess = true;
                                    // set process monitoring OIDs
                                    oids.put("Process", getProcessMetricOIDs());
                                }
                                // set interface OIDs
                                pluginContext.put("interface-static", getInterface32BitsOIDs());
                                // Both interface column sets are sent: a 32-bit one and a 64-bit
                                // one. The test OID below is what the engine uses to report
                                // "64-bit-counter", which decides how speed and rates are read
                                // afterwards.
                                pluginContext.put("interface-dynamic", getInterface64BitsOIDs());
                                pluginContext.put("test-64-bit-oid", ".1.3.6.1.2.1.31.1.1.1.6");
                                pluginContext.put("table-metrics", oids);
                                // If the first comma-separated entry is all digits, or digits
                                // joined by "_##_" to more digits, the whole list is treated as
                                // indexes and also passed to the engine as
                                // "rediscover-interface-indexes". Otherwise the entries are
                                // treated as interface names and only filter rows locally.
                                if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "monitor-interfaces")) {
                                    String monitorInterfaces = TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-interfaces")).trim();
                                    if (monitorInterfaces.length() > 0) {
                                        if (monitorInterfaces.split(",")[0].matches("^\\d+$") || monitorInterfaces.split(",")[0].matches("^\\d+_##_\\d+$")) {
                                            Collections.addAll(rediscoverInterfacesList, monitorInterfaces.split(","));
                                            pluginContext.put("rediscover-interface-indexes", rediscoverInterfacesList);
                                        } else {
                                            Collections.addAll(rediscoverInterfacesList, monitorInterfaces.split(","));
                                        }
                                    }
                                }
                                // Only the part before "_##_" is kept for filtering. For example,
                                // "3_##_7,5_##_9" becomes {"3","5"}, and a plain name such as
                                // "eth0" is kept unchanged.
                                if (rediscoverInterfacesList.size() > 0) {
                                    for (String interfaceIndexValue : rediscoverInterfacesList) {
                                        interfacesList.add(interfaceIndexValue.split("_##_")[0]);
                                    }
                                }
                                context.put("plugin-context", pluginContext);
                                // The engine performs the SNMP reads and returns one map. It holds
                                // scalar_metrics, the table row lists keyed by group name,
                                // interface_oid_result, and the counter-size flags.
                                HashMap<String, Object> outputs = TraceOrgPythonEngineUtil.collect(context);
                                if (outputs != null && outputs.size() > 0) {
                                    if (outputs.containsKey("scalar_metrics")) {
                                        metrics = ((HashMap<String, Object>) outputs.get("scalar_metrics"));
                                    }
                                    if (metrics != null && metrics.size() > 0) {
                                        if (metrics.containsKey("Total Memory") && metrics.get("Total Memory") != null) {
                                            // "Total Memory" is only an input for process memory
                                            // percentages, so it is parsed and removed from the
                                            // published metrics. For example, "8000000 KBytes"
                                            // gives 8000000.
                                            totalMemory = TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getStringValue(metrics.get("Total Memory")).trim().split(" ")[0]);
                                            metrics.remove("Total Memory");
                                        }
                                        if (metrics.containsKey("Uptime") && metrics.get("Uptime") != null && metrics.get("Uptime").toString().length() > 0) {
                                            // The uptime text arrives either as colon-separated
                                            // d:h:m:s.fraction, optionally followed by the word
                                            // "seconds", or as a plain number of ticks. Anything
                                            // else is dropped from the metrics.
                                            String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime")).replace("seconds", "").trim();
                                            if (uptime.matches("\\d+:\\d+\\d+\\d+.\\d+") || uptime.matches("\\d+:\\d+:\\d+:\\d+.\\d+")) {
                                                StringBuilder uptimeBuilder = new StringBuilder();
                                                String[] uptimeValues = uptime.split(":");
                                                long seconds = 0;
                                                // Only a four-part split is formatted. Each part is
                                                // added both to a readable string and to a total in
                                                // seconds.
                                                if (uptimeValues.length == 4) {
                                                    if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[0].trim()) >= 0) {
                                                        uptimeBuilder.append(uptimeValues[0]).append(" days ");
                                                        // For example, "1:02:03:04.00" gives 1*86400 +
                                                        // 2*3600 + 3*60 = 93780 plus the seconds part, and
                                                        // displays as "1 days 02 hours 03 minutes ..."
                                                        // followed by the converted seconds.
                                                        seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[0])*86400);
                                                    }
                                                    if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[1]) >= 0) {
                                                        uptimeBuilder.append(uptimeValues[1]).append(" hours ");
                                                        seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[1])*3600);
                                                    }
                                                    if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[2]) >= 0) {
                                                        uptimeBuilder.append(uptimeValues[2]).append(" minutes ");
                                                        seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[2])*60);
                                                    }
                                                    if (TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]) >= 0) {
                                                        uptimeBuilder.append(TraceOrgSDKUtil.convertToLongValue(uptimeValues[3])).append(" seconds");
                                                        seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]));
                                                    }
                                                }
                                                // If the split did not produce four parts, the
                                                // builder stays empty and the original Uptime text
                                                // is left unchanged.
                                                if (uptimeBuilder.length() > 0) {
                                                    metrics.put("Uptime", uptimeBuilder.toString());
                                                    metrics.put("Uptime (Seconds)", seconds);
                                                }
                                            } else {
                                                // A plain number is read as hundredths of a second.
                                                // For example, 12345600 becomes 123456 seconds. Zero
                                                // adds no seconds entry, but the raw Uptime is kept.
                                                if (uptime.matches("[0-9]+")) {
                                                    if (TraceOrgSDKUtil.getLongValue(uptime) > 0) {
                                                        metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(uptime) / 100));
                                                    }
                                                } else {
                                                    metrics.remove("Uptime");
                                                }
                                            }
                                        }

                                        // The interface table is converted only when the engine
                                        // returned rows for it. The 64-bit flag is published as
                                        // "yes" or "no" whether or not any rows survive filtering.
                                        if(outputs.containsKey("interface_oid_result") && outputs.get("interface_oid_result")!=null) {
                                            List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) outputs.get("interface_oid_result");
                                            _logger.debug(interfaces);
                                            short is64BitCounter = 0;
                                            HashMap<String, Object> monitorInterfacesSpeed = null;
                                            HashMap<String, Object> interfaceBitType = null;
                                            if(TraceOrgSDKUtil.isMapValueNotNull(outputs, "interface-bits-type")){
                                                interfaceBitType = (HashMap<String, Object>) outputs.get("interface-bits-type");
                                            }
                                            if(TraceOrgSDKUtil.isMapValueNotNull(pluginContext,"monitor-interfaces-speed")){
                                                monitorInterfacesSpeed = (HashMap<String, Object>) pluginContext.get("monitor-interfaces-speed");
                                            }
                                            if(outputs.containsKey("64-bit-counter") && outputs.get("64-bit-counter")!=null) {
                                                is64BitCounter = TraceOrgSDKUtil.getShortValue(outputs.get("64-bit-counter"));
                                            }
                                            // Stays "no" unless the engine reported the value 1.
                                            metrics.put("64 Bit Counter", (is64BitCounter==1)?"yes":"no");
                                            // Only the string "no" (any case) turns unused-port
                                            // monitoring off. Any other non-null value turns it
                                            // on, and a missing key means off.
                                            if(pluginContext.containsKey("monitor-unused-port") && pluginContext.get("monitor-unused-port")!=null) {
                                                if(TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-unused-port")).equalsIgnoreCase("no")){
                                                    metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false, interfacesList, monitorInterfacesSpeed));
                                                } else metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter,true, interfacesList, monitorInterfacesSpeed));
                                            } else metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false, interfacesList, monitorInterfacesSpeed));
                                        }
                                        // Both helpers read the same storage row list and each
                                        // keeps only the rows of its own storage type.
                                        if(outputs.containsKey("Storage") && outputs.get("Storage")!=null){
                                            setDiskDetails(((List<HashMap<String, Object>>) outputs.get("Storage")), metrics);
                                            setMemoryDetails(((List<HashMap<String, Object>>) outputs.get("Storage")), metrics);
                                        }
                                        if(outputs.containsKey("CPU") && outputs.get("CPU")!=null){
                                            setCPUDetails(((List<HashMap<String, Object>>) outputs.get("CPU")), metrics);
                                        }
                                        // Process rows are converted only if process monitoring
                                        // was requested above. Total memory is passed in so
                                        // per-process percentages can be computed.
                                        if(monitorProcess && outputs.containsKey("Process") && outputs.get("Process")!=null){
                                            setProcessDetails(((List<HashMap<String, Object>>) outputs.get("Process")), metrics, totalMemory);
                                        }
                                        _logger.debug(String.format("metric details of %s : %s", host, metrics.toString()));
                                    }
                                }
                            }
                        }
                    }
                } catch (final Exception exception) {
                    _logger.error(exception);
                }
            }
        }
        // This map was produced by the engine and then changed in place, so callers receive the
        // engine's own map object.
        return metrics;
    }

    /**
     * Maps each base scalar OID to its metric name. The engine reports values under these names,
     * which is why collect and parse look up "Uptime" and "Total Memory" by name.
     */
    private HashMap<String, String> getOIDDetails() {
        HashMap<String, String> result = new HashMap<>();
        result.put(".1.3.6.1.2.1.1.1.0", "System Description");
        result.put(".1.3.6.1.2.1.1.3.0", "Uptime");
        result.put(".1.3.6.1.2.1.1.5.0", "System Name");
        result.put(".1.3.6.1.2.1.25.2.2.0", "Total Memory");
        return result;
    }

    /**
     * Maps the process-table columns to the column names that setProcessDetails reads from each
     * row.
     */
    private HashMap<String, String> getProcessMetricOIDs() {
        HashMap<String, String> result = new HashMap<>();
        result.put(".1.3.6.1.2.1.25.4.2.1.2", "Process");
        result.put(".1.3.6.1.2.1.25.4.2.1.1", "Process Id");
        result.put(".1.3.6.1.2.1.25.4.2.1.4", "Process Path");
        result.put(".1.3.6.1.2.1.25.5.1.1.1", "Process CPU (Seconds)");
        result.put(".1.3.6.1.2.1.25.5.1.1.2", "Process Memory Usage (KB)");
        return result;
    }

    /**
     * Updates each process row in place and then publishes the whole list under "Processes". The
     * memory argument is the host total taken from "Total Memory"; when it is 0, rows are
     * published without conversion or percentages.
     */
    private void setProcessDetails(List<HashMap<String, Object>> processes, HashMap<String, Object> metrics, long memory) {
        if(processes!=null && !processes.isEmpty()) {
            try {
                for(HashMap<String, Object> process : processes) {
                    // A row is converted only when total memory is known and the row has a memory
                    // value. Its CPU value is converted in the same step.
                    if(memory>0 && process.containsKey("Process Memory Usage (KB)") && process.get("Process Memory Usage (KB)")!=null) {
                        // Only the number before the first space is kept. For example, "2048 KB"
                        // becomes 2048, which is stored back as a string.
                        long processMemory = TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getStringValue(process.get("Process Memory Usage (KB)")).split(" ")[0].trim());
                        process.put("Process Memory Usage (KB)", TraceOrgSDKUtil.getStringValue(processMemory));
                        // The CPU value is divided by 100 using integer division, so 12345 becomes
                        // 123.
                        process.put("Process CPU (Seconds)", TraceOrgSDKUtil.convertToLongValue(process.get("Process CPU (Seconds)")) / 100);
                        // Integer percentage of host memory, which assumes both values use the
                        // same unit. For example, 400000 of 8000000 gives 5, while 2048 of 8000000
                        // gives 0.
                        process.put("Process Memory (%)", TraceOrgSDKUtil.getStringValue((processMemory * 100) / memory));
                    }
                }
                // An exception in any row stops the loop, and the list is then not published at
                // all.
                if(!processes.isEmpty()) metrics.put("Processes", processes);
            } catch (Exception exception){
                _logger.error(exception);
            }
        }
    }

    /**
     * The 32-bit interface column set. Speed in this set is in bits per second, which is why
     * getInterfaceMetrics divides it by 1,000,000 when the 64-bit flag is not 1.
     */
    private HashMap<String,String> getInterface32BitsOIDs(){
        HashMap<String, String> result = new HashMap<>();
        result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");
        result.put(".1.3.6.1.2.1.31.1.1.1.1", "interface");
        result.put(".1.3.6.1.2.1.2.2.1.3", "interface-type");
        result.put(".1.3.6.1.2.1.2.2.1.2", "interface-description");
        result.put(".1.3.6.1.2.1.31.1.1.1.18", "interface-alias");
        result.put(".1.3.6.1.2.1.2.2.1.5", "interface-speed");
        result.put(".1.3.6.1.2.1.2.2.1.6", "interface-address");
        result.put(".1.3.6.1.2.1.2.2.1.7", "interface-admin-status");
        result.put(".1.3.6.1.2.1.2.2.1.8", "interface-operational-status");
        result.put(".1.3.6.1.2.1.2.2.1.10", "received-octets");
        result.put(".1.3.6.1.2.1.2.2.1.11", "interface-in-packets");
        result.put(".1.3.6.1.2.1.2.2.1.13", "received-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.14", "received-error-packets");
        result.put(".1.3.6.1.2.1.2.2.1.16", "sent-octets");
        result.put(".1.3.6.1.2.1.2.2.1.17", "interface-out-packets");
        result.put(".1.3.6.1.2.1.2.2.1.19", "sent-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.20", "sent-error-packets");
        result.put(".1.3.6.1.2.1.2.2.1.9", "interface-last-change");
        return result;
    }

    /**
     * Uses the same keys as the 32-bit set, but speed, octet and unicast-packet columns come from
     * the .31 extension table. Speed here is taken as already in Mbps.
     */
    private HashMap<String,String> getInterface64BitsOIDs(){
        HashMap<String, String> result = new HashMap<>();
        result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");
        result.put(".1.3.6.1.2.1.31.1.1.1.1", "interface");
        result.put(".1.3.6.1.2.1.2.2.1.3", "interface-type");
        result.put(".1.3.6.1.2.1.2.2.1.2", "interface-description");
        result.put(".1.3.6.1.2.1.31.1.1.1.18", "interface-alias");
        result.put(".1.3.6.1.2.1.31.1.1.1.15", "interface-speed");
        result.put(".1.3.6.1.2.1.2.2.1.6", "interface-address");
        result.put(".1.3.6.1.2.1.2.2.1.7", "interface-admin-status");
        result.put(".1.3.6.1.2.1.2.2.1.8", "interface-operational-status");
        result.put(".1.3.6.1.2.1.31.1.1.1.6", "received-octets");
        result.put(".1.3.6.1.2.1.31.1.1.1.7", "interface-in-packets");
        result.put(".1.3.6.1.2.1.2.2.1.13", "received-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.14", "received-error-packets");
        result.put(".1.3.6.1.2.1.31.1.1.1.10", "sent-octets");
        result.put(".1.3.6.1.2.1.31.1.1.1.11", "interface-out-packets");
        result.put(".1.3.6.1.2.1.2.2.1.19", "sent-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.20", "sent-error-packets");
        result.put(".1.3.6.1.2.1.2.2.1.9", "interface-last-change");
        return result;
    }

    /**
     * Each OID maps to itself, so storage rows come back keyed by the raw column OIDs.
     * setDiskDetails and setMemoryDetails look them up by those constants.
     */
    private HashMap<String, String> getStorageMetricOIDs() {
        HashMap<String, String> result = new HashMap<>();
        result.put(HR_STORAGE_TYPE_OID, HR_STORAGE_TYPE_OID);
        result.put(HR_STORAGE_NAME_OID, HR_STORAGE_NAME_OID);
        result.put(HR_STORAGE_CAPACITY_OID, HR_STORAGE_CAPACITY_OID);
        result.put(HR_STORAGE_USED_OID, HR_STORAGE_USED_OID);
        result.put(HR_DISK_STORAGE_ALLOCATION_UNIT_OID, HR_DISK_STORAGE_ALLOCATION_UNIT_OID);
        return result;
    }

    /**
     * Builds one entry per fixed-disk storage row with capacity, used, free and utilization in MB.
     * Totals across all such rows are added only when at least one fixed disk was found.
     */
    private void setDiskDetails(List<HashMap<String, Object>> disks, HashMap<String, Object> metrics){
        List<HashMap<String, Object>> diskVolumes = new ArrayList<>();
        long used = 0, capacity = 0, utilization = 0;
        try{
            for(HashMap<String, Object> disk : disks){
                HashMap<String, Object> diskVolume = new HashMap<>();
                // Only fixed-disk rows count, with or without the leading dot. Other storage types
                // leave diskVolume empty, so they are skipped.
                if(disk.containsKey(HR_STORAGE_TYPE_OID) && disk.get(HR_STORAGE_TYPE_OID)!=null && (disk.get(HR_STORAGE_TYPE_OID).equals(HR_STORAGE_TYPE_FIXED_OID) || disk.get(HR_STORAGE_TYPE_OID).equals(".".concat(HR_STORAGE_TYPE_FIXED_OID)))){
                    if(disk.containsKey(HR_DISK_STORAGE_ALLOCATION_UNIT_OID) && disk.get(HR_DISK_STORAGE_ALLOCATION_UNIT_OID)!=null){
                        diskVolume = new HashMap<>();
                        // Allocation unit times unit count gives bytes, and dividing by 1048576
                        // gives MB. For example, 4096 * 2621440 = 10737418240 bytes, which is
                        // 10240 MB.
                        long diskCapacity = (TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getStringValue(disk.get(HR_DISK_STORAGE_ALLOCATION_UNIT_OID)).split(" ")[0].trim())*TraceOrgSDKUtil.convertToLongValue(disk.get(HR_STORAGE_CAPACITY_OID)))/1048576L;
                        long diskUsed = (TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getStringValue(disk.get(HR_DISK_STORAGE_ALLOCATION_UNIT_OID)).split(" ")[0].trim())*TraceOrgSDKUtil.convertToLongValue(disk.get(HR_STORAGE_USED_OID)))/1048576L;
                        long diskUtilization = 0;
                        // Integer percentage, only when capacity is above zero, which prevents
                        // division by zero. For example, 5120 used of 10240 gives 50.
                        if(diskCapacity>0) diskUtilization = (diskUsed * 100)/diskCapacity;
                        if(diskCapacity ==0 && diskUsed ==0) diskUtilization = 0;
                        diskVolume.put("Disk Volume", disk.get(HR_STORAGE_NAME_OID));
                        diskVolume.put("Disk Volume Capacity (MB)", diskCapacity);
                        diskVolume.put("Disk Volume Used (MB)", diskUsed);
                        diskVolume.put("Disk Volume Free (MB)", (diskCapacity-diskUsed));
                        diskVolume.put("Disk Volume Utilization (%)", diskUtilization);
                        capacity+=diskCapacity;
                        used+=diskUsed;
                    }
                }
                // Rows that are not fixed disks, or have no allocation unit, are not listed.
                if(!diskVolume.isEmpty()) diskVolumes.add(diskVolume);
            }
            if(!diskVolumes.isEmpty()) {
                // Overall utilization comes from the summed MB totals, not from averaging each
                // volume's percentage.
                if(capacity>0) utilization = (used*100)/capacity;
                metrics.put("Disk Volumes", diskVolumes);
                metrics.put("Disk Capacity (MB)", capacity);
                metrics.put("Used Disk (MB)", used);
                metrics.put("Free Disk (MB)", (capacity-used));
                metrics.put("Disk (%)", utilization);
            }

        } catch (Exception exception){
            _logger.error(exception);
        }
    }

    /**
     * Adds the capacity and used MB of every RAM-type storage row into a single total. The
     * calculation matches setDiskDetails.
     */
    private void setMemoryDetails(List<HashMap<String, Object>> memories, HashMap<String, Object> metrics){
        long used = 0, capacity = 0, utilization = 0;
        try{
            for(HashMap<String, Object> memory : memories) {
                // Matches the RAM type with or without the leading dot.
                if(memory.containsKey(HR_STORAGE_TYPE_OID) && memory.get(HR_STORAGE_TYPE_OID)!=null && (memory.get(HR_STORAGE_TYPE_OID).equals(HR_STORAGE_TYPE_RAM_FIXED_OID) || memory.get(HR_STORAGE_TYPE_OID).equals(HR_STORAGE_TYPE_RAM_FIXED_OID_WITHOUT_INITIAL))) {
                    if(memory.containsKey(HR_DISK_STORAGE_ALLOCATION_UNIT_OID) && memory.get(HR_DISK_STORAGE_ALLOCATION_UNIT_OID)!=null) {
                        long memoryCapacity = ((TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getStringValue(memory.get(HR_DISK_STORAGE_ALLOCATION_UNIT_OID)).split(" ")[0].trim()) * TraceOrgSDKUtil.convertToLongValue(memory.get(HR_STORAGE_CAPACITY_OID)))/1048576L);
                        long memoryUsed = ((TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getStringValue(memory.get(HR_DISK_STORAGE_ALLOCATION_UNIT_OID)).split(" ")[0].trim()) * TraceOrgSDKUtil.convertToLongValue(memory.get(HR_STORAGE_USED_OID)))/1048576L);
                        capacity+=memoryCapacity;
                        used+=memoryUsed;
                    }
                }
            }
            // Guarded by capacity > 0, so a host with no RAM rows reports 0%.
            if(capacity>0) utilization = (used*100)/capacity;
            // Unlike disks, the memory keys are always written, with zeros when no RAM row
            // matched.
            metrics.put("Installed Memory (MB)", capacity);
            metrics.put("Used Memory (MB)", used);
            metrics.put("Free Memory (MB)", (capacity - used));
            metrics.put("Memory (%)", utilization);
        } catch (Exception exception){
            _logger.error(exception);
        }
    }

    /**
     * There is one row per processor. Each row's load value comes back under the name "CPU".
     */
    private HashMap<String,String> getCPUMetricOIDs(){
        HashMap<String, String> result = new HashMap<>();
        result.put("1.3.6.1.2.1.25.3.3.1.2", "CPU");
        return result;
    }

    /**
     * Names cores "CPU 0", "CPU 1", and so on in row order, and publishes the integer mean load.
     * For example, cores at 10 and 30 give 40/2 = 20.
     */
    private void setCPUDetails(List<HashMap<String, Object>> processors, HashMap<String, Object> metrics){
        List<HashMap<String, Object>> cpuCores = new ArrayList<>();
        short utilization = 0, coreIndex = 0;
        try {
            for (HashMap<String, Object> processor : processors) {
                HashMap<String, Object> cpuCore = new HashMap<>();
                cpuCore.put("CPU Core", "CPU ".concat(String.valueOf(coreIndex)));
                cpuCore.put("CPU Core Utilization (%)", TraceOrgSDKUtil.getShortValue(processor.get("CPU")));
                // Each row's value is converted twice, once for the core entry and once for the
                // running total.
                utilization+=TraceOrgSDKUtil.getShortValue(processor.get("CPU"));
                coreIndex++;
                cpuCores.add(cpuCore);
            }
            // With no processor rows nothing is written, and there is no division by zero.
            if(!cpuCores.isEmpty()) {
                metrics.put("Total CPU Cores", cpuCores.size());
                metrics.put("CPU (%)", utilization/cpuCores.size());
                metrics.put("CPU Cores", cpuCores);
            }
        }catch (Exception exception){
            _logger.error(exception);
        }
    }

    // Obtain SNMP credentials
    private static HashMap<String, Object> getSNMPCredentials(HashMap<String, Object> pluginContext) {
        // Returns an empty map when there is no "version". Both discover and collect treat that as
        // having no valid credentials.
        HashMap<String, Object> credentials = new HashMap<>();
        if (pluginContext.containsKey("version") && pluginContext.get("version") != null) {
            // Enum.valueOf throws on any text that is not exactly a constant name. The caller's
            // catch then handles the failure.
            if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v3) {
                credentials.put("version", TraceOrgSDKConstants.Version.v3);
                // Security level 1 carries only the user name. Levels 2 and 3 add authentication,
                // and level 3 also adds privacy. Any other level leaves only the version, which
                // still makes the map non-empty.
                if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 1) {
                    credentials.put("security-level", 1);
                    if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
                        credentials.put("user-name", pluginContext.get("user-name"));
                    }
                } else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 2) {
                    // Level 2 copies the user, security name, auth protocol and auth password,
                    // each only when the key is present and non-null.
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
                    // Level 3 also copies the private password and privacy protocol.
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
                // Any version other than v3 starts as v1 and is upgraded to v2c only when the text
                // names v2c. Both use the community value alone.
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

    /**
     * Collects the speed overrides for this device from the context's "interface-speed" list. Each
     * entry maps a host to a list of pattern-to-speed maps, and only the entries under this
     * device's host are merged. Errors are logged, and an empty map is returned.
     */
    private static HashMap<String, Object> getInterfaceSpeedContext(HashMap<String, Object> context){
        HashMap<String, Object> result = new HashMap<>();
        try {
            if(context != null){
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                if(pluginContext!=null){
                    String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    // A null or empty "interface-speed" value means no overrides, so an empty map
                    // is returned.
                    if(host!=null && context.get("interface-speed")!=null && !TraceOrgSDKUtil.getStringValue(context.get("interface-speed")).equalsIgnoreCase("")){
                        List<HashMap<String, List<HashMap<String, Object>>>> deviceSpeedContexts = (List<HashMap<String, List<HashMap<String, Object>>>>) context.get("interface-speed");
                        if(deviceSpeedContexts.size()>0) {
                            deviceSpeedContexts.forEach(speedContext -> {
                                if(speedContext.containsKey(host) && speedContext.get(host)!=null){
                                    List<HashMap<String, Object>> speeds = speedContext.get(host);
                                    if(speeds!=null && speeds.size()>0) {
                                        // All matching maps are merged into one. When the same
                                        // pattern appears more than once, the last one merged
                                        // wins.
                                        speeds.forEach(result::putAll);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception exception){
            _logger.error(exception);
        }
        return result;
    }

    /**
     * Returns the override speed for the first pattern to match value, or speed when none matches;
     * a later matching key overwrites an earlier one. A leading "*" matches a suffix, a trailing
     * "*" matches a prefix, both match a substring, and no "*" means an exact match. All
     * comparisons ignore case. For example, the key "*eth*" matches "Eth0" through "eth".
     */
    private static long getInterfaceSpeed(String value, long speed, HashMap<String, Object> interfaceSpeedContext){
        // A one-element array, because a lambda can only change state held in an array or object,
        // not a local variable.
        final long[] result = {speed};
        interfaceSpeedContext.keySet().forEach(key -> {
            if(key.startsWith("*") && !key.endsWith("*")){
                if(value.toLowerCase().endsWith(key.toLowerCase().substring(1))){
                    result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
                }
            } else if(!key.startsWith("*") && key.endsWith("*")){
                if(value.toLowerCase().startsWith(key.toLowerCase().substring(0,key.length()-1))){
                    result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
                }
            }  else if(key.startsWith("*") && key.endsWith("*")){
                if(value.toLowerCase().contains(key.toLowerCase().substring(1,key.length()-1))){
                    result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
                }
            } else if(!key.startsWith("*") && !key.endsWith("*")){
                if(value.equalsIgnoreCase(key)){
                    result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
                }
            }
        });
        return result[0];
    }

    /**
     * Converts each raw interface row into a metric row and returns only the rows that pass
     * validity, usage and filter checks. An error in one row is logged and only that row is lost.
     */
    private static List<HashMap<String, Object>> getInterfaceMetrics(HashMap<String, Object> context ,List<HashMap<String, Object>> interfaces, short is64BitCounter, boolean monitorUnusedPort, HashSet<String> interfacesList, HashMap<String, Object> monitorInterfacesSpeed){
        List<HashMap<String, Object>> rows = new ArrayList<>();
        try {
            // Speed overrides are loaded once per call and used for every row.
            HashMap<String, Object> interfaceSpeedContext = getInterfaceSpeedContext(context);
            // One-element arrays allow the per-row lambda to set these flags. They are reset at
            // the start of every row.
            boolean[] isInterfaceValid = {true};
            boolean[] isUnusedInterface = {false};
            if(interfaces!=null && interfaces.size()>0) {
                interfaces.forEach(tableRow -> {
                    try{
                        isInterfaceValid[0] = true;
                        isUnusedInterface[0] = false;
                        HashMap<String, Object> row = new HashMap<>();
                        String interfaceName = null;
                        String interfaceIndex = null;
                        // The interface name comes from the name column first, then the
                        // description, then "interface-index-N". A row with none of these produces
                        // no output.
                        if(tableRow.get("interface")!=null) {
                            interfaceName = tableRow.get("interface").toString();
                            if(tableRow.get("interface-description")!=null){
                                row.put("Interface Description", tableRow.get("interface-description"));
                            }
                        } else if(tableRow.get("interface-description")!=null) {
                            interfaceName = tableRow.get("interface-description").toString();
                            row.put("Interface Description", tableRow.get("interface-description"));
                        } else if(tableRow.get("interface-index")!=null) interfaceName = "interface-index-".concat(tableRow.get("interface-index").toString());
                        if(interfaceName!=null) {
                            // Double quotes are removed from the published name. The unstripped
                            // interfaceName is still used for speed overrides and filtering.
                            row.put("Interface", interfaceName.replace("\"",""));
                            if (tableRow.get("interface-index") != null) {
                                interfaceIndex = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-index"));
                                row.put("Interface Index", tableRow.get("interface-index"));
                                // Creates the utilization slot for this monitor and interface if
                                // it is missing, so the later get and putAll have a map to work
                                // on.
                                monitor_utilization.putIfAbsent(TraceOrgSDKUtil.getStringValue(context.get("monitor_id"))+"_"+interfaceIndex, new HashMap<>());
                            }
                            if (tableRow.get("interface-alias") != null) {
                                row.put("Interface Alias", tableRow.get("interface-alias").toString().replace("\"",""));
                            }
                            if (tableRow.get("interface-type") != null) row.put("Interface Type", tableRow.get("interface-type"));
                            if (tableRow.get("interface-ip-address") != null) row.put("Interface IP Address", tableRow.get("interface-ip-address"));
                            if (tableRow.get("interface-last-change") != null) {
                                StringBuilder lastChangeTime = new StringBuilder();
                                String[] interfaceLastChangeValues = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-last-change")).split(":");
                                // A four-part d:h:m:s value is turned into readable text. Any
                                // other shape, or all-zero parts, keeps the raw value.
                                if(interfaceLastChangeValues.length==4) {
                                    // Zero parts are left out here, unlike uptime, which keeps
                                    // them. For example, "0:02:00:05" becomes "02 hours 5
                                    // seconds", assuming convertToLongValue turns "05" into 5.
                                    if (TraceOrgSDKUtil.getIntegerValue(interfaceLastChangeValues[0]) > 0) {
                                        lastChangeTime.append(interfaceLastChangeValues[0]).append(" days ");
                                    }
                                    if (TraceOrgSDKUtil.getIntegerValue(interfaceLastChangeValues[1]) > 0) {
                                        lastChangeTime.append(interfaceLastChangeValues[1]).append(" hours ");
                                    }
                                    if (TraceOrgSDKUtil.getIntegerValue(interfaceLastChangeValues[2]) > 0) {
                                        lastChangeTime.append(interfaceLastChangeValues[2]).append(" minutes ");
                                    }
                                    if (TraceOrgSDKUtil.convertToLongValue(interfaceLastChangeValues[3]) > 0) {
                                        lastChangeTime.append(TraceOrgSDKUtil.convertToLongValue(interfaceLastChangeValues[3])).append(" seconds");
                                    }
                                }
                                if(lastChangeTime.length() > 0) row.put("Interface Last Change", lastChangeTime.toString());
                                else row.put("Interface Last Change", tableRow.get("interface-last-change"));
                            }
                            if (tableRow.get("interface-admin-status") != null) {
                                String adminStatus = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-admin-status")).trim();
                                // Numeric status codes are mapped to words. Non-numeric text is
                                // kept as it came.
                                if(adminStatus.matches("[0-9]+")) row.put("Interface Admin Status", getInterfaceAdminStatus(TraceOrgSDKUtil.getShortValue(adminStatus)));
                                else row.put("Interface Admin Status", adminStatus);
                            }
                            if (tableRow.get("interface-operational-status") != null) {
                                String operationalStatus = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-operational-status")).trim();
                                if(operationalStatus.matches("[0-9]+")) row.put("Interface Operational Status", getInterfaceOperationalStatus(TraceOrgSDKUtil.getShortValue(operationalStatus)));
                                else row.put("Interface Operational Status", operationalStatus);
                                // An interface that is operationally down counts as unused.
                                // Traffic in both directions further down clears this flag again.
                                if(TraceOrgSDKUtil.getStringValue(row.get("Interface Operational Status")).equalsIgnoreCase("down"))isUnusedInterface[0] = true;
                            }
                            if (tableRow.get("interface-address") != null) {
                                row.put("Interface Address", tableRow.get("interface-address"));
                                // Every reported MAC address is also published to Redis and linked
                                // to the monitors of this device's IP; see updateMACAddress.
                                updateMACAddress(tableRow.get("interface-address").toString(), context);
                            }
                            if (tableRow.get("interface-speed") != null) {
                                long value;
                                // With 64-bit counters the speed is already in Mbps. Otherwise
                                // bits per second is divided down, so 1000000000 becomes 1000.
                                if(is64BitCounter==1) value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-speed"));
                                else value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-speed"))/1000000;
                                if(value>0){
                                    row.put("Interface Speed (Mbps)", value);
                                    // Overrides are applied only when a positive speed was
                                    // measured. An exact per-name value from
                                    // "monitor-interfaces-speed" comes first. After that, the
                                    // pattern map is tried against the name, index, description
                                    // and alias, in that order.
                                    if(monitorInterfacesSpeed!=null && monitorInterfacesSpeed.containsKey(interfaceName) && monitorInterfacesSpeed.get(interfaceName)!=null) row.put("Interface Speed (Mbps)", monitorInterfacesSpeed.get(interfaceName));
                                    else if(interfaceSpeedContext!=null && interfaceSpeedContext.size()>0){
                                        long calculatedValue = getInterfaceSpeed(interfaceName, value, interfaceSpeedContext);
                                        // A match is recognised only when the returned speed
                                        // differs from the measured one. A pattern that maps to
                                        // the measured speed therefore lets the next field be
                                        // tried.
                                        if(calculatedValue!=value) row.put("Interface Speed (Mbps)", calculatedValue);
                                        else {
                                            calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Index")), value, interfaceSpeedContext);
                                            if(calculatedValue!=value) row.put("Interface Speed (Mbps)", calculatedValue);
                                            else if(row.containsKey("Interface Description")){
                                                calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Description")), value, interfaceSpeedContext);
                                                if(calculatedValue!=value) row.put("Interface Speed (Mbps)", calculatedValue);
                                                else if(row.containsKey("Interface Alias")){
                                                    calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Alias")), value, interfaceSpeedContext);
                                                    if(calculatedValue!=value) row.put("Interface Speed (Mbps)", calculatedValue);
                                                }
                                            } else if(row.containsKey("Interface Alias")){
                                                calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Alias")), value, interfaceSpeedContext);
                                                if(calculatedValue!=value) row.put("Interface Speed (Mbps)", calculatedValue);
                                            }
                                        }
                                    }
                                }
                            }
                            if (tableRow.get("sent-octets") != null && tableRow.get("received-octets") != null) {
                                HashMap<String, Long> interfacePreviousUtilization = new HashMap<>();
                                // Rates are computed only when both octet counters are above zero,
                                // which also marks the interface as in use. Otherwise every
                                // traffic metric is set to 0 and the interface counts as unused.
                                if (TraceOrgSDKUtil.getLongValue(tableRow.get("sent-octets")) > 0 && TraceOrgSDKUtil.getLongValue(tableRow.get("received-octets")) > 0) {
                                    isUnusedInterface[0] = false;
                                    long calculatedValue = 0, uptime = -1;
                                    // The uptime stored by parse for this monitor. It stays -1 if
                                    // none has been stored yet.
                                    if(monitor_uptimes.containsKey(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")))) uptime = TraceOrgSDKUtil.getLongValue(monitor_uptimes.get(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id"))));
                                    if(tableRow.get("received-octets")!=null){
                                        calculatedValue = TraceOrgSDKUtil.getLongValue(tableRow.get("received-octets"));
                                        long value = calculatedValue;
                                        long calculatedByteValue;
                                        // The rate helpers are keyed by monitor id, direction and
                                        // interface index, for example "12_received-octets_3", so
                                        // each counter series is tracked separately. Only the
                                        // 32-bit variant receives the uptime.
                                        if(is64BitCounter==1){
                                            calculatedValue = TraceOrgRedisClientUtil.calculate64BitCounterRate(context.get("monitor_id")+"_received-octets_"+interfaceIndex, calculatedValue);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculate64BitCounterByteRate(context.get("monitor_id")+"_received-bytes_"+interfaceIndex, value);
                                        }
                                        else {
                                            calculatedValue = TraceOrgRedisClientUtil.calculateRate(context.get("monitor_id")+"_received-octets_"+interfaceIndex, calculatedValue, uptime);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculateByteRate(context.get("monitor_id")+"_received-bytes_"+interfaceIndex, value);
                                        }
                                        // The rate is in octets, so multiplying by 8 gives bits
                                        // per second. Volume is the raw counter value, and
                                        // utilization needs a known speed.
                                        if(calculatedValue>0) {
                                            row.put("Interface IN Traffic (bps)", (calculatedValue * 8));
                                            row.put("Interface IN Traffic Volume (Bytes)", TraceOrgSDKUtil.convertToLongValue(value));
                                            if(row.containsKey("Interface Speed (Mbps)") && row.get("Interface Speed (Mbps)")!=null) {
                                                value = TraceOrgSDKUtil.getLongValue(row.get("Interface Speed (Mbps)"));
                                                value = value * 1000000L;
                                                // Traffic in bps times 100, divided by speed in bps.
                                                // For example, 100000000 bps on a 1000 Mbps link
                                                // gives 100000000*100/1000000000 = 10%.
                                                row.put("Interface IN Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (bps)"))*100L)/value));
                                                interfacePreviousUtilization.put("Interface IN Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (bps)"))*100L)/value));

                                            }
                                        }
                                        if(calculatedByteValue>0){
                                            row.put("Interface IN Traffic (Bytes)", calculatedByteValue);
                                        }
                                    }
                                    if(tableRow.get("sent-octets")!=null){
                                        calculatedValue = TraceOrgSDKUtil.getLongValue(tableRow.get("sent-octets"));
                                        long value = calculatedValue;
                                        long calculatedByteValue;
                                        if(is64BitCounter==1){
                                            calculatedValue = TraceOrgRedisClientUtil.calculate64BitCounterRate(context.get("monitor_id")+"_sent-octets_"+interfaceIndex, calculatedValue);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculate64BitCounterByteRate(context.get("monitor_id")+"_sent-bytes_"+interfaceIndex, value);
                                        }
                                        else {
                                            calculatedValue = TraceOrgRedisClientUtil.calculateRate(context.get("monitor_id")+"_sent-octets_"+interfaceIndex, calculatedValue, uptime);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculateByteRate(context.get("monitor_id")+"_sent-bytes_"+interfaceIndex, value);
                                        }
                                        if(calculatedValue>0){
                                            row.put("Interface OUT Traffic (bps)", (calculatedValue * 8));
                                            row.put("Interface OUT Traffic Volume (Bytes)", TraceOrgSDKUtil.convertToLongValue(value));
                                            // Total volume and total bps add the IN values stored
                                            // above to the OUT values. If IN was not stored, the
                                            // helper's conversion of null contributes to the sum.
                                            row.put("Interface Traffic Volume (Bytes)", (TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic Volume (Bytes)"))+TraceOrgSDKUtil.convertToLongValue(value)));
                                            row.put("Interface Traffic (bps)", (TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (bps)"))+TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Traffic (bps)"))));
                                            if(row.containsKey("Interface Speed (Mbps)") && row.get("Interface Speed (Mbps)")!=null) {
                                                value = TraceOrgSDKUtil.getLongValue(row.get("Interface Speed (Mbps)"));
                                                value = value * 1000000L;
                                                row.put("Interface OUT Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Traffic (bps)"))*100L)/value));
                                                interfacePreviousUtilization.put("Interface OUT Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Traffic (bps)"))*100L)/value));
                                                // Overall utilization is the integer mean of IN and
                                                // OUT. For example, 10% and 30% give 20%.
                                                long interfaceUtilization = TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Utilization (%)"))+TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Utilization (%)")))/2);
                                                // A mean above 100% marks the row invalid, and the
                                                // row is then dropped below.
                                                if(interfaceUtilization>100) {
                                                    isInterfaceValid[0] = false;
                                                }
                                                row.put("Interface Utilization (%)", interfaceUtilization);
                                                interfacePreviousUtilization.put("Interface Utilization (%)", interfaceUtilization);
                                                // The IN, OUT and overall utilization computed for
                                                // this row are merged into the shared per-interface
                                                // map, so the latest values stay available across
                                                // calls.
                                                monitor_utilization.get(TraceOrgSDKUtil.getStringValue(context.get("monitor_id"))+"_"+interfaceIndex).putAll(interfacePreviousUtilization);
                                                if(interfaceUtilization>100)row.putAll(monitor_utilization.get(TraceOrgSDKUtil.getStringValue(context.get("monitor_id"))+"_"+interfaceIndex));
                                                // if traffic exceeds the interface speed, the interface is considered invalid
                                                if(value< TraceOrgSDKUtil.convertToLongValue(row.get("Interface Traffic (bps)"))) {
                                                    isInterfaceValid[0] = false;
                                                }
                                            }
                                        }
                                        // Byte rates are published only when positive. The
                                        // combined figure below is written whenever IN bytes exist
                                        // and uses the OUT byte rate even when that rate is 0.
                                        if(calculatedByteValue>0){
                                            row.put("Interface OUT Traffic (Bytes)", calculatedByteValue);
                                        }
                                        if(row.containsKey("Interface IN Traffic (Bytes)")){
                                            row.put("Interface Traffic (Bytes)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (Bytes)"))+calculatedByteValue)));
                                        }
                                    }
                                    // Discards and errors from both directions are summed.
                                    // calculatedValue then holds discards plus errors, which
                                    // drives the loss percentage below.
                                    if (tableRow.get("received-error-packets") != null && tableRow.get("sent-discard-packets") != null && tableRow.get("sent-error-packets") != null && tableRow.get("received-discard-packets") != null) {
                                        long value = TraceOrgSDKUtil.getLongValue(tableRow.get("sent-discard-packets")) + TraceOrgSDKUtil.getLongValue(tableRow.get("received-discard-packets"));
                                        row.put("Interface Packet Discards", value);
                                        calculatedValue =  value;
                                        value = TraceOrgSDKUtil.getLongValue(tableRow.get("sent-error-packets")) + TraceOrgSDKUtil.getLongValue(tableRow.get("received-error-packets"));
                                        row.put("Interface Packet Errors", value);
                                        calculatedValue =  calculatedValue+value;
                                    }
                                    if (tableRow.get("interface-out-packets") != null && tableRow.get("interface-in-packets") != null) {
                                        row.put("Interface OUT Packets", TraceOrgSDKUtil.convertToLongValue(tableRow.get("interface-out-packets")));
                                        row.put("Interface IN Packets", TraceOrgSDKUtil.convertToLongValue(tableRow.get("interface-in-packets")));
                                        long value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-out-packets"));
                                        value += TraceOrgSDKUtil.getLongValue(tableRow.get("interface-in-packets"));
                                        row.put("Interface Packets", value);
                                        // Loss is the integer percentage of discards plus errors
                                        // over all packets. For example, 10 out of 1000 gives 1.
                                        // Without all four discard and error columns,
                                        // calculatedValue still holds the last OUT octet rate.
                                        if(value>0) row.put("Interface Packet Lost (%)", TraceOrgSDKUtil.convertToLongValue((calculatedValue * 100L) / value));
                                    }
                                } else {
                                    // Counters at or below zero fill the row with zero metrics
                                    // through initInterfaceMetrics, so the row keeps its usual
                                    // keys.
                                    isUnusedInterface[0] = true;
                                    initInterfaceMetrics(row);
                                }
                            } else {
                                isUnusedInterface[0] = true;
                                initInterfaceMetrics(row);
                            }
                            // Rows that exceed speed are never published. With unused-port
                            // monitoring on, every valid row is a candidate. With it off, a row
                            // must be in use and administratively "up".
                            if(isInterfaceValid[0]) {
                                if (monitorUnusedPort) {
                                    // A non-empty filter keeps only rows whose unstripped name or
                                    // index is in the list. An empty filter keeps every candidate.
                                    if (interfacesList.size() > 0) {
                                        if(interfacesList.contains(interfaceName) || interfacesList.contains(interfaceIndex)) rows.add(row);
                                    }
                                    else rows.add(row);
                                } else if (!isUnusedInterface[0] && row.containsKey("Interface Admin Status") && row.get("Interface Admin Status") != null && TraceOrgSDKUtil.getStringValue(row.get("Interface Admin Status")).equalsIgnoreCase("up")) {
                                    if (interfacesList.size() > 0) {
                                        if(interfacesList.contains(interfaceName) || interfacesList.contains(interfaceIndex)) rows.add(row);
                                    }
                                    else rows.add(row);
                                }
                            }
                        }
                    } catch(Exception exception){
                        // This catch is inside the lambda, so a bad row does not stop the rows
                        // after it.
                        _logger.error(exception);
                    }
                });
            }
        }catch (Exception exception){
            _logger.error(exception);
        }
        return rows;
    }

    /**
     * Code 1 maps to "up" and 2 to "down". Every other code, including unknown values, maps to
     * "testing".
     */
    private static String getInterfaceAdminStatus(short status){
        return (status==1)?("up"):(status==2)?("down"):("testing");
    }

    /**
     * Codes 1 to 6 map to their words. Any other code falls back to "unknown", the same text that
     * code 4 gives.
     */
    private static String getInterfaceOperationalStatus(short status){
        String result = "unknown";
        switch(status){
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
     * Reads the "ip" entry of the plugin context. It returns null when the context, plugin context
     * or key is absent, or when the cast fails, in which case the error is logged.
     */
    private static String getDeviceIPAddress(HashMap<String, Object> context){
        String result = null;
        try {
            if(context!=null && context.size()>0 && context.containsKey("plugin-context")) {
                HashMap<String, Object> pluginContext = (HashMap<String, Object>) context.get("plugin-context");
                if(pluginContext!=null && pluginContext.containsKey("ip")) {
                    result = TraceOrgSDKUtil.getStringValue(pluginContext.get("ip"));
                }
            }
        } catch (final Exception exception){
            _logger.error(exception);
        }
        return result;
    }

    /**
     * Links a MAC address to every monitor registered in Redis under this device's IP. It writes
     * one map entry of mac to a comma-joined id list, for example "5,9". Nothing is written when
     * the IP is unknown or no monitors are found.
     */
    private static void updateMACAddress(String macAddress, HashMap<String, Object> context){
        StringBuilder monitorBuilder = new StringBuilder();
        try{
            String ipAddress = getDeviceIPAddress(context);
            if(ipAddress!=null && ipAddress.length()>0){
                TraceOrgRedisClient redisClient = TraceOrgRedisClientUtil.getRedisClient();
                HashSet<Integer> monitors = redisClient.getMonitors(ipAddress);
                if(monitors!=null) monitors.forEach(monitor -> monitorBuilder.append(monitor).append(","));
                if(monitorBuilder.length()>0){
                    HashMap<String, String> result = new HashMap<>();
                    // Removes the trailing comma left by the join loop. The length check above
                    // guarantees there is at least one character to remove.
                    monitorBuilder.deleteCharAt(monitorBuilder.length()-1);
                    result.put(macAddress, monitorBuilder.toString());
                    redisClient.updateMACAddresses(result);
                    _logger.debug(String.format("mac updated for %s ",monitorBuilder.toString()));
                }
            }
        } catch(Exception exception){
            _logger.error(exception);
        }
    }

    /**
     * Puts every traffic, packet and utilization key in place with 0, so idle or down interfaces
     * carry the same keys as active ones.
     */
    private static void initInterfaceMetrics(HashMap<String, Object> interfaceMetrics){
        interfaceMetrics.put("Interface Packet Lost (%)", 0);
        interfaceMetrics.put("Interface Packets", 0);
        interfaceMetrics.put("Interface OUT Packets", 0);
        interfaceMetrics.put("Interface IN Packets", 0);
        interfaceMetrics.put("Interface Packet Errors", 0);
        interfaceMetrics.put("Interface Packet Discards", 0);
        interfaceMetrics.put("Interface Utilization (%)", 0);
        interfaceMetrics.put("Interface OUT Utilization (%)", 0);
        interfaceMetrics.put("Interface IN Utilization (%)", 0);
        interfaceMetrics.put("Interface Traffic (bps)", 0);
        interfaceMetrics.put("Interface Traffic Volume (Bytes)", 0);
        interfaceMetrics.put("Interface OUT Traffic Volume (Bytes)", 0);
        interfaceMetrics.put("Interface OUT Traffic (bps)", 0);
        interfaceMetrics.put("Interface IN Traffic Volume (Bytes)", 0);
        interfaceMetrics.put("Interface IN Traffic (bps)", 0);
        interfaceMetrics.put("Interface IN Traffic (Bytes)", 0);
        interfaceMetrics.put("Interface OUT Traffic (Bytes)", 0);
        interfaceMetrics.put("Interface Traffic (Bytes)", 0);
    }

    /**
     * No cleanup is done; the static maps are left as they are.
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {

    }

    /**
     * Converts a result the engine has already produced and passed in as "result", instead of
     * running a collection. A result with an "error-code" is returned unchanged. Otherwise the
     * base_oid_result map is enriched as in collect, and device-specific scalar and tabular
     * results are merged in.
     */
    @Override
    public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> metrics = null;
        if(context!=null){
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            HashSet<String> interfacesList = new HashSet<>();
            long totalMemory = 0;
            if(pluginContext!=null){
                try {
                    if (context.containsKey("result") && context.get("result") != null) {
                        // The process flag is read the same way as in collect, and it must be
                        // known before the rows are converted.
                        boolean monitorProcess = pluginContext.containsKey("process-monitoring") && "yes".equalsIgnoreCase(pluginContext.get("process-monitoring").toString().trim());
                        HashMap<String, Object> result = (HashMap<String, Object>) context.get("result");
                        _logger.debug("parsing result of host -> "+TraceOrgSDKUtil.getStringValue(pluginContext.get("host")));
                        if (!result.containsKey("error-code")) {
                            if (pluginContext.containsKey("monitor-interfaces") && pluginContext.get("monitor-interfaces")!=null) {
                                String monitorInterfaces = TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-interfaces")).trim();
                                // Only name lists filter here. A list of numeric indexes or
                                // "n_##_n" pairs is ignored, leaving interfacesList empty so no
                                // interface is filtered out.
                                if (monitorInterfaces.length() > 0 && !monitorInterfaces.split(",")[0].matches("^\\d+$") && !monitorInterfaces.split(",")[0].matches("^\\d+_##_\\d+$")) {
                                    Collections.addAll(interfacesList, monitorInterfaces.split(","));
                                }
                            }
                            _logger.debug("result -> "+result);
                            if (result.size() > 0) {
                                // Unlike collect, the scalar values here sit under
                                // "base_oid_result".
                                if(TraceOrgSDKUtil.isMapValueNotNull(result, "base_oid_result")) {
                                    metrics = ((HashMap<String, Object>) result.get("base_oid_result"));
                                }
                                if (metrics != null && metrics.size() > 0) {
                                    if (metrics.containsKey("Total Memory") && metrics.get("Total Memory") != null) {
                                        totalMemory = TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getStringValue(metrics.get("Total Memory")).trim().split(" ")[0]);
                                        metrics.remove("Total Memory");
                                    }
                                    if (metrics.containsKey("Uptime") && metrics.get("Uptime") != null && metrics.get("Uptime").toString().length()>0) {
                                        String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime")).replace("seconds", "").trim();
                                        if (uptime.matches("\\d+:\\d+\\d+\\d+.\\d+") || uptime.matches("\\d+:\\d+:\\d+:\\d+.\\d+")) {
                                            StringBuilder uptimeBuilder = new StringBuilder();
                                            String[] uptimeValues = uptime.split(":");
                                            long seconds = 0;
                                            if (uptimeValues.length == 4) {
                                                if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[0].trim()) >= 0) {
                                                    uptimeBuilder.append(uptimeValues[0]).append(" days ");
                                                    seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[0])*86400);
                                                }
                                                if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[1]) >= 0) {
                                                    uptimeBuilder.append(uptimeValues[1]).append(" hours ");
                                                    seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[1])*3600);
                                                }
                                                if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[2]) >= 0) {
                                                    uptimeBuilder.append(uptimeValues[2]).append(" minutes ");
                                                    seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[2])*60);
                                                }
                                                if (TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]) >= 0) {
                                                    uptimeBuilder.append(TraceOrgSDKUtil.convertToLongValue(uptimeValues[3])).append(" seconds");
                                                    seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]));
                                                }
                                            }
                                            if (uptimeBuilder.length() > 0) {
                                                metrics.put("Uptime", uptimeBuilder.toString());
                                                metrics.put("Uptime (Seconds)", seconds);
                                            }
                                        } else {
                                            if (uptime.matches("[0-9]+")) {
                                                if (TraceOrgSDKUtil.getLongValue(uptime) > 0) {
                                                    metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(uptime) / 100));
                                                    // In this path the tick count also becomes a
                                                    // readable Uptime through formatTime, using the
                                                    // seconds value. collect keeps the raw text in this
                                                    // case.
                                                    metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(uptime) / 100));
                                                }
                                            } else {
                                                metrics.remove("Uptime");
                                            }
                                        }
                                    }

                                    if (result.containsKey("Storage") && result.get("Storage") != null) {
                                        setDiskDetails(((List<HashMap<String, Object>>) result.get("Storage")), metrics);
                                        setMemoryDetails(((List<HashMap<String, Object>>) result.get("Storage")), metrics);
                                    }
                                    if (result.containsKey("CPU") && result.get("CPU") != null) {
                                        setCPUDetails(((List<HashMap<String, Object>>) result.get("CPU")), metrics);
                                    }
                                    if (monitorProcess && result.containsKey("Process") && result.get("Process") != null) {
                                        setProcessDetails(((List<HashMap<String, Object>>) result.get("Process")), metrics, totalMemory);
                                    }
                                    if (result.containsKey("device_scalar_result") && result.get("device_scalar_result") != null) {
                                        // Extra device scalar and tabular results are merged last
                                        // and can overwrite any key computed above with the same
                                        // name.
                                        metrics.putAll(((Map<? extends String, ?>) result.get("device_scalar_result")));
                                    }
                                    if (result.containsKey("device_tabular_result") && result.get("device_tabular_result") != null) {
                                        metrics.putAll(((Map<? extends String, ?>) result.get("device_tabular_result")));
                                    }
                                    // Storing the uptime here makes it available to 32-bit
                                    // interface rate calculations for this monitor, both in the
                                    // interface step below and in later calls.
                                    if(metrics.containsKey("Uptime (Seconds)")){
                                        monitor_uptimes.put(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")),TraceOrgSDKUtil.getLongValue(metrics.get("Uptime (Seconds)")));
                                    }
                                    if(result.containsKey("interface_oid_result") && result.get("interface_oid_result")!=null) {
                                        List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) result.get("interface_oid_result");
                                        _logger.debug(interfaces);
                                        short is64BitCounter = 0;
                                        HashMap<String, Object> monitorInterfacesSpeed = null;
                                        if(TraceOrgSDKUtil.isMapValueNotNull(pluginContext,"monitor-interfaces-speed")){
                                            monitorInterfacesSpeed = (HashMap<String, Object>) pluginContext.get("monitor-interfaces-speed");
                                        }
                                        if(result.containsKey("64-bit-counter") && result.get("64-bit-counter")!=null) {
                                            is64BitCounter = TraceOrgSDKUtil.getShortValue(result.get("64-bit-counter"));
                                        }
                                        metrics.put("64 Bit Counter", (is64BitCounter==1)?"yes":"no");
                                        if(pluginContext.containsKey("monitor-unused-port") && pluginContext.get("monitor-unused-port")!=null) {
                                            if (TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-unused-port")).equalsIgnoreCase("no")) {
                                                metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false, interfacesList, monitorInterfacesSpeed));
                                            } else
                                                metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, true, interfacesList, monitorInterfacesSpeed));
                                        } else metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false, interfacesList, monitorInterfacesSpeed));
                                    }
                                }
                                if (metrics != null && metrics.size() > 0) {
                                    _logger.debug(String.format("metrics for (%s) host: (%s)", TraceOrgSDKUtil.getStringValue(pluginContext.get("host")), metrics.toString()));
                                }
                            }
                        } else {
                            // An error result is passed through as the metrics, so the caller
                            // receives the engine's error-code unchanged.
                            metrics = result;
                        }
                    }
                } catch (Exception exception){
                    _logger.error(exception);
                }
            }
        }
        return metrics;
    }

    /**
     * Returns the OID definitions that collect sends, without contacting any host. The base OIDs
     * appear under "base-oids" here instead of "metrics".
     */
    @Override
    public HashMap<String,Object> getData() throws Exception {
        HashMap<String,Object> deviceContext = new HashMap<>();
        deviceContext.put("base-oids", getOIDDetails());
        deviceContext.put("interface-static", getInterface32BitsOIDs());
        deviceContext.put("interface-dynamic", getInterface64BitsOIDs());
        HashMap<String,Object> deviceMetric = new HashMap<>();
        deviceMetric.put("Storage", getStorageMetricOIDs());
        deviceMetric.put("CPU", getCPUMetricOIDs());
        // The process table is always included here, unlike in collect, where it depends on
        // process monitoring being turned on.
        deviceMetric.put("Process", getProcessMetricOIDs());
        deviceContext.put("table-metrics", deviceMetric);
        return deviceContext;
    }
}
