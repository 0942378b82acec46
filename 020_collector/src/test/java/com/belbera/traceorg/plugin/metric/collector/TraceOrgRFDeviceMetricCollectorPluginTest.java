/*
 * Tests the RF device plugin against a Python engine that simulates a radio, with redis holding
 * the vendor mapping and the rate state. Before each test the vendors hash gets the field 41582
 * set to rf-device. After each test that field, the monitor's rate: keys and the signature YAML
 * are removed. discover must write a signature file named after the system OID. collect gives
 * scalar and interface metrics, and traffic rates appear only from the second collect onward.
 * parse, handed the raw engine answer that poll fetches, must give the formatted values.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;
import com.esotericsoftware.yamlbeans.YamlReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.JedisPooled;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the jobs as the host runner does, against the test engine (src/test/resources/engine.py, a simulated RF
 * radio), the vendor file device-signature/rf-device.yml and the local redis-server.
 */
class TraceOrgRFDeviceMetricCollectorPluginTest {

    /**
     * Also forms the prefix of the redis rate keys cleared after each test.
     */
    private static final int MONITOR_ID = 92001;

    private static final String SYSTEM_OID = ".1.3.6.1.4.1.41582.1.1";

    /**
     * Relative path, so it resolves against the working directory of the test run.
     */
    private static final File SIGNATURE = new File("device-signature", SYSTEM_OID + ".yml");

    @BeforeAll
    static void engine() {
        // Set once for the whole class; this relative script path also depends on the working
        // directory.
        System.setProperty("python-engine", "python3 020_collector/src/test/resources/engine.py");
    }

    private static JedisPooled redis() {
        // Host and port come from the platform configuration rather than fixed values.
        return new JedisPooled(TraceOrgConfigUtil.getRedisServerHost(), TraceOrgConfigUtil.getRedisServerPort());
    }

    @BeforeEach
    void vendor() {
        try (JedisPooled jedis = redis()) {
            // Put before every test because cleanUp removes it after each one.
            jedis.hset("vendors", "41582", "rf-device");
        }
    }

    @AfterEach
    void cleanUp() {
        try (JedisPooled jedis = redis()) {
            jedis.hdel("vendors", "41582");
            jedis.keys("rate:" + MONITOR_ID + "_*").forEach(jedis::del);
        }
        SIGNATURE.delete();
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
    private static HashMap<String, Object> poll(TraceOrgRFDeviceMetricCollectorPlugin plugin, HashMap<String, Object> context) throws Exception {
        // Both maps are copied, so getData's entries go only into the request and the caller's
        // context is left unchanged, ready to take the answer under "result".
        HashMap<String, Object> request = new HashMap<>(context);
        HashMap<String, Object> pluginContext = new HashMap<>((HashMap<String, Object>) context.get("plugin-context"));
        // Entries from getData replace any plugin-context entries with the same key.
        pluginContext.putAll(plugin.getData());
        request.put("plugin-context", pluginContext);
        return TraceOrgPythonEngineUtil.collect(request);
    }

    @Test
    @SuppressWarnings("unchecked")
    void discover() throws Exception {
        TraceOrgRFDeviceMetricCollectorPlugin plugin = new TraceOrgRFDeviceMetricCollectorPlugin();
        HashMap<String, Object> context = context("public");
        plugin.init(context);

        HashMap<String, Object> result = plugin.discover(context);

        assertEquals("success", result.get("status"));
        // Only the ip and systemOID part is checked, since the host name part depends on the
        // machine.
        assertTrue(((List<?>) result.get("result")).get(0).toString().contains(",ip:127.0.0.1,systemOID:" + SYSTEM_OID));
        // the signature keeps only what the radio answers
        HashMap<String, Object> signature = new YamlReader(new FileReader(SIGNATURE)).read(HashMap.class);
        assertEquals("System Contact", signature.get(".1.3.6.1.2.1.1.4.0"));
        assertEquals("IP Addresses", signature.get(".1.3.6.1.2.1.4.20.1.1"));
        assertFalse(signature.containsKey(".1.3.6.1.2.1.1.7.0"));

        // the agent refuses another community
        result = plugin.discover(context("private"));

        assertEquals("Invalid Credentials [127.0.0.1]", result.get("error-code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectThenParse() throws Exception {
        TraceOrgRFDeviceMetricCollectorPlugin plugin = new TraceOrgRFDeviceMetricCollectorPlugin();
        HashMap<String, Object> context = context("public");
        plugin.init(context);
        plugin.discover(context);
        ((HashMap<String, Object>) context.get("plugin-context")).put("systemOID", SYSTEM_OID);

        HashMap<String, Object> metrics = plugin.collect(context);

        // 93784 seconds is 1 day (86400), 2 hours (7200), 3 minutes (180) and 4 seconds, the same
        // uptime that parse formats below.
        assertEquals(93784L, metrics.get("Uptime (Seconds)"));
        assertEquals(-65L, metrics.get("Signal"));
        assertEquals(-95L, metrics.get("Signal Noise"));
        assertEquals("00:15:6D:0A:00:02", metrics.get("Mac Address"));
        assertEquals("noc@example.org", metrics.get("System Contact"));
        assertEquals(2, ((List<?>) metrics.get("IP Addresses")).size());
        assertTrue(metrics.containsKey("RTT (ms)"));
        List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) metrics.get("Interfaces");
        assertEquals(List.of("ath0", "eth0", "interface-index-3"), interfaces.stream().map(row -> row.get("Interface")).toList());
        // The first sample has no rate yet, because no earlier counter reading is stored under the
        // monitor's rate keys.
        assertFalse(interfaces.get(0).containsKey("Interface IN Traffic (bps)"));

        // Leaves about a second between samples, so the rates have a real interval to divide by.
        Thread.sleep(1000);
        interfaces = (List<HashMap<String, Object>>) plugin.collect(context).get("Interfaces");

        for (HashMap<String, Object> row : interfaces) {
            long in = (Long) row.get("Interface IN Traffic (bps)"), out = (Long) row.get("Interface OUT Traffic (bps)");
            // the agent's counters grow at 1 and 2 Mbit/s; the interval is measured on this side, so allow for the lag
            assertTrue(in > 500_000 && in < 1_500_000, "IN bps " + in);
            // OUT must be within 2 percent (in / 50) of twice IN; for IN of 1,000,000 bps, OUT
            // must lie within 20,000 of 2,000,000.
            assertTrue(Math.abs(out - 2 * in) < in / 50, "OUT bps " + out);
        }
        // The second row's IN utilisation comes back as the Long 1.
        assertEquals(1L, interfaces.get(1).get("Interface IN Utilization (%)"));

        context.put("result", poll(plugin, context));
        metrics = plugin.parse(context);

        // Hours and minutes are padded to two digits, while days and seconds are not.
        assertEquals("1 days 02 hours 03 minutes 4 seconds", metrics.get("Uptime"));
        assertEquals(-65L, metrics.get("Signal"));
        assertEquals(-95L, metrics.get("Signal Noise"));
        assertEquals("00:15:6D:0A:00:02", metrics.get("Mac Address"));
        // parse gives the same three interface rows that collect listed.
        assertEquals(3, ((List<?>) metrics.get("Interfaces")).size());
    }
}
