package com.ec.eccommon.genericmodel.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * The steps that the generic models run on a result document: layout merge, XSLT, document
 * transformers and the substitution of request parameters into a query.
 */
public class GenericUtilModel {

    private static final Logger log = Logger.getLogger(GenericUtilModel.class);
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$(\\w+)");

    private final XMLResolveArgs resolveArgs = new XMLResolveArgs();

    /**
     * Merges the layout at url into the result: the attributes of each layout class and of its
     * properties go onto the result's class and property of the same name; layout properties and
     * other elements that the result lacks are added. A result without a document gets the layout.
     */
    public void performeXmlMerge(XMLFormatHelper result, String url, Element xsltArg, ViewEvent viewEvent)
            throws TransformerException {
        XMLFormatHelper layout = new XMLFormatHelper();
        try {
            layout.getDocumentFromUrl(url, true);
        } catch (DocumentException e) {
            throw new TransformerException("Cannot read layout " + url + ": " + e.getMessage(), e);
        }
        if (xsltArg != null) {
            layout.replaceArguments(args(xsltArg, viewEvent));
        }
        if (result.getDocument() == null) {
            result.setDocument(layout.getDocument());
            return;
        }
        Element data = result.getDocument().getRootElement();
        for (Element layoutClass : (List<Element>) layout.getDocument().selectNodes("/data/class")) {
            String name = layoutClass.attributeValue("name");
            List<Element> targets = name == null ? data.elements("class")
                    : data.selectNodes("class[@name='" + name + "']");
            for (Element target : targets) {
                copyAttributes(layoutClass, target);
                for (Element child : (List<Element>) layoutClass.elements()) {
                    String childName = child.attributeValue("name");
                    Element existing = childName == null ? null
                            : (Element) target.selectSingleNode(child.getName() + "[@name='" + childName + "']");
                    if (existing != null) {
                        copyAttributes(child, existing);
                    } else {
                        target.add(child.createCopy());
                    }
                }
            }
        }
    }

    /** Creates the transformer that the arg names and runs it with the arg's nested args. */
    public void doTransformation(XMLFormatHelper result, Element transformArg, ViewEvent viewEvent)
            throws TransformerException {
        String className = (String) resolveArgs.resolveArgumentValue(transformArg, viewEvent);
        IDocumentTransformer transformer;
        try {
            transformer = (IDocumentTransformer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
            throw new TransformerException("Cannot create transformer " + className, e);
        }
        log.debug("Transforming with " + className);
        result.setDocument(transformer.transform(result.getDocument(), args(transformArg, viewEvent), viewEvent));
    }

    /** Applies the XSLT at the arg's URL to the result; nested args become stylesheet parameters. */
    public void performeXsltTransformation(XMLFormatHelper result, Element xsltArg, ViewEvent viewEvent)
            throws TransformerException {
        String url = (String) resolveArgs.resolveArgumentValue(xsltArg, viewEvent);
        XMLFormatHelper stylesheet = new XMLFormatHelper();
        try {
            stylesheet.getDocumentFromUrl(url, true);
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer(new DocumentSource(stylesheet.getDocument()));
            for (Map.Entry<String, Object> arg : args(xsltArg, viewEvent).entrySet()) {
                if (arg.getValue() != null) {
                    transformer.setParameter(arg.getKey(), arg.getValue());
                }
            }
            DocumentResult out = new DocumentResult();
            transformer.transform(new DocumentSource(result.getDocument()), out);
            result.setDocument(out.getDocument());
        } catch (DocumentException | javax.xml.transform.TransformerException e) {
            throw new TransformerException("XSLT " + url + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces each {@code $NAME} left in the query by the request parameter prefix + NAME (a
     * prefix such as {@code RetrieveArgs.}); placeholders without such a parameter stay.
     */
    public void substituteAllArgs(XMLFormatHelper query, String prefix, ViewEvent viewEvent) {
        if (query.getDocument() == null || viewEvent == null) {
            return;
        }
        String p = prefix == null ? "" : prefix;
        for (Node node : (List<Node>) query.getDocument().selectNodes("//@*|//text()")) {
            String text = node.getText();
            if (text == null || text.indexOf('$') < 0) {
                continue;
            }
            Matcher m = PLACEHOLDER.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String value = viewEvent.getParameter(p + m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
            }
            m.appendTail(sb);
            node.setText(sb.toString());
        }
    }

    private Map<String, Object> args(Element arg, ViewEvent viewEvent) {
        Map<String, Object> args = new HashMap<String, Object>();
        for (Element nested : (List<Element>) arg.elements("arg")) {
            args.put(nested.attributeValue("name"), resolveArgs.resolveArgumentValue(nested, viewEvent));
        }
        return args;
    }

    private static void copyAttributes(Element from, Element to) {
        for (Attribute attribute : (List<Attribute>) from.attributes()) {
            to.addAttribute(attribute.getName(), attribute.getValue());
        }
    }
}
