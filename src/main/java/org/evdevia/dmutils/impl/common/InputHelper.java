package org.evdevia.dmutils.impl.common;

import java.util.Arrays;

import org.evdevia.dmutils.api.common.ParseException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Static helpers for reading DOM nodes; each failure is a ParseException naming the node and the value at fault. */
public final class InputHelper {

    private InputHelper() {
    }

    /** The name of a node: the tag of an element, the name of an attribute, "#text" for text. */
    public static String getNodeName(Node node) {
        return node.getNodeName();
    }

    /** Rejects a child node whose name is not allowed; comments are always allowed. */
    public static void checkForKnownChildNodes(Node node, String[] allowed) {
        NodeList children = node.getChildNodes();
        for (int n = 0; n < children.getLength(); ++n) {
            String name = getNodeName(children.item(n));
            // Text nodes, whitespace between elements included, are children named #text, so
            // callers must list #text to allow them.
            if (!name.equals("#comment") && !Arrays.asList(allowed).contains(name)) {
                throw new ParseException("Error: Element " + getNodeName(node) + " has the unknown child " + name + ".");
            }
        }
    }

    /** Rejects a node that lacks one of the required attributes. */
    public static void checkForMustAttributes(Node node, String[] required) {
        for (String name : required) {
            if (!hasAttribute(node, name)) {
                throw new ParseException("Error: Element " + getNodeName(node) + " lacks the attribute " + name + ".");
            }
        }
    }

    /** The value of an attribute of the node; rejects a node that lacks it. */
    public static String getAttributeText(Node node, String name) {
        if (!hasAttribute(node, name)) {
            throw new ParseException("Error: Element " + getNodeName(node) + " has no attribute " + name + ".");
        }
        // The hasAttribute check above guarantees the item exists.
        return node.getAttributes().getNamedItem(name).getNodeValue();
    }

    public static boolean hasAttribute(Node node, String name) {
        // getAttributes() is null for nodes that are not elements, so such nodes count as having
        // no attributes.
        return node.getAttributes() != null && node.getAttributes().getNamedItem(name) != null;
    }
}
