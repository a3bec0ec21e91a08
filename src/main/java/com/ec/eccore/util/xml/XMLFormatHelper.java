package com.ec.eccore.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Holds a data document and builds, loads and writes it.
 */
public class XMLFormatHelper {

    private Document document;

    public XMLFormatHelper() {
    }

    public XMLFormatHelper(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /** Starts an empty {@code <data/>} document. */
    public void createDocument() {
        document = DocumentHelper.createDocument(DocumentHelper.createElement("data"));
    }

    public Element createClass(String name) {
        return document.getRootElement().addElement("class").addAttribute("name", name);
    }

    public Element createObject(String name, String status) {
        return document.getRootElement().addElement("object").addAttribute("name", name).addAttribute("status", status);
    }

    public String toXml() throws IOException {
        return toXml(document);
    }

    public static String toXml(Document document) throws IOException {
        StringWriter out = new StringWriter();
        XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
        writer.write(document);
        writer.close();
        return out.toString();
    }

    /**
     * Loads the document at a URL: a class path resource such as
     * {@code /com.ec.frmw.co.screens/query/x.xml}, or else a file.
     */
    public void getDocumentFromUrl(String url) throws DocumentException {
        URL resource = XMLFormatHelper.class.getResource(url.startsWith("/") ? url : "/" + url);
        File file = new File(url);
        if (resource != null) {
            document = new SAXReader().read(resource);
        } else if (file.isFile()) {
            document = new SAXReader().read(file);
        } else {
            throw new DocumentException("Document not found: " + url);
        }
    }
}
