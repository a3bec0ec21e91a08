package com.ec.eccore.model;

import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;

import org.dom4j.Document;

/**
 * A screen model that renders itself as a data document.
 */
public interface DocumentModel {

    Document toDocument() throws ViewEventException;

    /** The document as XML text. */
    default String toXml() throws ViewEventException {
        try {
            return XMLFormatHelper.toXml(toDocument());
        } catch (IOException e) {
            throw new ViewEventException("Error parsing document", e);
        }
    }
}
