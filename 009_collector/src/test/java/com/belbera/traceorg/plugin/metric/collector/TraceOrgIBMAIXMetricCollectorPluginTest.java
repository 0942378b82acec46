package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.redis.client.TraceOrgRedisClient;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.JedisPooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TraceOrgIBMAIXMetricCollectorPluginTest
{
    /**
     * The monitor id picks the redis rate keys that clearRates deletes, so it must differ from
     * other tests sharing the same redis.
     */
    private static final int MONITOR_ID = 7009;

    // the AIX host stand-in: shell functions that print AIX-shaped output for the AIX commands
    private static String aixHost;

    // an SSH server on this machine that runs each command with /bin/sh after sourcing the AIX host stand-in
    private static SshServer server;

    /**
     * A single plugin instance per test; context() calls init again for each new context.
     */
    private final TraceOrgIBMAIXMetricCollectorPlugin plugin = new TraceOrgIBMAIXMetricCollectorPlugin();

    @BeforeAll
    static void start() throws Exception
    {
        // The script is found on the test classpath and quoted in the shell commands below, so its
        // path must not contain a single quote.
        aixHost = Path.of(TraceOrgIBMAIXMetricCollectorPluginTest.class.getResource("/aix-host.sh").toURI()).toString();

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the OS choose a free port; context() reads the chosen port back through
        // getPort.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the traceorg user with the expected password is accepted, so any other password
        // makes discover report invalid credentials.
        server.setPasswordAuthenticator((user, password, session) -> "traceorg".equals(user) && "secret".equals(password));
        // Each command runs with the aix-host.sh functions in scope; without sourcing the script
        // first the real system commands would run and the expected numbers would not match.
        server.setCommandFactory((channel, command) -> ProcessShellCommandFactory.INSTANCE.createCommand(channel, ". '" + aixHost + "'; " + command));
        server.start();

        // The property is set once for the whole class, and stop clears it only after the server
        // is stopped.
        System.setProperty("python-engine", "python3 " + Path.of(TraceOrgIBMAIXMetricCollectorPluginTest.class.getResource("/aix-engine.py").toURI()));
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.stop(true);
        System.clearProperty("python-engine");
    }

    @AfterEach
    void clearRates()
    {
        // The rate keys are listed by prefix and deleted one by one, so the next test starts with
        // no earlier interface sample.
        try (JedisPooled redis = new JedisPooled("127.0.0.1", 6379))
        {
            for (String rateKey : redis.keys(TraceOrgRedisClient.RATE_KEY_PREFIX + MONITOR_ID + "_*"))
            {
                redis.del(rateKey);
            }
        }
    }

    /**
     * init runs on every new context, so the plugin always works with the credentials and services
     * of the latest call.
     */
    private HashMap<String, Object> context(String password, String services) throws Exception
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", server.getPort());
        pluginContext.put("username", "traceorg");
        pluginContext.put("password", password);
        pluginContext.put("services", services);

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);
        // monitor_id is an int here; it scopes the rate keys in redis.
        context.put("monitor_id", MONITOR_ID);

        plugin.init(context);

        return context;
    }

    /* Runs a command on the AIX host stand-in, as the engine would, and returns its output. */
    private static String aix(String command) throws Exception
    {
        // The script is sourced as the SSH server does it, so these outputs match what the engine
        // sees over SSH.
        Process process = new ProcessBuilder("/bin/sh", "-c", ". '" + aixHost + "'; " + command).start();

        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void assertAIXMetrics(HashMap<String, Object> metrics)
    {
        // Used memory 2335 of 4096 MB gives 57 %, and free memory is the other 1761 MB.
        assertEquals(1050300L, metrics.get("System Uptime (Seconds)"));
        assertEquals(4096L, metrics.get("Installed Memory (MB)"));
        assertEquals(57L, metrics.get("Memory (%)"));
        assertEquals(1761L, metrics.get("Free Memory (MB)"));
        assertEquals(2335L, metrics.get("Used Memory (MB)"));
        assertEquals(List.of(
            Map.of("Disk Volume", "/dev/hd4", "Disk Volume Capacity (MB)", 2048L, "Disk Volume Used (MB)", 1024L, "Disk Volume Free (MB)", 1024L, "Disk Volume Utilization (%)", 50L, "Disk Volume Mount Path", "/"),
            Map.of("Disk Volume", "/dev/hd2", "Disk Volume Capacity (MB)", 6144L, "Disk Volume Used (MB)", 4096L, "Disk Volume Free (MB)", 2048L, "Disk Volume Utilization (%)", 67L, "Disk Volume Mount Path", "/usr")),
            metrics.get("Disk Volumes"));
        // Capacity is 2048 + 6144 = 8192 MB. The two volumes have 1024 and 4096 MB used, each
        // volume's utilization being used over capacity: 1024 / 2048 = 50 and 4096 / 6144 = 66.7,
        // shown as 67. Together they use 5120 of 8192 MB, 62.5 %, which is reported as 62.
        assertEquals(8192L, metrics.get("Disk Capacity (MB)"));
        assertEquals(62L, metrics.get("Disk (%)"));
        assertEquals(List.of(Map.of("Disk", "hdisk0", "Disk I/O (Bytes/sec)", 24576L), Map.of("Disk", "hdisk1", "Disk I/O (Bytes/sec)", 16384L)), metrics.get("Disks"));
    }

    @Test
    void discoverGivesNodeOrInvalidCredentials() throws Exception
    {
        HashMap<String, Object> result = plugin.discover(context("secret", null));

        assertEquals((short) 1, result.get("Status"));
        assertEquals(List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1"), result.get("result"));

        result = plugin.discover(context("wrong", null));

        assertEquals("Invalid Credentials [127.0.0.1]", result.get("error-code"));
        assertNull(plugin.collect(context("wrong", null)));
    }

    @Test
    void collectBuildsMetricsFromAIXAnswers() throws Exception
    {
        // "*" asks for every subsystem, in contrast to the named list used further down.
        HashMap<String, Object> context = context("secret", "*");

        // The result of collect is handed back to parse under "result", the way the platform
        // passes engine answers.
        context.put("result", plugin.collect(context));

        HashMap<String, Object> metrics = plugin.parse(context);

        // mpstat lists CPUs 0 to 2 of lcpu=4: CPU 3 is reported idle
        assertEquals(List.of(
            Map.of("CPU Core", "CPU 0", "CPU Core Idle (%)", 55L, "CPU Core User (%)", 30L, "CPU Core System (%)", 10L, "CPU Core I/O (%)", 5L, "CPU Core Utilization (%)", 45L),
            Map.of("CPU Core", "CPU 1", "CPU Core Idle (%)", 85L, "CPU Core User (%)", 10L, "CPU Core System (%)", 5L, "CPU Core I/O (%)", 0L, "CPU Core Utilization (%)", 15L),
            Map.of("CPU Core", "CPU 2", "CPU Core Idle (%)", 95L, "CPU Core User (%)", 2L, "CPU Core System (%)", 3L, "CPU Core I/O (%)", 0L, "CPU Core Utilization (%)", 5L),
            Map.of("CPU Core", "CPU 3", "CPU Core Idle (%)", 100, "CPU Core User (%)", 0, "CPU Core System (%)", 0, "CPU Core I/O (%)", 0, "CPU Core Utilization (%)", 0)),
            metrics.get("CPU Cores"));
        // Total CPU Cores follows lcpu (4), even though mpstat lists only three rows.
        assertEquals(4, metrics.get("Total CPU Cores"));
        // CPU (%) averages the three listed cores' utilization: (45 + 15 + 5) / 3 = 21.7, given as
        // 22. User CPU averages their user time: (30 + 10 + 2) / 3 = 14. The idle CPU 3 is left
        // out of both.
        assertEquals(22L, metrics.get("CPU (%)"));
        assertEquals(14L, metrics.get("User CPU (%)"));
        assertAIXMetrics(metrics);
        // en0's counters did not move since the first sample: no rates; lo0 (with inet6) does not fit the pattern
        assertEquals(List.of(Map.of("Interface", "en0")), metrics.get("Interfaces"));
        // With no interface rates, the total traffic is 0.
        assertEquals(0L, metrics.get("Network Traffic (bps)"));
        assertEquals(4L, metrics.get("Running Processes"));
        assertEquals(4L, metrics.get("Threads"));
        assertEquals("aixhost01", metrics.get("System Name"));
        assertEquals("7", metrics.get("OS Version"));
        assertEquals((short) 1, metrics.get("Status"));
        // a subsystem without a PID (inoperative) leaves its status column empty and is left out
        assertEquals(List.of(Map.of("Service", "syslogd", "Service Status", "active"), Map.of("Service", "sendmail", "Service Status", "active")), metrics.get("Services"));

        context = context("secret", "sendmail,qdaemon");

        // Of the two named services only sendmail comes back; qdaemon is not among the active
        // subsystems the listing reports.
        assertEquals(List.of(Map.of("Service", "sendmail", "Service Status", "active")), plugin.collect(context).get("Services"));
    }

    @Test
    void parseBuildsMetricsFromEngineOutput() throws Exception
    {
        // A null services value leaves the Services metric out of the check, and parse is called
        // directly without collect.
        HashMap<String, Object> context = context("secret", null);
        HashMap<String, Object> result = new HashMap<>();

        // The result keys, uptime, memory-details, logical-disk and disk-io, are the names parse
        // looks up in the engine answer. Each value is produced by running the same command
        // locally.
        result.put("uptime", aix("uptime"));
        result.put("memory-details", aix("svmon -G | grep -i memory |awk '{print $2\"  \" $6}'"));
        result.put("logical-disk", aix("df -k -P | grep -vE '^Filesystem|tmpfs|cdrom|none|proc' | awk '{ print $1\" \"$2\" \"$3\" \"$4\" \"$5\" \"$6}'"));
        result.put("disk-io", aix("iostat"));
        context.put("result", result);

        assertAIXMetrics(plugin.parse(context));
    }
}
