/*
 * Stand-in for the configjar tool of a Service Bus home, which cannot be had here (see README):
 * reads the settings file and writes a jar of the Service Bus resource files under the source dir.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ConfigJar
{
    /** File types of the Service Bus resources. */
    private static final List<String> TYPES = Arrays.asList("proxy", "pipeline", "bix", "wsdl", "xsd", "xq", "xsl");

    /**
     * Writes the archive that the settings file given with -settingsfile describes.
     *
     * @param args -settingsfile and its path
     */
    public static void main(String[] args) throws Exception
    {
        int i = Arrays.asList(args).indexOf("-settingsfile");
        if (i < 0 || i + 1 == args.length) {
            fail("usage: configjar -settingsfile <settings.xml>");
        }
        Document settings = null;
        try {
            settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[i + 1]));
        } catch (Exception e) {
            fail("Cannot read the settings file " + args[i + 1] + ": " + e.getMessage());
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        String source = "/*/*[local-name()='source']/*";
        Path dir = new File(xpath.evaluate(source + "/@dir", settings)).toPath();
        File jar = new File(xpath.evaluate("/*/*[local-name()='configjar']/@jar", settings));
        String project = xpath.evaluate("/*/*[local-name()='configjar']/*[local-name()='projectLevel']/*", settings).trim();
        NodeList names = (NodeList) xpath.evaluate(source + "/*[local-name()='exclude']/@name", settings, XPathConstants.NODESET);
        List<String> excludes = new ArrayList<String>(Arrays.asList("target/**"));
        for (int n = 0; n < names.getLength(); n++) {
            excludes.add(names.item(n).getNodeValue());
        }
        if (!Files.isDirectory(dir)) {
            fail("The source dir " + dir + " does not exist");
        }

        List<String> files = Files.walk(dir).filter(Files::isRegularFile)
            .map(p -> dir.relativize(p).toString().replace(File.separatorChar, '/'))
            .filter(p -> TYPES.contains(p.substring(p.lastIndexOf('.') + 1)))
            .filter(p -> excludes.stream().noneMatch(e -> matches(e, p)))
            .sorted().collect(Collectors.toList());
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String file : files) {
                System.out.println("packing " + file);
                out.putNextEntry(new ZipEntry(project.isEmpty() ? file : project + "/" + file));
                Files.copy(dir.resolve(file), out);
                out.closeEntry();
            }
        }
        System.out.println("wrote " + jar);
    }

    /**
     * @param pattern Ant-style pattern: ** any folders, * and ? within a name, a trailing / all below
     * @param path path with / separators
     * @return whether the pattern matches the whole path
     */
    static boolean matches(String pattern, String path)
    {
        String p = pattern.endsWith("/") ? pattern + "**" : pattern;
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            if (p.startsWith("**/", i)) {
                regex.append("(.*/)?");
                i += 2;
            } else if (p.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (p.charAt(i) == '*') {
                regex.append("[^/]*");
            } else if (p.charAt(i) == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(p.substring(i, i + 1)));
            }
        }
        return path.matches(regex.toString());
    }

    /**
     * Prints the message and exits with 1.
     */
    private static void fail(String message)
    {
        System.err.println(message);
        System.exit(1);
    }
}
