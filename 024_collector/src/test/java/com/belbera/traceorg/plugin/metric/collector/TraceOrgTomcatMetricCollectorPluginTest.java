/*
 * Tests the Tomcat collector plugin against a Tomcat embedded in the test JVM and bound to
 * 127.0.0.1. Its HTTP connector has a random port, and its one servlet creates a session. The
 * platform MBean server, which holds Tomcat's MBeans, is exposed through an RMI registry and a JMX
 * connector whose server sockets are bound to loopback. Setup sends one raw HTTP request, so the
 * request and session counters start from known values of one request and one session. The tests
 * run discover with the JMX port open and closed, and run collect. Each metric is compared with
 * values read straight from the same MBeans. All servers are shared by the class and are stopped
 * once at the end.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* An embedded Tomcat on 127.0.0.1 with a web application and one session; its MBeans (in the platform MBean server) are served over a JMX RMI connector, as Tomcat's JMX remote does. */
class TraceOrgTomcatMetricCollectorPluginTest
{
    private static final String HOST = "127.0.0.1";

    /**
     * Static, so JUnit creates one temporary folder for the whole class; it serves as Tomcat's
     * base directory.
     */
    @TempDir
    static Path folder;

    private static Tomcat tomcat;

    private static int httpPort;

    private static int jmxPort;

    private static Registry registry;

    private static JMXConnectorServer jmxServer;

    /**
     * A new plugin per test method, because JUnit makes a fresh instance for each test.
     */
    private final TraceOrgTomcatMetricCollectorPlugin plugin = new TraceOrgTomcatMetricCollectorPlugin();

    @BeforeAll
    static void start() throws Exception
    {
        tomcat = new Tomcat();
        tomcat.setBaseDir(folder.toString());

        Connector connector = new Connector();

        // Port 0 lets the operating system choose; the real port is read back after
        // tomcat.start().
        connector.setPort(0);
        // Binds the connector to loopback only.
        connector.setProperty("address", HOST);
        tomcat.getService().addConnector(connector);

        // The null document base gives a context with no folder behind it; its only content is the
        // servlet registered below.
        Context context = tomcat.addContext("/app", null);

        Tomcat.addServlet(context, "session", new HttpServlet()
        {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
            {
                // Passing true creates a session, so the test later expects one active and one
                // created session.
                request.getSession(true);
                response.getWriter().write("session");
            }
        });
        context.addServletMappingDecoded("/session", "session");
        tomcat.start();

        httpPort = connector.getLocalPort();

        System.setProperty("java.rmi.server.hostname", HOST);

        // Used for both the registry and the connector's exported objects so that each of their
        // listening sockets binds to loopback; a backlog of 0 leaves the default queue length.
        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getByName(HOST));

