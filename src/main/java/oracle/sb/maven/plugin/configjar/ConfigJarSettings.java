package oracle.sb.maven.plugin.configjar;

import java.io.File;
import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.maven.project.MavenProject;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * Creates settings.xml for configjar.sh / configjar.bat file.
 */
public class ConfigJarSettings
{  
    /** Template for project settings file. */
    private static final String TEMPLATE_PROJECT = "settings-project.xml";

    /** Template for system settings file. */
    private static final String TEMPLATE_SYSTEM = "settings-system.xml";

    /** Namespace used in templates. */
    private static final String TNS = "http://www.bea.com/alsb/tools/configjar/config";

    private static final QName QNAME_SOURCE = new QName(TNS, "source");
    private static final QName QNAME_PROJECT = new QName(TNS, "project");
    private static final QName QNAME_SYSTEM = new QName(TNS, "system");
    private static final QName QNAME_FILESET = new QName(TNS, "fileset");
    private static final QName QNAME_EXCLUDE = new QName(TNS, "exclude");

    private static final QName QNAME_CONFIGJAR = new QName(TNS, "configjar");
    private static final QName QNAME_PROJECTLEVEL = new QName(TNS, "projectLevel");
 
    /**
     * These names have no namespace; setValue uses that to tell an attribute from an element.
     */
    private static final QName QNAME_ATTR_DIR = new QName("dir");
    private static final QName QNAME_ATTR_JAR = new QName("jar");
    private static final QName QNAME_ATTR_NAME = new QName("name");
    
    // PROJECT: path to project directory.
    private static final QName[] XPATH_PROJECT_DIR = {QNAME_SOURCE, QNAME_PROJECT, QNAME_ATTR_DIR};
    
    // PROJECT: OUT sbar file
    private static final QName[] XPATH_PROJECT_OUT = {QNAME_CONFIGJAR, QNAME_ATTR_JAR};

    // PROJECT: project name
    private static final QName[] XPATH_PROJECT_NAME = {QNAME_CONFIGJAR, QNAME_PROJECTLEVEL, QNAME_PROJECT};

    // SYSTEM: path to source directory
    private static final QName[] XPATH_SYSTEM_DIR = {QNAME_SOURCE, QNAME_SYSTEM, QNAME_ATTR_DIR};
    
    // SYSTEM: OUT sbar file
    private static final QName[] XPATH_SYSTEM_OUT = {QNAME_CONFIGJAR, QNAME_ATTR_JAR};

    /** 
     * Creates the settings file and writes in Dir.
     *
     * @param project maven project
     * @param sbarFile sbarfile
     * @param outputDir output directory
     * @param system system: true, project: false
     * @param excludes exclude patterns
     */
    public void create(MavenProject project, File sbarFile, File outputDir, boolean system, String[] excludes) throws Exception
    {
        XmlObject settings = system
            ? createSystemSettings(project, sbarFile, excludes)
            : createProjectSettings(project, sbarFile, excludes);

        File settingsFile = new File(outputDir, ConfigJarExec.SETTINGS_FILE);
        // Writes the serialized document to outputDir/configjar/settings.xml and replaces any
        // earlier file.
        FileUtils.copyInputStreamToFile(settings.newInputStream(), settingsFile);
    }

    
    /**
     * Creates project settings file.
     * The Path to project is injected in settings-project.xml.
     * 
     * @param project maven project
     * @param sbarFile output file name
     * @param excludes exclude patterns
     * @return XmlObject 
     */
    private XmlObject createProjectSettings(MavenProject project, File sbarFile, String[] excludes) throws Exception
    {
        URL settingsUrl = getClass().getResource(TEMPLATE_PROJECT);
        XmlObject settings = XmlObject.Factory.parse(settingsUrl);

        // For example, base dir /work/MyProj sets dir="/work/MyProj" on source/project.
        setValue(settings, XPATH_PROJECT_DIR, project.getBasedir().toString());
        // The project name is only the last path segment, e.g. /work/MyProj gives "MyProj".
        setValue(settings, XPATH_PROJECT_NAME, project.getBasedir().getName());
        setValue(settings, XPATH_PROJECT_OUT, sbarFile.toString());
        addExcludes(settings, excludes);
        
        return settings;
    }
    
    /**
     * Creates system settings file.
     * The Path to the project directory is injected in settings-system.xml.
     * 
     * @param project maven project
     * @param sbarFile output file name
     * @param excludes exclude patterns
     * @return XmlObject 
     */
    private XmlObject createSystemSettings(MavenProject project, File sbarFile, String[] excludes) throws Exception
    {
        URL settingsUrl = getClass().getResource(TEMPLATE_SYSTEM);
        XmlObject settings = XmlObject.Factory.parse(settingsUrl);

        setValue(settings, XPATH_SYSTEM_DIR, project.getBasedir().toString());
        setValue(settings, XPATH_SYSTEM_OUT, sbarFile.toString());
        addExcludes(settings, excludes);
        
        return settings;
    }

    /**
     * Sets text-value of a simple type. The text is set to Attribute (if the last node has no namespace).
     * Starting at the root element, the cursor moves to each namespaced child of the path;
     * a path entry without namespace is treated as attribute name.
     * 
     * @param xmlobj xml object
     * @param xpath list of qnames
     * @param value value to set
     */
    private void setValue(XmlObject xmlobj, QName[] xpath, String value)
    {
        // The path must have at least one entry. Namespaced entries are walked as child elements
        // from the root, and walking stops at the first entry without a namespace. Entries after
        // that one are never visited.
        XmlCursor cur = xmlobj.newCursor();
        try {
            // The document cursor starts before the root, so this step lands on the root element.
            cur.toFirstChild(); //go to root element
            
            // stop at the first attribute name
            for (QName qname : xpath) {
                if (qname.getNamespaceURI().isEmpty()) {
                    break;
                }
                cur.toChild(qname);
            }
            // set value for attribute or element
            if (xpath[xpath.length-1].getNamespaceURI().isEmpty())
                cur.setAttributeText(xpath[xpath.length-1], value);
            else
                cur.setTextValue(value);
        }
        finally {
            // Cursors hold resources until they are disposed, so this runs on every path.
            cur.dispose();
        }
    }
    
    /**
     * Adds exclude entries in fileset
     * 
     * @param xmlobj project
     * @param excludes array of string
     */
    private void addExcludes(XmlObject xmlobj, String[] excludes)
    {
        // A null array leaves the template unchanged.
        if (excludes == null) {
            return;
        }
        
        XmlCursor cur = xmlobj.newCursor();
        try {
            // go to <source>
            cur.toFirstChild(); //configjar
            cur.toChild(QNAME_SOURCE);
            cur.toChild(QNAME_FILESET);
            

            for (String exclude : excludes) {
                // Place cursor inside config ..> source ..> fileset
                // make a push..> insert in the place and pop
                if (exclude == null || exclude.trim().isEmpty()) {
                    continue;
                }

                // Saves the position at fileset so that pop returns here for the next pattern.
                cur.push();
                
                // Moving to fileset's end token makes each new exclude the last child, which keeps
                // the patterns in array order.
                cur.toEndToken();
                cur.insertElement(QNAME_EXCLUDE);

                // cursor stands now on <fileset> node.
                cur.toParent();
                // cursor stands now on last child ..> exclude
                cur.toLastChild();
                cur.setAttributeText(QNAME_ATTR_NAME, exclude);

                // and back to place
                cur.pop();
            }
        }
        finally {
            cur.dispose();
        }
    }
}
