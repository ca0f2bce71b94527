/*
 * Deploys small archives through DeployMojo to a ServiceBusServer started once in this JVM, then
 * checks what the server printed and what the mojo threw and logged. The server's println output
 * goes to SERVER_OUT, which is static and shared by every test in the class, so the checks look
 * for session names that carry each module's name. module builds a project folder and its archive,
 * mojo injects the parameters by reflection and captures error logging, and execute runs the mojo.
 */
package oracle.sb.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ServiceBusServer;

public class DeployMojoTest {

    /**
     * One customization that sets the Service URI env value of proxy/Orders.proxy to /orders; on
     * activation the server prints it beside that resource.
     */
    private static final String CUSTOMIZATION =
            "<cus:Customizations xmlns:cus='http://www.bea.com/wli/config/customizations'"
            + " xmlns:xt='http://www.bea.com/wli/config/xmltypes'><cus:customization>"
            + "<cus:owner><xt:type>ProxyService</xt:type><xt:path>proxy/Orders.proxy</xt:path></cus:owner>"
            + "<cus:actions><xt:replace><xt:envValueType>Service URI</xt:envValueType>"
            + "<xt:value>/orders</xt:value></xt:replace></cus:actions>"
            + "</cus:customization></cus:Customizations>";

    /** What the server printed. */
    private static final ByteArrayOutputStream SERVER_OUT = new ByteArrayOutputStream();

    /**
     * Kept so that restoreOut can put the console back after startServer redirects System.out.
     */
    private static final PrintStream STDOUT = System.out;

