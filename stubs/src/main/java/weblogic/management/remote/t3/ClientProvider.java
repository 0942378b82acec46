/*
 * Stand-in for the t3 JMX connector provider of WebLogic's client jars (wlclient.jar, wljmxclient.jar), which can't be
 * had here. JMXConnectorFactory finds it through jmx.remote.protocol.provider.pkgs=weblogic.management.remote. It hands
 * service:jmx:t3://host:port/jndi/<name> on to the JDK's RMI connector at service:jmx:rmi:///jndi/rmi://host:port/<name>,
 * with java.naming.security.principal and credentials as the JMX credentials. The stand-in server
 * com.belbera.traceorg.weblogic.TraceOrgWebLogicServer answers there.
 */
package weblogic.management.remote.t3;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class ClientProvider implements JMXConnectorProvider
{
    private static final String JNDI_ROOT = "/jndi/";

    @Override
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException
    {
        if (!"t3".equals(serviceURL.getProtocol()))
        {
            throw new MalformedURLException("not a t3 URL: " + serviceURL);
        }

        String path = serviceURL.getURLPath();

        if (!path.startsWith(JNDI_ROOT))
        {
            throw new MalformedURLException("t3 URL without a JNDI name: " + serviceURL);
        }

        JMXServiceURL rmiURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + serviceURL.getHost() + ":" + serviceURL.getPort()
                + "/" + path.substring(JNDI_ROOT.length()));

        Map<String, Object> rmiEnvironment = new HashMap<>();

        if (environment != null)
        {
            rmiEnvironment.putAll(environment);
        }

        rmiEnvironment.remove(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES);

        Object principal = rmiEnvironment.get("java.naming.security.principal");

        Object credentials = rmiEnvironment.get("java.naming.security.credentials");

        if (principal != null && credentials != null)
        {
            rmiEnvironment.put(JMXConnector.CREDENTIALS, new String[]{principal.toString(), credentials.toString()});
        }

        return JMXConnectorFactory.newJMXConnector(rmiURL, rmiEnvironment);
    }
}
