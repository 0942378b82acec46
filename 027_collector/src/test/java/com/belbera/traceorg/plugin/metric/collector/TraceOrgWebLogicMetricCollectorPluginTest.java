/*
 * Tests the WebLogic collector plugin against a TraceOrgWebLogicServer started in the test JVM on
 * a free loopback port, with the login weblogic/welcome1. The plugin needs wlclient.jar and
 * wljmxclient.jar in plugin-lib under the current directory. Before each test any such jars are
 * moved to a temporary folder, and after the test they are put back; plugin-lib is also removed if
 * the test created it. The discover test runs first without the jars, then with jars written by
 * the test, then with a wrong password. The collect test compares runtime metrics with this JVM's
 * own values.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import com.belbera.traceorg.weblogic.TraceOrgWebLogicServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import weblogic.management.remote.t3.ClientProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* Runs against the WebLogic stand-in (stubs) on 127.0.0.1, reached through the t3 provider stand-in. */
class TraceOrgWebLogicMetricCollectorPluginTest
{
    private static final String HOST = "127.0.0.1";

    /**
     * The folder the plugin looks in for the two client jars.
     */
    private static final Path PLUGIN_LIB = Path.of(TraceOrgSDKConstants.CURRENT_DIR, "plugin-lib");

    private static final List<String> CLIENT_JARS = List.of("wlclient.jar", "wljmxclient.jar");

    private static TraceOrgWebLogicServer server;

    /**
     * A per-test temporary folder holding any jars moved out of plugin-lib.
     */
    @TempDir
    Path aside;

    /**
     * Set before each test so that restoreClientJars deletes plugin-lib only when the folder did
     * not exist beforehand.
     */
    private boolean createdPluginLib;

    private final TraceOrgWebLogicMetricCollectorPlugin plugin = new TraceOrgWebLogicMetricCollectorPlugin();

    @BeforeAll
    static void start() throws Exception
    {
        int port;

        // The port is taken from a socket bound to port 0 and closed at once, then handed to the
        // server.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }

        server = new TraceOrgWebLogicServer(port, "weblogic", "welcome1");
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.close();
    }

    /* Client jars already in plugin-lib are set aside for the test and put back after it. */
    @BeforeEach
    void setAsideClientJars() throws Exception
    {
        // Checked before anything is moved, so the result reflects the folder as the test found
        // it.
        createdPluginLib = !Files.isDirectory(PLUGIN_LIB);

        for (String jar : CLIENT_JARS)
        {
            if (Files.exists(PLUGIN_LIB.resolve(jar)))
            {
                // Moving existing jars out means the first discover finds none.
                Files.move(PLUGIN_LIB.resolve(jar), aside.resolve(jar));
            }
        }
    }

    @AfterEach
    void restoreClientJars() throws Exception
    {
        for (String jar : CLIENT_JARS)
        {
            // Jars written by the test are deleted first, because Files.move without
            // REPLACE_EXISTING fails when the target exists.
            Files.deleteIfExists(PLUGIN_LIB.resolve(jar));

            if (Files.exists(aside.resolve(jar)))
            {
                Files.move(aside.resolve(jar), PLUGIN_LIB.resolve(jar));
            }
        }

        if (createdPluginLib)
        {
            Files.deleteIfExists(PLUGIN_LIB);
        }
    }

    /* The two jars that the plug-in checks for, holding the t3 provider stand-in. */
    private static void writeClientJars() throws Exception
    {
        Files.createDirectories(PLUGIN_LIB);

        // The binary class name with slashes plus ".class", the entry path a class loader looks
        // up.
        String entry = ClientProvider.class.getName().replace('.', '/') + ".class";

        for (String jar : CLIENT_JARS)
        {
            // Each jar gets a single entry, ClientProvider.class read from the test classpath
            // relative to its own package.
            try (OutputStream file = Files.newOutputStream(PLUGIN_LIB.resolve(jar)); JarOutputStream output = new JarOutputStream(file);
                 InputStream input = ClientProvider.class.getResourceAsStream("ClientProvider.class"))
            {
                output.putNextEntry(new JarEntry(entry));
                input.transferTo(output);
                output.closeEntry();
            }
        }
    }

