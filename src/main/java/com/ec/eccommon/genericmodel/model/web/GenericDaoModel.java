package com.ec.eccommon.genericmodel.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * A screen model that reads its objects through the DAO and runs its {@code <arg>}s in order:
 * {@code daoQueryXmlMeta} (a blank create row), {@code daoQueryXml} (the query, with nested args
 * replaced and {@code substituteAllArgs}), {@code xmlMerge}, {@code xslt} and {@code transform}.
 */
public class GenericDaoModel extends AbstractWebModel implements DocumentModel {

    private static final Logger log = Logger.getLogger(GenericDaoModel.class);

    private DAO dao;

    public void init(ViewEvent viewEvent) throws WebModelInitException {
        super.init(viewEvent);
        try {
            dao = DAOUtil.getDAO();
        } catch (NamingException e) {
            throw new WebModelInitException("Failed to initialize GenericDaoModel", e);
        }
    }

    public Document toDocument() throws ViewEventException {
        GenericUtilModel util = new GenericUtilModel();
        XMLResolveArgs resolveArgs = new XMLResolveArgs();
        XMLFormatHelper result = new XMLFormatHelper();
        ViewEvent viewEvent = getViewEvent();
        try {
            // Order matters: a later daoQueryXml or daoQueryXmlMeta replaces everything the
            // earlier steps built, so merges and transforms must come after the query they apply
            // to.
            for (Element param : (List<Element>) getConfiguration().elements("arg")) {
                String name = param.attributeValue("name");
                if ("daoQueryXml".equalsIgnoreCase(name) || "daoQueryXmlMeta".equalsIgnoreCase(name)) {
                    XMLFormatHelper query = new XMLFormatHelper();
                    // The arg's own resolved value is the URL of the query document; its nested
                    // args are the query's arguments.
                    query.getDocumentFromUrl((String) resolveArgs.resolveArgumentValue(param, viewEvent), true);
                    Map<String, Object> arguments = new HashMap<String, Object>();
                    String substitute = null;
                    // A nested arg named substituteAllArgs holds a request-parameter prefix rather
                    // than a query argument; if several are given, the last one wins. For example,
                    // the prefix RetrieveArgs. turns $ID into the value of parameter
                    // RetrieveArgs.ID.
                    for (Element arg : (List<Element>) param.elements("arg")) {
                        Object value = resolveArgs.resolveArgumentValue(arg, viewEvent);
                        if ("substituteAllArgs".equalsIgnoreCase(arg.attributeValue("name"))) {
                            substitute = (String) value;
                        } else {
                            arguments.put(arg.attributeValue("name"), value);
                        }
                    }
                    // The named arguments are applied first, and the prefix substitution runs
                    // after them on what they leave.
                    query.replaceArguments(arguments);
                    if (substitute != null) {
                        util.substituteAllArgs(query, substitute, viewEvent);
                    }
                    query.addFunctionalObject(viewEvent.getViewID());
                    if (log.isDebugEnabled()) {
                        log.debug("Calling DAO, with query:\n" + query.toXml());
                    }
                    // daoQueryXml runs the query through getObjects with a null connection
                    // argument, while daoQueryXmlMeta passes the same prepared query document to
                    // getEmptyRow.
                    result.setDocument("daoQueryXml".equalsIgnoreCase(name) ? dao.getObjects(query.getDocument(), null)
                            : dao.getEmptyRow(query.getDocument()));
                } else if ("xmlMerge".equalsIgnoreCase(name)) {
                    util.performeXmlMerge(result, (String) resolveArgs.resolveArgumentValue(param, viewEvent), param,
                            viewEvent);
                } else if ("xslt".equalsIgnoreCase(name)) {
                    util.performeXsltTransformation(result, param, viewEvent);
                } else if ("transform".equalsIgnoreCase(name)) {
                    util.doTransformation(result, param, viewEvent);
                }
            }
        } catch (DAOException | TransformerException | IOException | DocumentException e) {
            log.error("Got an exception: " + e.getMessage(), e);
            throw new ViewEventException(e.getMessage(), e);
        }
        return result.getDocument();
    }
}
