/*
 * Adapts a Python-engine VMware collection to the plugin lifecycle: init opens a messaging client,
 * discover checks a host and its credentials, collect runs the engine itself, parse reshapes an
 * engine result already stored in the context, and destroy closes the client. collect and parse
 * share one shaping pipeline. Config metrics are copied flat, raw host counters are renamed and
 * rescaled by setMetrics, and per-instance counter maps are grouped by prefix into CPU core, disk,
 * storage adapter, storage path, interface and datastore rows, with host totals derived from them.
 * When the plugin context asks for VM sync and the engine returns VM contexts, they go out as one
 * work message through the client init created, so init must run before parse or collect. Inside
 * discover, parse and collect, exceptions are logged and caught, so callers get partial, empty or
 * null results instead of exceptions.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.messaging.client.TraceOrgNSQClient;
import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps no per-host state between calls; the messaging client is its only field, and each call
 * builds its result from the context it is given.
 */
public class TraceOrgVMwareMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgVMwareMetricCollectorPlugin.class, "VMWare Metric Collector");

    /**
     * Created and started only in init, then reused by parse and collect for VM sync messages and
     * released by destroy. It stays null if init was never called, and destroy checks for that.
     */
    private TraceOrgNSQClient m_nsqClient;

    /**
     * Builds the client from two fixed names, the context's plugin-id as text and fixed flags,
     * then calls init and start in that order. Unlike the other lifecycle methods, any exception
     * here reaches the caller.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {
        this.m_nsqClient = new TraceOrgNSQClient("sync_requests", "dynamic_object_sync", TraceOrgSDKUtil.getStringValue(context.get("plugin-id")), true, false, null);
        this.m_nsqClient.init();
        this.m_nsqClient.start();
    }

    /**
     * Returns a map whose short Status is 0 when no usable host is given, 1 when the host is
     * reachable or no ping was requested, and 4 when the ping fails. Credentials are tried only
     * after reachability. On success a one-entry result list and a lowercase status of success are
     * added; on failure an error-code text is added. Example: a host is set, no ping is required
     * and the username is empty, which gives Status 1 with the invalid username/password
     * error-code.
     */
    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        result.put("Status", (short) 0);
        String host = null;
        boolean status = true;
        try {
            if (null != context) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                if (null != pluginContext) {
                    // A value counts as present only if its key exists, it is not null and it is
                    // not blank after trimming. A host made only of spaces is treated as missing,
                    // so discover returns Status 0 with no error-code.
                    boolean isHostFound = pluginContext.containsKey("host") && null != pluginContext.get("host") && !"".equalsIgnoreCase(pluginContext.get("host").toString().trim());
                    boolean isUsernameFound = pluginContext.containsKey("username") && null != pluginContext.get("username") && !"".equalsIgnoreCase(pluginContext.get("username").toString().trim());
                    boolean isPasswordFound = pluginContext.containsKey("password") && null != pluginContext.get("password") && !"".equalsIgnoreCase(pluginContext.get("password").toString().trim());
                    if (isHostFound) {
                        host = pluginContext.get("host").toString().trim();
                        // The ping runs only when ping-check-required equals yes exactly, since
                        // equals is case-sensitive. Otherwise status keeps its initial true and
                        // the host is handled as reachable. nmap-ping chooses between the two
                        // reachability checks.
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            } else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }
                        if (status) {
                            // Status 1 is set before the credentials are tried, so a login failure
                            // still reports 1 alongside an error-code. An exception thrown later
                            // in the try also leaves 1 in place.
                            result.put("Status", (short) 1);
                            if (isUsernameFound && isPasswordFound) {
                                // A non-null output from the engine is the only test of success;
                                // its content is not read here.
                                String output = TraceOrgPythonEngineUtil.discover(context);
                                if (output != null) {
                                    List<String> discoveredNodes = new ArrayList<>(1);
                                    // The single entry has the form host :<resolved name>, ip
                                    // :<resolved address>, built from the same trimmed host text.
                                    discoveredNodes.add("host :" + TraceOrgSDKUtil.resolveHost(host) + ", ip :" + TraceOrgSDKUtil.resolveIp(host));
                                    result.put("result", discoveredNodes);
                                    result.put("status", "success");
                                } else {
                                    // The engine's error text is fetched again for each test. Text
                                    // containing InvalidLogin becomes a fixed Invalid Credentials
                                    // message and any other text is copied as is. A null error
                                    // adds no error-code, yet the warning below is still logged.
                                    if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).contains("InvalidLogin")) {
                                        result.put("error-code", String.format("Invalid Credentials [%s]", host));
                                    } else if (TraceOrgPythonEngineUtil.getError(context) != null) {
                                        result.put("error-code", TraceOrgPythonEngineUtil.getError(context));
                                    }
                                    _logger.warn(String.format("Invalid Credentials [%s]", host));
                                }
                            } else {
                                _logger.warn(String.format("Invalid username/password for %s host", host));
                                result.put("error-code", String.format("Invalid username/password for %s host", host));
                            }
                        } else {
                            _logger.warn(String.format("%s host is not reachable", host));
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            // Status 4 replaces the 0 set at the start. The error-code carries the
                            // Ping Failed text, while the log line uses a different wording.
                            result.put("Status", (short) 4);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
            // Both error keys get the same text. host is still null here if the failure came
            // before it was read, and Status keeps whatever value it had when the exception was
            // thrown.
            result.put("error-exception", "Failed to establish connection using VMware api to " + host);
            result.put("error-code", "Failed to establish connection using VMware api to " + host);
            _logger.warn("failed to discover VMware " + host);
        }

        // Logged at debug on every path, including after an exception.
        _logger.debug(String.format("discovery result %s of %s ", result.toString(), host));
        return result;
    }

    /**
     * Works like collect but takes the engine output already stored under the context's result key
     * instead of running the engine. It checks neither credentials nor reachability and adds no
     * ping details. Returns null when the context, plugin context or result is missing or the
     * result map is empty; otherwise it returns a map that may be empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> metrics = null;
        String host = null;
        try {
            if (null != context) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                if (null != pluginContext) {
                    // The host is read without the presence checks that discover and collect use,
                    // and it only feeds log text here. A missing host throws into the catch below,
                    // and parse then returns null.
                    host = pluginContext.get("host").toString().trim();
                    if (context.get("result") != null) {
                        // The result must be a HashMap from section names to values. The sections
                        // read are config_metrics, instance_metrics, datastore_metrics, metrics
                        // and vm-sync.
                        HashMap<String, Object> outputs = (HashMap<String, Object>) context.get("result");
                        if (outputs != null && outputs.size() > 0) {
                            metrics = new HashMap<>();
                            // Config values are merged first and unchanged, so any later put with
                            // the same name overwrites them.
                            if (outputs.containsKey("config_metrics")) {
                                metrics.putAll((Map<String, Object>) outputs.get("config_metrics"));
                            }
                            // This step must follow the config merge, because the seconds value
                            // comes from config_metrics. The raw seconds stay in the map, and
                            // Uptime is added beside them as whatever formatTime returns for that
                            // long.
                            if (metrics.containsKey("System Uptime (Seconds)")) {
                                metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)").toString())));
                            }

                            if (outputs.containsKey("instance_metrics")) {
                                // datastore_metrics is passed along with the instance maps because
                                // datastore rows are named and sized from it.
                                this.setInstanceMetrics(metrics, (HashMap<String, Object>) outputs.get("instance_metrics"), (List<HashMap<String, Object>>) outputs.get("datastore_metrics"));
                            }
                            if (outputs.containsKey("metrics")) {
                                this.setMetrics(metrics, (HashMap<String, Object>) outputs.get("metrics"));
                            }
                            // VM sync needs the plugin context's vm-sync to be yes in any letter
                            // case and the output to hold a non-empty vm-sync list. The whole list
                            // goes out as one message of work type 11 with instance key
                            // virtual-machine.
                            if (pluginContext.containsKey("vm-sync") && TraceOrgSDKUtil.getStringValue(pluginContext.get("vm-sync")).equalsIgnoreCase("yes")) {
                                _logger.debug("adding vmware server :" + host + ":" + pluginContext.get("monitor_id"));
                                if (outputs.containsKey("vm-sync")) {
                                    List<HashMap<String, Object>> pluginContexts = (List<HashMap<String, Object>>) outputs.get("vm-sync");
                                    if (pluginContexts != null && 0 < pluginContexts.size()) {
                                        HashMap<String, Object> workContext = new HashMap<>();
                                        // work-context and plugin-id are read from the top-level
                                        // context, not from the plugin context.
                                        workContext.put("work-context", context.get("monitor_id"));
                                        workContext.put("work-type", (short) 11);
                                        workContext.put("plugin-id", context.get("plugin-child-plugin-id"));
                                        workContext.put("plugin-context", pluginContexts);
                                        workContext.put("instance-key", "virtual-machine");
                                        try {
                                            _logger.debug("sending sync vmware vm message :" + host + ":" + context.get("monitor_id"));
                                            _logger.debug("work context:" + workContext);
                                            this.m_nsqClient.sendMessage(workContext);
                                            _logger.debug("sync vmware vm message sent:" + host + ":" + context.get("monitor_id"));
                                        } catch (Exception e) {
                                            // After a send failure the client is re-initialised
                                            // and restarted, and the same message is sent once
                                            // more. If that second send throws, the outer catch
                                            // logs it and parse still returns the metrics gathered
                                            // so far.
                                            _logger.error(e);
                                            this.m_nsqClient.reInit();
                                            this.m_nsqClient.start();
                                            this.m_nsqClient.sendMessage(workContext);
                                            _logger.warn("failed to send vm sync message:" + host + ":" + context.get("monitor_id"));
                                        }
                                    }
                                }
                            }
                            // Only logging depends on this check; an empty map is still returned.
                            if (!metrics.isEmpty()) {
                                _logger.debug(String.format("metric details %s of %s", metrics.toString(), host));
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
            _logger.warn("failed to collect metric for " + host);
        }
        return metrics;
    }

    /**
     * Not used by this plugin; it always returns null.
     */
    @Override
    public HashMap<String, Object> getData() throws Exception {
        return null;
    }

    /**
     * Requires a host, username and password in the plugin context, as discover does. Without
     * them, or when the engine returns null or an empty map, the result is null. The engine output
     * is then shaped as in parse. When metrics is non-empty and ping-check-required is yes, ping
     * details from the chosen method are merged in. Unlike in discover, reachability never gates
     * the collection here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> metrics = null;
        String host = null;
        try {
            if (null != context) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                if (null != pluginContext) {
                    boolean isHostFound = pluginContext.containsKey("host") && null != pluginContext.get("host") && !"".equalsIgnoreCase(pluginContext.get("host").toString().trim());
                    boolean isUsernameFound = pluginContext.containsKey("username") && null != pluginContext.get("username") && !"".equalsIgnoreCase(pluginContext.get("username").toString().trim());
                    boolean isPasswordFound = pluginContext.containsKey("password") && null != pluginContext.get("password") && !"".equalsIgnoreCase(pluginContext.get("password").toString().trim());
                    if (isHostFound) {
                        host = pluginContext.get("host").toString().trim();
                        if (isUsernameFound && isPasswordFound) {
                            // The engine receives the whole context, credentials included, and
                            // returns its sections as a map.
                            HashMap<String, Object> outputs = TraceOrgPythonEngineUtil.collect(context);

                            if (outputs != null && outputs.size() > 0) {
                                // The shaping from here on matches parse step by step, so a change
                                // to one has to be copied to the other to keep their results
                                // alike.
                                metrics = new HashMap<>();
                                if (outputs.containsKey("config_metrics")) {
                                    metrics.putAll((Map<String, Object>) outputs.get("config_metrics"));
                                }
                                if (metrics.containsKey("System Uptime (Seconds)")) {
                                    metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)").toString())));
                                }

                                if (outputs.containsKey("instance_metrics")) {
                                    this.setInstanceMetrics(metrics, (HashMap<String, Object>) outputs.get("instance_metrics"), (List<HashMap<String, Object>>) outputs.get("datastore_metrics"));
                                }
                                if (outputs.containsKey("metrics")) {
                                    this.setMetrics(metrics, (HashMap<String, Object>) outputs.get("metrics"));
                                }

                                if (pluginContext.containsKey("vm-sync") && TraceOrgSDKUtil.getStringValue(pluginContext.get("vm-sync")).equalsIgnoreCase("yes")) {
                                    _logger.debug("adding vmware server :" + host + ":" + pluginContext.get("monitor_id"));
                                    if (outputs.containsKey("vm-sync")) {
                                        List<HashMap<String, Object>> pluginContexts = (List<HashMap<String, Object>>) outputs.get("vm-sync");
                                        if (pluginContexts != null && 0 < pluginContexts.size()) {
                                            HashMap<String, Object> workContext = new HashMap<>();
                                            workContext.put("work-context", context.get("monitor_id"));
                                            workContext.put("work-type", (short) 11);
                                            workContext.put("plugin-id", context.get("plugin-child-plugin-id"));
                                            workContext.put("plugin-context", pluginContexts);
                                            workContext.put("instance-key", "virtual-machine");
                                            try {
                                                _logger.debug("sending sync vmware vm message :" + host + ":" + context.get("monitor_id"));
                                                _logger.debug("work context:" + workContext);
                                                this.m_nsqClient.sendMessage(workContext);
                                                _logger.debug("sync vmware vm message sent:" + host + ":" + context.get("monitor_id"));
                                            } catch (Exception e) {
                                                _logger.error(e);
                                                this.m_nsqClient.reInit();
                                                this.m_nsqClient.start();
                                                this.m_nsqClient.sendMessage(workContext);
                                                _logger.warn("failed to send vm sync message:" + host + ":" + context.get("monitor_id"));
                                            }
                                        }
                                    }
                                }
                                // Ping details are merged last, so any of their keys replaces an
                                // engine metric of the same name. They are skipped when the engine
                                // gave no usable metrics.
                                if (!metrics.isEmpty()) {
                                    if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                                        if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                            metrics.putAll(TraceOrgNetworkUtil.getPingDetailsUsingNMap(host));
                                        } else {
                                            metrics.putAll(TraceOrgNetworkUtil.getPingDetails(host));
                                        }
                                    }
                                    _logger.debug(String.format("metric details %s of %s", metrics.toString(), host));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
            _logger.warn("failed to collect metric for " + host);
        }
        return metrics;
    }

    /**
     * Releases the messaging client if init created one. A failure is logged and not rethrown, so
     * shutdown continues; the field itself is not cleared.
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {
        if (this.m_nsqClient != null) {
            try {
                this.m_nsqClient.destroy();
            } catch (Exception e) {
                _logger.error(e);
            }
        }
    }

    /**
     * Copies host-level counters into metrics under display names and rescales them by unit:
     * percent counters are divided by 100, most memory amounts by 1024, and disk usage is
     * multiplied by 1024; the rest are copied as is. Example: cpu.usage.average 4567 gives CPU (%)
     * 45 by integer division, mem.consumed.average 2048000 gives 2000 MB, and disk.usage.average
     * 150 gives 153600 bytes/sec. Unknown keys are ignored.
     */
    private void setMetrics(HashMap<String, Object> metrics, HashMap<String, Object> result) {
        long value = 0;
        for (String key : result.keySet()) {
            // Every value is parsed from its trimmed text before its key is checked, so a null
            // value under any key, known or not, throws out to the caller's catch.
            value = TraceOrgSDKUtil.convertToLongValue((result.get(key)).toString().trim());
            if ("cpu.usagemhz.average".equalsIgnoreCase(key)) {
                metrics.put("CPU (MHz)", value);
            } else if ("cpu.wait.summation".equalsIgnoreCase(key)) {
                metrics.put("CPU Wait (ms)", value);
            } else if ("cpu.ready.summation".equalsIgnoreCase(key)) {
                metrics.put("CPU Ready (ms)", value);
            } else if ("cpu.reservedCapacity.average".equalsIgnoreCase(key)) {
                metrics.put("CPU Reserved Capacity (MHz)", value);
            } else if ("cpu.swapwait.summation".equalsIgnoreCase(key)) {
                metrics.put("CPU Swap Wait (ms)", value);
            } else if ("cpu.totalCapacity.average".equalsIgnoreCase(key)) {
                metrics.put("CPU Capacity (MHz)", value);
            } else if ("cpu.usage.average".equalsIgnoreCase(key)) {
                metrics.put("CPU (%)", (value / 100));
            } else if ("disk.usage.average".equalsIgnoreCase(key)) {
                metrics.put("Disk I/O (Bytes/sec)", value * 1024);
            }
            // This is a second chain rather than an else branch. Because the cpu, disk and mem
            // names never coincide, each key still lands in at most one entry.
            if ("mem.sysUsage.average".equalsIgnoreCase(key)) {
                metrics.put("VMKernel Memory (MB)", (value / 1024));
            } else if ("mem.swapused.average".equalsIgnoreCase(key)) {
                metrics.put("Swap Memory (MB)", (value / 1024));
            } else if ("mem.active.average".equalsIgnoreCase(key)) {
                metrics.put("Active Memory (MB)", (value / 1024));
            } else if ("mem.consumed.average".equalsIgnoreCase(key)) {
                metrics.put("Consumed Memory (MB)", (value / 1024));
            } else if ("mem.swapoutRate.average".equalsIgnoreCase(key)) {
                metrics.put("Memory Swap OUT Rate (KBps)", value);
            } else if ("mem.totalCapacity.average".equalsIgnoreCase(key)) {
                // The memory capacity and reserved capacity counters are stored without the /1024
                // applied to the other memory amounts.
                metrics.put("Memory Capacity (MB)", value);
            } else if ("mem.swapout.average".equalsIgnoreCase(key)) {
                metrics.put("Swap OUT Memory (MB)", (value / 1024));
            } else if ("mem.unreserved.average".equalsIgnoreCase(key)) {
                metrics.put("Unreserved Memory (MB)", (value / 1024));
            } else if ("mem.heap.average".equalsIgnoreCase(key)) {
                metrics.put("Heap Memory (MB)", (value / 1024));
            } else if ("mem.reservedCapacity.average".equalsIgnoreCase(key)) {
                metrics.put("Reserved Capacity Memory (MB)", value);
            } else if ("mem.zero.average".equalsIgnoreCase(key)) {
                metrics.put("Zero Memory (MB)", (value / 1024));
            } else if ("mem.heapfree.average".equalsIgnoreCase(key)) {
                metrics.put("Heap Free Memory (MB)", (value / 1024));
            } else if ("mem.usage.average".equalsIgnoreCase(key)) {
                metrics.put("Memory (%)", (value / 100));
            } else if ("mem.shared.average".equalsIgnoreCase(key)) {
                metrics.put("Shared Memory (MB)", (value / 1024));
            } else if ("mem.swapin.average".equalsIgnoreCase(key)) {
                metrics.put("Swap IN Memory (MB)", (value / 1024));
            } else if ("mem.swapinRate.average".equalsIgnoreCase(key)) {
                metrics.put("Memory Swap IN Rate (KBps)", value);
            } else if ("mem.overhead.average".equalsIgnoreCase(key)) {
                metrics.put("Overhead Memory (MB)", (value / 1024));
            } else if ("mem.activewrite.average".equalsIgnoreCase(key)) {
                metrics.put("Active Write Memory (MB)", (value / 1024));
            } else if ("mem.vmmemctl.average".equalsIgnoreCase(key)) {
                metrics.put("Balloon Memory (MB)", (value / 1024));
            } else if ("mem.granted.average".equalsIgnoreCase(key)) {
                metrics.put("Granted Memory (MB)", (value / 1024));
            } else if ("mem.sharedcommon.average".equalsIgnoreCase(key)) {
                metrics.put("Shared Common Memory (MB)", (value / 1024));
            }
        }
    }

    /**
     * Groups per-instance counter maps by their counter prefix and builds one row per instance
     * through the matching builder. It then adds each non-empty list to metrics and derives host
     * totals for interfaces and datastores. A list that ends up empty adds no key, so a missing
     * key means no instance of that kind. Any exception is logged here and ends the method,
     * keeping whatever was already put into metrics.
     */
    private void setInstanceMetrics(HashMap<String, Object> metrics, HashMap<String, Object> instanceMetrics, List<HashMap<String, Object>> dataStoreInfo) {
        List<HashMap<String, Object>> cpuCores = new ArrayList<>();
        List<HashMap<String, Object>> storageAdapters = new ArrayList<>();
        List<HashMap<String, Object>> storagePaths = new ArrayList<>();
        List<HashMap<String, Object>> disks = new ArrayList<>();
        List<HashMap<String, Object>> networkInterfaces = new ArrayList<>();
        List<HashMap<String, Object>> dataStores = new ArrayList<>();

        try {
            if (instanceMetrics != null && instanceMetrics.size() > 0) {
                for (String instanceKey : instanceMetrics.keySet()) {
                    String instanceMetricType = null;
                    // Each instance key is the name handed to the row builder, and its value must
                    // be a map of that instance's counters. Instances whose prefix is none of the
                    // six handled here are dropped.
                    HashMap<String, Object> instanceMetricValue = (HashMap<String, Object>) instanceMetrics.get(instanceKey);
                    if (instanceMetricValue != null && instanceMetricValue.size() > 0) {
                        // the metric type is the prefix of the first metric key, e.g. "cpu" in "cpu.usage.average"
                        Iterator iterator = instanceMetricValue.keySet().iterator();
                        if (iterator.hasNext()) {
                            String instanceMetricsValueKey = (String) iterator.next();
                            // The type is everything before the first dot (or the whole key when
                            // it has no dot) of whichever key the
                            // map's iterator returns first, so every key in one instance map is
                            // expected to share that prefix; for "storagePath.read.average" the
                            // type is "storagePath".
                            int dotIndex = instanceMetricsValueKey.indexOf(".");
                            instanceMetricType = (dotIndex < 0 ? instanceMetricsValueKey : instanceMetricsValueKey.substring(0, dotIndex)).trim();
                        }
                        if (instanceMetricType.equalsIgnoreCase("cpu")) {
                            cpuCores.add(this.setCPUMetrics(instanceKey, instanceMetricValue));
                        } else if (instanceMetricType.equalsIgnoreCase("storageAdapter")) {
                            storageAdapters.add(this.setStorageAdapterMetrics(instanceKey, instanceMetricValue));
                        } else if (instanceMetricType.equalsIgnoreCase("storagePath")) {
                            storagePaths.add(this.setStoragePathMetrics(instanceKey, instanceMetricValue));
                        } else if (instanceMetricType.equalsIgnoreCase("disk")) {
                            disks.add(this.setDiskMetrics(instanceKey, instanceMetricValue));
                        } else if (instanceMetricType.equalsIgnoreCase("net")) {
                            networkInterfaces.add(this.setNetworkMetrics(instanceKey, instanceMetricValue));
                        } else if (instanceMetricType.equalsIgnoreCase("dataStore")) {
                            // A datastore row is kept only when setDatastoreMetrics found a
                            // matching description with a capacity above 0 MB, which is exactly
                            // when the utilization key is set. Unmatched datastores appear nowhere
                            // in the result.
                            HashMap<String, Object> dataStore = this.setDatastoreMetrics(instanceKey, instanceMetricValue, dataStoreInfo);
                            if (dataStore.containsKey("Datastore Utilization (%)")) {
                                dataStores.add(dataStore);
                            }
                        }
                    }
                }
            }
            if (cpuCores.size() > 0) {
                metrics.put("CPU Logical Cores", cpuCores);
            }
            if (storageAdapters.size() > 0) {
                metrics.put("Storage Adapters", storageAdapters);
            }
            if (storagePaths.size() > 0) {
                metrics.put("Storage Paths", storagePaths);
            }
            if (networkInterfaces.size() > 0) {
                metrics.put("Interfaces", networkInterfaces);
                long totalNetworkUsage = 0;
                long totalNetworkInTraffic = 0;
                long totalNetworkOutTraffic = 0;
                // Each interface row must hold all three traffic keys. setNetworkMetrics adds a
                // key only when its counter was reported, and a missing one makes toString throw
                // into the catch below. That skips the remaining totals, disks and datastores,
                // while Interfaces stays in metrics. Example: rows of 40000/16000/56000 and
                // 8000/8000/16000 bps sum to IN 48000, OUT 24000 and total 72000.
                for (HashMap<String, Object> networkInterface : networkInterfaces) {
                    totalNetworkInTraffic += TraceOrgSDKUtil.convertToLongValue(networkInterface.get("Interface IN Traffic (bps)").toString().trim());
                    totalNetworkOutTraffic += TraceOrgSDKUtil.convertToLongValue(networkInterface.get("Interface OUT Traffic (bps)").toString().trim());
                    totalNetworkUsage += TraceOrgSDKUtil.convertToLongValue(networkInterface.get("Interface Traffic (bps)").toString().trim());
                }
                metrics.put("Network IN Traffic (bps)", totalNetworkInTraffic);
                metrics.put("Network OUT Traffic (bps)", totalNetworkOutTraffic);
                metrics.put("Network Traffic (bps)", totalNetworkUsage);
            }
            if (disks.size() > 0) {
                metrics.put("Disks", disks);
            }
            // Host disk figures come only from the kept datastores, not from the Disks rows.
            // Example: capacities of 10240 and 20480 MB with 5120 and 10240 MB free give 30720
            // capacity, 15360 free, 15360 used and Disk (%) 50.
            if (dataStores.size() > 0) {
                long totalSpace = 0;
                long totalFree = 0;
                for (HashMap<String, Object> disk : dataStores) {
                    totalSpace += TraceOrgSDKUtil.getLongValue(disk.get("Datastore Capacity (MB)"));
                    totalFree += TraceOrgSDKUtil.getLongValue(disk.get("Datastore Free (MB)"));
                }
                metrics.put("Disk Capacity (MB)", totalSpace);
                metrics.put("Free Disk (MB)", totalFree);
                metrics.put("Used Disk (MB)", totalSpace - totalFree);
                // Guards the percentage against a zero divisor; the Used Disk value already stored
                // is not affected.
                if (totalSpace == 0) {
                    totalSpace = 1;
                }
                // Used Disk is read back from metrics rather than taken from the local difference,
                // and the result is an integer percentage truncated toward zero.
                metrics.put("Disk (%)", (TraceOrgSDKUtil.getLongValue(metrics.get("Used Disk (MB)")) * 100 / totalSpace));
                metrics.put("Datastores", dataStores);
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
    }

    /**
     * Builds one row for a logical core, adding the instance key under CPU Core after the
     * counters. Values are read with getLongValue on the raw object, while the other builders
     * parse the trimmed text. Example: cpu.usage.average 9999 gives a core utilization of 99
     * percent. Unknown counters are ignored.
     */
    private HashMap<String, Object> setCPUMetrics(String cpuCore, HashMap<String, Object> cpuMetrics) {
        HashMap<String, Object> cpu = new HashMap<>();
        long value;
        for (String key : cpuMetrics.keySet()) {
            value = TraceOrgSDKUtil.getLongValue(cpuMetrics.get(key));
            if ("cpu.usagemhz.average".equalsIgnoreCase(key)) {
                cpu.put("CPU Core (MHz)", value);
            } else if ("cpu.wait.summation".equalsIgnoreCase(key)) {
                cpu.put("CPU Core Wait (ms)", value);
            } else if ("cpu.ready.summation".equalsIgnoreCase(key)) {
                cpu.put("CPU Core Ready (ms)", value);
            } else if ("cpu.reservedCapacity.average".equalsIgnoreCase(key)) {
                cpu.put("CPU Core Reserved Capacity (MHz)", value);
            } else if ("cpu.swapwait.summation".equalsIgnoreCase(key)) {
                cpu.put("CPU Core Swap Wait (ms)", value);
            } else if ("cpu.usage.average".equalsIgnoreCase(key)) {
                cpu.put("CPU Core Utilization (%)", (value / 100));
            }
        }
        cpu.put("CPU Core", cpuCore);
        return cpu;
    }

    /**
     * Builds one row for a disk. Read and write rates are multiplied by 1024, so 250 becomes
     * 256000 bytes/sec, while latencies, command counts and per-second counts are copied
     * unchanged. Unknown counters are ignored, and the disk name from the instance key is stored
     * under Disk.
     */
    private HashMap<String, Object> setDiskMetrics(String diskName, HashMap<String, Object> diskMetric) {
        HashMap<String, Object> disk = new HashMap<>();
        long value = 0;
        for (String key : diskMetric.keySet()) {
            value = TraceOrgSDKUtil.convertToLongValue((diskMetric.get(key)).toString().trim());
            if ("disk.write.average".equalsIgnoreCase(key)) {
                disk.put("Disk Byte Writes/sec", value * 1024);
            } else if ("disk.read.average".equalsIgnoreCase(key)) {
                disk.put("Disk Byte Reads/sec", value * 1024);
            } else if ("disk.queueReadLatency.average".equalsIgnoreCase(key)) {
                disk.put("Disk Queue Read Latency (ms)", value);
            } else if ("disk.commandsAveraged.average".equalsIgnoreCase(key)) {
                disk.put("Disk Issued Commands/sec", value);
            } else if ("disk.queueWriteLatency.average".equalsIgnoreCase(key)) {
                disk.put("Disk Queue Write Latency (ms)", value);
            } else if ("disk.commandsAborted.summation".equalsIgnoreCase(key)) {
                disk.put("Disk Aborted Commands", value);
            } else if ("disk.totalLatency.average".equalsIgnoreCase(key)) {
                disk.put("Disk I/O Latency (ms)", value);
            } else if ("disk.totalReadLatency.average".equalsIgnoreCase(key)) {
                disk.put("Disk Read Latency (ms)", value);
            } else if ("disk.totalWriteLatency.average".equalsIgnoreCase(key)) {
                disk.put("Disk Write Latency (ms)", value);
            } else if ("disk.queueLatency.average".equalsIgnoreCase(key)) {
                disk.put("Disk Queue Latency (ms)", value);
            } else if ("disk.numberReadAveraged.average".equalsIgnoreCase(key)) {
                disk.put("Disk Reads/sec", value);
            } else if ("disk.numberWriteAveraged.average".equalsIgnoreCase(key)) {
                disk.put("Disk Writes/sec", value);
            }
        }
        disk.put("Disk", diskName);
        return disk;
    }

    /**
     * Follows the same scheme as setDiskMetrics for a storage adapter. The two throughput counters
     * are multiplied by 1024 and the five other known counters are copied. Every value, known or
     * not, is parsed from its trimmed text first.
     */
    private HashMap<String, Object> setStorageAdapterMetrics(String storageAdapterName, HashMap<String, Object> storageAdapterMetric) {
        HashMap<String, Object> storageAdapter = new HashMap<>();
        long value;
        for (String key : storageAdapterMetric.keySet()) {
            value = TraceOrgSDKUtil.convertToLongValue((storageAdapterMetric.get(key)).toString().trim());
            if ("storageAdapter.write.average".equalsIgnoreCase(key)) {
                storageAdapter.put("Storage Adapter Byte Writes/sec", value * 1024);
            } else if ("storageAdapter.read.average".equalsIgnoreCase(key)) {
                storageAdapter.put("Storage Adapter Byte Reads/sec", value * 1024);
            } else if ("storageAdapter.commandsAveraged.average".equalsIgnoreCase(key)) {
                storageAdapter.put("Storage Adapter Issued Commands/sec", value);
            } else if ("storageAdapter.totalReadLatency.average".equalsIgnoreCase(key)) {
                storageAdapter.put("Storage Adapter Read Latency (ms)", value);
            } else if ("storageAdapter.totalWriteLatency.average".equalsIgnoreCase(key)) {
                storageAdapter.put("Storage Adapter Write Latency (ms)", value);
            } else if ("storageAdapter.numberReadAveraged.average".equalsIgnoreCase(key)) {
                storageAdapter.put("Storage Adapter Reads/sec", value);
            } else if ("storageAdapter.numberWriteAveraged.average".equalsIgnoreCase(key)) {
                storageAdapter.put("Storage Adapter Writes/sec", value);
            }
        }
        storageAdapter.put("Storage Adapter", storageAdapterName);
        return storageAdapter;
    }

    /**
     * Mirrors setStorageAdapterMetrics with storagePath counters and Storage Path display names.
     * Example: storagePath.read.average 3 becomes 3072 bytes/sec.
     */
    private HashMap<String, Object> setStoragePathMetrics(String storagePathName, HashMap<String, Object> storagePathMetric) {
        HashMap<String, Object> storagePath = new HashMap<>();
        long value;
        for (String key : storagePathMetric.keySet()) {
            value = TraceOrgSDKUtil.convertToLongValue((storagePathMetric.get(key)).toString().trim());
            if ("storagePath.write.average".equalsIgnoreCase(key)) {
                storagePath.put("Storage Path Byte Writes/sec", value * 1024);
            } else if ("storagePath.read.average".equalsIgnoreCase(key)) {
                storagePath.put("Storage Path Byte Reads/sec", value * 1024);
            } else if ("storagePath.commandsAveraged.average".equalsIgnoreCase(key)) {
                storagePath.put("Storage Path Issued Commands/sec", value);
            } else if ("storagePath.totalReadLatency.average".equalsIgnoreCase(key)) {
                storagePath.put("Storage Path Read Latency (ms)", value);
            } else if ("storagePath.totalWriteLatency.average".equalsIgnoreCase(key)) {
                storagePath.put("Storage Path Write Latency (ms)", value);
            } else if ("storagePath.numberReadAveraged.average".equalsIgnoreCase(key)) {
                storagePath.put("Storage Path Reads/sec", value);
            } else if ("storagePath.numberWriteAveraged.average".equalsIgnoreCase(key)) {
                storagePath.put("Storage Path Writes/sec", value);
            }
        }
        storagePath.put("Storage Path", storagePathName);
        return storagePath;
    }

    /**
     * Each of the three known counters yields one traffic key, so a row lacks any traffic key
     * whose counter was not reported. setInstanceMetrics depends on this when it sums the rows.
     */
    private HashMap<String, Object> setNetworkMetrics(String interfaceName, HashMap<String, Object> interfaceMetric) {
        HashMap<String, Object> networkInterface = new HashMap<>();
        long value;
        for (String key : interfaceMetric.keySet()) {
            value = TraceOrgSDKUtil.convertToLongValue((interfaceMetric.get(key)).toString().trim());
            // KBps to bps
            value = value * 8 * 1000;
            if ("net.bytesTx.average".equalsIgnoreCase(key)) {
                networkInterface.put("Interface OUT Traffic (bps)", value);
            } else if ("net.bytesRx.average".equalsIgnoreCase(key)) {
                networkInterface.put("Interface IN Traffic (bps)", value);
            } else if ("net.usage.average".equalsIgnoreCase(key)) {
                networkInterface.put("Interface Traffic (bps)", value);
            }
        }
        networkInterface.put("Interface", interfaceName);
        return networkInterface;
    }

    /**
     * Builds one datastore row from its performance counters plus the description whose url text
     * contains the datastore's instance name. If several descriptions match, the last one's values
     * win. Sizes arrive in bytes and are turned into whole MB.
     */
    private HashMap<String, Object> setDatastoreMetrics(String datastoreName, HashMap<String, Object> datastoreMetric, List<HashMap<String, Object>> dataStoreInfos) {
        HashMap<String, Object> datastore = new HashMap<>();
        long value;
        for (String key : datastoreMetric.keySet()) {
            // A key equal to datastore is neither converted nor used; every other value is parsed
            // from its trimmed text.
            if (!"datastore".equalsIgnoreCase(key)) {
                value = TraceOrgSDKUtil.convertToLongValue((datastoreMetric.get(key)).toString().trim());
                if ("datastore.totalWriteLatency.average".equalsIgnoreCase(key)) {
                    datastore.put("Datastore Write Latency (ms)", value);
                } else if ("datastore.totalReadLatency.average".equalsIgnoreCase(key)) {
                    datastore.put("Datastore Read Latency (ms)", value);
                } else if ("datastore.write.average".equalsIgnoreCase(key)) {
                    datastore.put("Datastore Byte Writes/sec", value * 1024);
                } else if ("datastore.read.average".equalsIgnoreCase(key)) {
                    datastore.put("Datastore Byte Reads/sec", value * 1024);
                } else if ("datastore.numberReadAveraged.average".equalsIgnoreCase(key)) {
                    datastore.put("Datastore Reads/sec", value);
                } else if ("datastore.numberWriteAveraged.average".equalsIgnoreCase(key)) {
                    datastore.put("Datastore Writes/sec", value);
                }
            }
        }
        long datastoreCapacity;
        long datastoreFreeSpace;
        long datastoreUsedSpace;
        // dataStoreInfos is iterated directly, so it has to be non-null. Null or empty entries are
        // skipped, but each remaining entry needs a url.
        for (HashMap<String, Object> dataStoreInfo : dataStoreInfos) {
            _logger.debug(dataStoreInfo);
            if (dataStoreInfo != null && dataStoreInfo.size() > 0) {
                if (dataStoreInfo.get("url").toString().contains(datastoreName)) {
                    datastore.put("Datastore", dataStoreInfo.get("name"));
                    // Example: a capacity of 10737418240 and a free_space of 5368709120 bytes give
                    // 10240 MB capacity, 5120 MB free and 5120 MB used. Integer division drops any
                    // part below 1 MB.
                    datastoreCapacity = TraceOrgSDKUtil.convertToLongValue( TraceOrgSDKUtil.getLongValue(dataStoreInfo.get("capacity")) / (1024 * 1024));
                    datastoreFreeSpace = TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(dataStoreInfo.get("free_space")) / (1024 * 1024));
                    datastoreUsedSpace = TraceOrgSDKUtil.convertToLongValue(datastoreCapacity - datastoreFreeSpace);
                    datastore.put("Datastore Capacity (MB)", datastoreCapacity);
                    datastore.put("Datastore Free (MB)", datastoreFreeSpace);
                    datastore.put("Datastore Used (MB)", datastoreUsedSpace);
                    datastore.put("Datastore Type", dataStoreInfo.get("type"));
                    datastore.put("Datastore URL", dataStoreInfo.get("url"));
                    // Utilization is set only for a capacity above 0 MB, and only rows that have
                    // it are kept by setInstanceMetrics. For the example above it is 100 * 5120 /
                    // 10240 = 50.
                    if (datastoreCapacity > 0) {
                        datastore.put("Datastore Utilization (%)", TraceOrgSDKUtil.convertToLongValue( 100 * datastoreUsedSpace / datastoreCapacity));
                    }
                }
            }
        }
        return datastore;
    }
}
