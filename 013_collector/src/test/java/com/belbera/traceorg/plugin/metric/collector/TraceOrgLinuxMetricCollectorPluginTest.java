package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.redis.client.TraceOrgRedisClient;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.JedisPooled;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceOrgLinuxMetricCollectorPluginTest
{
    private static final int MONITOR_ID = 7013;

    // an SSH server on this machine that runs the commands it gets with /bin/sh; it takes the password or the key
    private static SshServer server;

    // when set, the file whose text the server answers for the plug-in's ifconfig, as a machine with those interfaces
    private static volatile Path ifconfig;

    // ifconfig's layout for two Ethernet interfaces, each with its received and sent byte counters
    private static final String IFCONFIG = """
            eth0: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500
                    inet 10.0.0.5  netmask 255.255.255.0  broadcast 10.0.0.255
                    ether 02:00:00:00:00:05  txqueuelen 1000  (Ethernet)
                    RX packets 120  bytes %d
                    RX errors 0  dropped 0  overruns 0  frame 0
                    TX packets 80  bytes %d
                    TX errors 0  dropped 0 overruns 0  carrier 0  collisions 0

            eth1: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500
                    inet 10.0.1.5  netmask 255.255.255.0  broadcast 10.0.1.255
                    ether 02:00:00:00:01:05  txqueuelen 1000  (Ethernet)
                    RX packets 30  bytes %d
                    RX errors 0  dropped 0  overruns 0  frame 0
                    TX packets 40  bytes %d
                    TX errors 0  dropped 0 overruns 0  carrier 0  collisions 0

            """;

    private static KeyPair key;

    // a process of this machine for the process metrics
    private static Process sleeper;

    private final TraceOrgLinuxMetricCollectorPlugin plugin = new TraceOrgLinuxMetricCollectorPlugin();

    private final JedisPooled redis = new JedisPooled("127.0.0.1", 6379);

    @BeforeAll
    static void start() throws Exception
    {
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "traceorg".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator((user, publicKey, session) -> "traceorg".equals(user) && Arrays.equals(key.getPublic().getEncoded(), publicKey.getEncoded()));
        server.setCommandFactory((channel, command) -> ProcessShellCommandFactory.INSTANCE.createCommand(channel,
                ifconfig != null && command.trim().equals("/sbin/ifconfig") ? "cat " + ifconfig : command));
        server.start();

        sleeper = new ProcessBuilder("sleep", "3021").start();

        System.setProperty("python-engine", "python3 " + Path.of(TraceOrgLinuxMetricCollectorPluginTest.class.getResource("/linux-engine.py").toURI()));
    }

    @AfterAll
    static void stop() throws Exception
    {
        sleeper.destroy();
        server.stop(true);
        System.clearProperty("python-engine");
    }

    @AfterEach
    void clearRates()
    {
        for (String rateKey : redis.keys(TraceOrgRedisClient.RATE_KEY_PREFIX + MONITOR_ID + "_*"))
        {
            redis.del(rateKey);
        }

        redis.close();
    }

    private HashMap<String, Object> context(int port, String password) throws Exception
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", "127.0.0.1");
        pluginContext.put("port", port);
        pluginContext.put("username", "traceorg");
        pluginContext.put("password", password);
        pluginContext.put("metric-collect-timeout", 20);
        pluginContext.put("processes", "sleep");

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);
        context.put("monitor_id", MONITOR_ID);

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

    @SuppressWarnings("unchecked")
    private static List<HashMap<String, Object>> rows(HashMap<String, Object> metrics, String name)
    {
        return (List<HashMap<String, Object>>) metrics.get(name);
    }

    @Test
    void discoverGivesNodeOrThePluginErrors() throws Exception
    {
        HashMap<String, Object> result = plugin.discover(context(server.getPort(), "secret"));

        assertEquals((short) 1, result.get("Status"));
        assertEquals("success", result.get("status"));
        assertEquals(List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1"), result.get("result"));

        result = plugin.discover(context(server.getPort(), "wrong"));

        assertEquals("Invalid Credentials [127.0.0.1]", result.get("error-code"));

        int closedPort;

        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }

        result = plugin.discover(context(closedPort, "secret"));

        assertEquals("failed", result.get("status"));
        assertEquals("Port [" + closedPort + "] not available on [127.0.0.1]", result.get("error-code"));
    }

    @Test
    void collectGivesThisMachinesMetrics() throws Exception
    {
        HashMap<String, Object> metrics = collectAndParse(context(server.getPort(), "secret"));

        assertEquals(Files.readAllLines(Path.of("/proc/cpuinfo")).stream().filter(line -> line.startsWith("processor")).count(), metrics.get("CPU Cores"));
        assertTrue(!rows(metrics, "CPU Logical Cores").isEmpty(), metrics.toString());
        assertTrue((Long) metrics.get("CPU (%)") >= 0 && (Long) metrics.get("CPU (%)") <= 100, metrics.toString());
        assertTrue((Long) metrics.get("Installed Memory (MB)") > 0 && metrics.containsKey("Memory (%)"), metrics.toString());
        assertTrue(rows(metrics, "Disk Volumes").stream().anyMatch(volume -> "/".equals(volume.get("Disk Volume Mount Path"))), metrics.toString());
        assertTrue(!rows(metrics, "Disks").isEmpty() && (Long) metrics.get("Disk Capacity (MB)") > 0, metrics.toString());
        assertTrue(!rows(metrics, "Interfaces").isEmpty() && metrics.containsKey("Network Traffic (bps)"), metrics.toString());
        assertTrue((Long) metrics.get("Running Processes") > 1 && (Long) metrics.get("Threads") > 1, metrics.toString());
        assertTrue((Long) metrics.get("System Uptime (Seconds)") > 0 && metrics.get("Uptime") != null, metrics.toString());
        assertEquals("GNU/Linux", metrics.get("OS Name"));
        assertEquals(System.getProperty("os.version"), metrics.get("OS Version"));
        assertEquals(InetAddress.getLocalHost().getHostName(), metrics.get("System Name"));
        assertTrue(rows(metrics, "Processes").stream().anyMatch(process -> process.get("Process Id").equals((int) sleeper.pid()) && process.get("Process").toString().startsWith("sleep")), metrics.toString());
        assertEquals((short) 1, metrics.get("Status"));
    }

    @Test
    void collectWithKeyGivesInterfaceRatesOverTwoCollects() throws Exception
    {
        HashMap<String, Object> metrics = collectAndParse(context(server.getPort(), "secret"));

        String name = rows(metrics, "Interfaces").get(0).get("Interface").toString();

        // the first collect only stores the counters; 8000 bytes more of traffic are made to show before the second
        String rateKey = TraceOrgRedisClient.RATE_KEY_PREFIX + MONITOR_ID + "_interface-in-traffic_" + name;

        redis.hincrBy(rateKey, "counter", -8 * 8000);

        Path keys = Path.of(TraceOrgSDKConstants.CURRENT_DIR, "keys");
        boolean keysExisted = Files.isDirectory(keys);
        Path keyFile = keys.resolve("traceorg-test-013.pem");

        try
        {
            Files.createDirectories(keys);
            Files.writeString(keyFile, "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");

            HashMap<String, Object> context = context(server.getPort(), "wrong");

            TraceOrgSDKUtil.getMapValue(context.get("plugin-context")).put("private-key-name", keyFile.getFileName().toString());

            metrics = collectAndParse(context);
        }
        finally
        {
            Files.deleteIfExists(keyFile);

            if (!keysExisted)
            {
                Files.deleteIfExists(keys);
            }
        }

        HashMap<String, Object> row = rows(metrics, "Interfaces").stream().filter(card -> name.equals(card.get("Interface"))).findFirst().orElseThrow();

        assertTrue((Long) row.get("Interface IN Traffic (bps)") > 0, metrics.toString());
        assertTrue((Long) metrics.get("Network IN Traffic (bps)") >= (Long) row.get("Interface IN Traffic (bps)"), metrics.toString());
    }

    @Test
    void collectGivesEachIfconfigInterfaceItsOwnCounters() throws Exception
    {
        ifconfig = Files.createTempFile("ifconfig", ".txt");

        List<HashMap<String, Object>> interfaces;

        try
        {
            Files.writeString(ifconfig, String.format(IFCONFIG, 5000, 6000, 7000, 8000));

            collectAndParse(context(server.getPort(), "secret"));

            // between the two collects eth0 only receives and eth1 only sends
            Files.writeString(ifconfig, String.format(IFCONFIG, 105000, 6000, 7000, 108000));

            interfaces = rows(collectAndParse(context(server.getPort(), "secret")), "Interfaces");
        }
        finally
        {
            Files.delete(ifconfig);

            ifconfig = null;
        }

        assertEquals(List.of("eth0", "eth1"), interfaces.stream().map(row -> row.get("Interface")).toList(), interfaces.toString());
        assertTrue((Long) interfaces.get(0).get("Interface IN Traffic (bps)") > 0 && !interfaces.get(0).containsKey("Interface OUT Traffic (bps)"), interfaces.toString());
        assertTrue((Long) interfaces.get(1).get("Interface OUT Traffic (bps)") > 0 && !interfaces.get(1).containsKey("Interface IN Traffic (bps)"), interfaces.toString());
    }

    @Test
    void collectGivesNothingForWrongPassword() throws Exception
    {
        HashMap<String, Object> context = context(server.getPort(), "wrong");

        assertNull(plugin.collect(context));
        assertNull(plugin.parse(context));
    }
}
