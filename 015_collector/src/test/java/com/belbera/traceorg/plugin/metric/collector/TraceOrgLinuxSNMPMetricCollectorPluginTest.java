package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.JedisPooled;

import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the jobs as the host runner does, against the test engine (src/test/resources/engine.py, a simulated
 * Linux host) and the local redis-server.
 */
class TraceOrgLinuxSNMPMetricCollectorPluginTest {

    private static final int MONITOR_ID = 91501;

    @BeforeAll
    static void engine() {
        System.setProperty("python-engine", "python3 015_collector/src/test/resources/engine.py");
    }

    @AfterEach
    void removeRateSamples() {
        try (JedisPooled jedis = new JedisPooled(TraceOrgConfigUtil.getRedisServerHost(), TraceOrgConfigUtil.getRedisServerPort())) {
            jedis.keys("rate:" + MONITOR_ID + "_*").forEach(jedis::del);
        }
    }

    private static HashMap<String, Object> context(String community) {
        HashMap<String, Object> pluginContext = new HashMap<>();
        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", 161);
        pluginContext.put("version", "v2c");
        pluginContext.put("community", community);
        pluginContext.put("process-monitoring", "yes");
        HashMap<String, Object> context = new HashMap<>();
        context.put("plugin-context", pluginContext);
        context.put("monitor_id", MONITOR_ID);
        return context;
    }

    /** The platform's own poll: the engine is asked for what getData() lists, and parse gets its answer. */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> poll(TraceOrgLinuxSNMPMetricCollectorPlugin plugin, HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> request = new HashMap<>(context);
        HashMap<String, Object> pluginContext = new HashMap<>((HashMap<String, Object>) context.get("plugin-context"));
        pluginContext.putAll(plugin.getData());
        request.put("plugin-context", pluginContext);
        return TraceOrgPythonEngineUtil.collect(request);
    }

    @Test
    void discover() throws Exception {
        TraceOrgLinuxSNMPMetricCollectorPlugin plugin = new TraceOrgLinuxSNMPMetricCollectorPlugin();
        HashMap<String, Object> context = context("public");
        plugin.init(context);

        HashMap<String, Object> result = plugin.discover(context);

        assertEquals("success", result.get("status"));
        assertEquals((short) 1, result.get("Status"));
        assertTrue(((List<?>) result.get("result")).get(0).toString().endsWith(",ip:127.0.0.1"));

        // the agent refuses another community: the engine prints nothing
        result = plugin.discover(context("private"));

        assertEquals("failed", result.get("status"));
        assertEquals("Failed to discover 127.0.0.1", result.get("error-code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectThenParse() throws Exception {
        TraceOrgLinuxSNMPMetricCollectorPlugin plugin = new TraceOrgLinuxSNMPMetricCollectorPlugin();
        HashMap<String, Object> context = context("public");
        plugin.init(context);

        HashMap<String, Object> metrics = plugin.collect(context);

        assertEquals(86400L, metrics.get("Uptime (Seconds)"));
        assertFalse(metrics.containsKey("Total Memory"));
        assertEquals(4096L, metrics.get("Disk Capacity (MB)"));
        assertEquals(18L, metrics.get("Disk (%)"));
        assertEquals(2, ((List<?>) metrics.get("Disk Volumes")).size());
        assertEquals(8000L, metrics.get("Installed Memory (MB)"));
        assertEquals(25L, metrics.get("Memory (%)"));
        assertEquals(20, metrics.get("CPU (%)"));
        assertEquals(2, metrics.get("Total CPU Cores"));
        List<HashMap<String, Object>> processes = (List<HashMap<String, Object>>) metrics.get("Processes");
        assertEquals("2", processes.get(0).get("Process Memory (%)"));
        assertEquals(12L, processes.get(0).get("Process CPU (Seconds)"));
        assertFalse(processes.get(2).containsKey("Process Memory (%)"));
        assertEquals("no", metrics.get("64 Bit Counter"));
        // the down bridge with no traffic is left out
        List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) metrics.get("Interfaces");
        assertEquals(List.of("eth0", "eth1"), interfaces.stream().map(row -> row.get("Interface")).toList());
        assertFalse(interfaces.get(0).containsKey("Interface IN Traffic (bps)"));

        Thread.sleep(1000);
        interfaces = (List<HashMap<String, Object>>) plugin.collect(context).get("Interfaces");

        for (HashMap<String, Object> row : interfaces) {
            long in = (Long) row.get("Interface IN Traffic (bps)"), out = (Long) row.get("Interface OUT Traffic (bps)");
            // the agent's counters grow at 1 and 2 Mbit/s; the interval is measured on this side, so allow for the lag
            assertTrue(in > 500_000 && in < 1_500_000, "IN bps " + in);
            assertTrue(Math.abs(out - 2 * in) < in / 50, "OUT bps " + out);
            assertEquals(100L, row.get("Interface Speed (Mbps)"));
            assertEquals(in * 100 / 100_000_000, row.get("Interface IN Utilization (%)"));
        }

        context.put("result", poll(plugin, context));
        metrics = plugin.parse(context);

        assertEquals(86400L, metrics.get("Uptime (Seconds)"));
        assertEquals("1 day 0 hours 0 minutes 0 seconds", metrics.get("Uptime"));
        assertEquals(18L, metrics.get("Disk (%)"));
        assertEquals(3, ((List<?>) metrics.get("Processes")).size());
        assertEquals(2, ((List<?>) metrics.get("Interfaces")).size());
    }
}
