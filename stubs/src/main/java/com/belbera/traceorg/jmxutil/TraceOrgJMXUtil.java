/*
 * Stand-in for the monitoring platform's JMX utility (the platform is not part of this project), on the JDK's JMX
 * remote client: an RMI connector at service:jmx:rmi:///jndi/rmi://host:port/jmxrmi with optional credentials, or
 * any service URL and environment handed to the JMX connector factory; attributes of the MBeans that match an
 * object-name pattern, read under the caller's labels.
 */
package com.belbera.traceorg.jmxutil;

import com.belbera.traceorg.sdk.util.TraceOrgLogger;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

public class TraceOrgJMXUtil
{
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgJMXUtil.class, "JMX Util");

    private final JMXServiceURL url;

    private final Map<String, Object> environment;

    private JMXConnector connector;

    private MBeanServerConnection connection;

    public TraceOrgJMXUtil(String host, int jmxPort)
    {
        this(host, jmxPort, null, null);
    }

    public TraceOrgJMXUtil(String host, int jmxPort, String user, String password)
    {
        JMXServiceURL serviceURL = null;

        try
        {
            serviceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + jmxPort + "/jmxrmi");
        }
        catch (Exception exception)
        {
            _logger.warn("invalid JMX address " + host + ":" + jmxPort + ": " + exception.getMessage());
        }

        url = serviceURL;

        environment = new HashMap<>();

        if (user != null && password != null)
        {
            environment.put(JMXConnector.CREDENTIALS, new String[]{user, password});
        }
    }

    /* The environment goes to the connector factory as it is; a null URL or environment makes init() fail. */
    public TraceOrgJMXUtil(JMXServiceURL url, Hashtable<String, ?> environment)
    {
        this.url = url;

        this.environment = environment == null ? null : new HashMap<>(environment);
    }

    public static TraceOrgJMXUtil getJMXObject(String host, int port)
    {
        return new TraceOrgJMXUtil(host, port);
    }

    public static TraceOrgJMXUtil getJMXObject(String host, int port, String user, String password)
    {
        return new TraceOrgJMXUtil(host, port, user, password);
    }

    public boolean init()
    {
        if (url == null || environment == null)
        {
            return false;
        }

        try
        {
            connector = JMXConnectorFactory.connect(url, environment);

            connection = connector.getMBeanServerConnection();

            return true;
        }
        catch (Exception exception)
        {
            _logger.warn("failed to connect to " + url + ": " + exception);

            destroy();

            return false;
        }
    }

    public void destroy()
    {
        if (connector != null)
        {
            try
            {
                connector.close();
            }
            catch (Exception exception)
            {
                _logger.warn("failed to close the JMX connection: " + exception.getMessage());
            }
        }

        connector = null;

        connection = null;
    }

    /*
     * One flat map, label -> value, over all MBeans that match: numbers of several MBeans are added up, any other
     * value is the first MBean's (in object-name order). Null when nothing matched or no attribute could be read.
     */
    public HashMap<String, Object> getMBeanDetails(String objectNamePattern, HashMap<String, String> attributes)
    {
        HashMap<String, HashMap<String, Object>> details = getMBeanDetails(objectNamePattern, "*", attributes);

        if (details == null)
        {
            return null;
        }

        HashMap<String, Object> result = new HashMap<>();

        for (HashMap<String, Object> values : details.values())
        {
            for (Map.Entry<String, Object> entry : values.entrySet())
            {
                Object value = result.get(entry.getKey());

                if (value == null)
                {
                    result.put(entry.getKey(), entry.getValue());
                }
                else if (value instanceof Number && entry.getValue() instanceof Number)
                {
                    result.put(entry.getKey(), add((Number) value, (Number) entry.getValue()));
                }
            }
        }

        return result.isEmpty() ? null : result;
    }

    /*
     * Object name (as the server gives it) -> (label -> value) for each MBean that matches the pattern and, unless
     * key is "*", whose name contains key. MBeans with none of the attributes are left out; null when not
     * connected, on a failure, or when nothing is left.
     */
    public HashMap<String, HashMap<String, Object>> getMBeanDetails(String objectNamePattern, String key, HashMap<String, String> attributes)
    {
        if (connection == null || attributes == null || attributes.isEmpty())
        {
            return null;
        }

        try
        {
            TreeSet<ObjectName> names = new TreeSet<>(connection.queryNames(new ObjectName(objectNamePattern), null));

            String[] attributeNames = attributes.keySet().toArray(new String[0]);

            HashMap<String, HashMap<String, Object>> result = new LinkedHashMap<>();

            for (ObjectName name : names)
            {
                if (key != null && !"*".equals(key) && !name.toString().contains(key))
                {
                    continue;
                }

                HashMap<String, Object> values = new HashMap<>();

                for (Attribute attribute : connection.getAttributes(name, attributeNames).asList())
                {
                    if (attribute.getValue() != null)
                    {
                        values.put(attributes.get(attribute.getName()), attribute.getValue());
                    }
                }

                if (!values.isEmpty())
                {
                    result.put(name.toString(), values);
                }
            }

            return result.isEmpty() ? null : result;
        }
        catch (Exception exception)
        {
            _logger.warn("failed to read " + objectNamePattern + ": " + exception);

            return null;
        }
    }

    private static Number add(Number first, Number second)
    {
        if (first instanceof Double || first instanceof Float || second instanceof Double || second instanceof Float)
        {
            return first.doubleValue() + second.doubleValue();
        }

        return first.longValue() + second.longValue();
    }
}
