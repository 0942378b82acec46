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
 * appliance) and the local redis-server.
 */
class TraceOrgIronPortMetricCollectorPluginTest {

    private static final int MONITOR_ID = 91101;

    @BeforeAll
    static void engine() {
        System.setProperty("python-engine", "python3 011_collector/src/test/resources/engine.py");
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
        HashMap<String, Object> context = new HashMap<>();
        context.put("plugin-context", pluginContext);
        context.put("monitor_id", MONITOR_ID);
        return context;
    }

    /** The platform's own poll: the engine is asked for what getData() lists, and parse gets its answer. */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> poll(TraceOrgIronPortMetricCollectorPlugin plugin, HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> request = new HashMap<>(context);
        HashMap<String, Object> pluginContext = new HashMap<>((HashMap<String, Object>) context.get("plugin-context"));
        pluginContext.putAll(plugin.getData());
        request.put("plugin-context", pluginContext);
        return TraceOrgPythonEngineUtil.collect(request);
    }

    @Test
    void discover() throws Exception {
        TraceOrgIronPortMetricCollectorPlugin plugin = new TraceOrgIronPortMetricCollectorPlugin();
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
        TraceOrgIronPortMetricCollectorPlugin plugin = new TraceOrgIronPortMetricCollectorPlugin();
        HashMap<String, Object> context = context("public");
        plugin.init(context);

        HashMap<String, Object> metrics = plugin.collect(context);

        assertEquals(86461L, metrics.get("Uptime (Seconds)"));
        assertEquals("Available", metrics.get("Queue Availability Status"));
        assertEquals("Shortage", metrics.get("Memory Availability Status"));
        assertEquals(2, ((List<?>) metrics.get("Fans")).size());
        List<HashMap<String, Object>> supplies = (List<HashMap<String, Object>>) metrics.get("Power Supplies");
        assertEquals("Healthy", supplies.get(0).get("Power Supply Status"));
        assertEquals("Unknown", supplies.get(1).get("Power Supply Status"));
        assertEquals("Not Installed", supplies.get(1).get("Power Supply Redundancy"));
        List<HashMap<String, Object>> raid = (List<HashMap<String, Object>>) metrics.get("RAID Controllers");
        assertEquals("Rebuild", raid.get(1).get("RAID Controller Status"));
        assertEquals(2, ((List<?>) metrics.get("Services")).size());
        assertTrue(metrics.containsKey("RTT (ms)"));
        assertEquals("yes", metrics.get("64 Bit Counter"));
        List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) metrics.get("Interfaces");
        assertEquals(2, interfaces.size());
        assertEquals("Data 1", interfaces.get(0).get("Interface"));
        assertEquals("05 minutes ", interfaces.get(0).get("Interface Last Change"));
        assertFalse(interfaces.get(0).containsKey("Interface IN Traffic (bps)"));

        Thread.sleep(1000);
        interfaces = (List<HashMap<String, Object>>) plugin.collect(context).get("Interfaces");

        for (HashMap<String, Object> row : interfaces) {
            long in = (Long) row.get("Interface IN Traffic (bps)"), out = (Long) row.get("Interface OUT Traffic (bps)");
            // the agent's counters grow at 1 and 2 Mbit/s; the interval is measured on this side, so allow for the lag
            assertTrue(in > 500_000 && in < 1_500_000, "IN bps " + in);
            assertTrue(Math.abs(out - 2 * in) < in / 50, "OUT bps " + out);
            assertEquals(in + out, row.get("Interface Traffic (bps)"));
            assertTrue((Long) row.get("Interface IN Traffic (Bytes)") > 100_000);
            assertEquals(0L, row.get("Interface Utilization (%)"));
        }
        assertEquals(1L, interfaces.get(0).get("Interface Packet Lost (%)"));

        context.put("result", poll(plugin, context));
        metrics = plugin.parse(context);

        assertEquals("Available", metrics.get("Queue Availability Status"));
        assertEquals("Shortage", metrics.get("Memory Availability Status"));
        assertEquals("Healthy", ((List<HashMap<String, Object>>) metrics.get("RAID Controllers")).get(0).get("RAID Controller Status"));
        assertEquals(2, ((List<?>) metrics.get("Interfaces")).size());
    }
}
