/*
 * Implements a ping-based metric plugin where every entry point reads its settings from the map
 * stored under "plugin-context" in the caller's context. discover checks whether the configured
 * host answers and reports it as a node string with the resolved host name and IP. collect gathers
 * ping details, passing a retry count and timeout when a retry count is configured. parse passes
 * the collected result on, and the test methods build results without any reachability check.
 * Results carry a short "Status": 1 for success, 4 for a failed ping, and 0 for a discovery that
 * never reached the reachability verdict.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class TraceOrgPingMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

    /**
     * Static, so every instance logs under the same class and "Ping Metric Collector" label.
     */
    private final static TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgPingMetricCollectorPlugin.class, "Ping Metric Collector");

    /**
     * Nothing to set up; the plugin has no instance fields.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {

    }

    /**
     * <p>The method is responsible to support discovery of PING device. </p>
     *
     * @param context
     * @return HashMap<String, Object>
     * @throws Exception
     */

    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        // Stays 0 when context, plugin-context or host is missing, and also when the reachability
        // check throws; the catch block adds the error keys but does not change it.
        result.put("Status", (short) 0);
        String host = null;
        try {
            if (context != null) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                if (pluginContext != null) {
                    // A host counts as found only if the key exists, its value is non-null and it
                    // is not exactly the empty string; a whitespace-only value passes this test
                    // and is trimmed afterwards.
                    boolean isHostFound = pluginContext.containsKey("host") && null != pluginContext.get("host") && !("".equals(pluginContext.get("host")));
                    if (isHostFound) {
                        host = pluginContext.get("host").toString().trim();
                        boolean isHostReachable = TraceOrgNetworkUtil.isHostReachable(host);
                        if (isHostReachable) {
                            result.put("status", "success");
                            result.put("Status", (short) 1);
                            List<String> discoveredNodes = new ArrayList<>();
                            // Each node is one string in the form host:<resolved
                            // name>,ip:<resolved address>, built from the same trimmed host.
                            discoveredNodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
                            result.put("result", discoveredNodes);
                        } else {
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            result.put("Status", (short) 4);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
            result.put("error-exception", exception.getMessage());
            // host is still null if the exception came before it was read, which yields "Ping
            // Failed [null]".
            result.put("error-code", String.format("Ping Failed [%s]", host));
            _logger.warn(String.format("Ping Failed [%s]", host));
        }
        _logger.debug(String.format("discovery result %s of %s ", result.toString(), host));
        return result;
    }

    @Override
    public HashMap<String, Object> getData() throws Exception {
        return null;
    }

    /**
     * <p> This method is responsible to collect metricCollection from PING Asset.</p>
     *
     * @param context
     * @return HashMap<String, Object>
     * @throws Exception
     */
    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        // Stays null when context, plugin-context or host is missing, or when an exception is
        // caught, so callers must handle a null result.
        HashMap<String, Object> metrics = null;
        String host = null;
        try {
            if (context != null) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                if (pluginContext != null) {
                    boolean isHostFound = pluginContext.containsKey("host") && null != pluginContext.get("host") && !("".equals(pluginContext.get("host")));
                    // Uses the same presence test as host; the outcome picks which getPingDetails
                    // call runs.
                    boolean isRetryCountFound = pluginContext.containsKey("retry-count") && null != pluginContext.get("retry-count") && !("".equals(pluginContext.get("retry-count")));
                    if (isHostFound) {
                        host = pluginContext.get("host").toString().trim();
                        if (isRetryCountFound) {
                            host = pluginContext.get("host").toString();
                            // retry-count is converted to a short, while the timeout is read from
                            // the outer context rather than from plugin-context.
                            metrics = TraceOrgNetworkUtil.getPingDetails(host, TraceOrgSDKUtil.getShortValue(pluginContext.get("retry-count")), TraceOrgSDKUtil.getIntegerValue(context.get("metric-collect-timeout")));
                            // Status is read through toString, so it works whether the map holds a
                            // Short or a String; the error-code added here is what parse later
                            // uses to recognise a failure.
                            if (metrics != null && Short.parseShort(metrics.get("Status").toString()) == 4)
                                metrics.put("error-code", String.format("Ping Failed [%s]", host));
                        } else {
                            // Only the host is passed on this path, so neither retry-count nor
                            // metric-collect-timeout is used.
                            metrics = TraceOrgNetworkUtil.getPingDetails(host);
                        }
                    }
                    // Logs only non-empty results.
                    if (null != metrics && !metrics.isEmpty())
                        _logger.debug(String.format("metric collection details %s of %s", metrics.toString(), host));
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
            _logger.warn("failed to collect metric for " + host);
        }
        return metrics;
    }

    /**
     * <p>The method builds the metric details from the collected result.</p>
     *
     * @param context
     * @return HashMap<String, Object>
     * @throws Exception
     */
    @Override
    public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
        // Stays null unless context, plugin-context, a host and a non-null result are all present.
        HashMap<String, Object> metrics = null
                ;
        if (context != null) {
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            try {
                if (pluginContext != null && pluginContext.get("host") != null) {
                    if (context.containsKey("result") && context.get("result") != null) {
                        // Unchecked cast: if the result is not a HashMap, the ClassCastException
                        // is caught below and null is returned.
                        HashMap<String, Object> result = (HashMap<String, Object>) context.get("result");
                        // A successful result is returned as a shallow copy, so later changes to
                        // the returned map leave the context's map untouched; a failed result is
                        // returned as the same map instance.
                        if (!result.containsKey("error-code")) {
                            metrics = new HashMap<>(result);
                        } else {
                            metrics = result;
                        }
                        _logger.debug(String.format("metric details of %s : %s", TraceOrgSDKUtil.getStringValue(pluginContext.get("host")), metrics.toString()));
                    }
                }
            } catch (Exception exception) {
                _logger.error(exception);
            }
        }
        return metrics;
    }

    /**
     * Nothing to release.
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {

    }

    /**
     * Returns a discovery result for the configured host without checking reachability.
     *
     * @param context
     * @return HashMap<String, Object>
     * @throws Exception
     */

    @Override
    public HashMap<String, Object> testDiscover(HashMap<String, Object> context) throws Exception {
        // There are no null checks here: a null context, a missing plugin-context or a missing
        // host throws NullPointerException straight to the caller.
        HashMap<String, Object> result = new HashMap<>();
        HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
        result.put("status", "success");
        result.put("Status", (short) 1);
        List<String> discoveredNodes = new ArrayList<>();
        String host = pluginContext.get("host").toString().trim();
        discoveredNodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
        result.put("result", discoveredNodes);
        return result;
    }

    /**
     * Returns randomly generated ping metrics.
     *
     * @param context
     * @return HashMap<String, Object>
     * @throws Exception
     */
    @Override
    public HashMap<String, Object> testCollect(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> metricDetails = new HashMap<>();
        Random random = new Random();
        // nextInt(450) yields 0 to 449, so Max RTT lies between 50 and 499; for example, 200 with
        // nextInt(7)=3 gives a Min RTT of 200-8=192.
        int maxRTT = random.nextInt(450) + 50;
        metricDetails.put("Max RTT (ms)", maxRTT);
        metricDetails.put("Min RTT (ms)", maxRTT - (random.nextInt(7) + 5));
        // RTT is Min plus 0 to 4 (192 to 196 in the example), so it always stays below Max;
        // getLongValue makes this value a Long, while the others are Integers.
        metricDetails.put("RTT (ms)", TraceOrgSDKUtil.getLongValue(metricDetails.get("Min RTT (ms)")) + random.nextInt(5));
        // Sent and received counts are drawn independently from 0 to 9 and are not tied to the
        // lost-packet values.
        metricDetails.put("Sent Packets", random.nextInt(10));
        metricDetails.put("Received Packets", random.nextInt(10));
        // True only when nextInt(50) returns 0 or 1, so about 4 in 100 calls report one lost
        // packet at 33%.
        if (2 > random.nextInt(50)) {
            metricDetails.put("Lost Packets", 1);
            metricDetails.put("Packet Lost (%)", 33);
        } else {
            metricDetails.put("Lost Packets", 0);
            metricDetails.put("Packet Lost (%)", 0);
        }
        return metricDetails;
    }
}
