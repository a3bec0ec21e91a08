package com.ec.eccore.util.transform;

import com.ec.eccore.controller.event.ViewEvent;

import java.util.Map;

import org.dom4j.Document;

/**
 * Rewrites a model's data document; created by class name from a model's {@code transform} arg.
 */
public interface IDocumentTransformer {

    Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException;
}
