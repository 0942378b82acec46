/*
 * Tests the SSH script collector plugin end to end against an Apache SSHD server started inside
 * the test on 127.0.0.1. The server accepts only the traceorg/secret login and runs each command
 * it receives as a local process. Before each test a temporary shell script is written and the
 * "python-engine" property is pointed at a test engine resource; both are undone after the test.
 * Each test builds its context through the private helper, which also calls plugin.init. It then
 * calls discover or collect and checks the status fields, node list, error text or script output.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceOrgSSHScriptMetricCollectorPluginTest
{
    private static final List<String> NODE = List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1");

    // an SSH server on this machine that runs the commands it gets with /bin/sh
    private static SshServer server;

    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh plugin, and
     * context() inits it before each call.
     */
    private final TraceOrgSSHScriptMetricCollectorPlugin plugin = new TraceOrgSSHScriptMetricCollectorPlugin();

    private Path script;

    @BeforeAll
    static void startServer() throws Exception
    {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the operating system pick a free port; the tests read the real one back
        // through server.getPort() after start.
        server.setPort(0);
        // The host key comes from this generating provider rather than from a fixed key file.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any user and password other than traceorg/secret is refused, which the wrong-password
        // test depends on.
        server.setPasswordAuthenticator((user, password, session) -> "traceorg".equals(user) && "secret".equals(password));
        // Commands really run on the test machine, so "uname -s", "ls" and the script path depend
        // on the local shell and file system.
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        server.stop(true);
    }

    @BeforeEach
    void setUp() throws Exception
    {
        // The resource is turned into a file path and appended to "python3", giving the engine
        // command line the plugin reads from this property.
        System.setProperty("python-engine", "python3 " + Path.of(getClass().getResource("/ssh-script-engine.py").toURI()));

        // succeeds only when its first argument is "alpha"; prints its arguments
        script = Files.createTempFile("ssh-script", ".sh");

        // The first line of output is what collect later reports as "Script Output". For the
        // argument "gamma" the script writes "bad argument gamma" to standard error and exits with
        // 3.
        Files.writeString(script, "echo \"args: $*\"\n[ \"$1\" = alpha ] || { echo \"bad argument $1\" >&2; exit 3; }\n");
    }

    @AfterEach
    void tearDown() throws Exception
    {
        Files.deleteIfExists(script);

        // Clearing the property keeps the engine setting from reaching other test classes in the
        // same JVM.
        System.clearProperty("python-engine");
    }

    /**
     * Builds the two-level context: connection and script settings under "plugin-context", and a
     * 10-second collect timeout at the top level. It calls plugin.init on this context before
     * returning it, so the following discover or collect uses these settings.
     */
    private HashMap<String, Object> context(int port, String password, String scriptType, String content, String parameters) throws Exception
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", port);
        pluginContext.put("username", "traceorg");
        pluginContext.put("password", password);
        pluginContext.put("script-type", scriptType);
        pluginContext.put("content", content);

        // When parameters is null the "script-parameters" key is left out entirely rather than
        // stored as null.
        if (parameters != null)
        {
            pluginContext.put("script-parameters", parameters);
        }

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);
        context.put("metric-collect-timeout", 10);

        plugin.init(context);

        return context;
    }

    @Test
    void discoverRunsCommandAndReportsItsFailure() throws Exception
    {
        // On a usual Unix host both parts exit 0, so discover reports success together with the
        // node list.
        HashMap<String, Object> result = plugin.discover(context(server.getPort(), "secret", "command", "uname -s && test -d /tmp", null));

        assertEquals((short) 1, result.get("Status"));
        assertEquals("success", result.get("status"));
        assertEquals(NODE, result.get("result"));

        // The type is written "Command" in mixed case here. The failed ls keeps Status at 1 and
        // only turns "status" to failed, and the error-code must contain the missing path from
        // ls's message.
        result = plugin.discover(context(server.getPort(), "secret", "Command", "ls /no-such-folder", null));

        assertEquals((short) 1, result.get("Status"));
        assertEquals("failed", result.get("status"));
        assertTrue(result.get("error-code").toString().contains("/no-such-folder"), result.toString());
    }

    @Test
    void discoverRunsScriptFileWithItsParameters() throws Exception
    {
        // "alpha" as $1 passes the script's check, so the run succeeds.
        HashMap<String, Object> result = plugin.discover(context(server.getPort(), "secret", "script", script.toString(), "alpha beta"));

        assertEquals("success", result.get("status"));
        assertEquals(NODE, result.get("result"));

        // With "gamma" the script exits 3, and the error-code must equal its standard error line
        // exactly, with no trailing newline.
        result = plugin.discover(context(server.getPort(), "secret", "script", script.toString(), "gamma"));

        assertEquals("failed", result.get("status"));
        assertEquals("bad argument gamma", result.get("error-code"));
    }

    @Test
    void discoverReportsWrongPasswordAndClosedPort() throws Exception
    {
        HashMap<String, Object> result = plugin.discover(context(server.getPort(), "wrong", "command", "true", null));

        assertEquals("failed", result.get("status"));
        assertEquals("Invalid Credentials [127.0.0.1]", result.get("error-code"));

        int closedPort;

        // Binding port 0 and closing the socket at once yields a port that is free at that moment,
        // so nothing listens there when discover connects.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }

        result = plugin.discover(context(closedPort, "secret", "command", "true", null));

        // A refused connection gives Status 4, unlike the login and command failures above, which
        // keep Status 1.
        assertEquals((short) 4, result.get("Status"));
        assertEquals("Port [" + closedPort + "] not available on [127.0.0.1]", result.get("error-code"));
    }

    @Test
    void collectGivesScriptOutputAndRtt() throws Exception
    {
        HashMap<String, Object> context = context(server.getPort(), "secret", "script", script.toString(), "alpha beta");
        HashMap<String, Object> result = plugin.collect(context);

        // echo joins the parameters with spaces through $*, and the trailing newline of its output
        // is kept.
        assertEquals("args: alpha beta\n", result.get("Script Output"));
        assertTrue((Long) result.get("RTT (ms)") >= 0, result.toString());
        // the next scheduled collect runs on the same context
        assertEquals("args: alpha beta\n", plugin.collect(context).get("Script Output"));
    }
}
