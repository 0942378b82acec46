package com.belbera.traceorg.plugin.metric.collector;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceOrgLinuxProcessMetricCollectorPluginTest
{
    // an SSH server on this machine that runs the commands it gets with /bin/sh
    private static SshServer server;

    // two processes of this machine to discover and measure: one thread, and four threads
    private static Process sleeper;

    private static Process threaded;

    private final TraceOrgLinuxProcessMetricCollectorPlugin plugin = new TraceOrgLinuxProcessMetricCollectorPlugin();

    @BeforeAll
    static void start() throws Exception
    {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "traceorg".equals(user) && "secret".equals(password));
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.start();

        sleeper = new ProcessBuilder("sleep", "3011").start();
        threaded = new ProcessBuilder("python3", "-c", "import threading, time\nfor _ in range(3): threading.Thread(target=time.sleep, args=(3012,), daemon=True).start()\ntime.sleep(3012)").start();

        System.setProperty("python-engine", "python3 " + Path.of(TraceOrgLinuxProcessMetricCollectorPluginTest.class.getResource("/linux-process-engine.py").toURI()));

        // lets python start its threads
        Thread.sleep(500);
    }

    @AfterAll
    static void stop() throws Exception
    {
        sleeper.destroy();
        threaded.destroy();
        server.stop(true);
        System.clearProperty("python-engine");
    }

    private HashMap<String, Object> context(String process, String processCommand) throws Exception
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", server.getPort());
        pluginContext.put("username", "traceorg");
        pluginContext.put("password", "secret");
        pluginContext.put("process", process);
        pluginContext.put("process-command", processCommand);

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);

        plugin.init(context);

        return context;
    }

    private HashMap<String, Object> collectAndParse(HashMap<String, Object> context) throws Exception
    {
        HashMap<String, Object> result = plugin.collect(context);

        if (result != null)
        {
            context.put("result", result);
        }

        return plugin.parse(context);
    }

    @Test
    void discoverListsProcessesAsTheEngineAnswers() throws Exception
    {
        HashMap<String, Object> result = plugin.discover(context("sleep", null));

        assertEquals("success", result.get("status"));
        assertTrue(((Set<?>) result.get("result")).contains("host:127.0.0.1,ip:127.0.0.1 ,process-command:sleep 3011,process:sleep"), result.toString());

        result = plugin.discover(context("no-such-process", null));

        assertEquals("error-exception for the port : " + server.getPort() + " of host : 127.0.0.1", result.get("error-code"));
    }

    @Test
    void collectMeasuresRunningProcesses() throws Exception
    {
        HashMap<String, Object> metrics = collectAndParse(context("sleep", "sleep 3011"));

        assertEquals("sleep", metrics.get("Process"));
        assertEquals("sleep 3011", metrics.get("Process Command Line"));
        assertEquals(String.valueOf(sleeper.pid()), metrics.get("Process Id"));
        assertEquals(System.getProperty("user.name"), metrics.get("Process User"));
        assertEquals(1L, metrics.get("Process Threads"));
        assertEquals(0L, metrics.get("Process CPU (%)"));
        assertTrue(metrics.containsKey("Process CPU Time (%)") && metrics.containsKey("Process Memory (%)") && metrics.containsKey("Process Memory (KB)"), metrics.toString());

        metrics = collectAndParse(context("python3", "time.sleep(3012)"));

        assertEquals(String.valueOf(threaded.pid()), metrics.get("Process Id"));
        assertEquals(4L, metrics.get("Process Threads"));
        assertEquals("python3", metrics.get("Process"));
        assertTrue(metrics.get("Process Memory (KB)") instanceof Long, metrics.toString());
    }

    @Test
    void collectGivesNothingForProcessNotRunning() throws Exception
    {
        HashMap<String, Object> context = context("sleep", "sleep 3999");

        assertNull(plugin.collect(context));
        assertEquals(new HashMap<>(), plugin.parse(context));
    }
}