    private static HashMap<String, Object> context(String password)
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", HOST);
        pluginContext.put("port", server.getPort());
        pluginContext.put("username", "weblogic");
        pluginContext.put("password", password);

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);
        context.put("metric-collect-timeout", 10);

        return context;
    }

    @Test
    void discoverNeedsTheClientJarsThenGivesTheNode() throws Exception
    {
        plugin.init(context("welcome1"));

        HashMap<String, Object> result = plugin.discover(context("welcome1"));

        assertEquals((short) 1, result.get("Status"));
        // Without the jars, Status stays 1 and the error-code names both jars and the host.
        assertEquals("wljmxclient and wlclient Required To Discover WebLogic Monitor " + HOST, result.get("error-code"));

        // The same context succeeds once the jars are in place.
        writeClientJars();

        result = plugin.discover(context("welcome1"));

        assertEquals("success", result.get("status"));
        assertEquals(List.of("host:" + TraceOrgSDKUtil.resolveHost(HOST) + ",ip:" + HOST), result.get("result"));

        result = plugin.discover(context("wrong"));

        // A wrong password yields the JMX connection failure message rather than a credentials
        // message.
        assertEquals("Failed to establish JMX connection " + HOST, result.get("error-code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectGivesTheMetricsOfTheRuntimeMBeans() throws Exception
    {
        // the per-second figures and the channel totals are only built once the server is up for a second
        while (ManagementFactory.getRuntimeMXBean().getUptime() < 1500)
        {
            Thread.sleep(100);
        }

        plugin.init(context("welcome1"));

        HashMap<String, Object> metrics = plugin.collect(context("welcome1"));

        long uptime = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;

        assertTrue(Math.abs(uptime - TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)"))) <= 2);
        // Heap in MB can be no more than the heap this JVM has committed.
        assertTrue(TraceOrgSDKUtil.getLongValue(metrics.get("Heap Memory (MB)")) <= Runtime.getRuntime().totalMemory() / (1024 * 1024));
        assertTrue(TraceOrgSDKUtil.getLongValue(metrics.get("Non Heap Memory (MB)")) > 0);
        assertTrue(TraceOrgSDKUtil.getLongValue(metrics.get("Threads")) > 0);

        long requests = TraceOrgSDKUtil.getLongValue(metrics.get("Completed Requests"));

        // Completed requests must be above zero and below the server's own count, which is read
        // after collect has finished.
        assertTrue(requests > 0 && requests < server.getRequests());
        assertEquals(0L, TraceOrgSDKUtil.getLongValue(metrics.get("JMS Connections")));
        assertEquals(0L, TraceOrgSDKUtil.getLongValue(metrics.get("Transactions")));
        // The installation directory reported must be CURRENT_DIR.
        assertEquals(TraceOrgSDKConstants.CURRENT_DIR, metrics.get("Installation Directory"));
        // The version string must end with this JVM's Java version in parentheses.
        assertTrue(metrics.get("Version").toString().endsWith("(Java " + Runtime.version() + ")"));

        HashMap<String, Object> channel = ((List<HashMap<String, Object>>) metrics.get("Channels")).get(0);

        assertEquals("Default[t3]", channel.get("Channel"));
        assertEquals("t3://" + HOST + ":" + server.getPort(), channel.get("Channel URL"));
        // One active connection is expected on the t3 channel.
        assertEquals(1L, TraceOrgSDKUtil.getLongValue(channel.get("Channel Active Connections")));
        // "Channel Bytes" must equal sent plus received bytes.
        assertEquals(TraceOrgSDKUtil.getLongValue(channel.get("Channel Sent Bytes")) + TraceOrgSDKUtil.getLongValue(channel.get("Channel Received Bytes")),
                TraceOrgSDKUtil.getLongValue(channel.get("Channel Bytes")));

        HashMap<String, Object> workManager = ((List<HashMap<String, Object>>) metrics.get("Work Managers")).get(0);

        assertEquals("default", workManager.get("Work Manager"));
        // The default work manager's request count must be at least the completed requests read
        // above.
        assertTrue(TraceOrgSDKUtil.getLongValue(workManager.get("Work Manager Requests")) >= requests);
        assertEquals("TraceOrgServerFileStore", ((List<HashMap<String, Object>>) metrics.get("Persistent Stores")).get(0).get("Persistent Store"));

        HashMap<String, Object> pool = ((List<HashMap<String, Object>>) metrics.get("JDBC Pools")).get(0);

        assertEquals("TraceOrgServerDataSource", pool.get("JDBC Pool"));
        assertEquals("Running", pool.get("JDBC Pool State"));
    }
}
