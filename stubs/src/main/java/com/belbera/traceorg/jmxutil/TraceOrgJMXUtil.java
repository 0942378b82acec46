/* SKELETON: to be written (stand-in for the platform's JMX utility, on the JDK's JMX remote client). */
package com.belbera.traceorg.jmxutil;

import javax.management.remote.JMXServiceURL;
import java.util.HashMap;
import java.util.Hashtable;

public class TraceOrgJMXUtil
{
    public TraceOrgJMXUtil(String host, int jmxPort)
    {
    }

    public TraceOrgJMXUtil(String host, int jmxPort, String user, String password)
    {
    }

    public TraceOrgJMXUtil(JMXServiceURL url, Hashtable<String, ?> environment)
    {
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
        throw new UnsupportedOperationException("skeleton");
    }

    public void destroy()
    {
    }

    public HashMap<String, Object> getMBeanDetails(String objectNamePattern, HashMap<String, String> attributes)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public HashMap<String, HashMap<String, Object>> getMBeanDetails(String objectNamePattern, String key, HashMap<String, String> attributes)
    {
        throw new UnsupportedOperationException("skeleton");
    }
}