        jmxPort = freePort();
        // The null client factory means clients use default sockets.
        registry = LocateRegistry.createRegistry(jmxPort, null, loopback);
        // The connector's stub is bound under "jmxrmi" in the registry on jmxPort. This lets the
        // plugin reach it with only "host" and "jmx-port" from its context.
        jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://" + HOST + "/jndi/rmi://" + HOST + ":" + jmxPort + "/jmxrmi"),
                Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback), ManagementFactory.getPlatformMBeanServer());
        jmxServer.start();

        // One HTTP/1.1 GET with "Connection: close", so the server closes the socket and
        // readAllBytes can return.
        try (Socket socket = new Socket(HOST, httpPort))
        {
            OutputStream output = socket.getOutputStream();

            output.write(("GET /app/session HTTP/1.1\r\nHost: " + HOST + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            output.flush();

            InputStream input = socket.getInputStream();

            // A 200 status confirms the servlet ran and created the session before any test
            // starts.
            assertTrue(new String(input.readAllBytes(), StandardCharsets.US_ASCII).startsWith("HTTP/1.1 200"));
        }
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Stops the connector first, then force-unexports the registry, then stops and destroys
        // Tomcat. Only after that is the RMI hostname property cleared.
        jmxServer.stop();
        UnicastRemoteObject.unexportObject(registry, true);
        tomcat.stop();
        tomcat.destroy();
        System.clearProperty("java.rmi.server.hostname");
    }

    /**
     * Binds port 0 and closes the socket at once, returning a port that was free at that moment.
     */
    private static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * "port" is always the HTTP port, while "jmx-port" is a parameter so that discover can be
     * given a closed port.
     */
    private static HashMap<String, Object> context(int jmxPort)
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", HOST);
        pluginContext.put("port", httpPort);
        pluginContext.put("jmx-port", jmxPort);

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);

        return context;
    }

    /**
     * Sums one numeric attribute over every MBean matching the pattern, so several ThreadPool or
     * GlobalRequestProcessor MBeans add up as totals; when nothing matches it returns 0.
     */
    private static long attribute(String pattern, String attribute) throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        long value = 0;

        for (ObjectName name : server.queryNames(new ObjectName(pattern), null))
        {
            value += ((Number) server.getAttribute(name, attribute)).longValue();
        }

        return value;
    }

    @Test
    void discoverGivesTheNodeOrTheJMXPortError() throws Exception
    {
        plugin.init(context(jmxPort));

        HashMap<String, Object> result = plugin.discover(context(jmxPort));

        assertEquals((short) 1, result.get("Status"));
        assertEquals("success", result.get("status"));
        assertEquals(List.of("host:" + TraceOrgSDKUtil.resolveHost(HOST) + ",ip:" + HOST), result.get("result"));

        int closedPort = freePort();

        // With nothing on the JMX port, Status stays 1 and only the error-code names the port and
        // host.
        result = plugin.discover(context(closedPort));

        assertEquals((short) 1, result.get("Status"));
        assertEquals("Port [" + closedPort + "] not available on [" + HOST + "]", result.get("error-code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectGivesTheMetricsOfTheTomcatMBeans() throws Exception
    {
        // the per-second figures and "Bytes" are only built once the JVM is up for a second
        while (ManagementFactory.getRuntimeMXBean().getUptime() < 1500)
        {
            Thread.sleep(100);
        }

        plugin.init(context(jmxPort));

        HashMap<String, Object> metrics = plugin.collect(context(jmxPort));

        // Takes the first ThreadPool MBean, and the next line expects the plugin to report exactly
        // one pool.
        ObjectName pool = ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("*:type=ThreadPool,*"), null).iterator().next();
        List<HashMap<String, Object>> pools = (List<HashMap<String, Object>>) metrics.get("Thread Pools");

        assertEquals(1, pools.size());
        assertEquals(pool.getKeyProperty("name"), pools.get(0).get("Thread Pool"));
        assertEquals(attribute("*:type=ThreadPool,*", "maxThreads"), TraceOrgSDKUtil.getLongValue(pools.get(0).get("Thread Pool Max Threads")));
        assertEquals(attribute("*:type=ThreadPool,*", "currentThreadCount"), TraceOrgSDKUtil.getLongValue(metrics.get("Threads")));
        assertEquals(attribute("*:type=ThreadPool,*", "maxThreads"), TraceOrgSDKUtil.getLongValue(metrics.get("Max Threads")));

        long requests = attribute("*:type=GlobalRequestProcessor,*", "requestCount");
        long sent = attribute("*:type=GlobalRequestProcessor,*", "bytesSent");
        long received = attribute("*:type=GlobalRequestProcessor,*", "bytesReceived");

        // Exactly one request is expected, the GET sent in start(). JMX calls go over RMI, not
        // through the HTTP connector.
        assertEquals(1, requests);
        assertEquals(requests, TraceOrgSDKUtil.getLongValue(metrics.get("Requests")));
        assertEquals(sent, TraceOrgSDKUtil.getLongValue(metrics.get("Sent Bytes")));
        // "Bytes" must equal the sent plus received byte counters.
        assertEquals(sent + received, TraceOrgSDKUtil.getLongValue(metrics.get("Bytes")));
        // Average time per request as whole milliseconds, for example 7 ms of processing over 1
        // request gives 7. Here requests is 1, so the division cannot be by zero.
        assertEquals(attribute("*:type=GlobalRequestProcessor,*", "processingTime") / requests, TraceOrgSDKUtil.getLongValue(metrics.get("Request Time (ms)")));

        assertEquals(1L, TraceOrgSDKUtil.getLongValue(metrics.get("Active Sessions")));
        assertEquals(1L, TraceOrgSDKUtil.getLongValue(metrics.get("Created Sessions")));
        // The version must be the serverInfo attribute of the Server MBean in the engine's domain.
        assertEquals(ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(tomcat.getEngine().getDomain() + ":type=Server"), "serverInfo"), metrics.get("Version"));

        long uptime = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;

        // Allows 2 seconds of difference for the time between collect and this read and for
        // rounding to whole seconds.
        assertTrue(Math.abs(uptime - TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)"))) <= 2);
        assertEquals(TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)"))), metrics.get("Uptime"));

        long heap = TraceOrgSDKUtil.getLongValue(metrics.get("Used Heap Memory (MB)"));

        // Used heap in MB must be positive and no more than the heap currently committed.
        assertTrue(heap > 0 && heap <= Runtime.getRuntime().totalMemory() / (1024 * 1024));
        // Percent of the maximum heap, multiplied before dividing. For example, 256 MB used of a
        // 4096 MB maximum gives 256 * 100 / 4096 = 6.
        assertEquals(heap * 100 / (Runtime.getRuntime().maxMemory() / (1024 * 1024)), TraceOrgSDKUtil.getLongValue(metrics.get("Heap Memory (%)")));
        assertTrue(TraceOrgSDKUtil.getLongValue(metrics.get("Used Non Heap Memory (MB)")) > 0);
    }
}
