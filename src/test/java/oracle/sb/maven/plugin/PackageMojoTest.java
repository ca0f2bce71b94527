package oracle.sb.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageMojoTest {

    /** The stand-in Service Bus home. */
    private static final File HOME = new File("stubs/home");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packsTheResourcesAndMakesTheArchiveTheArtifact() throws Exception {
        MavenProject project = module("Billing");
        execute(project, HOME, true, null);

        File sbar = new File(project.getBasedir(), "target/sbconfig.sbar");
        assertEquals(sbar, project.getArtifact().getFile());
        assertEquals("[proxy/Billing.proxy, test/Check.xq, wsdl/Billing.wsdl]", entries(sbar));
    }

    @Test
    public void projectTemplateNamesTheEntriesAndExcludesLeaveFilesOut() throws Exception {
        MavenProject project = module("Billing");
        execute(project, HOME, false, new String[] {"**/test/**", " "});

        assertEquals("[Billing/proxy/Billing.proxy, Billing/wsdl/Billing.wsdl]",
                entries(project.getArtifact().getFile()));
    }

    @Test
    public void toolFailureFailsTheBuild() throws Exception {
        MavenProject project = module("Billing");
        try {
            // An empty folder as home has no tool to run, so packing must fail and the artifact
            // must keep no file.
            execute(project, tmp.newFolder("no-home"), true, null);
            fail();
        } catch (MojoFailureException e) {
            assertEquals(PluginText.ERROR_PACKAGE_EXEC_FAILED.toString(), e.getMessage());
            assertNull(project.getArtifact().getFile());
        }
    }

    /**
     * A module with resources, a customization file and earlier build output.
     */
    private MavenProject module(String name) throws Exception {
        File dir = tmp.newFolder(name);
        // Each file holds only <x/>; target/old holds earlier build output that packing must skip.
        for (String file : new String[] {"pom.xml", "customization.xml", "proxy/Billing.proxy",
                "wsdl/Billing.wsdl", "test/Check.xq", "target/old/Old.proxy"}) {
            FileUtils.writeStringToFile(new File(dir, file), "<x/>", "UTF-8");
        }
        return Projects.project(dir);
    }

    private void execute(MavenProject project, File home, boolean system, String[] excludes) throws Exception {
        PackageMojo mojo = new PackageMojo();
        Projects.set(mojo, "project", project);
        // Made absolute because HOME is relative to the working directory.
        Projects.set(mojo, "oracleHome", home.getAbsoluteFile());
        Projects.set(mojo, "system", system);
        Projects.set(mojo, "excludes", excludes);
        mojo.execute();
    }

    private String entries(File jar) throws Exception {
        List<String> names = new ArrayList<String>();
        try (JarFile file = new JarFile(jar)) {
            for (JarEntry entry : Collections.list(file.entries())) {
                names.add(entry.getName());
            }
        }
        // Sorted so that the comparison does not depend on the order of entries in the jar.
        Collections.sort(names);
        return names.toString();
    }
}
