package com.ec.eccore.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ec.eccore.util.CacheMgr;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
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

    /** The document as indented text; no document gives an empty text. */
    public static String toXml(Document document) throws IOException {
        if (document == null) {
            return "";
        }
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

    /**
     * Loads the document at a URL; when cached, the parsed document is kept in the
     * "XMLDocumentCache" and each call gets its own copy.
     */
    public void getDocumentFromUrl(String url, boolean cached) throws DocumentException {
        if (!cached) {
            getDocumentFromUrl(url);
            return;
        }
        Document parsed = (Document) CacheMgr.get("XMLDocumentCache", url);
        if (parsed == null) {
            getDocumentFromUrl(url);
            CacheMgr.put("XMLDocumentCache", url, document);
            parsed = document;
        }
        document = (Document) parsed.clone();
    }

    /**
     * Replaces each argument name (the placeholder text, such as {@code $OBJECT_ID}) by its
     * value in every attribute and text of the document; a null value gives an empty text.
     */
    public void replaceArguments(Map<String, Object> arguments) {
        if (document == null || arguments.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<String>(arguments.keySet());
        names.removeIf(name -> name == null || name.isEmpty());
        names.sort((a, b) -> b.length() - a.length());
        for (Node node : (List<Node>) document.selectNodes("//@*|//text()")) {
            String text = node.getText();
            String replaced = text;
            for (String name : names) {
                Object value = arguments.get(name);
                replaced = replaced.replace(name, value == null ? "" : value.toString());
            }
            if (!replaced.equals(text)) {
                node.setText(replaced);
            }
        }
    }

    /** Records the screen or state the document belongs to, as {@code <functionalobject id=..>}. */
    public void addFunctionalObject(String id) {
        if (document == null || id == null) {
            return;
        }
        Element root = document.getRootElement();
        Element functional = root.element("functionalobject");
        if (functional == null) {
            functional = root.addElement("functionalobject");
        }
        functional.addAttribute("id", id);
    }
}
