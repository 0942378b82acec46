/*
 * Tests the SNMP plugin with snmp_engine.py and a local redis. discover returns a node string
 * tagged Type:Router, writes a YAML signature mapping OIDs to metric names, and reports Invalid
 * Credentials for a wrong community. collect runs twice in a row: the first call has no traffic
 * rate, and the second derives bits per second from the counters left by the first. parse of the
 * raw engine answer must give the formatted uptime and interface figures.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import com.esotericsoftware.yamlbeans.YamlReader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the SNMP collector as the runner does, against the test engine snmp_engine.py and the local redis-server.
 */
class TraceOrgSNMPMetricCollectorPluginTest {

    /**
     * Relative script path, resolved against the working directory of the test run.
     */
    static final String ENGINE = "python3 021_collector/src/test/resources/snmp_engine.py";

    private static final String SYSTEM_OID = ".1.3.6.1.4.1.9.1.1";

    private static final String MONITOR_ID = "2101";

    /**
     * A single connection for the test instance, closed in cleanUp after each test.
     */
    private final Jedis jedis = new Jedis("127.0.0.1", 6379);

    @BeforeAll
    static void useTestEngine() {
        System.setProperty("python-engine", ENGINE);
    }

    @AfterAll
    static void dropTestEngine() {
        System.clearProperty("python-engine");
    }

    @AfterEach
    void cleanUp() {
        // Only the discover test sets this field; removing a field that is not there has no
        // effect.
        jedis.hdel("vendors", "9");
        jedis.keys("rate:" + MONITOR_ID + "_*").forEach(jedis::del);
        jedis.close();
        new File("device-signature", SYSTEM_OID + ".yml").delete();
    }

    static HashMap<String, Object> context(String community) {
        HashMap<String, Object> pluginContext = new HashMap<>();
        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", 161);
        pluginContext.put("version", "v2c");
        pluginContext.put("community", community);
        pluginContext.put("device-oid", SYSTEM_OID);
        pluginContext.put("systemOID", SYSTEM_OID);
        HashMap<String, Object> context = new HashMap<>();
        context.put("plugin-context", pluginContext);
        context.put("monitor_id", MONITOR_ID);
        return context;
    }

    @Test
    void discoverGivesTheNodeWritesTheSignatureAndReportsBadCredentials() throws Exception {
        // The vendors entry is put before discover and removed again in cleanUp.
        jedis.hset("vendors", "9", "cisco");
        TraceOrgSNMPMetricCollectorPlugin plugin = new TraceOrgSNMPMetricCollectorPlugin();
        plugin.init(context("public"));

        HashMap<String, Object> result = plugin.discover(context("public"));

        assertEquals(List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1,systemOID:" + SYSTEM_OID + ",Type:Router"), result.get("result"));
        HashMap<?, ?> signature = new YamlReader(new FileReader(new File("device-signature", SYSTEM_OID + ".yml"))).read(HashMap.class);
        assertEquals("CPU (%)", signature.get(".1.3.6.1.4.1.9.9.109.1.1.1.1.8.1"));

        assertEquals("Invalid Credentials [127.0.0.1]", plugin.discover(context("wrong")).get("error-code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectAndParseGiveUptimeAndTrafficRatesFromTwoSamples() throws Exception {
        TraceOrgSNMPMetricCollectorPlugin plugin = new TraceOrgSNMPMetricCollectorPlugin();
        HashMap<String, Object> context = context("public");
        plugin.init(context);

        // The first collect stores the counters; the second computes rates from the difference
        // between the two readings.
        HashMap<String, Object> first = plugin.collect(context);
        HashMap<String, Object> second = plugin.collect(context);

        assertFalse(((List<HashMap<String, Object>>) first.get("Interfaces")).get(0).containsKey("Interface IN Traffic (bps)"));
        assertEquals((short) 1, second.get("Status"));
        assertTrue(second.get("Uptime").toString().matches("\\d+ days? \\d+ hours? .*"), second.get("Uptime").toString());
        HashMap<String, Object> row = ((List<HashMap<String, Object>>) second.get("Interfaces")).get(0);
        // the test device counts 1,000,000 octets a second in and half of that out
        long in = TraceOrgSDKUtil.getLongValue(row.get("Interface IN Traffic (bps)"));
        // 1,000,000 octets a second is 8,000,000 bps; the bounds allow the measured interval to be
        // off by up to a factor of two.
        assertTrue(in > 4_000_000 && in < 16_000_000, "IN bps " + in);
        // OUT counts half as many octets as IN, so its rate must be lower.
        assertTrue(TraceOrgSDKUtil.getLongValue(row.get("Interface OUT Traffic (bps)")) < in);

        // the platform's own engine run, handed to parse
        context.put("result", TraceOrgPythonEngineUtil.collect(context));
        HashMap<String, Object> parsed = plugin.parse(context);

        assertTrue(parsed.get("Uptime").toString().matches("\\d+ days? \\d+ hours? .*"));
        row = ((List<HashMap<String, Object>>) parsed.get("Interfaces")).get(0);
        // Only a positive value is checked, since this rate depends on the time since the last
        // sample stored in redis.
        assertTrue(TraceOrgSDKUtil.getLongValue(row.get("Interface IN Traffic (bps)")) > 0);
        // The test device reports 10 packet errors for its first interface.
        assertEquals(10L, TraceOrgSDKUtil.getLongValue(row.get("Interface Packet Errors")));
    }
}
