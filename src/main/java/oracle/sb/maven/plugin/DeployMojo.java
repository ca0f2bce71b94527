/*
 * Deploys a Service Bus archive to a running server through its management MBeans, as one named
 * change session. execute first decides whether to skip, then picks the archive: an explicit sbar
 * path, the project's artifact file, or the default file that PackageMojo writes into the build
 * directory. The archive bytes are uploaded and imported, the customization file is applied, and
 * the session's diagnostics are checked. Only then is the session activated. If import,
 * customization or the check fails, the session is discarded. The WebLogic network class loading
 * system property is set to true while the server is contacted, and back to false on the skip
 * exits and after activation.
 */
package oracle.sb.maven.plugin;

import com.bea.wli.config.Ref;
import com.bea.wli.config.customization.Customization;
import com.bea.wli.config.importexport.ImportResult;
import com.bea.wli.config.resource.Diagnostic;
import com.bea.wli.config.resource.Diagnostics;
import com.bea.wli.sb.management.configuration.ALSBConfigurationMBean;
import com.bea.wli.sb.management.configuration.SessionManagementMBean;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sb.maven.plugin.deploy.MBeanHelper;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;

/**
 * @goal deploy
 * 
 */
public class DeployMojo extends AbstractMojo {

    /**
     * 
     * @parameter default-value="${project}"
     */
    private MavenProject project;
    
    /**
     * The OSB customization file.
     * 
     * @parameter default-value="${basedir}/customization.xml"
     * @required
     */
    private File customization;

    /**
     * OSB server url
     * @parameter expression="${osb.server.url}"
     */
    private String oracleServerUrl;

    /**
     * OSB server security username
     * @parameter expression="${osb.server.username}"
     */
    private String oracleUsername;

    /**
     * OSB server security password
     * @parameter expression="${osb.server.password}"
     */
    private String oraclePassword;

    /**
     * OSB server enable ssl
     * @parameter expression="${osb.server.use.ssl}"
     */
    private boolean useSSL;
    
    /**
     * Location of a Service Bus archive that should be deployed.
     * @parameter expression="${osb.sbar.location}"
     */
    private String configJar;

    /**
     * Indicates the project that should be deployed.
     * @parameter expression="${osb.project.name}"
     */
    private String projectName;

	/**
	 * Skips the deployment if set
	 * @parameter expression="${osb.skip.deploy}" default-value="false"
	 */
	private boolean skip;
	
