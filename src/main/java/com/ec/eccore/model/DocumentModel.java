package com.ec.eccore.model;

import com.ec.eccore.view.web.ViewEventException;

import org.dom4j.Document;

/**
 * A screen model that renders itself as a data document.
 */
public interface DocumentModel {

    Document toDocument() throws ViewEventException;

    String toXml() throws ViewEventException;
}
