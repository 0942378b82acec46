package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs discover and collect through this part's own class, which hands them to the SNMP collector (021), against
 * 021's test engine (a device at 127.0.0.1) and the local redis-server.
 */
class TraceOrgJuniperRouterMetricCollectorPluginTest {

    private static final String SYSTEM_OID = ".1.3.6.1.4.1.9.1.1";

    @AfterEach
    void cleanUp() {
        System.clearProperty("python-engine");
        new File("device-signature", SYSTEM_OID + ".yml").delete();
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.keys("rate:1201_*").forEach(jedis::del);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void discoverAndCollectGiveTheSNMPCollectorsResults() throws Exception {
        System.setProperty("python-engine", "python3 021_collector/src/test/resources/snmp_engine.py");
        HashMap<String, Object> pluginContext = new HashMap<>();
        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", 161);
        pluginContext.put("version", "v2c");
        pluginContext.put("community", "public");
        pluginContext.put("device-oid", SYSTEM_OID);
        pluginContext.put("systemOID", SYSTEM_OID);
        HashMap<String, Object> context = new HashMap<>();
        context.put("plugin-context", pluginContext);
        context.put("monitor_id", "1201");
        TraceOrgJuniperRouterMetricCollectorPlugin plugin = new TraceOrgJuniperRouterMetricCollectorPlugin();
        plugin.init(context);

        HashMap<String, Object> discovered = plugin.discover(context);
        HashMap<String, Object> metrics = plugin.collect(context);

        assertEquals(List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1,systemOID:" + SYSTEM_OID + ",Type:Router"), discovered.get("result"));
        assertEquals((short) 1, metrics.get("Status"));
        assertEquals("test-device", metrics.get("System Name"));
        assertTrue(metrics.get("Uptime").toString().contains(" days "));
        assertEquals("eth0", ((List<HashMap<String, Object>>) metrics.get("Interfaces")).get(0).get("Interface"));
    }
}
