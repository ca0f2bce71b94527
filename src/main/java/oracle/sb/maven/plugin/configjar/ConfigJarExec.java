package oracle.sb.maven.plugin.configjar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.sb.maven.plugin.exec.Exec;

import org.apache.commons.io.FileUtils;

/**
 * Class / tool that runs original configjar.sh(configjar.bat)
 */
public class ConfigJarExec
{ 
    /** The environment. */
    private static Map<String, String> ENV = new HashMap<String, String>();
    static {
        ENV.put("JAVA_HOME", "");
        ENV.put(ConfigJarExec.ENV_MW_HOME, "");
        ENV.put("WL_HOME", "");
        ENV.put("OSB_HOME", "");
        ENV.put("CONFIGJAR_HOME", "");
        ENV.put("JAVA_OPTS", "");
        ENV.put("CLASSPATH", "");
        ENV.put("ANT_OPTS", "");
        ENV.put("ANT_CLASSPATH", "");
    }

    /** Environment variable for the middleware home. */
    private static final String ENV_MW_HOME = "MW_HOME";

    /** Environment variable for the configjar home used by the scripts. */
    private static final String ENV_CFG_HOME = "MVN_CONFIGJAR_HOME";

    /** Environment variable for the temp directory used by the scripts. */
    private static final String ENV_CFG_TMPDIR = "MVN_CONFIGJAR_TMPDIR";
    
    /** Configjar folder, relative to MW_HOME. */
    private static final String CONFIGJAR_HOME = "osb/tools/configjar";
    
    /** Name of the temporary folder. */
    private static final String WORK_DIR = "configjar";
    
    /** The Configuration Framework. */
    private static final String CONFIGFWK_DIR = "configfwk";   
    
    /** The Name of configjar script (also name of temp directory). */
    private static final String SCRIPT_NAME = "configjar";
    
    /** Name of the bash script. */
    private static final String SCRIPT_FILE_UNIX = SCRIPT_NAME;
    
    /** Name of the batch file. */
    private static final String SCRIPT_FILE_WND = SCRIPT_NAME + ".bat";

    /** Name of the log file. */
    private static final String LOG_FILE = "configjar.log";
    
    /** Path to settings file */
    public static final String SETTINGS_FILE = WORK_DIR + "/settings.xml";
    
    /** Bash script resource template name. */
    private static final String RES_SCRIPT_UNIX = "configjar.sh";

    /** Batch file resource name. */
    private static final String RES_SCRIPT_WND = "configjar.bat";    

    /**
     * Executes the runtime configjar tool.
     * 
     * @param mwHome Oracle Fusion Middleware Home Directory
     * @param outputDir Directory holding the work dir with the scripts, the log and settings.xml
     * @return True when export was executed successfully.
     */
    public boolean execute(File mwHome, File outputDir) throws Exception
    {
        // The tool name given to Exec equals the Unix script's file name, which createScripts
        // saves without an extension.
        Exec exec = new Exec(SCRIPT_NAME);

        // The work dir is outputDir/configjar, the same folder that SETTINGS_FILE points into, so
        // the scripts, the log and settings.xml all sit together.
        File workDir = new File(outputDir, WORK_DIR);
        workDir.mkdirs();
        exec.setWorkDir(workDir);

        // create script
        createScripts(workDir);

        // Copy the defaults so that the per-run values below never change the shared static map
        // used by later calls.
        Map<String, String> env = new HashMap<String, String>(ENV);
        env.put(ENV_MW_HOME, mwHome.toString());
        // For example, mwHome /opt/mw gives /opt/mw/osb/tools/configjar.
        env.put(ENV_CFG_HOME, new File(mwHome, CONFIGJAR_HOME).toString());
        // For example, outputDir target gives target/configjar/configfwk as the scripts' temp dir.
        env.put(ENV_CFG_TMPDIR, new File(workDir, CONFIGFWK_DIR).toString());
        exec.setEnv(env);

        // This is the same path ConfigJarSettings.create writes to, so the settings file has to be
        // created before this method runs.
        File settingsFile = new File(outputDir, SETTINGS_FILE);
        exec.setArgs("-settingsfile", settingsFile.toString());

        // log file
        OutputStream logStream = createLogStream(workDir);
        // The finally block closes the log even when execute throws.
        try {
            exec.setOutputStream(logStream);
            return exec.execute();
        }
        finally {
            closeLogStream(logStream);
        }
    }

    /**
     * Creates the bash script and the batch file.
     * 
     * @param workDir work dir
     */
    private void createScripts(File workDir) throws Exception
    {
        URL url = getClass().getResource(RES_SCRIPT_UNIX);
        // The Unix copy takes the bare script name; the Windows copy below keeps .bat. Both files
        // are written on every platform.
        File file = new File(workDir, SCRIPT_FILE_UNIX);
        FileUtils.copyURLToFile(url, file);
        
        URL wurl = getClass().getResource(RES_SCRIPT_WND);
        File wfile = new File(workDir, SCRIPT_FILE_WND);
        FileUtils.copyURLToFile(wurl, wfile);
    }
    
    /**
     * Creates the log file.
     * 
     * @param workDir work dir
     * @return output stream.
     */
    private OutputStream createLogStream(File workDir)
    {
        // Falls back to standard output when the log file cannot be opened, so the tool's output
        // is still visible.
        try {
            File log = new File(workDir, LOG_FILE);
            return new FileOutputStream(log);
        }
        catch (Exception e) {
            /**
             * Out stream must flush on closing.
             */
            return new FilterOutputStream(System.out) {
                // close only flushes, so closing the log stream never closes System.out.
                public void close() throws IOException {
                    flush();
                }
            };
        }
    }
    
    /**
     * Closes the log stream.
     * 
     * @param os output stream
     */
    private void closeLogStream(OutputStream os)
    {
        try {
            os.close();
        }
        catch (Exception e) {
            // errors on close are ignored
        }
    }
}
