/*
 * Stand-in for a WebLogic server's domain-runtime MBean server that the WebLogic collector (027) reads (the server
 * can't be had here). A JMX RMI connector on 127.0.0.1:<port>, named weblogic.management.mbeanservers.domainruntime in
 * an RMI registry on the same port (the t3 provider stand-in, weblogic.management.remote.t3.ClientProvider, leads
 * there), with user and password when given. Its MBean server holds this JVM's java.lang:type=Memory and
 * java.lang:type=Runtime and one MBean of each runtime type that 027 reads, as com.bea:ServerRuntime=<server>,
 * Type=<type>,Name=<name>. Values come from this JVM and this server where the attribute has such a meaning: threads
 * of the JVM, requests served over JMX, sockets accepted, bytes read and written and connections open on its port,
 * the working directory; the rest (JMS, JTA, JDBC pool, persistent store figures) are 0, as nothing here uses them.
 * Run by hand: TraceOrgWebLogicServer <port> [<user> <password>]
 */
package com.belbera.traceorg.weblogic;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public final class TraceOrgWebLogicServer implements AutoCloseable
{
    public static final String HOST = "127.0.0.1";

    public static final String SERVER_NAME = "TraceOrgServer";

    public static final String JNDI_NAME = "weblogic.management.mbeanservers.domainruntime";

    private final MBeanServer m_server = MBeanServerFactory.newMBeanServer();

    private final Registry m_registry;

    private final JMXConnectorServer m_connectorServer;

    private final int m_port;

    private final AtomicLong m_requests = new AtomicLong();

    private final AtomicLong m_accepts = new AtomicLong();

    private final AtomicLong m_bytesReceived = new AtomicLong();

    private final AtomicLong m_bytesSent = new AtomicLong();

    public TraceOrgWebLogicServer(int port, String user, String password) throws Exception
    {
        m_port = port;

        if (System.getProperty("java.rmi.server.hostname") == null)
        {
            System.setProperty("java.rmi.server.hostname", HOST);
        }

        RMIServerSocketFactory channel = new ChannelSocketFactory();

        m_registry = LocateRegistry.createRegistry(port, null, channel);

        Map<String, Object> environment = new HashMap<>();

        environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, channel);

        if (user != null && password != null)
        {
            // Accepts only the one user and password given, and returns an empty Subject, whereas
            // WebLogic checks credentials against its security realm and returns a Subject
            // carrying the user's principals.
            environment.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials ->
            {
                if (credentials instanceof String[] && Arrays.equals((String[]) credentials, new String[]{user, password}))
                {
                    return new Subject();
                }

                throw new SecurityException("Invalid credentials");
            });
        }

        m_connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://" + HOST + ":" + port
                + "/jndi/rmi://" + HOST + ":" + port + "/" + JNDI_NAME), environment, null);

        m_connectorServer.setMBeanServerForwarder(requestCounter());

        registerMBeans();

        m_connectorServer.start();
    }

    public int getPort()
    {
        return m_port;
    }

    /* Requests served: every call of a JMX client on the MBean server. */
    public long getRequests()
    {
        return m_requests.get();
    }

    @Override
    public void close() throws Exception
    {
        m_connectorServer.stop();

        UnicastRemoteObject.unexportObject(m_registry, true);
    }

    private void registerMBeans() throws Exception
    {
        m_server.registerMBean(ManagementFactory.getMemoryMXBean(), new ObjectName(ManagementFactory.MEMORY_MXBEAN_NAME));

        m_server.registerMBean(ManagementFactory.getRuntimeMXBean(), new ObjectName(ManagementFactory.RUNTIME_MXBEAN_NAME));

        Supplier<Object> zero = () -> 0L;

        // WeblogicVersion is fixed text built from the Java version, not a WebLogic release string
        // as the real server reports.
        register("ServerRuntime", SERVER_NAME, Map.of(
                "CurrentDirectory", () -> System.getProperty("user.dir"),
                "WeblogicVersion", () -> "WebLogic Server stand-in (Java " + Runtime.version() + ")"));

        Map<String, Supplier<Object>> threadPool = new LinkedHashMap<>();

        // Counts every thread of this JVM, and the next line counts every waiting or timed-waiting
        // one, where WebLogic counts only the threads of its execute pool; hogging, standby,
        // pending and queue figures stay 0 and the shared capacity stays 65536, whatever the load.
        threadPool.put("ExecuteThreadTotalCount", () -> ManagementFactory.getThreadMXBean().getThreadCount());
        threadPool.put("ExecuteThreadIdleCount", TraceOrgWebLogicServer::idleThreads);
        threadPool.put("HoggingThreadCount", () -> 0);
        threadPool.put("StandbyThreadCount", () -> 0);
        threadPool.put("PendingUserRequestCount", () -> 0);
        threadPool.put("QueueLength", () -> 0);
        threadPool.put("SharedCapacityForWorkManagers", () -> 65536);
        threadPool.put("CompletedRequestCount", m_requests::get);
        threadPool.put("Throughput", () -> m_requests.get() * 1000.0 / Math.max(1, ManagementFactory.getRuntimeMXBean().getUptime()));
        register("ThreadPoolRuntime", "ThreadPoolRuntime", threadPool);

        // The JMS figures here, and the JTA, persistent store and JDBC pool figures below, are
        // fixed at 0, while WebLogic reports live counts for each of them.
        register("JMSRuntime", SERVER_NAME + ".jms", Map.of(
                "ConnectionsTotalCount", zero, "ConnectionsCurrentCount", zero, "JMSServersCurrentCount", zero, "JMSServersTotalCount", zero));

        Map<String, Supplier<Object>> jta = new LinkedHashMap<>();

        for (String name : new String[]{"ActiveTransactionsTotalCount", "TransactionCommittedTotalCount", "TransactionHeuristicsTotalCount",
                "TransactionRolledBackAppTotalCount", "TransactionRolledBackResourceTotalCount", "TransactionAbandonedTotalCount",
                "TransactionRolledBackSystemTotalCount", "TransactionRolledBackTimeoutTotalCount", "TransactionRolledBackTotalCount",
                "TransactionTotalCount", "AverageCommitTime"})
        {
            jta.put(name, zero);
        }

        register("JTARuntime", "JTARuntime", jta);

        Map<String, Supplier<Object>> channel = new LinkedHashMap<>();

        channel.put("Name", () -> "Default[t3]");
        channel.put("PublicURL", () -> "t3://" + HOST + ":" + m_port);
        channel.put("Protocol", () -> "t3");
        channel.put("AcceptCount", m_accepts::get);
        channel.put("BytesReceivedCount", m_bytesReceived::get);
        channel.put("BytesSentCount", m_bytesSent::get);
        channel.put("ConnectionsCount", () -> (long) m_connectorServer.getConnectionIds().length);
        channel.put("MessagesReceivedCount", m_requests::get);
        channel.put("MessagesSentCount", m_requests::get);
        register("ServerChannelRuntime", "Default[t3]", channel);

        register("WorkManagerRuntime", "default", Map.of(
                "Name", () -> "default", "CompletedRequests", m_requests::get, "PendingRequests", () -> 0, "StuckThreadCount", () -> 0));

        Map<String, Supplier<Object>> store = new LinkedHashMap<>();

        store.put("Name", () -> SERVER_NAME + "FileStore");

        for (String name : new String[]{"CreateCount", "DeleteCount", "ReadCount", "UpdateCount", "ObjectCount", "PhysicalWriteCount"})
        {
            store.put(name, zero);
        }

        register("PersistentStoreRuntime", SERVER_NAME + "FileStore", store);

        Map<String, Supplier<Object>> dataSource = new LinkedHashMap<>();

        dataSource.put("Name", () -> SERVER_NAME + "DataSource");
        // State is always Running and the driver name is fixed text, whereas WebLogic reports the
        // pool's actual state and the driver it loaded.
        dataSource.put("State", () -> "Running");
        dataSource.put("VersionJDBCDriver", () -> "org.mariadb.jdbc.Driver");

        for (String name : new String[]{"ActiveConnectionsCurrentCount", "ConnectionDelayTime", "ConnectionsTotalCount", "CurrCapacity",
                "FailuresToReconnectCount", "LeakedConnectionCount", "NumAvailable", "NumUnavailable", "WaitingForConnectionCurrentCount"})
        {
            dataSource.put(name, () -> 0);
        }

        register("JDBCDataSourceRuntime", SERVER_NAME + "DataSource", dataSource);
    }

    private void register(String type, String name, Map<String, Supplier<Object>> attributes) throws Exception
    {
        m_server.registerMBean(new RuntimeMBean(attributes), new ObjectName("com.bea:ServerRuntime=" + SERVER_NAME + ",Type=" + type + ",Name=" + name));
    }

    private static int idleThreads()
    {
        int idle = 0;

        for (ThreadInfo thread : ManagementFactory.getThreadMXBean().getThreadInfo(ManagementFactory.getThreadMXBean().getAllThreadIds()))
        {
            if (thread != null && (thread.getThreadState() == Thread.State.WAITING || thread.getThreadState() == Thread.State.TIMED_WAITING))
            {
                idle++;
            }
        }

        return idle;
    }

    /* Counts each call that a client makes on the MBean server. */
    private MBeanServerForwarder requestCounter()
    {
        MBeanServer[] target = new MBeanServer[]{m_server};

        return (MBeanServerForwarder) Proxy.newProxyInstance(MBeanServerForwarder.class.getClassLoader(), new Class<?>[]{MBeanServerForwarder.class},
                (proxy, method, arguments) ->
                {
                    if (method.getName().equals("getMBeanServer"))
                    {
                        return target[0];
                    }

                    if (method.getName().equals("setMBeanServer"))
                    {
                        // the connector server hands in the server given at creation (none): keep this one
                        if (arguments[0] != null)
                        {
                            target[0] = (MBeanServer) arguments[0];
                        }

                        return null;
                    }

                    m_requests.incrementAndGet();

                    try
                    {
                        return method.invoke(target[0], arguments);
                    }
                    catch (InvocationTargetException exception)
                    {
                        throw exception.getCause();
                    }
                });
    }

    /* The server's listen port: sockets on 127.0.0.1 that count accepts and bytes. */
    private final class ChannelSocketFactory implements RMIServerSocketFactory
    {
        @Override
        public ServerSocket createServerSocket(int port) throws IOException
        {
            return new ServerSocket(port, 0, InetAddress.getByName(HOST))
            {
                @Override
                public Socket accept() throws IOException
                {
                    Socket socket = new ChannelSocket();

                    implAccept(socket);

                    m_accepts.incrementAndGet();

                    return socket;
                }
            };
        }
    }

    private final class ChannelSocket extends Socket
    {
        @Override
        public InputStream getInputStream() throws IOException
        {
            return new FilterInputStream(super.getInputStream())
            {
                @Override
                public int read() throws IOException
                {
                    int value = super.read();

                    if (value >= 0)
                    {
                        m_bytesReceived.incrementAndGet();
                    }

                    return value;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException
                {
                    int count = super.read(buffer, offset, length);

                    if (count > 0)
                    {
                        m_bytesReceived.addAndGet(count);
                    }

                    return count;
                }
            };
        }

        @Override
        public OutputStream getOutputStream() throws IOException
        {
            return new FilterOutputStream(super.getOutputStream())
            {
                @Override
                public void write(int value) throws IOException
                {
                    out.write(value);

                    m_bytesSent.incrementAndGet();
                }

                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException
                {
                    out.write(buffer, offset, length);

                    m_bytesSent.addAndGet(length);
                }
            };
        }
    }

    /* A read-only MBean whose attributes are read when asked for. */
    private static final class RuntimeMBean implements DynamicMBean
    {
        private final Map<String, Supplier<Object>> m_attributes;

        private RuntimeMBean(Map<String, Supplier<Object>> attributes)
        {
            m_attributes = attributes;
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException
        {
            Supplier<Object> value = m_attributes.get(attribute);

            if (value == null)
            {
                throw new AttributeNotFoundException(attribute);
            }

            return value.get();
        }

        @Override
        public void setAttribute(Attribute attribute) throws AttributeNotFoundException
        {
            throw new AttributeNotFoundException("read-only: " + attribute.getName());
        }

        @Override
        public AttributeList getAttributes(String[] attributes)
        {
            AttributeList list = new AttributeList();

            for (String attribute : attributes)
            {
                if (m_attributes.containsKey(attribute))
                {
                    list.add(new Attribute(attribute, m_attributes.get(attribute).get()));
                }
            }

            return list;
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes)
        {
            return new AttributeList();
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException
        {
            // Every operation fails here, while WebLogic runtime MBeans expose operations such as
            // suspend or reset on data sources.
            throw new ReflectionException(new NoSuchMethodException(actionName));
        }

        @Override
        public MBeanInfo getMBeanInfo()
        {
            MBeanAttributeInfo[] attributes = m_attributes.entrySet().stream()
                    .map(entry -> new MBeanAttributeInfo(entry.getKey(), entry.getValue().get().getClass().getName(), entry.getKey(), true, false, false))
                    .toArray(MBeanAttributeInfo[]::new);

            return new MBeanInfo(RuntimeMBean.class.getName(), "runtime MBean stand-in", attributes, null, null, null);
        }
    }

    public static void main(String[] arguments) throws Exception
    {
        if (arguments.length != 1 && arguments.length != 3)
        {
            System.err.println("usage: TraceOrgWebLogicServer <port> [<user> <password>]");

            System.exit(2);
        }

        TraceOrgWebLogicServer server = new TraceOrgWebLogicServer(Integer.parseInt(arguments[0]),
                arguments.length == 3 ? arguments[1] : null, arguments.length == 3 ? arguments[2] : null);

        System.err.println("WebLogic stand-in listening on t3://" + HOST + ":" + server.getPort());

        Thread.currentThread().join();
    }
}
