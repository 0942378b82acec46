/*
 * Checks the Windows process collector plug-in against a Python engine script that the
 * "python-engine" system property points to, with a loopback socket whose port is handed to the
 * plug-in as the remote port. Each call of context builds a fresh plug-in context, runs init on
 * the one shared plug-in and returns the outer map. Every discover, collect or parse call
 * therefore runs with the settings of the context just made. Discover is expected to give a short
 * status code with a list or an error text, collect a metric map or null, and parse the same map
 * as collect when handed the engine's raw answer.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TraceOrgWindowsProcessMetricCollectorPluginTest
{
    private static final String NODE = "host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1 ,process-command:";

    private final TraceOrgWindowsProcessMetricCollectorPlugin plugin = new TraceOrgWindowsProcessMetricCollectorPlugin();

    // plays the host's WinRM port
    private ServerSocket winrm;

    @BeforeEach
    void start() throws Exception
    {
        // The property value is the whole engine command line: "python3 " plus the file-system
        // path of the test resource script, which Path.of can only give when the resource resolves
        // to a file: URI.
        System.setProperty("python-engine", "python3 " + Path.of(getClass().getResource("/windows-process-engine.py").toURI()));

        // Port 0 picks a free port, with a backlog of 5, bound to the loopback address only.
        winrm = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void stop() throws Exception
    {
        winrm.close();

        // Cleared after each test so the engine command does not leak into other test classes run
        // in the same JVM.
        System.clearProperty("python-engine");
    }

    /**
     * A null process or process command leaves its key out altogether rather than storing null,
     * which is how discover is asked for the full list.
     */
    private HashMap<String, Object> context(String password, String process, String processCommand) throws Exception
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", winrm.getLocalPort());
        pluginContext.put("username", "administrator");
        pluginContext.put("password", password);

        if (process != null)
        {
            pluginContext.put("process", process);
        }

        if (processCommand != null)
        {
            pluginContext.put("process-command", processCommand);
        }

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);

        plugin.init(context);

        return context;
    }

    @Test
    void discoverListsProcessesOrReportsCredentialsAndStoppedProcess() throws Exception
    {
        HashMap<String, Object> result = plugin.discover(context("secret", null, null));

        // System and System Idle Process are left out of the full list
        assertEquals((short) 1, result.get("Status"));
        assertEquals(Set.of(NODE + "C_@#_\\Windows\\system32\\notepad.exe,process:notepad.exe",
                NODE + "C_@#_\\Python\\python.exe C_@#_\\scripts\\job.py,process:python.exe"), new HashSet<>((List<?>) result.get("result")));

        result = plugin.discover(context("wrong", null, null));

        assertEquals((short) 0, result.get("Status"));
        assertEquals("Invalid Credentials [127.0.0.1]", result.get("error-code"));

        // Naming a process that the engine does not report gives status 4 and an error text
        // instead of a list.
        result = plugin.discover(context("secret", "calc.exe", null));

        assertEquals((short) 4, result.get("Status"));
        assertEquals("Windows process on host 127.0.0.1 is not running", result.get("error-code"));
    }

    @Test
    void collectAndParseGiveTheChosenProcessMetrics() throws Exception
    {
        String command = "C_@#_\\Python\\python.exe C_@#_\\scripts\\job.py";

        // The process name and command together pick one entry out of the engine's list of
        // processes.
        HashMap<String, Object> metrics = plugin.collect(context("secret", "python.exe", command));

        // the second process of the host's list: its own id and counters, not the first one's
        assertEquals(5230L, metrics.get("Process Id"));
        assertEquals("python", metrics.get("Process"));
        assertEquals(200L, metrics.get("Process CPU Time (%)"));
        assertEquals(50L, metrics.get("Process CPU (%)"));
        assertEquals(51200L, metrics.get("Process Memory (KB)"));
        assertEquals(204800L, metrics.get("Process Virtual Memory (KB)"));
        assertEquals(6L, metrics.get("Process Threads"));
        assertEquals(3000L, metrics.get("Process I/O (Bytes/sec)"));
        assertEquals("0 Days 3 Hours 12 Minutes 5 Seconds", metrics.get("Uptime"));
        assertEquals("C:\\Python\\python.exe C:\\scripts\\job.py", metrics.get("Process Command Line"));

        // parse gets the engine's answer from the platform under "result" and gives the same metrics
        HashMap<String, Object> context = context("secret", "python.exe", command);

        // The engine is run directly on a context whose process command is written differently
        // from the one parse receives, and parse must still match collect's metrics.
        HashMap<String, Object> engineContext = context("secret", "python.exe", "C:Pythonpython.exe C:scriptsjob.py");

        context.put("result", TraceOrgPythonEngineUtil.collect(engineContext));

        assertEquals(metrics, plugin.parse(context));

        // A process that is not running makes collect give null rather than an empty map.
        assertNull(plugin.collect(context("secret", "calc.exe", "C_@#_\\Windows\\calc.exe")));
    }
}
