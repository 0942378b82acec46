/*
 * Tests the Symantec email gateway collector plugin over SNMP v2c against a Python test engine and
 * a local Redis server. The engine command is set once for the class. After each test, every Redis
 * key under "rate:92301_" is deleted so that rate samples stored by one test cannot feed the next.
 * discover is checked with an accepted and a refused community. collectThenParse checks the values
 * of a first collect, then the interface rates a second collect derives from the first one's
 * samples. It also checks that parse, run on an answer the test polls as the platform would, gives
 * the same key figures.
 */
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
 * mail gateway) and the local redis-server.
 */
class TraceOrgSymantecEmailGatewayMetricCollectorPluginTest {

    /**
     * Placed in every context as "monitor_id", and it also forms the prefix of the Redis rate keys
     * removed after each test.
     */
    private static final int MONITOR_ID = 92301;

    @BeforeAll
    static void engine() {
        // The path is relative to the working directory, so the test expects to run from the
        // project root.
        System.setProperty("python-engine", "python3 023_collector/src/test/resources/engine.py");
    }

    @AfterEach
    void removeRateSamples() {
        // Uses the configured Redis host and port, and the pooled client is closed by
        // try-with-resources.
        try (JedisPooled jedis = new JedisPooled(TraceOrgConfigUtil.getRedisServerHost(), TraceOrgConfigUtil.getRedisServerPort())) {
            // KEYS with a wildcard pattern, then DEL on each match; an empty match deletes
            // nothing.
            jedis.keys("rate:" + MONITOR_ID + "_*").forEach(jedis::del);
        }
    }

    /**
     * Only the community varies between calls; the port 161 and version v2c are fixed.
     */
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
    private static HashMap<String, Object> poll(TraceOrgSymantecEmailGatewayMetricCollectorPlugin plugin, HashMap<String, Object> context) throws Exception {
        // Both levels are copied, so adding getData()'s entries does not change the caller's
        // context, which is reused afterwards for parse.
        HashMap<String, Object> request = new HashMap<>(context);
        HashMap<String, Object> pluginContext = new HashMap<>((HashMap<String, Object>) context.get("plugin-context"));
        pluginContext.putAll(plugin.getData());
        request.put("plugin-context", pluginContext);
        // The engine's answer is returned unchanged, and the test stores it under "result" for
        // parse to read.
        return TraceOrgPythonEngineUtil.collect(request);
    }

    @Test
    void discover() throws Exception {
        TraceOrgSymantecEmailGatewayMetricCollectorPlugin plugin = new TraceOrgSymantecEmailGatewayMetricCollectorPlugin();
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
        TraceOrgSymantecEmailGatewayMetricCollectorPlugin plugin = new TraceOrgSymantecEmailGatewayMetricCollectorPlugin();
        HashMap<String, Object> context = context("public");
        plugin.init(context);

        HashMap<String, Object> metrics = plugin.collect(context);

        // 172800 seconds is 2 × 86400, which the plugin shows as "2 days 0 hours 0 minutes 0
        // seconds".
        assertEquals(172800L, metrics.get("Uptime (Seconds)"));
        assertEquals("2 days 0 hours 0 minutes 0 seconds", metrics.get("Uptime"));
        assertEquals(13L, metrics.get("CPU (%)"));
        assertEquals(3, ((List<?>) metrics.get("Queues")).size());
        // "/" and the buffers row are no volumes
        assertEquals(2, ((List<?>) metrics.get("Disk Volumes")).size());
        assertEquals(11264L, metrics.get("Disk Capacity (MB)"));
        assertEquals(27L, metrics.get("Disk (%)"));
        assertEquals(4096L, metrics.get("Physical Memory (MB)"));
        assertEquals(25L, metrics.get("Physical Memory (%)"));
        assertEquals(2048L, metrics.get("Free Swap Memory (MB)"));
        assertTrue(metrics.containsKey("RTT (ms)"));
        assertEquals("yes", metrics.get("64 Bit Counter"));
        List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) metrics.get("Interfaces");
        assertEquals(2, interfaces.size());
        // A first collect has no earlier counter sample for an interface, so no IN traffic rate is
        // present yet.
        assertFalse(interfaces.get(0).containsKey("Interface IN Traffic (bps)"));

        // Waiting about one second gives the second collect an earlier sample one interval back to
        // compute bits per second from.
        Thread.sleep(1000);
        interfaces = (List<HashMap<String, Object>>) plugin.collect(context).get("Interfaces");

        for (HashMap<String, Object> row : interfaces) {
            long in = (Long) row.get("Interface IN Traffic (bps)"), out = (Long) row.get("Interface OUT Traffic (bps)");
            // the agent's counters grow at 1 and 2 Mbit/s; the interval is measured on this side, so allow for the lag
            assertTrue(in > 500_000 && in < 1_500_000, "IN bps " + in);
            // in / 50 is 2% of IN; for in = 1,000,000 the OUT value must lie within 20,000 of
            // 2,000,000.
            assertTrue(Math.abs(out - 2 * in) < in / 50, "OUT bps " + out);
            // The total traffic must be exactly IN plus OUT, as a Long.
            assertEquals(in + out, row.get("Interface Traffic (bps)"));
        }

        // parse reads the engine's answer from "result" rather than polling itself.
        context.put("result", poll(plugin, context));
        metrics = plugin.parse(context);

        assertEquals(13L, metrics.get("CPU (%)"));
        assertEquals(27L, metrics.get("Disk (%)"));
        assertEquals(3, ((List<?>) metrics.get("Queues")).size());
        assertEquals(2, ((List<?>) metrics.get("Interfaces")).size());
    }
}