    /**
     * {@inheritDoc}
     */
    public void execute() 
    throws MojoExecutionException, MojoFailureException {

    	/**
    	 * Skip the execution if the owner wants to. The system property
    	 * takes precedence over the configured skip value.
    	 */
        final Properties props = System.getProperties();
    	// The system property overrides the configured skip flag. With -Dosb.skip.deploy=FALSE and
    	// skip=true in the pom, deployment still runs, because the comparison ignores case. Any
    	// value other than true or false leaves the configured flag in force.
    	if (null != props.getProperty("osb.skip.deploy") ) {
    		// Someone set the property. Now use this properties value
    		if ("true".equalsIgnoreCase(props.getProperty("osb.skip.deploy"))) {
    			getLog().info("Skipped deployment of Service Bus Archive");
    			return;
    		} else if ("false".equalsIgnoreCase(props.getProperty("osb.skip.deploy"))) {
    			skip = false;
    		}
    	}
    	
    	if (skip) {
    		getLog().info("Skipped deployment of Service Bus Archive");
    		return;
    	}

        // Enable network class loading while talking to the server
        props.setProperty("weblogic.rmi.networkclassloadingenabled", "true");
    	
        /*
         * If a pom has an artifact file then deploy it. If not
         * then the only other possibility is a OSB sbar.
         */
        File artifactFile = null;
        // An explicit sbar needs a project name, so that in a multi-module build only the one
        // module whose artifactId matches deploys it. Every other module returns here.
        if (null != configJar && !configJar.equals("")) {
        	if (null == projectName || projectName.equals("")) {
        		getLog().info(PluginText.ERROR_SINGLE_DEPLOY_PROJECT.toString());
        		throw new MojoExecutionException(
        				PluginText.ERROR_SINGLE_DEPLOY_PROJECT.toString());        		
        	} else {
        		if (!projectName.equals(project.getArtifactId())) {
        			getLog().info(PluginText.INFO_SKIP_DEPLOYMENT.toString());
        			// These early returns reset the class loading property that was turned on
        			// above.
        			props.setProperty("weblogic.rmi.networkclassloadingenabled", "false");
        			return;
        		}
        	}        	
        	// deploy a sbar
        	artifactFile = new File(configJar);
        } else if (null != project.getArtifact() 
        		&& null != project.getArtifact().getFile()) {
            // deploy artifact
        	artifactFile = project.getArtifact().getFile();
        } else if (project.getParent() == null){
        	// we are in the root Service Bus application and should not deploy
    		getLog().info(PluginText.INFO_APP_ROOT_NO_DEPLOY.toString());
    		// Reached only when there is no sbar path, no artifact file and no parent POM.
    		props.setProperty("weblogic.rmi.networkclassloadingenabled", "false");
    		return;
        } else {
        	// deploy the default sbar produced in package phase
            artifactFile = new File(project.getBuild().getDirectory() + "/" + PackageMojo.BUILD_CONFIGJAR);	
        }

        // read the archive contents
        byte[] artifactData = loadConfig(artifactFile);
        
        // The millisecond timestamp makes each run's session name different, for example
        // Service_Bus_Maven-orders-<millis>.
        String session = "Service_Bus_Maven-" + project.getArtifactId() + "-" + System.currentTimeMillis();
        getLog().info(PluginText.INFO_DEPLOY_SESSION.toString(new Object[] {session}));

        // The session must exist before getConfigMBean is called, because the config MBean is
        // looked up by this session name.
        SessionManagementMBean sessionMBean = getSessionMBean();
        createSession(sessionMBean, session);
        try {
            ALSBConfigurationMBean configMBean = getConfigMBean(session);
            importConfig(configMBean, artifactData);
            if (null != customization) {
                customize(configMBean, customization);
            }

            // Runs after both import and customization, so the diagnostics reflect the final state
            // of the session.
            checkSession(configMBean);
        } catch (MojoExecutionException | MojoFailureException e) {
            // A failed session is discarded so it holds no locks on the server; the failure that
            // led here is the one reported.
            try { sessionMBean.discardSession(session); } catch (Exception discardError) {}
            throw e;
        }
        // Reached only when import, customization and the diagnostics check have all succeeded.
        activate(sessionMBean, session);
        props.setProperty("weblogic.rmi.networkclassloadingenabled", "false");
    }

    /**
     * Builds a new MBeanHelper from the connection parameters on each call. Any lookup or
     * connection error becomes a MojoExecutionException that carries the cause's message.
     */
    private SessionManagementMBean getSessionMBean() 
    throws MojoExecutionException {
    	try {
            MBeanHelper helper = 
                    new MBeanHelper(oracleServerUrl, oracleUsername, oraclePassword, useSSL);
    		return helper.getSessionMBean();
    	} catch (Exception e) {
    		throw new MojoExecutionException(e.getMessage(), e);
		}
    }

    /**
     * Same connection handling as getSessionMBean, but returns the configuration MBean bound to
     * the given session.
     */
    private ALSBConfigurationMBean getConfigMBean(String session) 
    throws MojoExecutionException {
    	try {
            MBeanHelper helper = 
                    new MBeanHelper(oracleServerUrl, oracleUsername, oraclePassword, useSSL);
    		return helper.getConfigMBean(session);
    	} catch (Exception e) {
    		throw new MojoExecutionException(e.getMessage(), e);
		}
    }
    
    /**
     * A failure here stops the build before anything is uploaded.
     */
    private void createSession(SessionManagementMBean sessionMBean, String session) 
    throws MojoExecutionException {
    	try {
    		sessionMBean.createSession(session);
    	} catch (Exception e) {
    		String msg = PluginText.ERROR_DEPLOY_SESSION.toString(new Object[] {e.getMessage()});
    		throw new MojoExecutionException(msg, e);
    	}
    }

    /**
     * Reads the whole archive into memory. A missing or unreadable file is reported with the
     * load-sbar text.
     */
    private byte[] loadConfig(File artifact) 
    throws MojoExecutionException {
    	try {
			return FileUtils.readFileToByteArray(artifact);
		} catch (Exception e) {
			String msg = PluginText.ERROR_DEPLOY_LOAD_SBAR.toString(new Object[] {e.getMessage()});
    		throw new MojoExecutionException(msg, e);
		}
    }
    
