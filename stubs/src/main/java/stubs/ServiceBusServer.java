/*
 * Stand-in for the Service Bus server, which cannot be had here (see README): serves the session
 * and configuration MBeans under com.bea over the JDK's JMX, on a port of localhost.
 */
package stubs;

import com.bea.wli.config.Ref;
import com.bea.wli.config.customization.Customization;
import com.bea.wli.config.importexport.ImportResult;
import com.bea.wli.config.resource.Diagnostic;
import com.bea.wli.config.resource.Diagnostics;
import com.bea.wli.sb.management.configuration.ALSBConfigurationMBean;
import com.bea.wli.sb.management.configuration.SessionManagementMBean;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The server: an activated configuration and the open sessions that change it.
 */
public class ServiceBusServer
{
    /** JNDI name of the JMX connector, as in the client's URL path. */
    private static final String JNDI_NAME = "weblogic.management.mbeanservers.domainruntime";

    /** The MBeans. */
    private final MBeanServer mbeans = MBeanServerFactory.newMBeanServer();

    /** The activated resources by path. */
    private final Map<String, Resource> activated = new TreeMap<String, Resource>();

    /** The open sessions by name. */
    private final Map<String, Configuration> sessions = new HashMap<String, Configuration>();

    /**
     * Starts the server.
     *
     * @param args port, username, password and, for SSL, "ssl"
     * @throws Exception when the server cannot start
     */
    public static void main(final String[] args) throws Exception
    {
        if (args.length < 3) {
            System.err.println("usage: ServiceBusServer <port> <username> <password> [ssl]");
            System.exit(2);
        }
        boolean ssl = args.length > 3 && args[3].equals("ssl");
        System.setProperty("java.rmi.server.hostname", "localhost");

        ServiceBusServer server = new ServiceBusServer();
        server.mbeans.registerMBean(new StandardMBean(server.new SessionManagement(), SessionManagementMBean.class),
            name("SessionManagement", SessionManagementMBean.TYPE));

        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
            public Subject authenticate(Object credentials) {
                String[] pair = credentials instanceof String[] ? (String[]) credentials : new String[0];
                if (pair.length == 2 && args[1].equals(pair[0]) && args[2].equals(pair[1])) {
                    // no subject: the calls run without per-user access control
                    return null;
                }
                throw new SecurityException("Invalid username or password");
            }
        });
        RMIClientSocketFactory clientSockets = ssl ? new SslRMIClientSocketFactory() : null;
        RMIServerSocketFactory serverSockets = ssl ? new SslRMIServerSocketFactory() : null;
        Registry registry = LocateRegistry.createRegistry(Integer.parseInt(args[0]), clientSockets, serverSockets);
        RMIJRMPServerImpl rmiServer = new RMIJRMPServerImpl(0, clientSockets, serverSockets, env);
        new RMIConnectorServer(new JMXServiceURL("service:jmx:rmi://localhost"), env, rmiServer, server.mbeans).start();
        registry.rebind(JNDI_NAME, rmiServer.toStub());
        System.out.println("Service Bus stand-in server listening on localhost:" + args[0] + (ssl ? " over SSL" : ""));
    }

    /**
     * @param name value of the Name key
     * @param type value of the Type key
     * @return the MBean's name under com.bea
     * @throws Exception when the name is malformed
     */
    private static ObjectName name(String name, String type) throws Exception
    {
        Hashtable<String, String> keys = new Hashtable<String, String>();
        keys.put("Name", name);
        keys.put("Type", type);
        return new ObjectName("com.bea", keys);
    }

    /**
     * A resource: its content and the env values customized on it.
     */
    private static class Resource
    {
        /** The content. */
        private final Document document;

        /** Customized values by env value type. */
        private final Map<String, String> values = new TreeMap<String, String>();

        /**
         * @param document the content
         */
        Resource(Document document)
        {
            this.document = document;
        }
    }

    /**
     * Opens and activates the sessions.
     */
    public class SessionManagement implements SessionManagementMBean
    {
        /**
         * Opens the session and registers its configuration MBean.
         */
        public void createSession(String session) throws Exception
        {
            if (sessions.containsKey(session)) {
                throw new IllegalArgumentException("Session " + session + " is already open");
            }
            Configuration configuration = new Configuration();
            mbeans.registerMBean(new StandardMBean(configuration, ALSBConfigurationMBean.class),
                name("ALSBConfiguration." + session, ALSBConfigurationMBean.TYPE));
            sessions.put(session, configuration);
        }

        /**
         * Adds the session's resources to the activated configuration and closes the session.
         */
        public void activateSession(String session, String description) throws Exception
        {
            Configuration configuration = close(session);
            activated.putAll(configuration.resources);
            System.out.println("Activated session " + session + ": " + description);
            for (Map.Entry<String, Resource> entry : configuration.resources.entrySet()) {
                System.out.println("    " + entry.getKey() + " " + entry.getValue().values);
            }
        }

        /**
         * Closes the session and drops its changes.
         */
        public void discardSession(String session) throws Exception
        {
            close(session);
            System.out.println("Discarded session " + session);
        }

        /**
         * Removes the session and unregisters its configuration MBean.
         *
         * @param session name of the session
         * @return the session's configuration
         * @throws Exception when the session is not open
         */
        private Configuration close(String session) throws Exception
        {
            Configuration configuration = sessions.remove(session);
            if (configuration == null) {
                throw new IllegalArgumentException("Session " + session + " is not open");
            }
            mbeans.unregisterMBean(name("ALSBConfiguration." + session, ALSBConfigurationMBean.TYPE));
            return configuration;
        }
    }

    /**
     * The resources of one session.
     */
    public class Configuration implements ALSBConfigurationMBean
    {
        /** The last uploaded archive. */
        private byte[] uploaded;

        /** The session's resources by path. */
        private final Map<String, Resource> resources = new TreeMap<String, Resource>();

        /**
         * Keeps the archive for the import.
         */
        public void uploadJarFile(byte[] data)
        {
            uploaded = data;
        }

        /**
         * Adds each well-formed XML entry of the uploaded archive as a resource named by its path.
         */
        public ImportResult importUploaded(Object plan) throws Exception
        {
            if (uploaded == null) {
                throw new IllegalStateException("Nothing was uploaded");
            }
            Map<Ref, Diagnostics> failed = new HashMap<Ref, Diagnostics>();
            ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream(uploaded));
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                if (entry.isDirectory()) {
                    continue;
                }
                try {
                    // the parser closes what it reads, so it gets a stream that keeps the jar open
                    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new FilterInputStream(jar) { public void close() {} });
                    resources.put(entry.getName(), new Resource(document));
                } catch (SAXException e) {
                    Ref ref = new Ref(entry.getName());
                    failed.put(ref, new Diagnostics(ref, Collections.singletonList(
                        new Diagnostic(Diagnostic.Severity.CannotCommit, e.getMessage()))));
                }
            }
            return new ImportResult(failed);
        }

        /**
         * Sets the env values of each customization on its owner resource.
         */
        public void customize(List<Customization> customizations)
        {
            for (Customization customization : customizations) {
                Resource resource = resources.get(customization.getOwner());
                if (resource == null) {
                    throw new IllegalArgumentException("No resource " + customization.getOwner() + " in the session");
                }
                resource.values.putAll(customization.getEnvValues());
            }
        }

        /**
         * Finds, for each resource, the ref attributes naming a path that neither the session nor
         * the activated configuration holds.
         */
        public Map<Ref, Diagnostics> getDiagnostics(Collection<Ref> refs) throws Exception
        {
            Map<Ref, Diagnostics> map = new HashMap<Ref, Diagnostics>();
            for (Map.Entry<String, Resource> entry : resources.entrySet()) {
                Ref ref = new Ref(entry.getKey());
                if (refs != null && !refs.contains(ref)) {
                    continue;
                }
                List<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
                NodeList targets = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                    "//@*[local-name()='ref']", entry.getValue().document, XPathConstants.NODESET);
                for (int i = 0; i < targets.getLength(); i++) {
                    String path = targets.item(i).getNodeValue();
                    if (!resources.containsKey(path) && !activated.containsKey(path)) {
                        diagnostics.add(new Diagnostic(Diagnostic.Severity.CannotCommit,
                            "Referenced resource " + path + " does not exist"));
                    }
                }
                map.put(ref, new Diagnostics(ref, diagnostics));
            }
            return map;
        }
    }
}
