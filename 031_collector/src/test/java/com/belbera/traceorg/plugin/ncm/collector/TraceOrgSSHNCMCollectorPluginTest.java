/*
 * JUnit tests that run the SSH collector plugin against an SshDevice on a free loopback port and
 * check the results of discover, testCredential, backup, restore and execute. Each test starts a
 * new device, points the nsq-folder system property at a new temporary folder, and initialises the
 * plugin. Teardown reverses these steps and deletes the folder. Jobs take a nested plugin-context
 * holding the device's prompt and passwords, while testCredential takes a flat map, so there are
 * two builders. ui_requests.log in the temporary folder is read back for some assertions.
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

class TraceOrgSSHNCMCollectorPluginTest
{
    /**
     * A new plugin for each test, since JUnit creates a new instance of the class for every test
     * method.
     */
    private final TraceOrgSSHNCMCollectorPlugin plugin = new TraceOrgSSHNCMCollectorPlugin();

    private SshDevice device;

    private Path nsq;

    @BeforeEach
    void setUp() throws Exception
    {
        device = new SshDevice();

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
        pluginContext.put("username", SshDevice.USER);
        pluginContext.put("password", password);
        // the session ends at "exit"; the one-character prompt also sends it when read
        pluginContext.put("prompt", "#");
        pluginContext.put("pseudo-terminal", "no");
        // exit is the only command that ends an SshDevice shell.
        pluginContext.put("exit-command", "exit");
        pluginContext.put("enable-prompt", "enable");
        // The device's enable password, checked after the enable command; without it the device
        // stays at R1>.
        pluginContext.put("enable-password", SshDevice.ENABLE_PASSWORD);
        pluginContext.put("vendor", "cisco");
        pluginContext.put("protocol", "direct");
        // longer than the 5 s pause after each login, so the session stays quiet without keep-alives
        pluginContext.put("timeout", 20000);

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
        context.put("username", SshDevice.USER);
        context.put("password", password);
        // Unlike the telnet builder, this one carries pseudo-terminal and no login prompt.
        context.put("pseudo-terminal", "no");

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
    void discoverPicksTheGenericCommandFile() throws Exception
    {
        HashMap<String, Object> result = plugin.discover(context(device.port(), SshDevice.PASSWORD));

        // (short) 1 is boxed as a Short, and assertEquals compares with equals, so the Status
        // value must be a Short as well.
        assertEquals((short) 1, result.get("Status"), result.toString());
        assertEquals("Generic.yml", result.get("backup-file"));
    }

    @Test
    void testCredentialLogsIn() throws Exception
    {
        HashMap<String, Object> result = plugin.testCredential(credentialContext(device.port(), SshDevice.PASSWORD));

        assertEquals((short) 1, result.get("Status"), result.toString());

        // the test logs out again
        for (int wait = 0; wait < 50 && device.sessions() > 0; wait++)
        {
            // Polls up to 50 times at 100 ms for the server's session count to reach zero. The
            // count drops only after the session has closed.
            Thread.sleep(100);
        }

        assertEquals(0, device.sessions());
    }

    @Test
    void wrongPasswordAndClosedPortGiveTheirErrors() throws Exception
    {
        // The same error texts are expected as in the telnet plugin test: a connection failure
        // from discover, invalid credentials from testCredential.
        assertEquals("Failed to connect [127.0.0.1]", plugin.discover(context(device.port(), "wrong")).get("error-code"));
        assertEquals("Invalid Credentials [127.0.0.1]", plugin.testCredential(credentialContext(device.port(), "wrong")).get("error-code"));

        int port = closedPort();

        assertEquals("Port [" + port + "] not available on [127.0.0.1]", plugin.discover(context(port, SshDevice.PASSWORD)).get("error-code"));
        assertEquals("Port [" + port + "] not available on [127.0.0.1]", plugin.testCredential(credentialContext(port, SshDevice.PASSWORD)).get("error-code"));
    }

    @Test
    void backupReturnsRunningAndStartupConfiguration() throws Exception
    {
        // Only the seeded stores are backed up here, and each is recognised by its description
        // line.
        HashMap<String, Object> result = plugin.backup(context(device.port(), SshDevice.PASSWORD));

        // the config types' display names: Running shows "Candidate", Startup shows "Running"
        assertTrue(String.valueOf(result.get("Candidate")).contains("description running"), result.toString());
        assertTrue(String.valueOf(result.get("Running")).contains("description startup"), result.toString());
        assertEquals("Generic.yml", result.get("backup-file"));
        // Both work-type 59 and backup-file must appear in ui_requests.log; the log text is the
        // failure message.
        assertTrue(messages().contains("\"work-type\":59") && messages().contains("\"backup-file\":\"Generic.yml\""), messages());
    }

    @Test
    void restorePushesConfigurationThroughTftp() throws Exception
    {
        HashMap<String, Object> direct = context(device.port(), SshDevice.PASSWORD);

        // restore refuses the direct protocol; the device fetches the configuration from the TFTP server
        assertEquals("Without protocol restore configuration is not supported.", plugin.restore(direct).get("error-code"));

        HashMap<String, Object> context = context(device.port(), SshDevice.PASSWORD);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> pluginContext = (HashMap<String, Object>) context.get("plugin-context");
        pluginContext.put("protocol", "tftp");
        pluginContext.put("target", "candidate");
        pluginContext.put("config", "hostname R1\ninterface lo0\n description restored\n");

        File folder = new File("ncm-configuration-files");
        // Relative to the working directory. It is deleted afterwards only if this test created
        // it, and File.delete removes only an empty folder.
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
        HashMap<String, Object> context = context(device.port(), SshDevice.PASSWORD);

        context.put("action-command", "clear counters");

        // The device accepts clear counters in enable mode without output. It answers clear
        // everything with the invalid-input message, and the SSH plugin is expected to report that
        // with a different error text from the telnet one.
        assertEquals("success", plugin.execute(context).get("message"));

        context.put("action-command", "clear everything");

        assertEquals("Failed to execute action.", plugin.execute(context).get("error-code"));
    }
}
