/*
 * Drives the RDS collector through its discover and collect calls. The python-engine system
 * property points the plugin at a test engine script. discover handles three cases. With an
 * instance-id it checks that one instance. Without one it lists every instance in the account as a
 * node string. Engine failures come back as a numeric Status plus an error-code text. collect must
 * pass on the engine's instance fields unchanged.
 */
package com.belbera.traceorg.plugin.metric.collector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the Amazon RDS collector as the runner does, against the test engine rds_engine.py (an account with
 * instances db1 in us-east-1 and db2 in eu-west-1).
 */
class TraceOrgAmazonRDSMetricCollectorPluginTest {

    @BeforeEach
    void useTestEngine() {
        // The engine command is a path relative to the project root, so the tests only find the
        // script when run from there.
        System.setProperty("python-engine", "python3 003_collector/src/test/resources/rds_engine.py");
    }

    @AfterEach
    void dropTestEngine() {
        System.clearProperty("python-engine");
    }

    /**
     * A null instanceId leaves the key out of the plugin context entirely, which switches discover
     * from checking one instance to listing the account.
     */
    private static HashMap<String, Object> context(String secretKey, String instanceId) {
        HashMap<String, Object> pluginContext = new HashMap<>();
        pluginContext.put("access-key", "AKIDEXAMPLE");
        pluginContext.put("secret-key", secretKey);
        if (instanceId != null) {
            pluginContext.put("instance-id", instanceId);
        }
        HashMap<String, Object> context = new HashMap<>();
        context.put("plugin-context", pluginContext);
        return context;
    }

    @Test
    @SuppressWarnings("unchecked")
    void discoverChecksAnInstanceListsTheAccountAndReportsEngineErrors() throws Exception {
        TraceOrgAmazonRDSMetricCollectorPlugin plugin = new TraceOrgAmazonRDSMetricCollectorPlugin();
        plugin.init(context("secret", null));

        // All four calls share one plugin; each passes its own context, and only init used the
        // first one.
        HashMap<String, Object> checked = plugin.discover(context("secret", "db1"));
        HashMap<String, Object> listed = plugin.discover(context("secret", null));
        HashMap<String, Object> refused = plugin.discover(context("wrong", null));
        HashMap<String, Object> missing = plugin.discover(context("secret", "db9"));

        // Status is compared as a short. 1 means the instance was found, 0 that the connection was
        // refused by credentials, and 4 that the named instance does not exist.
        assertEquals((short) 1, checked.get("Status"));
        assertEquals("success", checked.get("status"));
        List<String> nodes = (List<String>) listed.get("result");
        assertEquals(2, nodes.size());
        // Each listed node is one comma-separated string ending with region and instance-id; the
        // ip part is not fixed, so only the prefix and suffix are checked.
        assertTrue(nodes.get(0).startsWith("host:aws.amazon.com ,ip:") && nodes.get(0).endsWith(",region:us-east-1,instance-id:db1"), nodes.get(0));
        assertEquals((short) 0, refused.get("Status"));
        assertTrue(refused.get("error-code").toString().startsWith("Failed to connect Amazon RDS service"));
        assertEquals((short) 4, missing.get("Status"));
        assertEquals("DB instance db9 not found", missing.get("error-code"));
    }

    @Test
    void collectPassesOnTheEnginesMetrics() throws Exception {
        TraceOrgAmazonRDSMetricCollectorPlugin plugin = new TraceOrgAmazonRDSMetricCollectorPlugin();
        plugin.init(context("secret", "db2"));

        // The collected keys come from the engine's description of db2, such as its availability
        // zone eu-west-1a.
        HashMap<String, Object> metrics = plugin.collect(context("secret", "db2"));

        assertEquals("db2", metrics.get("Instance Name"));
        assertEquals("eu-west-1a", metrics.get("Instance Availability Zone"));
        assertEquals("available", metrics.get("Instance State"));
    }
}