    /**
     * JMX address of the server, set in startServer once the port is known.
     */
    private static String url;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the mojo logged as errors. */
    private final StringBuilder errors = new StringBuilder();

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free loopback port; the socket is closed at once
        // so that the server's registry can bind the same port.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Redirected before the server starts so that every line it prints lands in SERVER_OUT,
        // from the listening line to each activated or discarded session.
        System.setOut(new PrintStream(SERVER_OUT, true));
        // The arguments are port, username and password; with no fourth ssl argument the server
        // runs without SSL, and only the pair weblogic/welcome1 passes its authenticator.
        ServiceBusServer.main(new String[] {String.valueOf(port), "weblogic", "welcome1"});
        url = "t3://localhost:" + port;
    }

    @AfterClass
    public static void restoreOut() {
        System.setOut(STDOUT);
    }

    @Test
    public void activatesTheArchiveWithItsCustomization() throws Exception {
        execute(module("Orders", CUSTOMIZATION,
                "proxy/Orders.proxy", "<proxy><invoke ref='wsdl/Orders.wsdl'/></proxy>",
                "wsdl/Orders.wsdl", "<definitions/>"), "welcome1");

        String out = SERVER_OUT.toString("UTF-8");
        // (?s) lets .* span lines. The session name must end in digits after the module name, and
        // each resource of the session follows in path order with its customized values, so the
        // wsdl, which has no customization, shows {}.
        assertTrue(out, out.matches("(?s).*Activated session Service_Bus_Maven-Orders-\\d+: "
                + PluginText.INFO_DEPLOY_ACTIVATE_DESC + "\n"
                + " +proxy/Orders\\.proxy \\{Service URI=/orders\\}\n +wsdl/Orders\\.wsdl \\{\\}\n.*"));
    }

    @Test
    public void serverProblemsFailTheBuild() throws Exception {
        // Three failing deploys run in turn; errors keeps growing across them, so each check looks
        // for text that only its own case produces.
        try {
            execute(module("Broken", "<none/>", "proxy/Broken.proxy", "not xml"), "welcome1");
            fail();
        } catch (MojoFailureException e) {
            assertEquals(PluginText.ERROR_DEPLOY_IMPORT_FAILURES.toString(), e.getMessage());
            assertTrue(errors.toString(), errors.toString().contains("resource: proxy/Broken.proxy\n    error: "));
        }

        try {
            // This proxy parses, but its ref names a path that neither the session nor the
            // activated configuration holds. The server's diagnostics flag it, and the session
            // must be discarded instead of activated.
            execute(module("Dangling", "<none/>", "proxy/Dangling.proxy", "<proxy ref='wsdl/Missing.wsdl'/>"), "welcome1");
            fail();
        } catch (MojoFailureException e) {
            assertEquals(PluginText.ERROR_DEPLOY_ACTIVATE_CONFLICTS.toString(), e.getMessage());
            assertTrue(errors.toString(), errors.toString().contains(
                    "resource: proxy/Dangling.proxy\n    error: Referenced resource wsdl/Missing.wsdl does not exist\n"));
            assertFalse(SERVER_OUT.toString("UTF-8").contains("Activated session Service_Bus_Maven-Dangling-"));
            assertTrue(SERVER_OUT.toString("UTF-8").contains("Discarded session Service_Bus_Maven-Dangling-"));
        }

        try {
            // A wrong password makes the server's authenticator throw Invalid username or
            // password, which the expected message carries as its first argument.
            execute(module("Intruder", "<none/>", "wsdl/Intruder.wsdl", "<definitions/>"), "wrong");
            fail();
        } catch (MojoExecutionException e) {
            assertEquals(PluginText.ERROR_DEPLOY_SESSION.toString(new Object[] {"Invalid username or password"}),
                    e.getMessage());
        }
    }

    @Test
    public void archiveLocationNeedsAProjectNameAndSkipDeploysNothing() throws Exception {
        MavenProject project = module("Single", "<none/>", "wsdl/Single.wsdl", "<definitions/>");
        DeployMojo mojo = mojo(project, "welcome1");
        Projects.set(mojo, "configJar", project.getArtifact().getFile().getPath());
        try {
            mojo.execute();
            fail();
        } catch (MojoExecutionException e) {
            assertEquals(PluginText.ERROR_SINGLE_DEPLOY_PROJECT.toString(), e.getMessage());
        }

        // A fresh mojo is needed because the first one still holds configJar; with skip set,
        // execute returns without error and the server shows no activation for this module.
        mojo = mojo(project, "welcome1");
        Projects.set(mojo, "skip", true);
        mojo.execute();
        assertFalse(SERVER_OUT.toString("UTF-8").contains("Activated session Service_Bus_Maven-Single-"));
    }

    /**
     * A module with a customization file whose artifact is an archive of the given entries.
     */
    private MavenProject module(String name, String customization, String... entries) throws Exception {
        File dir = tmp.newFolder(name);
        FileUtils.writeStringToFile(new File(dir, "customization.xml"), customization, "UTF-8");
        File sbar = new File(dir, "sbconfig.sbar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(sbar))) {
            // entries alternates entry path and content, so an odd count would index past the end
            // of the array.
            for (int i = 0; i < entries.length; i += 2) {
                jar.putNextEntry(new ZipEntry(entries[i]));
                jar.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        // The project is named after its folder, and the archive becomes the project's artifact
        // file, as it does after packaging.
        MavenProject project = Projects.project(dir);
        project.getArtifact().setFile(sbar);
        return project;
    }

    private DeployMojo mojo(MavenProject project, String password) throws Exception {
        DeployMojo mojo = new DeployMojo();
        // Projects.set writes fields declared on DeployMojo itself by reflection, as Maven injects
        // parameters.
        Projects.set(mojo, "project", project);
        Projects.set(mojo, "customization", new File(project.getBasedir(), "customization.xml"));
        Projects.set(mojo, "oracleServerUrl", url);
        Projects.set(mojo, "oracleUsername", "weblogic");
        Projects.set(mojo, "oraclePassword", password);
        // Only error output is overridden; it is collected in errors for the assertions.
        mojo.setLog(new SystemStreamLog() {
            public void error(CharSequence content) {
                errors.append(content);
            }
        });
        return mojo;
    }

    private void execute(MavenProject project, String password) throws Exception {
        mojo(project, password).execute();
    }
}
