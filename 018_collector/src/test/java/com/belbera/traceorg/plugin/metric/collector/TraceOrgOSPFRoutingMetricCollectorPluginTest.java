/*
 * Tests the OSPF routing plugin against an engine script loaded from the test resources. Discover
 * must succeed on both simulated routers and give an error-code for an unknown community. Collect
 * must give neighbours and routes from either kind of route table. parse, given the platform
 * engine's raw answer under "result", must build exactly the map that collect returns. The engine
 * command is set before each test and cleared after it.
 */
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
import static org.junit.jupiter.api.Assertions.assertNull;

class TraceOrgOSPFRoutingMetricCollectorPluginTest
{
    private final TraceOrgOSPFRoutingMetricCollectorPlugin plugin = new TraceOrgOSPFRoutingMetricCollectorPlugin();

    @BeforeEach
    void start() throws Exception
    {
        // The resource is found on the test classpath and turned into a file path via its URI, so
        // the script must exist there as a plain file.
        System.setProperty("python-engine", "python3 " + Path.of(getClass().getResource("/ospf-engine.py").toURI()));
    }

    @AfterEach
    void stop()
    {
        System.clearProperty("python-engine");
    }

    /* The test engine plays a router with the ipRouteTable on port 161 and one with only the ipCidrRouteTable on 1161. */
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
    void discoverProbesTheRouteTableThenTheForwardTable() throws Exception
    {
        List<String> nodes = List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1");

        // The same plugin instance is initialised again for each port before discovering.
        for (int port : new int[]{161, 1161})
        {
            HashMap<String, Object> context = context(port, "public");

            plugin.init(context);

            HashMap<String, Object> result = plugin.discover(context);

            assertEquals("success", result.get("status"), "port " + port);
            assertEquals(nodes, result.get("result"));
        }

        // The wrong community is sent without a new init; the failure appears only as an
        // error-code, while Status stays 1.
        HashMap<String, Object> result = plugin.discover(context(161, "private"));

        assertEquals("Failed to discover 127.0.0.1", result.get("error-code"));
        assertEquals((short) 1, result.get("Status"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectGivesNeighboursAndRoutesFromEitherTable() throws Exception
    {
        HashMap<String, Object> context = context(161, "public");

        plugin.init(context);

        HashMap<String, Object> metrics = plugin.collect(context);

        List<HashMap<String, Object>> neighbours = (List<HashMap<String, Object>>) metrics.get("Neighbors");

        assertEquals("Full", neighbours.get(0).get("Status"));
        assertEquals("2.2.2.2", neighbours.get(0).get("Remote AS"));
        assertEquals("Two Way", neighbours.get(1).get("Status"));
        // Routing Entries is compared as the Integer 2.
        assertEquals(2, metrics.get("Routing Entries"));

        List<HashMap<String, Object>> routes = (List<HashMap<String, Object>>) metrics.get("Routes");

        assertEquals("192.168.10.0", routes.get(0).get("Route"));
        assertEquals("OSPF", routes.get(0).get("Protocol"));
        assertEquals("Indirect", routes.get(0).get("Type"));
        // In this table the CIDR comes back as the String "24"; in the forward-table case below it
        // is the Integer 0.
        assertEquals("24", routes.get(0).get("CIDR"));
        // A route age of 125 seconds is shown as 0 days, 0 hours, 2 minutes and 5 seconds.
        assertEquals("0 days 0 hours 2 minutes 5 seconds", routes.get(0).get("Last Updated"));
        assertEquals("Local", routes.get(1).get("Protocol"));
        assertEquals("30", routes.get(1).get("CIDR"));

        // parse gets the engine's answer from the platform under "result" and builds the same metrics
        context.put("result", TraceOrgPythonEngineUtil.collect(context));

        // Map equality checks every key and value, so any difference between parse and collect
        // fails the test.
        assertEquals(metrics, plugin.parse(context));

        // without an ip-route table the forward table gives the routes
        metrics = plugin.collect(context(1161, "public"));

        routes = (List<HashMap<String, Object>>) metrics.get("Routes");

        assertEquals(2, metrics.get("Routing Entries"));
        assertEquals(2, ((List<?>) metrics.get("Neighbors")).size());
        assertEquals("0.0.0.0", routes.get(0).get("Route"));
        assertEquals(0, routes.get(0).get("CIDR"));
        assertEquals("OSPF", routes.get(0).get("Protocol"));
        assertEquals("10.0.1.2", routes.get(0).get("Next Hop"));
        assertEquals("NetMgmt", routes.get(1).get("Protocol"));
        assertEquals("24", routes.get(1).get("CIDR"));

        // no answer from the agent: nothing to report
        assertNull(plugin.collect(context(161, "private")));
    }
}
