package oracle.sb.maven.plugin.deploy;

import com.bea.wli.sb.management.configuration.ALSBConfigurationMBean;
import com.bea.wli.sb.management.configuration.SessionManagementMBean;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The Class MBeanHelper.
 */
public class MBeanHelper
{
    /** Root URL for jndi queries. */
    private static final String JNDI_ROOT = "/jndi/";
    
    /** The url. */
    private String _url;

    /** The username. */
    private String _username;

    /** The password. */
    private String _password;
    
    /** The Protocol (t3 or t3s). */
    private String _protocol;

    /**
     * Instantiates a new MBeanHelper.
     * 
     * @param url the url
     * @param username the username
     * @param password the password
     * @param useSSL true if ssl
     */
    public MBeanHelper(String url, String username, String password, boolean useSSL)
    {
        _url = url;
        _username = username;
        _password = password;
        // Only the protocol follows useSSL; the scheme written in the URL is not used.
        _protocol = (useSSL) ? "t3s" : "t3";
    }
    
    /**
     * Gets the SessionManagement Mbean.
     * 
     * @return the session management m bean
     * @throws Exception the exception
     */
    public SessionManagementMBean getSessionMBean() throws Exception
    {
        // With a null session the MBean name stays plain "SessionManagement".
        return (SessionManagementMBean)getProxy(
            SessionManagementMBean.class, 
            null, 
            "SessionManagement",
            SessionManagementMBean.TYPE);
    }
    
    /**
     * Gets the ALSBConfiguration Mbean with session-name.
     * 
     * @param session the session
     * @return the config m bean
     * @throws Exception the exception
     */
    public ALSBConfigurationMBean getConfigMBean(String session) throws Exception
    {
        // The session is appended to the name, e.g. "s1" gives Name=ALSBConfiguration.s1.
        return (ALSBConfigurationMBean)getProxy(
            ALSBConfigurationMBean.class, 
            session, 
            "ALSBConfiguration",            
            ALSBConfigurationMBean.TYPE);
    }
    
    /**
     * Gets the proxy.
     * 
     * @param mbeanInterface the MBean interface
     * @param session the session
     * @param mbeanName the mbean name
     * @param mbeanType the mbean type
     * @return the proxy
     * @throws Exception the exception
     */
    private Object getProxy(Class mbeanInterface, String session, String mbeanName, String mbeanType) throws Exception
    {
        InvocationHandler handler = new MBeanInvocationHandler(mbeanInterface, session, mbeanName, mbeanType);
        // The proxy does no work itself; every method call goes through the handler, which opens a
        // fresh connection each time.
        return Proxy.newProxyInstance(mbeanInterface.getClassLoader(), new Class[]{mbeanInterface}, handler);
    }
    
    /**
     * Handles MBean invocation requests.
     */
    private class MBeanInvocationHandler implements InvocationHandler
    {
        /** The _class. */
        private Class _class;

        /** The _session. */
        private String _session;

        /** The _name. */
        private String _name;
        
        /** The _type. */
        private String _type;
        
        /** The class loader. */
        private ClassLoader _loader;
        
        /**
         * Create Classloader to be used when calling via MBean.
         * 
         * @param clazz the clazz
         * @param session the session
         * @param mbeanName the mbean name
         * @param mbeanType the mbean type
         * @throws Exception the exception
         */
        public MBeanInvocationHandler(Class clazz, String session, String mbeanName, String mbeanType)
            throws Exception
        {
            _class = clazz;
            _session = session;
            _name = mbeanName;
            _type = mbeanType;
            // The loader is captured from the thread that builds the proxy and is then used for
            // every later call, whichever thread makes it.
            _loader = createClassLoader();
        }
    