    /**
     * Errors from the calls themselves become MojoExecutionException. Resources the server reports
     * as failed become a MojoFailureException, and their details are logged first.
     */
    private void importConfig(ALSBConfigurationMBean configMBean, byte[] data) 
    throws MojoExecutionException, MojoFailureException {
    	ImportResult result;
    	try {
			configMBean.uploadJarFile(data);
			result = configMBean.importUploaded(null);
			
    	} catch (Exception e) {
			String msg = PluginText.ERROR_DEPLOY_IMPORT.toString(new Object[] {e.getMessage()});
    		throw new MojoExecutionException(msg, e);
		}
    	// A non-empty failed map means at least one resource in the archive was not imported.
    	if (!result.getFailed().isEmpty()) {
    		Map<Ref,Diagnostics> failed = result.getFailed();
    		String log = createLog(PluginText.ERROR_DEPLOY_IMPORT_FAILURES.toString(), failed);
		    getLog().error(log);
	    	String msg = PluginText.ERROR_DEPLOY_IMPORT_FAILURES.toString();
    		throw new MojoFailureException(msg);
    	}
    }

    /**
     * Parses the customization XML into Customization objects and applies them to the session. The
     * stream is closed in finally, and errors from close are ignored so they cannot mask the real
     * failure.
     */
    private void customize(ALSBConfigurationMBean configMBean, File customization) 
    throws MojoExecutionException {
    	FileInputStream fis = null;
    	try {
			fis = new FileInputStream(customization);
			List<Customization> customizations = Customization.fromXML(fis, null);
			configMBean.customize(customizations);
			
    	} catch (Exception e) {
			String msg = PluginText.ERROR_DEPLOY_CUSTOMIZE.toString(new Object[] {e.getMessage()});
    		throw new MojoExecutionException(msg, e);
		} finally {
			if (null != fis) {
				try {fis.close();} catch (Exception e) {}
			}
		}
    }

    private void checkSession(ALSBConfigurationMBean configMBean)
	throws MojoExecutionException, MojoFailureException {
		Map<Ref,Diagnostics> diagnosticMap;
		try {
			// An error while fetching the diagnostics reuses the activate error text.
			diagnosticMap = configMBean.getDiagnostics(null);
		} catch (Exception e) {
			String msg = PluginText.ERROR_DEPLOY_ACTIVATE.toString(new Object[] {e.getMessage()});
			throw new MojoExecutionException(msg, e);
		}

		// The first entry with an invalid severity stops the loop. The log that is written still
		// lists every invalid entry in the map, because createLog walks the whole map.
		for (Diagnostics diags : diagnosticMap.values()) {
			if (!diags.getSeverity().isValidSeverity()) {
	    		String log = createLog(PluginText.ERROR_DEPLOY_ACTIVATE_CONFLICTS.toString(), diagnosticMap);
			    getLog().error(log);
		    	String msg = PluginText.ERROR_DEPLOY_ACTIVATE_CONFLICTS.toString();
	    		throw new MojoFailureException(msg);
			}
		}
	}

    private void activate(SessionManagementMBean sessionMBean, String session) 
    throws MojoFailureException {
        String desc = PluginText.INFO_DEPLOY_ACTIVATE_DESC.toString();
    	try {
			// The description comes from the message catalog and is passed along with the
			// activation.
			sessionMBean.activateSession(session, desc);
			
    	} catch (Exception e) {
			String msg = PluginText.ERROR_DEPLOY_ACTIVATE.toString(new Object[] {e.getMessage()});
    		// Unlike the earlier steps, an activation error is reported as a failure rather than
    		// an execution error.
    		throw new MojoFailureException(msg, e);
		} 
    }

    /**
     * Builds a log text that starts with the header line. For each entry with an invalid severity
     * it adds a resource line, and under it only the CannotCommit diagnostics. A result can look
     * like "header\nresource: X\n    error: M\n". Diagnostics of other severities are left out.
     */
    private String createLog(String msg, Map<Ref,Diagnostics> diagnostics) {
		StringBuilder sb = new StringBuilder(msg);
		sb.append("\n");
		for (Diagnostics diags : diagnostics.values()) {
			if (!diags.getSeverity().isValidSeverity()) {
				sb.append("resource: ").append(diags.getRef().toString()).append("\n");
				for (Diagnostic diag : diags.getDiagnostics()) {
					if (diag.getSeverity() == Diagnostic.Severity.CannotCommit) {
						sb.append("    error: ").append(diag.getMessage()).append("\n");
					}
				}
			}
		}
		return sb.toString();
    }
    
}
