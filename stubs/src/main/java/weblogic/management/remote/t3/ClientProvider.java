/*
 * Stand-in for the t3 JMX connector of the Service Bus client library, which cannot be had here
 * (see README): carries the JMX calls over the JDK's RMI connector to the stand-in server.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.rmi.server.RMIClientSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;
import javax.naming.Context;

/**
 * Connector for t3 URLs.
 */
public class ClientProvider implements JMXConnectorProvider
{
    /**
     * {@inheritDoc}
     */
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException
    {
        return newConnector(url, environment, null);
    }

    /**
     * Creates an RMI connector to the JNDI name in the URL's path at the URL's host and port,
     * passing the JNDI principal and credentials as the JMX credentials.
     *
     * @param url t3 or t3s URL
     * @param environment the connector's environment
     * @param sockets socket factory for the registry, null for plain sockets
     * @return the connector, not yet connected
     * @throws IOException when the URL is malformed
     */
    public static JMXConnector newConnector(JMXServiceURL url, Map<String, ?> environment,
        RMIClientSocketFactory sockets) throws IOException
    {
        Map<String, Object> env = new HashMap<String, Object>(environment);
        env.put(JMXConnector.CREDENTIALS, new String[] {
            (String) env.get(Context.SECURITY_PRINCIPAL), (String) env.get(Context.SECURITY_CREDENTIALS)});
        if (sockets != null) {
            env.put("com.sun.jndi.rmi.factory.socket", sockets);
        }
        String name = url.getURLPath().substring("/jndi".length());
        return new RMIConnector(new JMXServiceURL(
            "service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + name), env);
    }
}
