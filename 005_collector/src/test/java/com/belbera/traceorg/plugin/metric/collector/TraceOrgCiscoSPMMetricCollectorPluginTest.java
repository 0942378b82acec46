/*
 * Runs the switch port mapper collector against a Python test engine. discover must return the
 * switch as one node, or a fixed error text when the community is refused. collect must join each
 * learned MAC address to its ARP entry, interface and VLAN, one row per MAC. A MAC with no ARP
 * entry gets no row. A failed collect gives an empty map.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceOrgCiscoSPMMetricCollectorPluginTest
{
    private final TraceOrgCiscoSPMMetricCollectorPlugin plugin = new TraceOrgCiscoSPMMetricCollectorPlugin();

    @BeforeEach
    void start() throws Exception
    {
        // The engine script is resolved from the test classpath and run with python3.
        System.setProperty("python-engine", "python3 " + Path.of(getClass().getResource("/spm-engine.py").toURI()));
    }

    @AfterEach
    void stop()
    {
        System.clearProperty("python-engine");
    }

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

    /**
     * Builds one expected row in the same shape collect returns. For port 1 the interface becomes
     * "Gi0/1" and the description "GigabitEthernet0/1".
     */
    private static HashMap<String, Object> row(String ip, String mac, long index, long port, String vlan, String vlanName)
    {
        HashMap<String, Object> row = new HashMap<>();

        row.put("IP Address", ip);
        row.put("Mac Address", mac);
        row.put("Interface", "Gi0/" + port);
        row.put("Interface Description", "GigabitEthernet0/" + port);
        // Index and port are passed as longs so that HashMap equality matches the Long values
        // collect puts in its rows.
        row.put("Interface Index", index);
        row.put("Interface Port", port);
        row.put("VLAN", vlan);
        row.put("VLAN Name", vlanName);

        return row;
    }

    @Test
    void discoverFindsTheSwitch() throws Exception
    {
        HashMap<String, Object> context = context("public");

        plugin.init(context);

        HashMap<String, Object> result = plugin.discover(context);

        assertEquals("success", result.get("status"));
        assertEquals(List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1"), result.get("result"));

        // A second plugin instance is not needed: discover takes the community from the context
        // passed on each call.
        result = plugin.discover(context("private"));

        assertEquals("Failed to discover 127.0.0.1", result.get("error-code"));
    }

    @Test
    void collectMapsEachMacAddressToItsPortAndVLAN() throws Exception
    {
        HashMap<String, Object> context = context("public");

        plugin.init(context);

        // Rows come back in a fixed order, so a list comparison rather than a set comparison is
        // used.
        HashMap<String, Object> result = plugin.collect(context);

        // the third MAC address has no ARP entry, so it is left out
        assertEquals(List.of(row("192.168.10.11", "00:1A:2B:3C:4D:5E", 11, 1, "10", "sales"),
                row("192.168.20.12", "00:1A:2B:3C:4D:6F", 12, 2, "20", "voice")), result.get("Switch Port Mapper"));

        // Unlike the VLAN collector, this plugin answers a refused community with an empty map,
        // not null.
        assertTrue(plugin.collect(context("private")).isEmpty());
    }
}
