/*
 * Holds the localized message keys used by PackageMojo and DeployMojo. Each constant wraps a key
 * id, and BaseText resolves it against one shared Message catalog. Callers use toString(), or pass
 * an argument array when the text takes a value such as an exception message or a session name.
 */
package oracle.sb.maven.plugin;

import com.bea.alsb.common.i18n.BaseText;
import com.bea.alsb.common.i18n.Message;

/**
 * Defines the PluginText strings.
 */
public class PluginText extends BaseText {
    
    /**
     * One catalog shared by every constant, named after this class.
     */
    private static final Message MESSAGE =
            new Message("oracle.sb.maven.plugin.PluginText");  

    /**
     * The id must match a key in the catalog behind MESSAGE.
     */
    public PluginText(String id) {
        super(id);
    }

    /**
     * BaseText calls this to find which catalog holds the id.
     */
    protected Message getMessage() {
        return PluginText.MESSAGE;
    }

    /* ==================================================================================
     * Used in the PackageMojo
     */
    
    public static final PluginText ERROR_PACKAGE_SETTINGS = new PluginText("error_package_settings");

    /**
     * Takes the exception message as its argument.
     */
    public static final PluginText ERROR_PACKAGE_EXEC = new PluginText("error_package_exec");

    public static final PluginText ERROR_PACKAGE_EXEC_FAILED = new PluginText("error_package_exec_failed");

    /* ==================================================================================
     * Used in the DeployMojo
     */
    
    public static final PluginText ERROR_DEPLOY_LOAD_SBAR = new PluginText("error_deploy_load_sbar");

    /**
     * Takes the session name as its argument.
     */
    public static final PluginText INFO_DEPLOY_SESSION = new PluginText("info_deploy_session");

    public static final PluginText ERROR_DEPLOY_SESSION = new PluginText("error_deploy_session");

    public static final PluginText ERROR_DEPLOY_IMPORT = new PluginText("error_deploy_import");

    public static final PluginText ERROR_DEPLOY_IMPORT_FAILURES = new PluginText("error_deploy_import_failures");

    public static final PluginText ERROR_DEPLOY_CUSTOMIZE = new PluginText("error_deploy_customize");

    /**
     * Used for three different failures: fetching diagnostics, activating the session, and errors
     * from the activation call itself.
     */
    public static final PluginText ERROR_DEPLOY_ACTIVATE = new PluginText("error_deploy_activate");

    public static final PluginText ERROR_DEPLOY_ACTIVATE_CONFLICTS = new PluginText("error_deploy_activate_conflicts");

    public static final PluginText INFO_DEPLOY_ACTIVATE_DESC = new PluginText("info_deploy_activate_desc");

    /**
     * Logged and thrown when an sbar path is given without a project name.
     */
    public static final PluginText ERROR_SINGLE_DEPLOY_PROJECT = new PluginText("error_single_deploy_project");

    public static final PluginText INFO_SKIP_DEPLOYMENT = new PluginText("info_skip_deployment");

    public static final PluginText INFO_APP_ROOT_NO_DEPLOY = new PluginText("info_app_root_no_deploy");
}
