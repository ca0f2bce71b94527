/*
 * Stand-in for the Service Bus client library, which cannot be had here (see README).
 */
package com.bea.wli.config.customization;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The env value assignments of one customization on its owner resource.
 */
public class Customization implements Serializable
{
    /** Path of the owner resource. */
    private final String owner;

    /** Assigned values by env value type. */
    private final Map<String, String> envValues = new TreeMap<String, String>();

    /**
     * @param owner path of the owner resource
     */
    private Customization(String owner)
    {
        this.owner = owner;
    }

    /**
     * Reads a customization file: each customization element gives one Customization with the
     * owner's path and each value, keyed by the envValueType beside it.
     *
     * @param in the customization file
     * @param options unused
     * @return the customizations in file order
     * @throws Exception when the file is not well-formed
     */
    public static List<Customization> fromXML(InputStream in, Object options) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();

        List<Customization> list = new ArrayList<Customization>();
        NodeList customizations = root.getElementsByTagNameNS("*", "customization");
        for (int i = 0; i < customizations.getLength(); i++) {
            Element element = (Element) customizations.item(i);
            Element owner = (Element) element.getElementsByTagNameNS("*", "owner").item(0);
            Customization customization =
                new Customization(owner.getElementsByTagNameNS("*", "path").item(0).getTextContent().trim());
            NodeList values = element.getElementsByTagNameNS("*", "value");
            for (int j = 0; j < values.getLength(); j++) {
                NodeList types = ((Element) values.item(j).getParentNode()).getElementsByTagNameNS("*", "envValueType");
                String type = types.getLength() > 0 ? types.item(0).getTextContent().trim() : "value";
                customization.envValues.put(type, values.item(j).getTextContent().trim());
            }
            list.add(customization);
        }
        return list;
    }

    /**
     * @return path of the owner resource
     */
    public String getOwner()
    {
        return owner;
    }

    /**
     * @return assigned values by env value type
     */
    public Map<String, String> getEnvValues()
    {
        return envValues;
    }
}
