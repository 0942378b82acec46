/*
 * Runs the VLAN collector against a Python test engine. discover must return the switch as one
 * node. collect must list a row for each VLAN membership, giving the VLAN's type, number, status
 * and name. The port name is taken from the interface table by ifIndex. A member whose ifIndex is
 * not in the interface table keeps its row without a port. A refused community gives a null
 * collect result.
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
import static org.junit.jupiter.api.Assertions.assertNull;

class TraceOrgCiscoVLANMetricCollectorPluginTest
{
    private final TraceOrgCiscoVLANMetricCollectorPlugin plugin = new TraceOrgCiscoVLANMetricCollectorPlugin();

    @BeforeEach
    void start() throws Exception
    {
        // The engine script comes from the test classpath, so the working directory does not
        // matter.
        System.setProperty("python-engine", "python3 " + Path.of(getClass().getResource("/vlan-engine.py").toURI()));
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
     * A null port leaves the VLAN Port key out entirely, matching collect's rows for members
     * missing from the interface table.
     */
    private static HashMap<String, Object> row(String type, String vlan, String status, String name, String port)
    {
        HashMap<String, Object> row = new HashMap<>();

        row.put("VLAN Type", type);
        row.put("VLAN", vlan);
        row.put("VLAN Status", status);
        row.put("VLAN Name", name);

        if (port != null)
        {
            row.put("VLAN Port", port);
        }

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

        // A fresh context with the refused community exercises discover's failure branch on the
        // same plugin.
        result = plugin.discover(context("private"));

        assertEquals("Failed to discover 127.0.0.1", result.get("error-code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectGivesTheVLANsOfEachPort() throws Exception
    {
        HashMap<String, Object> context = context("public");

        plugin.init(context);

        // The cast assumes collect returns a map whose VLAN Ports entry is a list of row maps; any
        // other shape fails here with a ClassCastException.
        List<HashMap<String, Object>> vlans = (List<HashMap<String, Object>>) plugin.collect(context).get("VLAN Ports");

        // the VLAN number comes back as the engine gave it; compare rows in text form
        vlans.forEach(vlan -> vlan.put("VLAN", TraceOrgSDKUtil.getStringValue(vlan.get("VLAN"))));

        // the member port with ifIndex 7 is not in the interface table, so its row has no port
        assertEquals(List.of(row("Static", "10", "Active", "sales", "Gi0/1"), row("Dynamic", "20", "Active", "voice", "Gi0/2"),
                row("Static", "20", "Shutdown", "voice", null)), vlans);

        // Here a failed collect is null, not empty, so callers of this plugin must check for null.
        assertNull(plugin.collect(context("private")));
    }
}
