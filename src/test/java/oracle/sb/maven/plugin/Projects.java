package oracle.sb.maven.plugin;

import java.io.File;
import java.lang.reflect.Field;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.project.MavenProject;

/**
 * Sets up projects and mojos as Maven does.
 */
class Projects {

    /**
     * @param dir the module folder
     * @return a project of that folder, named after it, building into its target folder
     */
    static MavenProject project(File dir) {
        MavenProject project = new MavenProject();
        project.setArtifactId(dir.getName());
        project.setFile(new File(dir, "pom.xml"));
        project.getBuild().setDirectory(new File(dir, "target").getPath());
        project.setArtifact(new DefaultArtifact("example", dir.getName(), "1.0", null, "pom", null,
                new DefaultArtifactHandler("pom")));
        return project;
    }

    /**
     * Injects a parameter value into a mojo field.
     */
    static void set(Mojo mojo, String field, Object value) throws Exception {
        Field f = mojo.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(mojo, value);
    }
}
