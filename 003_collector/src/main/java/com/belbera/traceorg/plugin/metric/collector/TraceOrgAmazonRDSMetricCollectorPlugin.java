/*
 * Connects an agent to Amazon RDS through a Python engine: discover lists RDS instances or checks
 * a given one, collect fetches metrics for one instance, and parse passes those metrics on.
 * Discover and collect both read credentials from the "plugin-context" map inside the caller's
 * context and call the engine only when the access key and secret key are both non-blank.
 * TraceOrgPythonEngineUtil makes the actual service calls, and this class turns its output into
 * the result map the agent expects. No state is kept between calls besides the logger, and
 * testDiscover and testCollect return sample data without contacting the service.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * This class act as plugin for Amazon RDS service and discover RDS instances and collects Amazon RDS metric details
 */
public class TraceOrgAmazonRDSMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgAmazonRDSMetricCollectorPlugin.class, "Amazon RDS Metric Collector");

    /**
     * Nothing to prepare, since each call receives everything it needs in its own context map.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {
    }

    /**
     * This returns discovered values of Amazon RDS instances.
     *
     * @param context of the agent
     * @return Amazon RDS instance id in a map
     * @throws Exception while discovering Amazon RDS instances.
     */
    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
        // "Status" starts at 0, so every path that reaches neither a success nor a not-found
        // branch reports 0. The lowercase "status" key is a separate string flag.
        HashMap<String, Object> result = new HashMap<>();
        result.put("Status", (short) 0);
        try {
            if (null != context) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                if (null != pluginContext) {
                    // A key counts as found only when it is present and its string form is
                    // non-empty after trimming. A value of spaces alone fails the check, and
                    // discover then returns Status 0 with no error-code.
                    boolean accessKeyFound = (null != pluginContext.get("access-key")) && (!"".equals(TraceOrgSDKUtil.getStringValue(pluginContext.get("access-key").toString().trim())));
                    boolean secretKeyFound = (null != pluginContext.get("secret-key")) && (!"".equals(TraceOrgSDKUtil.getStringValue(pluginContext.get("secret-key").toString().trim())));
                    if (accessKeyFound && secretKeyFound) {
                        String output = TraceOrgPythonEngineUtil.discover(context);
                        if (output != null) {
                            // When an instance-id is already given, discovery only validates that
                            // instance. The engine output is read as a short, and only the value 1
                            // marks success.
                            if (pluginContext.containsKey("instance-id")) {
                                if (TraceOrgSDKUtil.getShortValue(output) == 1) {
                                    result.put("status", "success");
                                    result.put("Status", (short) 1);
                                }
                            }
                            else {
                                // Without an instance-id the engine is expected to return a
                                // bracketed list. Output lacking either bracket leaves Status 0
                                // with no error-code.
                                if (output.contains("[") && output.contains("]")) {
                                    output = output.replace("[", "").replace("]", "");
                                    // An empty list "[]" strips to an empty string, which is
                                    // reported as a connection or credential failure.
                                    if (output != null && !output.isEmpty()) {
                                        String[] rdsInstances = output.split(",");
                                        List<String> discoveredNodes = new ArrayList<>();
                                        for (String rdsInstance : rdsInstances) {
                                            // Each entry is split on ':' into instance id and
                                            // region. For example, "[db1:us-east-1,
                                            // db2:eu-west-1]" gives instance-id db1 with region
                                            // us-east-1, and after trimming, instance-id db2 with
                                            // region eu-west-1. An entry without a colon throws
                                            // ArrayIndexOutOfBoundsException, which the catch
                                            // below turns into the generic error-code.
                                            discoveredNodes.add("host:aws.amazon.com ,ip:" + TraceOrgSDKUtil.resolveIp("aws.amazon.com") + ",region:" + rdsInstance.split(":")[1].trim() + ",instance-id:" + rdsInstance.split(":")[0].trim());
                                        }
                                        result.put("result", discoveredNodes);
                                        result.put("status", "success");
                                        result.put("Status", (short) 1);
                                    }
                                    else {
                                        result.put("error-code", "Failed to connect Amazon RDS service.Either no valid internet connection or credentials.");
                                    }
                                }
                            }
                        }
                        else {
                            // A null output means the engine failed, so its error text is
                            // inspected. An error matching neither phrase leaves Status 0 with no
                            // error-code.
                            if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).contains("Failed to connect Amazon RDS")) {
                                result.put("error-code", TraceOrgPythonEngineUtil.getError(context));
                                result.put("status", "failed");
                            }
                            else if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).contains("not found")) {
                                result.put("error-code", TraceOrgPythonEngineUtil.getError(context));
                                // A not-found error is the only case that sets Status to 4.
                                result.put("Status", (short) 4);
                                result.put("status", "failed");
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // Any exception keeps the current Status and adds both the exception message and the
            // generic error-code.
            _logger.error(exception);
            result.put("error-exception", exception.getMessage());
            result.put("error-code", "Failed to connect Amazon RDS service.Either no valid internet connection or credentials.");
            _logger.warn("failed to discover Amazon RDS");
        }
        _logger.debug(String.format("Amazon RDS discovery result %s ", result.toString()));
        return result;
    }

    @Override
    public HashMap<String, Object> getData() throws Exception {
        // Returns nothing; metrics come only through collect and parse.
        return null;
    }

    /**
     * This method return collected Amazon RDS instances metric details.
     *
     * @param context of the agent
     * @return collected Amazon RDS instances details
     * @throws Exception while collecting metrics
     */
    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        // Stays null, and is returned as null, when the context, keys or instance-id are missing
        // or an exception is caught.
        HashMap<String, Object> metrics = null;
        String instanceName = null;
        try {
            if (null != context) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                if (null != pluginContext) {
                    boolean accessKeyFound = (null != pluginContext.get("access-key")) && (!"".equals(TraceOrgSDKUtil.getStringValue(pluginContext.get("access-key").toString().trim())));
                    boolean secretKeyFound = (null != pluginContext.get("secret-key")) && (!"".equals(TraceOrgSDKUtil.getStringValue(pluginContext.get("secret-key").toString().trim())));
                    if (accessKeyFound && secretKeyFound) {
                        instanceName = TraceOrgSDKUtil.getStringValue(pluginContext.get("instance-id"));
                        if (instanceName != null && !instanceName.isEmpty()) {
                            // The engine's map is returned unchanged. An empty map only skips the
                            // debug log.
                            metrics = TraceOrgPythonEngineUtil.collect(context);
                            if (metrics != null && !metrics.isEmpty()) {
                                _logger.debug(String.format("Amazon RDS metric details of %s : %s", instanceName, metrics.toString()));
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
            _logger.warn("failed to collect Amazon RDS metric for " + instanceName);
        }
        return metrics;
    }


    @Override
    public HashMap<String, Object> parse(HashMap<String, Object> map) throws Exception {
        HashMap<String, Object> metrics = null;
        if (map != null) {
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(map.get("plugin-context"));
            try {
                // Parsing needs a plugin context with a host and a non-null "result" entry, or
                // else null is returned. A "result" that is not a HashMap makes the cast throw,
                // which is logged and also yields null.
                if (pluginContext != null && pluginContext.get("host") != null && map.containsKey("result") && map.get("result") != null) {
                    HashMap<String, Object> result = (HashMap<String, Object>) map.get("result");
                    // A result without an error-code is copied, so later changes to the returned
                    // map do not reach the input. A result carrying an error-code is returned as
                    // the same object.
                    if (!result.containsKey("error-code")) {
                        metrics = new HashMap<>(result);
                    }
                    else {
                        metrics = result;
                    }
                    _logger.debug(String.format("metric details of %s : %s", TraceOrgSDKUtil.getShortValue(pluginContext.get("host")), metrics.toString()));
                }
            } catch (Exception exception) {
                _logger.error(exception);
            }
        }
        return metrics;
    }

    /**
     * No resources are held, so there is nothing to release.
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {
    }

    /**
     * This returns dummy details of Amazon RDS instances.
     *
     * @param context of the agent
     * @return Amazon RDS instance id in a map
     */
    @Override
    public HashMap<String, Object> testDiscover(HashMap<String, Object> context) {
        // Unlike the entries from discover, these sample nodes carry no region part.
        HashMap<String, Object> result = new HashMap<>();
        result.put("Status", (short) 1);
        result.put("status", "success");
        List<String> nodes = new ArrayList<>();
        nodes.add("host:aws.amazon.com ,ip:" + TraceOrgSDKUtil.resolveIp("aws.amazon.com") + ",instance-id:db");
        nodes.add("host:aws.amazon.com ,ip:" + TraceOrgSDKUtil.resolveIp("aws.amazon.com") + ",instance-id:db1");
        result.put("result", nodes);
        return result;
    }

    /**
     * This method return dummy Amazon RDS instances metric details.
     *
     * @param context of the agent
     * @return collected Amazon RDS instances details
     */
    @Override
    public HashMap<String, Object> testCollect(HashMap<String, Object> context) {
        HashMap<String, Object> metricDetails = new HashMap<>();
        Random random = new Random();
        metricDetails.put("Instance Name", "db");
        metricDetails.put("Instance Type", "db.t2.micro");
        metricDetails.put("Instance State", "available");
        metricDetails.put("Instance Availability Zone", "us-west-2a");
        metricDetails.put("Source Host", "db.sample-instance.example");
        // The bound passed to nextInt is exclusive, so the port falls in 0 to 9998, the retention
        // days in 0 to 19 and the storage in 0 to 99. All other fields are fixed strings.
        metricDetails.put("Source Port", random.nextInt(9999));
        metricDetails.put("Instance Launch Time", "2017-10-12T13:40:34.860Z");
        metricDetails.put("Backup Retention Time (Days)", random.nextInt(20));
        metricDetails.put("DB Type", "postgres");
        metricDetails.put("DB Version", "9.6.2");
        metricDetails.put("Auto Upgrade", "True");
        metricDetails.put("Multi AZ", "no");
        metricDetails.put("Allocated Storage", random.nextInt(100));
        metricDetails.put("Backup Window", "11:54-12:24");
        metricDetails.put("Latest Restorable Time", "2017-10-25T09:38:00Z");
        metricDetails.put("Preferred Maintenance Window", "tue:11:04-tue:11:34");
        return metricDetails;
    }
}
