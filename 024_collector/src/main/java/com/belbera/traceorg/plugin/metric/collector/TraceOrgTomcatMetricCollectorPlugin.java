/*
 * Probes and samples a Tomcat server through its service port and its JMX port, as one plugin in a
 * metric collection framework. discover checks reachability (an optional ping, then the service
 * port, then the JMX port) and opens and closes a JMX connection as a login test. If that
 * succeeds, it reports the resolved host name and IP. collect opens a JMX connection and reads
 * attribute groups from a fixed series of MBean queries. It derives megabyte, percentage and
 * per-second values and merges them into one returned map. Both read their settings from the map
 * stored under "plugin-context" in the given context, and the test methods return the same shape
 * of result without any network access.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.jmxutil.TraceOrgJMXUtil;
import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.management.openmbean.CompositeDataSupport;

/**
 * Keeps no per-instance state besides the static logger; each call builds its own result map and
 * JMX helper, so calls do not depend on each other or on their order.
 */
public class TraceOrgTomcatMetricCollectorPlugin implements TraceOrgMetricCollectorPlugin {

    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgTomcatMetricCollectorPlugin.class, "Tomcat Metric Collector");

    /**
     * Nothing to prepare, because collect opens and closes its own JMX connection on every call.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {

    }

    /**
     * Returns a map whose "Status" short is 0 when nothing could be checked, 1 once the service
     * port answered and 4 when the ping or the service port failed. Success adds "status" =
     * "success" and a one-element "result" list, and failures add an "error-code" text.
     */
    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        // Starts true so that, when no ping check is requested, control falls straight through to
        // the port checks.
        boolean status = true;
        String host = null;
        try {
            // Set first so a result always carries a Status; it stays 0 when the context, the
            // plugin context or one of the three required keys is missing, and no error-code is
            // added then.
            result.put("Status", (short) 0);

            if (context != null) {

                HashMap<String, Object> pluginContext = null;
                Object pluginContextObject = context.get("plugin-context");
                pluginContext = TraceOrgSDKUtil.getMapValue(pluginContextObject);
                if (pluginContext != null) {
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

                    // All of host, port and jmx-port must be present; only their presence is
                    // tested here, and the ports are converted just below.
                    if (host != null && (pluginContext.get("port") != null) && (pluginContext.get("jmx-port") != null)) {

                        int jmxPort = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("jmx-port"));
                        int port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));

                        // The ping runs only when the flag equals the exact string "yes", and
                        // "nmap-ping" then chooses which reachability test is used.
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {

                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            } else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }

                        if (status) {
                            status = TraceOrgNetworkUtil.isPortReachable(host, port);
                            if (status) {
                                // Status 1 is recorded before the JMX port is tried, so a closed
                                // JMX port or a failed JMX login still leaves Status 1, just
                                // without the "status" success entry.
                                result.put("Status", (short) 1);

                                status = TraceOrgNetworkUtil.isPortReachable(host, jmxPort);
                                if (status) {
                                    TraceOrgJMXUtil jmxUtil = null;
                                    // Credentials are passed only when both username and password
                                    // are present; with only one of them set, the connection is
                                    // attempted without any.
                                    if (pluginContext.get("username") != null && pluginContext.get("password") != null) {
                                        jmxUtil = TraceOrgJMXUtil.getJMXObject(host, jmxPort, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")));
                                    } else {
                                        jmxUtil = TraceOrgJMXUtil.getJMXObject(host, jmxPort);
                                    }
                                    // The outcome of init is the login test; the helper is
                                    // destroyed straight away because discover needs only this yes
                                    // or no.
                                    status = jmxUtil.init();
                                    jmxUtil.destroy();
                                    if (status) {
                                        result.put("status", "success");
                                        List<String> nodes = new ArrayList<>();
                                        // Builds the node text as "host:" plus the resolved name,
                                        // then ",ip:" plus the resolved address, all in one
                                        // string.
                                        nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
                                        result.put("result", nodes);
                                    } else {
                                        _logger.warn("failed to discover " + host);
                                    }
                                } else {
                                    // A closed JMX port gets an error-code but no Status change,
                                    // unlike the service-port failure below, which sets Status 4.
                                    _logger.warn(String.format("Port [%s] not available on [%s]", jmxPort, host));
                                    result.put("error-code", String.format("Port [%s] not available on [%s]", jmxPort, host));
                                }
                            } else {
                                _logger.warn(String.format("Port [%s] not available on [%s]", port, host));
                                result.put("error-code", String.format("Port [%s] not available on [%s]", port, host));
                                result.put("Status", (short) 4);
                            }
                        } else {
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            _logger.warn(String.format("Ping Failed [%s]", host));
                            result.put("Status", (short) 4);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // Every exception thrown in the try block, whatever its cause, is reported with this
            // "Invalid Credentials" text. host is still null here if the failure came before it
            // was read, and Status keeps whatever value was last set.
            result.put("error-code", String.format("Invalid Credentials [%s]", host));
            result.put("error-exception", exception.getMessage());
            _logger.error(exception);
        }
        _logger.debug(String.format("discovery result %s of %s ", result.toString(), host));
        return result;
    }

    /**
     * Returns null when the context or plugin context is missing, when host, port or jmx-port is
     * absent, or when the JMX connection fails to initialise. Otherwise it returns the merged
     * metric map, which may be only partly filled if a later step threw.
     */
    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> metricDetails = null;
        TraceOrgJMXUtil jmxUtil = null;
        String host = null;

        if (context != null) {
            HashMap<String, Object> pluginContext = null;
            Object pluginContextObject = context.get("plugin-context");
            pluginContext = TraceOrgSDKUtil.getMapValue(pluginContextObject);
            if (pluginContext != null) {
                try {
                    // port must be present but is neither read nor checked here; only the JMX port
                    // is used for the connection.
                    if (pluginContext.get("host") != null && pluginContext.get("port") != null && pluginContext.get("jmx-port") != null) {
                        host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

                        int jmxPort = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("jmx-port"));

                        if (pluginContext.get("username") != null && pluginContext.get("password") != null) {
                            jmxUtil = new TraceOrgJMXUtil(host, jmxPort, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")));
                        } else {
                            jmxUtil = new TraceOrgJMXUtil(host, jmxPort);
                        }

                        if (jmxUtil.init()) {
                            metricDetails = new HashMap<>();
                            // Maps a JMX attribute name to the label its value gets in the
                            // returned map. The one map is reused for every query, so each clear
                            // below is needed to keep earlier attribute names out of the next
                            // query.
                            HashMap<String, String> attributes = new HashMap<>();
                            attributes.put("currentThreadCount", "Threads");
                            attributes.put("currentThreadsBusy", "Busy Threads");
                            attributes.put("maxThreads", "Max Threads");
                            attributes.put("connectionCount", "Connections");
                            // The two-argument query yields one flat map keyed by label, which is
                            // merged directly into the result.
                            HashMap<String, Object> metrics = jmxUtil.getMBeanDetails("*:type=ThreadPool,*", attributes);
                            if (metrics != null) {
                                metricDetails.putAll(metrics);
                            }
                            //Thread Pool Metrics
                            attributes.clear();
                            attributes.put("currentThreadCount", "Thread Pool Threads");
                            attributes.put("currentThreadsBusy", "Thread Pool Busy Threads");
                            attributes.put("maxThreads", "Thread Pool Max Threads");
                            attributes.put("connectionCount", "Thread Pool Connections");
                            // The three-argument form yields one attribute map per matched
                            // resource, keyed by a name string; each map becomes one entry of the
                            // "Thread Pools" list.
                            HashMap<String, HashMap<String, Object>> resources = jmxUtil.getMBeanDetails("*:type=ThreadPool,*", "*", attributes);
                            List<HashMap<String, Object>> resourceMetrics = new ArrayList<>();

                            if (resources != null && !resources.isEmpty()) {
                                for (String resource : resources.keySet()) {
                                    // Takes the part after "=" in the last comma-separated segment
                                    // of the key. For example,
                                    // Catalina:type=ThreadPool,name="http-nio-8080" gives
                                    // "http-nio-8080" with its quotes kept. A last segment without
                                    // "=" throws, and the catch below then ends collection with a
                                    // partial result.
                                    resources.get(resource).put("Thread Pool", resource.split(",")[resource.split(",").length - 1].split("=")[1].trim());
                                    resourceMetrics.add(resources.get(resource));
                                }
                                metricDetails.put("Thread Pools", resourceMetrics);
                            }
                            // A fresh list is built for the JDBC pools so that thread-pool entries
                            // are not mixed in.
                            attributes.clear();
                            attributes.put("numActive", "JDBC Pool Active Connections");
                            attributes.put("numIdle", "JDBC Pool Idle Connections");
                            resources = jmxUtil.getMBeanDetails("*:type=DataSource,*", "*", attributes);
                            resourceMetrics = new ArrayList<>();

                            if (resources != null && !resources.isEmpty()) {
                                for (String resource : resources.keySet()) {
                                    resources.get(resource).put("JDBC Pool", resource.split(",")[resource.split(",").length - 1].split("=")[1].trim());
                                    resourceMetrics.add(resources.get(resource));
                                }
                                metricDetails.put("JDBC Pools", resourceMetrics);
                            } else {
                                // attributes is not cleared first, so this fallback query asks for
                                // numActive and numIdle as well as these two names, and each pair
                                // maps to the same pair of labels.
                                attributes.put("numBusyConnections", "JDBC Pool Active Connections");
                                attributes.put("numIdleConnections", "JDBC Pool Idle Connections");
                                resources = jmxUtil.getMBeanDetails("*:type=PooledDataSource,*", "*", attributes);
                                if (resources != null && !resources.isEmpty()) {
                                    _logger.debug("JDBC Pool resources with PooledDataSource: " + resources.toString());
                                    for (String resource : resources.keySet()) {
                                        resources.get(resource).put("JDBC Pool", resource.split(",")[resource.split(",").length - 1].split("=")[1].trim());
                                        resourceMetrics.add(resources.get(resource));
                                    }
                                    // "JDBC Pools" is only added when one of the two queries found
                                    // resources; otherwise the key is absent from the result.
                                    metricDetails.put("JDBC Pools", resourceMetrics);
                                }
                            }
                            attributes.clear();
                            attributes.put("HeapMemoryUsage", "Heap Memory (MB)");
                            attributes.put("NonHeapMemoryUsage", "Non Heap Memory (MB)");
                            // The heap and non-heap values come back as composite data with "used"
                            // and "max" entries, which are unpacked below into plain numbers.
                            metrics = jmxUtil.getMBeanDetails("*java.lang:type=Memory,*", attributes);
                            if (metrics != null) {
                                if (metrics.get("Heap Memory (MB)") != null) {
                                    CompositeDataSupport composite = (CompositeDataSupport) metrics.remove("Heap Memory (MB)");
                                    // Integer division by 1048576 truncates to whole megabytes, so
                                    // a max of 1073741824 bytes becomes 1024.
                                    long max = TraceOrgSDKUtil.convertToLongValue(composite.get("max")) / (1024 * 1024);

                                    metrics.put("Used Heap Memory (MB)", TraceOrgSDKUtil.convertToLongValue(composite.get("used")) / (1024 * 1024));

                                    // An undefined max is reported as -1 by the JVM, and anything
                                    // under one megabyte truncates to 0, so both skip the
                                    // percentage instead of dividing by zero or going negative.
                                    if (max > 0) {
                                        // The percentage uses the already-truncated megabyte
                                        // figures, so 256 MB used of 1024 MB gives 25; integer
                                        // division drops any fraction.
                                        metrics.put("Heap Memory (%)", (TraceOrgSDKUtil.convertToLongValue(metrics.get("Used Heap Memory (MB)")) * 100) / max);
                                    }
                                }

                                // Non-heap memory goes through the same unpacking and percentage
                                // steps as heap memory.
                                if (metrics.get("Non Heap Memory (MB)") != null) {
                                    CompositeDataSupport composite = (CompositeDataSupport) metrics.remove("Non Heap Memory (MB)");
                                    long max = TraceOrgSDKUtil.convertToLongValue(composite.get("max")) / (1024 * 1024);

                                    metrics.put("Used Non Heap Memory (MB)", TraceOrgSDKUtil.convertToLongValue(composite.get("used")) / (1024 * 1024));

                                    if (max > 0) {
                                        metrics.put("Non Heap Memory (%)", (TraceOrgSDKUtil.convertToLongValue(metrics.get("Used Non Heap Memory (MB)")) * 100) / max);
                                    }
                                }
                                // The composites were removed above, so only the derived numbers
                                // are merged into the result.
                                metricDetails.putAll(metrics);
                            }
                            attributes.clear();
                            attributes.put("jspCount", "JSP Accesses");
                            attributes.put("jspReloadCount", "JSP Reloads");
                            attributes.put("jspUnloadCount", "JSP Unloads");
                            metrics = jmxUtil.getMBeanDetails("*:type=JspMonitor,*", attributes);
                            if (metrics != null) {
                                metricDetails.putAll(metrics);
                            }
                            attributes.clear();
                            attributes.put("Uptime", "System Uptime (Seconds)");
                            metrics = jmxUtil.getMBeanDetails("*java.lang:type=Runtime,*", attributes);
                            if (metrics != null) {
                                if (metrics.get("System Uptime (Seconds)") != null) {
                                    // This must run before the next line, because both read the
                                    // raw Runtime uptime (milliseconds) stored under the seconds
                                    // label; reversing them would convert an already converted
                                    // value again.
                                    metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToSeconds(TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)")))));
                                    metrics.put("System Uptime (Seconds)", TraceOrgSDKUtil.convertToSeconds(TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)"))));
                                }
                                metricDetails.putAll(metrics);
                            }
                            attributes.clear();
                            // Read back from the merged result; it stays 0 when the Runtime query
                            // gave nothing, and 0 disables every per-second rate below.
                            long uptime = 0l;

                            if (metricDetails.get("System Uptime (Seconds)") != null) {
                                uptime = TraceOrgSDKUtil.getLongValue(metricDetails.get("System Uptime (Seconds)"));
                            }

                            attributes.put("activeSessions", "Active Sessions");
                            attributes.put("expiredSessions", "Expired Sessions");
                            attributes.put("rejectedSessions", "Rejected Sessions");
                            attributes.put("sessionCounter", "Created Sessions");
                            metrics = jmxUtil.getMBeanDetails("*:type=Manager,*", attributes);
                            if (metrics != null) {
                                if (uptime > 0 && metrics.get("Created Sessions") != null) {
                                    // An average since JVM start rather than a current rate, by
                                    // integer division: 9000 created sessions over 3600 seconds
                                    // gives 2.
                                    metrics.put("Sessions/sec", TraceOrgSDKUtil.getLongValue(metrics.get("Created Sessions")) / uptime);
                                }
                                metricDetails.putAll(metrics);
                            }
                            attributes.clear();
                            attributes.put("bytesSent", "Sent Bytes");
                            attributes.put("bytesReceived", "Received Bytes");
                            attributes.put("errorCount", "Errors");
                            attributes.put("maxTime", "Max Request Time (ms)");
                            attributes.put("processingTime", "Request Time (ms)");
                            attributes.put("requestCount", "Requests");
                            metrics = jmxUtil.getMBeanDetails("*:type=GlobalRequestProcessor,*", attributes);
                            if (metrics != null) {
                                // Totals sent plus received bytes; a missing count adds nothing,
                                // so the sum may cover only one direction.
                                long bytes = 0l;

                                if (uptime > 0 && metrics.get("Sent Bytes") != null) {
                                    metrics.put("Sent Bytes/sec", TraceOrgSDKUtil.getLongValue(metrics.get("Sent Bytes")) / uptime);
                                    bytes = TraceOrgSDKUtil.getLongValue(metrics.get("Sent Bytes"));
                                }
                                if (uptime > 0 && metrics.get("Received Bytes") != null) {
                                    metrics.put("Received Bytes/sec", TraceOrgSDKUtil.getLongValue(metrics.get("Received Bytes")) / uptime);
                                    bytes += TraceOrgSDKUtil.getLongValue(metrics.get("Received Bytes"));
                                }
                                if (uptime > 0) {
                                    // "Bytes" is only added when uptime is known, so it is missing
                                    // from the result whenever the rates are, even if the byte
                                    // counts exist.
                                    metrics.put("Bytes", bytes);
                                    metrics.put("Bytes/sec", TraceOrgSDKUtil.getLongValue(metrics.get("Bytes")) / uptime);
                                }

                                if (uptime > 0 && metrics.get("Requests") != null) {
                                    metrics.put("Requests/sec", TraceOrgSDKUtil.getLongValue(metrics.get("Requests")) / uptime);
                                }

                                // Only divides when the request count is above zero, so an idle
                                // server keeps the raw processing-time total under this label.
                                if (metrics.get("Request Time (ms)") != null && metrics.get("Requests") != null && TraceOrgSDKUtil.getLongValue(metrics.get("Requests")) > 0) {
                                    // Replaces the total processing time with the mean per
                                    // request: 5000 ms over 250 requests gives 20.
                                    metrics.put("Request Time (ms)", TraceOrgSDKUtil.getLongValue(metrics.get("Request Time (ms)")) / TraceOrgSDKUtil.getLongValue(metrics.get("Requests")));
                                }
                                metricDetails.putAll(metrics);
                            }
                            attributes.clear();
                            attributes.put("hitsCount", "Cache Hits");
                            attributes.put("accessCount", "Cache Accesses");
                            metrics = jmxUtil.getMBeanDetails("*:type=Cache,*", attributes);
                            if (metrics != null) {
                                metricDetails.putAll(metrics);
                                // Ensures the key exists even when there were no accesses, where
                                // the ratio would otherwise divide by zero.
                                metricDetails.put("Cache Hit Ratio (%)", 0);
                                if (TraceOrgSDKUtil.getLongValue(metricDetails.get("Cache Accesses")) > 0) {
                                    // Reads hits and accesses back from the merged result; 900
                                    // hits over 1200 accesses gives 75, with integer truncation.
                                    metricDetails.put("Cache Hit Ratio (%)", (TraceOrgSDKUtil.convertToLongValue(metricDetails.get("Cache Hits")) * 100) / TraceOrgSDKUtil.convertToLongValue(metricDetails.get("Cache Accesses")));
                                }
                            }
                            attributes.clear();
                            // The server info text is exposed under the "Version" label.
                            attributes.put("serverInfo", "Version");
                            metrics = jmxUtil.getMBeanDetails("*:type=Server,*", attributes);
                            if (metrics != null) {
                                metricDetails.putAll(metrics);
                            }
                            _logger.debug(String.format("metric details %s of %s", metricDetails.toString(), host));
                        } else {
                            _logger.warn(String.format("failed to collect metric of %s", host));
                        }
                    }
                } catch (Exception exception) {
                    // metricDetails is not reset here, so values merged before the failure are
                    // still returned.
                    _logger.error(exception);
                    _logger.warn("failed to collect metric " + host);
                } finally {
                    // Releases the JMX connection on every path once the helper was created,
                    // including after an exception.
                    if (jmxUtil != null) {
                        jmxUtil.destroy();
                    }
                }
            }
        }
        return metricDetails;
    }

    /**
     * Nothing to release; connections are closed at the end of each collect call.
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {

    }

    /**
     * Skips every network check and always reports success for the configured host. The context
     * and its plugin context must be non-null, since neither is checked before use.
     */
    @Override
    public HashMap<String, Object> testDiscover(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();

        HashMap<String, Object> pluginContext = null;
        Object pluginContextObject = context.get("plugin-context");
        pluginContext = TraceOrgSDKUtil.getMapValue(pluginContextObject);
        String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

        result.put("status", "success");
        List<String> nodes = new ArrayList<>();
        nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
        result.put("result", nodes);

        return result;
    }

    /**
     * Returns the same labels as collect, with random values and no JMX access; nextInt(n) gives 0
     * to n-1, so percentages stay in 0 to 99.
     */
    @Override
    public HashMap<String, Object> testCollect(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> metricDetails = new HashMap<>();
        Random random = new Random();

        metricDetails.put("Threads", random.nextInt(1000));
        metricDetails.put("Busy Threads", random.nextInt(1000));
        metricDetails.put("Max Threads", random.nextInt(1000));
        metricDetails.put("Connections", random.nextInt(1000));

        metricDetails.put("Used Heap Memory (MB)", random.nextInt(1000));
        metricDetails.put("Heap Memory (%)", random.nextInt(100));

        metricDetails.put("Used Non Heap Memory (MB)", random.nextInt(1000));
        metricDetails.put("Non Heap Memory (%)", random.nextInt(100));

        metricDetails.put("JSP Accesses", random.nextInt(1000));
        metricDetails.put("JSP Reloads", random.nextInt(1000));
        metricDetails.put("JSP Unloads", random.nextInt(1000));

        // A fixed uptime text, independent of the random "System Uptime (Seconds)" value beside
        // it.
        metricDetails.put("Uptime", "2" + " hour " + "24" + " minute " + "30" + " seconds");
        metricDetails.put("System Uptime (Seconds)", random.nextInt(10000));

        metricDetails.put("Active Sessions", random.nextInt(100));
        metricDetails.put("Expired Sessions", random.nextInt(100));
        metricDetails.put("Rejected Sessions", random.nextInt(100));
        metricDetails.put("Created Sessions", random.nextInt(100));
        metricDetails.put("Sessions/sec", random.nextInt(1000));

        metricDetails.put("Sent Bytes", random.nextInt(100000));
        metricDetails.put("Received Bytes", random.nextInt(100000));
        metricDetails.put("Errors", random.nextInt(100000));
        metricDetails.put("Max Request Time (ms)", random.nextInt(1000));
        metricDetails.put("Request Time (ms)", random.nextInt(1000));
        metricDetails.put("Requests", random.nextInt(1000));
        metricDetails.put("Sent Bytes/sec", random.nextInt(1000));
        metricDetails.put("Received Bytes/sec", random.nextInt(1000));
        metricDetails.put("Bytes", random.nextInt(100000));
        metricDetails.put("Bytes/sec", random.nextInt(100000));
        metricDetails.put("Requests/sec", random.nextInt(10000));

        metricDetails.put("Cache Hits", random.nextInt(10000));
        metricDetails.put("Cache Accesses", random.nextInt(1000));
        metricDetails.put("Cache Hit Ratio (%)", random.nextInt(100));
        metricDetails.put("Version", "2.0");

        // The two pool lists come from the helpers below and share this call's Random instance.
        metricDetails.put("Thread Pools", testGetThreadPoolDetail(random));
        metricDetails.put("JDBC Pools", testGetJDBCPoolDetail(random));
        return metricDetails;
    }

    /**
     * Builds a one-element list shaped like collect's "Thread Pools" entries, with an empty pool
     * name and random counts.
     */
    public List<HashMap<String, Object>> testGetThreadPoolDetail(Random random) {
        List<HashMap<String, Object>> threadPoolDetail = new ArrayList<>();
        HashMap<String, Object> metric = new HashMap<>();
        metric.put("Thread Pool", "");
        metric.put("Thread Pool Threads", random.nextInt(1000));
        metric.put("Thread Pool Busy Threads", random.nextInt(1000));
        metric.put("Thread Pool Max Threads", random.nextInt(1000));
        metric.put("Thread Pool Connections", random.nextInt(1000));
        threadPoolDetail.add(metric);
        return threadPoolDetail;
    }

    /**
     * Builds a one-element list shaped like collect's "JDBC Pools" entries, with an empty pool
     * name and random connection counts.
     */
    public List<HashMap<String, Object>> testGetJDBCPoolDetail(Random random) {
        List<HashMap<String, Object>> jdbcPoolDetail = new ArrayList<>();
        HashMap<String, Object> metric = new HashMap<>();
        metric.put("JDBC Pool", "");
        metric.put("JDBC Pool Active Connections", random.nextInt(1000));
        metric.put("JDBC Pool Idle Connections", random.nextInt(1000));
        jdbcPoolDetail.add(metric);
        return jdbcPoolDetail;
    }
}