        /**
         * Invoke the request.
         * 
         * @param proxy the proxy
         * @param method the method
         * @param args the args
         * @return the object
         * @throws Throwable the throwable
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            Object o;
            ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
            // The context loader is swapped for the call and restored in the outer finally block,
            // so the caller's thread is left as it was.
            Thread.currentThread().setContextClassLoader(_loader);
            try {
                
                JMXConnector conn = getJMXConnector();
                
                try {
                    MBeanServerConnection connection = conn.getMBeanServerConnection();
                    Object actualMBean = findMBean(connection, _class, _session, _name, _type);
    
                    if (actualMBean == null) {
                        throw new NullPointerException("MBean is null");
                    }
                    // The reflective call wraps the target's exceptions, and the catch below
                    // unwraps them.
                    o = method.invoke(actualMBean, args);
                } catch (Exception e) {
    
                    // The JMX proxy may report a checked failure as an
                    // UndeclaredThrowableException around an InvocationTargetException.
                    if (e instanceof UndeclaredThrowableException) {
                        Throwable th = ((UndeclaredThrowableException) e).getUndeclaredThrowable();
                        if (th instanceof InvocationTargetException) {
                            e = (InvocationTargetException) th;
                        }
                    }
    
                    if (e instanceof InvocationTargetException) {
                        InvocationTargetException ite = (InvocationTargetException) e;
                        Throwable cause = ite.getTargetException();

                        if (cause instanceof RuntimeException) {
                            // Runtime exceptions and exceptions declared by the interface method
                            // are rethrown unwrapped, so callers see them as declared. Anything
                            // else would reach the caller wrapped by the dynamic proxy.
                            throw cause;
                        }
                        
                        if (cause != null) {
                            for (Class exceptionType : method.getExceptionTypes()) {
                                if (exceptionType.isAssignableFrom(cause.getClass())) {
                                    throw cause;
                                }
                            }
                        }
                    }
    
                    throw e;
                }
                finally {
                    // The connection is closed after every call, whether it succeeds or fails.
                    conn.close();
                }
            }
            catch (Exception e) {
                // Every Exception is printed before rethrow; Errors pass through unprinted.
                e.printStackTrace();
                throw e;
            }
            finally {
                Thread.currentThread().setContextClassLoader(oldCL);
            }
            return o;
        }
    
        /**
         * Create Classloader.
         * @return the class loader
         */
        private ClassLoader createClassLoader() throws Exception
        {
            return Thread.currentThread().getContextClassLoader();
        }
    
        /**
         * Find mbean.
         * 
         * @param connection the connection
         * @param clazz the clazz
         * @param session the session
         * @param name the name
         * @param type the type
         * @return the object
         * @throws Exception the exception
         */
        private Object findMBean(MBeanServerConnection connection, Class clazz, String session, String name, String type)
            throws Exception
        {
            if (session != null) {
                // An ObjectName like com.bea:Name=ALSBConfiguration.s1,Type=... is built from the
                // two keys.
                name = name + "." + session;   
            }

            Hashtable<String,String> t = new Hashtable<String,String>();
            t.put("Name", name);
            t.put("Type", type);
            
            ObjectName on = new ObjectName("com.bea", t);
            // false: the proxy is not a notification broadcaster.
            return MBeanServerInvocationHandler.newProxyInstance(connection, on, clazz, false);
        }
    
        /**
         * Gets the JMX connector.
         * 
         * @return the JMX connector
         * @throws Exception the exception
         */
        private JMXConnector getJMXConnector() throws Exception
        {
            URI url = new URI(_url);

            JMXServiceURL serviceURL = new JMXServiceURL(
                _protocol, 
                url.getHost(), 
                url.getPort(), 
                JNDI_ROOT + "weblogic.management.mbeanservers.domainruntime");
        
            Hashtable<String, Object> h = new Hashtable<String, Object>();
            h.put("java.naming.security.principal", _username);
            h.put("java.naming.security.credentials", _password);
            h.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");
            // The connector resolves classes with the captured loader rather than the current
            // thread's.
            h.put("jmx.remote.protocol.provider.class.loader", _loader);
            h.put("jmx.remote.default.class.loader", _loader);
            
            return JMXConnectorFactory.connect(serviceURL, h);
        }
    }
}
