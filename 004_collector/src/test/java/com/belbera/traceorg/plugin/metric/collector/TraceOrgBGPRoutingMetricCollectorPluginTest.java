/*
 * Runs the BGP routing collector against a Python test engine named by the python-engine property.
 * discover must report the SNMP host as one node. collect turns the engine's answer into a routing
 * table and peer list. parse builds the same metrics when the platform hands it the raw engine
 * answer under "result". A wrong community makes the engine fail. discover then reports a fixed
 * error text, collect returns null, and parse returns an error answer unchanged.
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
import static org.junit.jupiter.api.Assertions.assertSame;

class TraceOrgBGPRoutingMetricCollectorPluginTest
{
    private final TraceOrgBGPRoutingMetricCollectorPlugin plugin = new TraceOrgBGPRoutingMetricCollectorPlugin();

    @BeforeEach
    void start() throws Exception
    {
        // The script is found on the test classpath, so this works from any working directory,
        // unlike a relative path.
        System.setProperty("python-engine", "python3 " + Path.of(getClass().getResource("/bgp-engine.py").toURI()));
    }

    @AfterEach
    void stop()
    {
        System.clearProperty("python-engine");
    }

    /**
     * Only the community varies between tests: "public" gets answers from the engine, "private"
     * gets a timeout error.
     */
    private static HashMap<String, Object> context(String community)
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", 161);
        pluginContext.put("version", "v2c");
        pluginContext.put("community", community);

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);

        return context;
    }

    @Test
    void discoverFindsTheBGPRouter() throws Exception
    {
        HashMap<String, Object> context = context("public");

        // the host is pinged first, as the platform asks
        context.put("ping-check-required", "yes");

        plugin.init(context);

        // The node string is the reverse-resolved host name joined to the ip; comparing against
        // resolveHost keeps the test independent of the machine's hosts file.
        HashMap<String, Object> result = plugin.discover(context);

        assertEquals("success", result.get("status"));
        assertEquals((short) 1, result.get("Status"));
        assertEquals(List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1"), result.get("result"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectAndParseGivePeersAndRoutes() throws Exception
    {
        HashMap<String, Object> context = context("public");

        plugin.init(context);

        HashMap<String, Object> metrics = plugin.collect(context);

        // Routing Entries is an int count of the Routes list, here 2.
        assertEquals(2, metrics.get("Routing Entries"));

        List<HashMap<String, Object>> routes = (List<HashMap<String, Object>>) metrics.get("Routes");

        assertEquals("BGP", routes.get(0).get("Protocol"));
        assertEquals("Indirect", routes.get(0).get("Route Type"));
        // CIDR keeps the engine's type: the BGP route's 0 is an integer while the local route's 30
        // is a string, so equality checks must match each type.
        assertEquals(0, routes.get(0).get("CIDR"));
        assertEquals("10.0.0.2", routes.get(0).get("Next Hope"));
        // Durations always spell out days, hours, minutes and seconds; a count of 1 takes the
        // singular word and any other count, including 0, the plural.
        assertEquals("0 days 1 hour 0 minutes 0 seconds", routes.get(0).get("Last Updated"));
        assertEquals("Local", routes.get(1).get("Protocol"));
        assertEquals("Direct", routes.get(1).get("Route Type"));
        assertEquals("30", routes.get(1).get("CIDR"));

        List<HashMap<String, Object>> peers = (List<HashMap<String, Object>>) metrics.get("Peers");

        assertEquals(2, peers.size());
        assertEquals("Established", peers.get(0).get("Peer Status"));
        assertEquals("10.0.0.2", peers.get(0).get("Remote Peer Address"));
        assertEquals("1 day 1 hour 1 minute 1 second", peers.get(0).get("Peer Time"));
        assertEquals("0 days 0 hours 1 minute 0 seconds", peers.get(0).get("Peer Updated Time"));
        assertEquals("Active", peers.get(1).get("Peer Status"));

        // parse gets the engine's answer from the platform under "result" and builds the same metrics
        context.put("result", TraceOrgPythonEngineUtil.collect(context));

        // collect and parse must agree key for key; a change to the mapping in one path without
        // the other breaks this check.
        assertEquals(metrics, plugin.parse(context));
    }

    @Test
    void failedEngineAnswersGiveThePluginsError() throws Exception
    {
        HashMap<String, Object> context = context("private");

        HashMap<String, Object> result = plugin.discover(context);

        assertEquals("failed", result.get("status"));
        assertEquals("Failed to discover 127.0.0.1", result.get("error-code"));
        // A failed engine call makes collect return null rather than an error map.
        assertNull(plugin.collect(context));

        // an answer that carries an error is passed back as it is
        HashMap<String, Object> answer = new HashMap<>();

        // getError returns the engine's error text for this failing context, here the SNMP timeout
        // asserted below.
        answer.put("error-code", TraceOrgPythonEngineUtil.getError(context));
        context.put("result", answer);

        // assertSame proves parse returns the very map it was given when that map already holds an
        // error-code, without copying or wrapping it.
        assertSame(answer, plugin.parse(context));
        assertEquals("Timeout: No Response from 127.0.0.1:161", answer.get("error-code"));
    }
}
