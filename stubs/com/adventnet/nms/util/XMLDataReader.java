// Stand-in for the server's XML reader, on the JDK's DOM.
package com.adventnet.nms.util;

import java.io.File;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.NodeList;

public class XMLDataReader {
    private final NodeList rootChildren;

    public XMLDataReader(String file, boolean validate) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validate);
        rootChildren = factory.newDocumentBuilder().parse(new File(file)).getDocumentElement().getChildNodes();
    }

    /** Every child node of the root element, text nodes included. */
    public Vector getRootChildNodes() {
        Vector<XMLNode> nodes = new Vector<>();
        for (int i = 0; i < rootChildren.getLength(); i++) {
            nodes.add(new XMLNode(rootChildren.item(i)));
        }
        return nodes;
    }
}
