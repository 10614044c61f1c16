package com.talrero.rtl.event.ecs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instance of this interface should be retrieved via ECS.getECS().getXML().
 */
public interface IXMLSupport {
    /**
     * Returns instance of w3c Element pelement child of specified by path ppath or NULL if find is not succesful
     */
    public Element selectElement(Node pelement, String ppath);

    /**
     * Returns instance of w3c NodeList plist containing all w3c Element children of specified by path ppath
     */
    public NodeList selectNodeList(Node pelement, String ppath);

    /**
     * Creates instance of w3c Document pdocument from loading XML file content by name and returns the document, or
     * NULL if something goes wrong.
     */
    public Document loadDocument(String pname);

    /**
     * Returns instance of w3c Node pelement child of specified by path ppath or NULL if select is not succesful
     */
    public Node selectSingleNode(Node pelement, String ppath);

    /**
     * Returns text string representation of w3c Element, or NULL if not readable as string
     */
    public String getNodeText(Node pnode);

    /*
     * look up the path under passed node.
     * get value of the found node as int.
     * if the value can be retrieved as int, return that same else return defaultValue.
     */
    public int getValue(Node pelement, String ppath, int defaultValue);

    /*
     * look up the path under passed node.
     * get value of the found node as double.
     * if the value can be retrieved as double, return that same else return defaultValue.
     */
    public double getValue(Node pelement, String ppath, double defaultValue);

    /*
     * Returns value represented by an attribute of the passed Element.
     */
    public String getStringProperty(Element pelement, String pname);
}
