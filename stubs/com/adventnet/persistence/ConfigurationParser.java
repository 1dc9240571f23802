// Stand-in for the persistence layer's configuration reader: the properties of a named configuration block.
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {
    private final NodeList configurations;

    public ConfigurationParser(String file) throws Exception {
        configurations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getElementsByTagName("configuration");
    }

    /** The name and value of each property element in the configuration element of that name. */
    public Properties getConfigurationProps(String name) {
        Properties props = new Properties();
        for (int i = 0; i < configurations.getLength(); i++) {
            Element configuration = (Element) configurations.item(i);
            if (name.equals(configuration.getAttribute("name"))) {
                NodeList properties = configuration.getElementsByTagName("property");
                for (int j = 0; j < properties.getLength(); j++) {
                    Element property = (Element) properties.item(j);
                    props.setProperty(property.getAttribute("name"), property.getAttribute("value"));
                }
            }
        }
        return props;
    }
}
