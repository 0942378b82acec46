package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class TraceOrgISISMetricCollectorPluginTest
{
    private final TraceOrgISISMetricCollectorPlugin plugin = new TraceOrgISISMetricCollectorPlugin();

    @BeforeEach
    void start() throws Exception
    {
        System.setProperty("python-engine", "python3 " + Path.of(getClass().getResource("/isis-engine.py").toURI()));
    }

    @AfterEach
    void stop()
    {
        System.clearProperty("python-engine");
    }

    /* The test engine plays a router with the standard IS-IS MIB on port 161 and one with only the vendor's on 1161. */
    private static HashMap<String, Object> context(int port, String community)
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", port);
        pluginContext.put("version", "v2c");
        pluginContext.put("community", community);

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);

        return context;
    }

    @Test
    void discoverProbesTheStandardThenTheVendorMIB() throws Exception
    {
        List<String> nodes = List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1");

        for (int port : new int[]{161, 1161})
        {
            HashMap<String, Object> context = context(port, "public");

            plugin.init(context);

            HashMap<String, Object> result = plugin.discover(context);

            assertEquals("success", result.get("status"), "port " + port);
            assertEquals(nodes, result.get("result"));
        }

        assertEquals("Failed to discover 127.0.0.1", plugin.discover(context(161, "private")).get("error-code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectGivesNeighboursWithTheirDevicesAndRoutes() throws Exception
    {
        HashMap<String, Object> context = context(161, "public");

        plugin.init(context);

        HashMap<String, Object> metrics = plugin.collect(context);

        assertEquals("Level1-2", metrics.get("System Level"));
        assertEquals("ON", metrics.get("Admin State"));
        assertEquals("0 days 0 hours 1 minute 0 seconds", metrics.get("Wait Time"));

        // the first neighbour's device is named in topology/topology-interface.yml, the second's is not
        List<HashMap<String, Object>> neighbours = (List<HashMap<String, Object>>) metrics.get("Neighbours");

        HashMap<String, Object> neighbour = neighbours.get(0);

        assertEquals("10.0.0.2", neighbour.get("Neighbour"));
        assertEquals("10.1.1.2", neighbour.get("Device IP Address"));
        assertEquals("IPV4", neighbour.get("Neighbour Protocol"));
        assertEquals("L2 Intermediate System", neighbour.get("System Type"));
        assertEquals("UP", neighbour.get("3Way State"));
        assertEquals("Up", neighbour.get("State"));
        assertEquals("0 days 0 hours 0 minutes 27 seconds", neighbour.get("Hold Time"));
        assertEquals("1 day 1 hour 1 minute 1 second", neighbour.get("Last UP Time"));

        neighbour = neighbours.get(1);

        assertEquals("10.0.0.6", neighbour.get("Neighbour"));
        assertFalse(neighbour.containsKey("Device IP Address"));
        assertEquals("IPV6", neighbour.get("Neighbour Protocol"));
        assertEquals("Down", neighbour.get("3Way State"));
        assertEquals("Initializing", neighbour.get("State"));

        assertEquals(2, metrics.get("Routing Entries"));

        List<HashMap<String, Object>> routes = (List<HashMap<String, Object>>) metrics.get("Routes");

        assertEquals("IS-IS", routes.get(0).get("Route Protocol"));
        assertEquals("Indirect", routes.get(0).get("Route Type"));
        assertEquals("24", routes.get(0).get("CIDR"));
        assertEquals("Local", routes.get(1).get("Route Protocol"));
        assertEquals("30", routes.get(1).get("CIDR"));

        // parse gets the engine's answer from the platform under "result" and builds the same metrics
        context.put("result", TraceOrgPythonEngineUtil.collect(context));

        assertEquals(metrics, plugin.parse(context));

        // a router with only the vendor's IS-IS MIB answers the vendor tables
        metrics = plugin.collect(context(1161, "public"));

        assertEquals("Level2", metrics.get("System Level"));
        assertEquals("10.1.1.2", ((List<HashMap<String, Object>>) metrics.get("Neighbours")).get(0).get("Device IP Address"));
        assertFalse(metrics.containsKey("Routes"));

        assertNull(plugin.collect(context(161, "private")));
    }
}
