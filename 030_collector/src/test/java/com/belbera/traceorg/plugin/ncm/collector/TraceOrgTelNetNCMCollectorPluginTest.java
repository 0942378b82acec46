/*
 * JUnit tests that run the telnet collector plugin against a TelnetDevice on a free loopback port
 * and check the results of discover, testCredential, backup, restore and execute. Before each test
 * a new device starts, a new temporary folder becomes the nsq-folder system property, and the
 * plugin is initialised. After each test the plugin is destroyed, the device closed, the property
 * cleared and the folder deleted. Most jobs take a nested plugin-context map, while testCredential
 * takes a flat one, so there are two builders. ui_requests.log in the temporary folder is read
 * back for some assertions.
 */
package com.belbera.traceorg.plugin.ncm.collector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceOrgTelNetNCMCollectorPluginTest
{
    /**
     * A new plugin for each test, since JUnit creates a new instance of the class for every test
     * method.
     */
    private final TraceOrgTelNetNCMCollectorPlugin plugin = new TraceOrgTelNetNCMCollectorPlugin();

    private TelnetDevice device;

    private Path nsq;

    @BeforeEach
    void setUp() throws Exception
    {
        device = new TelnetDevice();

        nsq = Files.createTempDirectory("nsq");

        // The property is set before init and cleared after destroy, so it spans the plugin's
        // whole life within the test.
        System.setProperty("nsq-folder", nsq.toString());

        plugin.init(new HashMap<>());
    }

    @AfterEach
    void tearDown() throws Exception
    {
        plugin.destroy(new HashMap<>());

        device.close();

        System.clearProperty("nsq-folder");

        try (Stream<Path> files = Files.walk(nsq))
        {
            // Reverse order lists each file before its folder, so every folder is already empty
            // when it is deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private HashMap<String, Object> context(int port, String password)
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", port);
        pluginContext.put("username", TelnetDevice.USER);
        pluginContext.put("password", password);
        // These prompts match the device's R1> after login and R1# after enable.
        pluginContext.put("login-prompt", "R1>");
        pluginContext.put("prompt", "R1#");
        pluginContext.put("enable-prompt", "enable");
        pluginContext.put("enable-password", TelnetDevice.ENABLE_PASSWORD);
        pluginContext.put("vendor", "cisco");
        // direct is the default for every job here; the restore test switches to tftp.
        pluginContext.put("protocol", "direct");
        pluginContext.put("timeout", 5000);

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);
        context.put("device-id", 7);
        context.put("belbera-username", "traceorg");
        context.put("belbera-password", "transfer");

        return context;
    }

    // testCredential reads host and credentials from the top of the context
    private static HashMap<String, Object> credentialContext(int port, String password)
    {
        HashMap<String, Object> context = new HashMap<>();

        context.put("host", "127.0.0.1");
        context.put("port", port);
        context.put("username", TelnetDevice.USER);
        context.put("password", password);
        context.put("login-prompt", "R1>");

        return context;
    }

    private static int closedPort() throws Exception
    {
        // Binds a free loopback port and releases it on return, so the port is closed when the
        // test later connects to it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return socket.getLocalPort();
        }
    }

    private String messages() throws Exception
    {
        Path log = nsq.resolve("ui_requests.log");

        // A missing log file counts as empty text, so contains checks fail with a readable
        // message.
        return Files.exists(log) ? Files.readString(log) : "";
    }

    @Test
    void discoverPicksTheGenericCommandFile()
    {
        HashMap<String, Object> result = plugin.discover(context(device.port(), TelnetDevice.PASSWORD));

        // (short) 1 is boxed as a Short, and assertEquals compares with equals, so the Status
        // value must be a Short as well. The whole result is printed on failure.
        assertEquals((short) 1, result.get("Status"), result.toString());
        assertEquals("Generic.yml", result.get("backup-file"));
    }

    @Test
    void testCredentialLogsIn() throws Exception
    {
        HashMap<String, Object> result = plugin.testCredential(credentialContext(device.port(), TelnetDevice.PASSWORD));

        assertEquals((short) 1, result.get("Status"), result.toString());

        // the test logs out again
        for (int wait = 0; wait < 50 && device.sessions.get() > 0; wait++)
        {
            // Polls up to 50 times at 100 ms, 5 seconds in all, for the device's session counter
            // to reach zero.
            Thread.sleep(100);
        }

        assertEquals(0, device.sessions.get());
    }

    @Test
    void wrongPasswordAndClosedPortGiveTheirErrors() throws Exception
    {
        // With a wrong password, discover is expected to report a connection failure and
        // testCredential to report invalid credentials.
        assertEquals("Failed to connect [127.0.0.1]", plugin.discover(context(device.port(), "wrong")).get("error-code"));
        assertEquals("Invalid Credentials [127.0.0.1]", plugin.testCredential(credentialContext(device.port(), "wrong")).get("error-code"));

        int port = closedPort();

        assertEquals("Port [" + port + "] not available on [127.0.0.1]", plugin.discover(context(port, TelnetDevice.PASSWORD)).get("error-code"));
        assertEquals("Port [" + port + "] not available on [127.0.0.1]", plugin.testCredential(credentialContext(port, TelnetDevice.PASSWORD)).get("error-code"));
    }

    @Test
    void backupReturnsRunningAndStartupConfiguration() throws Exception
    {
        // a running configuration much longer than one read of the plug-in
        StringBuilder running = new StringBuilder("hostname R1\n");

        // 40 interfaces of four lines each plus the hostname line give 161 lines and 3,363
        // characters.
        for (int port = 1; port <= 40; port++)
        {
            running.append("interface GigabitEthernet0/").append(port).append("\n switchport access vlan 108\n spanning-tree portfast\n!\n");
        }

        device.configs.put("running-config", running.toString());

        // The device sends lines ending in CR LF. The comparison below uses lists of lines of the
        // stripped text, so line endings and surrounding blanks do not matter.
        HashMap<String, Object> result = plugin.backup(context(device.port(), TelnetDevice.PASSWORD));

        // the config types' display names: Running shows "Candidate", Startup shows "Running"
        assertEquals(running.toString().lines().toList(), String.valueOf(result.get("Candidate")).strip().lines().toList(), result.toString());
        assertTrue(String.valueOf(result.get("Running")).contains("description startup"), result.toString());
        assertEquals("Generic.yml", result.get("backup-file"));
        // Both work-type 59 and backup-file must appear in ui_requests.log; the log text is the
        // failure message.
        assertTrue(messages().contains("\"work-type\":59") && messages().contains("\"backup-file\":\"Generic.yml\""), messages());
    }

    @Test
    void restorePushesConfigurationThroughTftp() throws Exception
    {
        HashMap<String, Object> direct = context(device.port(), TelnetDevice.PASSWORD);

        // restore refuses the direct protocol; the device fetches the configuration from the TFTP server
        assertEquals("Without protocol restore configuration is not supported.", plugin.restore(direct).get("error-code"));

        HashMap<String, Object> context = context(device.port(), TelnetDevice.PASSWORD);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> pluginContext = (HashMap<String, Object>) context.get("plugin-context");
        // After this restore, running-config must equal the config text exactly.
        pluginContext.put("protocol", "tftp");
        pluginContext.put("target", "candidate");
        pluginContext.put("config", "hostname R1\ninterface lo0\n description restored\n");

        // Relative to the working directory. It is deleted afterwards only if this test created
        // it, and File.delete removes only an empty folder.
        File folder = new File("ncm-configuration-files");
        boolean created = folder.mkdirs();

        try
        {
            HashMap<String, Object> result = plugin.restore(context);

            assertEquals("Success", result.get("message"), result.toString());
            assertEquals("hostname R1\ninterface lo0\n description restored\n", device.configs.get("running-config"));
            assertTrue(messages().contains("\"restore-file\":\"Generic.yml\""), messages());

            // without a vendor, the Generic attempt writes the input file itself
            pluginContext.remove("vendor");
            pluginContext.put("config", "hostname R2\n");

            // The second restore must replace running-config again, this time with the one-line
            // text.
            assertEquals("Success", plugin.restore(context).get("message"));
            assertEquals("hostname R2\n", device.configs.get("running-config"));
        }
        finally
        {
            if (created)
            {
                folder.delete();
            }
        }
    }

    @Test
    void executeRunsTheActionCommand() throws Exception
    {
        HashMap<String, Object> context = context(device.port(), TelnetDevice.PASSWORD);

        context.put("action-command", "clear counters");

        // The device accepts clear counters in enable mode without output. It answers clear
        // everything with the invalid-input message, which the plugin is expected to report as a
        // failure.
        assertEquals("success", plugin.execute(context).get("message"));

        context.put("action-command", "clear everything");

        assertEquals("Failed to execute command.", plugin.execute(context).get("error-code"));
    }
}
