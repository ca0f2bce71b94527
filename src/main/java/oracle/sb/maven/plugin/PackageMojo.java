package oracle.sb.maven.plugin;

import java.io.File;

import oracle.sb.maven.plugin.configjar.ConfigJarExec;
import oracle.sb.maven.plugin.configjar.ConfigJarSettings;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;

/**
 * @goal package
 * 
 * @phase package
 * 
 * @requiresDependencyResolution none
 */
public class PackageMojo extends AbstractMojo {

	/** Used as file-artifact if no other artifact is available. */
	public static final String BUILD_CONFIGJAR = "sbconfig.sbar";


    /**
     * 
     * @parameter default-value="${project}"
     */
    private MavenProject project;
    
    /**
     * The WebLogic Server home.
     * 
     * @parameter alias="oracle.home" expression="${env.ORACLE_HOME}"
     * @required
     */
    private File oracleHome;

    /**
     * Generate the configjar using the project system folder.
     * 
     * @parameter alias="system" default-value="true"
     */
    private boolean system;
    
    /**
     * The project system folder paths what should be excluded.
     * 
     * @parameter
     */
    private String[] excludes;

    /**
     * {@inheritDoc}
     */
    public void execute() 
    throws MojoExecutionException, MojoFailureException {

        // A relative build directory is resolved against the project basedir so the archive path
        // does not depend on the working directory.
        File outputDir = new File(project.getBuild().getDirectory());
        if (!outputDir.isAbsolute()) {
            outputDir = new File(project.getBasedir(), project.getBuild().getDirectory());
        }
        
        // DeployMojo builds its fallback path from this same name under the build directory.
        File artifactFile = new File(outputDir, PackageMojo.BUILD_CONFIGJAR);
        
        // Create the package settings
        try {
 			// Settings are created before the tool runs, and both steps get the same outputDir.
 			ConfigJarSettings settings = new ConfigJarSettings();
            settings.create(project, artifactFile, outputDir, system, excludes);
        } catch (Exception e) {
            String msg = PluginText.ERROR_PACKAGE_SETTINGS.toString(new Object[] {e.getMessage()});
            throw new MojoExecutionException(msg, e);
        }
        
        // Run the configjar tool to create the archive
        boolean success;
        try {
            ConfigJarExec exec = new ConfigJarExec();
            success = exec.execute(oracleHome, outputDir);
        } catch (Exception e) {
            String msg = PluginText.ERROR_PACKAGE_EXEC.toString(new Object[] {e.getMessage()});
            throw new MojoExecutionException(msg, e);
        }
        
        // A run that returns without throwing but reports failure fails the build. Only a
        // successful run registers the archive as the project artifact, which DeployMojo prefers
        // over its fallback path.
        if (!success) {
            String msg = PluginText.ERROR_PACKAGE_EXEC_FAILED.toString();
            throw new MojoFailureException(msg);
        }
        
        // Set the generated file as the artifact file to be used in the next phase.
        project.getArtifact().setFile(artifactFile);
    }

}
