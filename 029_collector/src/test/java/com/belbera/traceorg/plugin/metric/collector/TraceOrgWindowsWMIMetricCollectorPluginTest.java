/*
 * Checks the Windows WMI collector plug-in against the Python engine script named by the
 * "python-engine" system property, which is set before and cleared after each test. context builds
 * a plug-in context holding only host and credentials, runs init on the shared plug-in and returns
 * the outer map. Discover answers with a lowercase "status" key and a one-entry host list, or with
 * an error text and no status. Collect gives host-wide metrics plus per-process and per-service
 * lists, and parse must reproduce them from the engine's raw answer.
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

class TraceOrgWindowsWMIMetricCollectorPluginTest
{
    private final TraceOrgWindowsWMIMetricCollectorPlugin plugin = new TraceOrgWindowsWMIMetricCollectorPlugin();

    @BeforeEach
    void start() throws Exception
    {
        System.setProperty("python-engine", "python3 " + Path.of(getClass().getResource("/windows-wmi-engine.py").toURI()));
    }

    @AfterEach
    void stop()
    {
        // Cleared so the engine command does not carry over into other test classes in the same
        // JVM.
        System.clearProperty("python-engine");
    }

    private HashMap<String, Object> context(String password)
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("username", "administrator");
        pluginContext.put("password", password);

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);

        plugin.init(context);

        return context;
    }

    @Test
    void discoverConnectsOrReportsInvalidCredentials()
    {
        HashMap<String, Object> result = plugin.discover(context("secret"));

        // The single entry is "host:<resolved name>,ip:<address>", with the name resolved at run
        // time.
        assertEquals("success", result.get("status"));
        assertEquals(List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1"), result.get("result"));

        result = plugin.discover(context("wrong"));

        // A rejected login leaves "status" absent altogether, not set to a failure value.
        assertNull(result.get("status"));
        assertEquals("Invalid Credentials [127.0.0.1]", result.get("error-code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectAndParseGiveHostMetrics() throws Exception
    {
        HashMap<String, Object> metrics = plugin.collect(context("secret"));

        assertEquals(23L, metrics.get("CPU (%)"));
        assertEquals("1 day 1 hour 1 minute 1 second", metrics.get("Uptime"));
        assertEquals(10384L, metrics.get("Used Memory (MB)"));
        assertEquals(63L, metrics.get("Memory (%)"));
        assertEquals(3500L, metrics.get("Cache Memory (MB)"));
        assertEquals("0.0", metrics.get("OS Service Pack"));
        assertEquals(8L, metrics.get("Logical Processors"));
        assertEquals(2, ((List<?>) metrics.get("CPU Cores")).size());

        // the idle adapter is left out of the list
        assertEquals(2, ((List<?>) metrics.get("Interfaces")).size());
        assertEquals(1800L, metrics.get("Network Traffic (bps)"));

        // the drive without a size is left out of the volumes and the totals
        assertEquals(2, ((List<?>) metrics.get("Disk Volumes")).size());
        assertEquals(614400L, metrics.get("Disk Capacity (MB)"));
        assertEquals(70L, metrics.get("Disk (%)"));

        // Each entry of "Processes" is itself a metric map, keyed like the single-process
        // collector's metrics.
        HashMap<String, Object> process = ((List<HashMap<String, Object>>) metrics.get("Processes")).get(0);

        assertEquals("sqlservr", process.get("Process"));
        assertEquals(50L, process.get("Process CPU (%)"));
        assertEquals(1048576L, process.get("Process Memory (KB)"));
        assertEquals("Stopped", ((List<HashMap<String, Object>>) metrics.get("Services")).get(1).get("Service Status"));
        assertEquals((short) 1, metrics.get("Status"));

        // parse gets the engine's answer from the platform under "result" and gives the same metrics (but round-trip times)
        HashMap<String, Object> context = context("secret");

        // The same context serves both the direct engine call and parse. "result" is added only
        // after the engine has run, so the engine never sees it.
        context.put("result", TraceOrgPythonEngineUtil.collect(context));

        HashMap<String, Object> parsed = plugin.parse(context);

        List<String> times = List.of("RTT (ms)", "Min RTT (ms)", "Max RTT (ms)");

        // removeAll on the key set drops those entries from the maps themselves, so the comparison
        // below covers every other metric.
        parsed.keySet().removeAll(times);
        metrics.keySet().removeAll(times);

        assertEquals(metrics, parsed);
    }
}
