/*
 * STAND-IN for the container's XML support: the JDK's DOM parser and javax.xml.xpath.
 */
package com.talrero.container;

import com.talrero.rtl.event.ecs.IXMLSupport;

import java.io.File;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class StandInXMLSupport implements IXMLSupport
{
    @Override
    public Document loadDocument(String pname)
    {
        try
        { return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(pname)); }
        catch (Exception ex)
        { return null; }
    }

    @Override
    public NodeList selectNodeList(Node pelement, String ppath)
    { return (NodeList)evaluate(pelement, ppath, XPathConstants.NODESET); }

    @Override
    public Node selectSingleNode(Node pelement, String ppath)
    { return (Node)evaluate(pelement, ppath, XPathConstants.NODE); }

    @Override
    public Element selectElement(Node pelement, String ppath)
    {
        Node node = selectSingleNode(pelement, ppath);
        return node instanceof Element ? (Element)node : null;
    }

    @Override
    public String getNodeText(Node pnode)
    { return pnode == null ? null : pnode.getTextContent().trim(); }

    @Override
    public int getValue(Node pelement, String ppath, int defaultValue)
    {
        try
        { return Integer.parseInt(getNodeText(selectSingleNode(pelement, ppath))); }
        catch (RuntimeException ex)
        { return defaultValue; }
    }

    @Override
    public double getValue(Node pelement, String ppath, double defaultValue)
    {
        try
        { return Double.parseDouble(getNodeText(selectSingleNode(pelement, ppath))); }
        catch (RuntimeException ex)
        { return defaultValue; }
    }

    @Override
    public String getStringProperty(Element pelement, String pname)
    { return pelement.getAttribute(pname); }

    private static Object evaluate(Node pelement, String ppath, QName type)
    {
        try
        { return XPathFactory.newInstance().newXPath().evaluate(ppath, pelement, type); }
        catch (XPathExpressionException ex)
        { throw new IllegalArgumentException("Bad path " + ppath, ex); }
    }
}
