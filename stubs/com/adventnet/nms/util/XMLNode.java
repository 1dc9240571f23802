// Stand-in for the server's XML node, wrapping a DOM node.
package com.adventnet.nms.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLNode {
    private final Node node;

    XMLNode(Node node) {
        this.node = node;
    }

    public int getNodeType() {
        return node.getNodeType();
    }

    public String getNodeName() {
        return node.getNodeName();
    }

    /** The attribute's value, null when the node is no element or lacks it. */
    public Object getAttribute(String name) {
        return node instanceof Element && ((Element) node).hasAttribute(name) ? ((Element) node).getAttribute(name) : null;
    }
}
