/*
 * Tests the VMware collector plugin against a Python test engine. The "nsq-folder" property points
 * at a temporary folder for each test, where the virtual machine sync requests end up in
 * sync_requests.log. One test checks discover with a valid and an invalid password. The other
 * compares collect's metrics with those parse builds from an answer fetched as the platform would,
 * then reads the sync messages both calls produced. The plugin is destroyed and both properties
 * are cleared after every test.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TraceOrgVMwareMetricCollectorPluginTest
{
    @TempDir
    Path folder;

    /**
     * A new plugin for each test method, since JUnit makes a fresh test instance each time.
     */
    private final TraceOrgVMwareMetricCollectorPlugin plugin = new TraceOrgVMwareMetricCollectorPlugin();

    @BeforeEach
    void start() throws Exception
    {
        System.setProperty("python-engine", "python3 " + Path.of(getClass().getResource("/vmware-engine.py").toURI()));
        // A new temporary folder per test, so the sync log starts empty in each test.
        System.setProperty("nsq-folder", folder.toString());
    }

    @AfterEach
    void stop() throws Exception
    {
        // destroy is called with a null context, before the properties it may depend on are
        // cleared.
        plugin.destroy(null);

        System.clearProperty("python-engine");
        System.clearProperty("nsq-folder");
    }

    /**
     * "vm-sync" set to "yes" is what leads to the sync messages checked later. The monitor id 12
     * comes back as "work-context", and the child plugin id 27 comes back as "plugin-id".
     */
    private static HashMap<String, Object> context(String password)
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("username", "root");
        pluginContext.put("password", password);
        pluginContext.put("vm-sync", "yes");

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);
        context.put("monitor_id", 12);
        context.put("plugin-id", 26);
        context.put("plugin-child-plugin-id", 27);

        return context;
    }

    @Test
    void discoverConnectsOrReportsInvalidLogin() throws Exception
    {
        plugin.init(context("vmware"));

        HashMap<String, Object> result = plugin.discover(context("vmware"));

        assertEquals("success", result.get("status"));
        assertEquals((short) 1, result.get("Status"));
        // This plugin writes the node as "host :..., ip :...", with spaces around the colons and
        // after the comma.
        assertEquals(List.of("host :" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ", ip :127.0.0.1"), result.get("result"));

        result = plugin.discover(context("wrong"));

        // After an invalid login the result has no "status" key at all, only the error-code.
        assertNull(result.get("status"));
        assertEquals("Invalid Credentials [127.0.0.1]", result.get("error-code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectAndParseGiveMetricsAndSyncVirtualMachines() throws Exception
    {
        HashMap<String, Object> context = context("vmware");

        plugin.init(context);

        HashMap<String, Object> metrics = plugin.collect(context);

        assertEquals("1 day 1 hour 1 minute 1 second", metrics.get("Uptime"));
        assertEquals(33L, metrics.get("CPU (%)"));
        assertEquals(25L, metrics.get("Memory (%)"));
        assertEquals(2048L, metrics.get("Consumed Memory (MB)"));
        assertEquals(12288L, metrics.get("Disk I/O (Bytes/sec)"));
        assertEquals(2, ((List<?>) metrics.get("CPU Logical Cores")).size());
        assertEquals(2, ((List<?>) metrics.get("Interfaces")).size());
        assertEquals(96000L, metrics.get("Network IN Traffic (bps)"));
        assertEquals(144000L, metrics.get("Network Traffic (bps)"));

        // the datastore with capacity 0 is left out of the list and the totals
        List<HashMap<String, Object>> datastores = (List<HashMap<String, Object>>) metrics.get("Datastores");

        assertEquals(1, datastores.size());
        assertEquals("datastore1", datastores.get(0).get("Datastore"));
        // Only datastore1 counts, so its 80% is also the overall "Disk (%)".
        assertEquals(80L, datastores.get(0).get("Datastore Utilization (%)"));
        assertEquals(5120L, metrics.get("Disk Capacity (MB)"));
        assertEquals(80L, metrics.get("Disk (%)"));

        // parse gets the engine's answer from the platform under "result" and gives the same metrics
        HashMap<String, Object> parseContext = context("vmware");

        // This context never went through init; the engine's answer is stored under "result" just
        // as the platform passes it to parse.
        parseContext.put("result", TraceOrgPythonEngineUtil.collect(parseContext));

        // The whole metric map must be equal, not only selected keys.
        assertEquals(metrics, plugin.parse(parseContext));

        // collect and parse each send the virtual machines once
        List<String> lines = Files.readAllLines(folder.resolve("sync_requests.log"));

        // One line from collect and one from parse, both the same message.
        assertEquals(2, lines.size());
        assertEquals(lines.get(0), lines.get(1));

        HashMap<String, Object> message = TraceOrgSDKUtil.deserialize(lines.get(0));

        assertEquals(11, TraceOrgSDKUtil.getIntegerValue(message.get("work-type")));
        assertEquals(12, TraceOrgSDKUtil.getIntegerValue(message.get("work-context")));
        assertEquals(27, TraceOrgSDKUtil.getIntegerValue(message.get("plugin-id")));
        assertEquals("virtual-machine", message.get("instance-key"));

        List<Map<String, Object>> machines = (List<Map<String, Object>>) message.get("plugin-context");

        // The machines keep the order web-01, then db-01.
        assertEquals(List.of("web-01", "db-01"), machines.stream().map(machine -> machine.get("vm")).toList());
        assertEquals("127.0.0.1", machines.get(1).get("host"));
    }
}
