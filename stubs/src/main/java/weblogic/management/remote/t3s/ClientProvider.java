/*
 * Stand-in for the t3s JMX connector of the Service Bus client library, which cannot be had here
 * (see README): as t3, over SSL, trusting the javax.net.ssl truststore.
 */
package weblogic.management.remote.t3s;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

/**
 * Connector for t3s URLs.
 */
public class ClientProvider implements JMXConnectorProvider
{
    /**
     * {@inheritDoc}
     */
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException
    {
        return weblogic.management.remote.t3.ClientProvider.newConnector(
            url, environment, new SslRMIClientSocketFactory());
    }
}
