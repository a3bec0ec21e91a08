/*
 * Builds the XML document for a source/target navigation view by walking the configuration's "arg"
 * elements in order, with each one replacing or transforming one shared result document. The two
 * DAO query steps load a query template from a resolved URL, fill in its arguments, tag it with
 * the view id and send it to the DAO. The plain query step also adds an SQL where clause built
 * from the SOURCE, TARGET and MISSING request parameters. init must run first, because it stores
 * the view event, view id and DAO that every later step reads.
 */
package com.ec.frmw.co.screens.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class SourceTargetModel extends AbstractWebModel implements DocumentModel {

	private DAO dao;
	private ViewEvent viewEvent;
	private String viewId;
	/**
	 * Compiled once and shared; buildWhere uses it to find the object element that receives the
	 * where clause.
	 */
	private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");


	@Override
	public void init(ViewEvent viewEvent) throws WebModelInitException {
		// Set before the try, so the view id is kept even when the DAO lookup fails.
		this.viewId = viewEvent.getViewID();
		try {
			log.debug("Initializing SourcTargetModel");
			this.viewEvent = viewEvent;
			this.dao = DAOUtil.getDAO();
		} catch (NamingException e ) {
			throw new WebModelInitException("Failed to initialize SourcTargetModel",e);
		} 

	}

	public String toXml() throws ViewEventException {
		try {
			return XMLFormatHelper.toXml(toDocument());
		} catch (IOException ioe) {
			throw new ViewEventException("Error parsing document", ioe);
		}
	}

	@Override
	public Document toDocument()  throws ViewEventException {
		GenericUtilModel genericUtilModel = new GenericUtilModel();
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		
		XMLFormatHelper result = new XMLFormatHelper();
		try {
			// Steps run in configuration order and all write to the one result helper, so each
			// step sees the document left by the steps before it; a name that matches no branch is
			// skipped.
			Iterator<Element> i = getConfiguration().elementIterator("arg");
			while (i.hasNext()) {
				Element param = i.next();
				// Nested arg children are only read by the two DAO query branches.
				List<Element> argNodes = param.selectNodes("arg");

				if ("daoQueryXmlMeta".equalsIgnoreCase(param.attributeValue("name"))) {

					processDaoQueryXmlMeta(xmlResolveArgs, result, param, argNodes);

				} else if ("daoQueryXml".equalsIgnoreCase(param.attributeValue("name"))) {

					processDaoQueryXml(genericUtilModel, xmlResolveArgs, result,param, argNodes);

				} else if ("daoRevisionInfo".equalsIgnoreCase(param.attributeValue("name"))) {
					String className = viewEvent.getParameter("RetrieveArgs.className");
					String objectId = viewEvent.getParameter("RetrieveArgs.objectId");
					String daytimeIso = viewEvent.getParameter("RetrieveArgs.daytime");
					if (log.isDebugEnabled())
						log.debug("Calling DAO.getRevisionInfo("+className+", "+objectId+", "+daytimeIso+")....");

					// Replaces whatever document earlier steps produced with the revision info for
					// the requested object and daytime.
					Document resultDoc = dao.getRevisionInfo(className, objectId, daytimeIso);					
					result.setDocument(resultDoc);

					if (log.isDebugEnabled())
						log.debug("DAO.getRevisionInfo() has returned:\n" + result.toXml());

				} else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))) {
					// The merge source URL comes from this step's own resolved value and is merged
					// into the current result.
					String url = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
					genericUtilModel.performeXmlMerge(result, url, param, viewEvent);
				} else if ("xslt".equalsIgnoreCase(param.attributeValue("name"))) {
					genericUtilModel.performeXsltTransformation(result, param, viewEvent);
				} else if ("transform".equalsIgnoreCase(param.attributeValue("name"))) {
					genericUtilModel.doTransformation(result, param, viewEvent);
				}
			}
		} catch (DAOException | TransformerException |IOException | DocumentException e) {
			log.error("Got an exception: " + e.getMessage(),e);
			throw new ViewEventException(e.getMessage(), e);
		}

		return result.getDocument();

	}

	private void processDaoQueryXml(GenericUtilModel genericUtilModel, XMLResolveArgs xmlResolveArgs, XMLFormatHelper result, Element param,
			List<Element> argNodes) throws DocumentException, TransformerException,  IOException, DAOException {
		XMLFormatHelper queryXml = new XMLFormatHelper();
		queryXml.getDocumentFromUrl((String) xmlResolveArgs.resolveArgumentValue(param, viewEvent),true);

		Map<String, Object> arguments = new HashMap<>();
		String subValue = null;

		for (Element arg: argNodes) {
			String name = arg.attributeValue("name");  
			Object value = xmlResolveArgs.resolveArgumentValue(arg, viewEvent);

			// substituteAllArgs is kept out of the named map and applied after replaceArguments,
			// so its substitution runs on the already filled query.
			if ("substituteAllArgs".equalsIgnoreCase(name)) {
				subValue = (String) value;
			} else {
				arguments.put(name, value);
			}
		}
		queryXml.replaceArguments(arguments);

		if (subValue != null) {					
			genericUtilModel.substituteAllArgs(queryXml, subValue, viewEvent); 
		}				
		queryXml.addFunctionalObject(viewId);

		// The template must contain /data/object whenever a filter parameter is given, because
		// buildWhere attaches the clause there.
		buildWhere(queryXml.getDocument());

		if (log.isDebugEnabled())
			log.debug("Calling DAO, with query:\n" + queryXml.toXml());

		// The start time stays 0 when info logging is off, but the elapsed time is only computed
		// under the same check.
		long daoStartTime = 0;
		if (log.isInfoEnabled()) {
			log.info("Calling DAO");
			daoStartTime = System.currentTimeMillis();
		}
		result.setDocument(dao.getObjects(queryXml.getDocument(),null));

		if (log.isInfoEnabled()) {
			long totalTime = System.currentTimeMillis() - daoStartTime;
			log.info("DAO has returned ["+totalTime+"ms]");
		}

		if (log.isDebugEnabled())
			log.debug("DAO has returned: \n" + result.toXml());
	}

	/**
	 * Unlike processDaoQueryXml, every nested arg, including one named substituteAllArgs, goes
	 * into the map, and no where clause is added. The DAO is asked for an empty row.
	 */
	private void processDaoQueryXmlMeta(XMLResolveArgs xmlResolveArgs, XMLFormatHelper result, Element param, List<Element> argNodes) 
			throws DocumentException, IOException, DAOException {

		XMLFormatHelper queryXml = new XMLFormatHelper();
		queryXml.getDocumentFromUrl((String) xmlResolveArgs.resolveArgumentValue(param, viewEvent), true);					
		Map<String, Object> arguments = new HashMap<>();

		for (Element arg : argNodes) {
			String name = arg.attributeValue("name");  
			Object value = xmlResolveArgs.resolveArgumentValue(arg, viewEvent);
			arguments.put(name, value);

			if (log.isDebugEnabled()) {
				log.debug("Resolving param: [" + name + "], old value [" + arg.attributeValue("value")
						+"] with new value [" + value + "]");
			}
		}
		queryXml.replaceArguments(arguments);
		queryXml.addFunctionalObject(viewId);

		if (log.isDebugEnabled())
			log.debug("Calling DAO-EMPTYROW, with query:\n" + queryXml.toXml());

		result.setDocument(dao.getEmptyRow(queryXml.getDocument()));

		if (log.isDebugEnabled())
			log.debug("DAO-EMPTYROW has finaly returned: \n" + result.toXml());		
	}

	/**
	 * Example: MISSING=Y, SOURCE=AB% and TARGET=X'1 give "TARGET is null and  source like 'AB%'
	 * and  target = 'X''1'". The first flag decides whether " and " is needed before each later
	 * condition.
	 */
	private void buildWhere(Document doc) {
		Element objectElement = (Element) objectXPath.selectSingleNode(doc);
		Element sql = DocumentHelper.createElement("sql");
		Element where = DocumentHelper.createElement("where");

		String source =  viewEvent.getParameter("RetrieveArgs.nav.SOURCE");
		String target = viewEvent.getParameter("RetrieveArgs.nav.TARGET");
		String missing = viewEvent.getParameter("RetrieveArgs.nav.MISSING");


		log.debug("source: " + source + ", target: " + target + ", missing: " + missing);

		StringBuffer sb = new StringBuffer();
		boolean first = true;
		// Only the exact value "Y" adds the null-target condition; "y" or "yes" do not.
		if ("Y".equals(missing)) {
			sb.append ("TARGET is null");
			first = false;
		}
		if (source != null && ! "".equals(source)) {
			if (!first) {
				sb.append(" and ");
			} else {
				first = false;
			}
			sb.append(" source ");
			// A % or _ anywhere in the value switches the comparison to like, so a literal
			// underscore is also treated as a pattern.
			if (source.contains("%")||source.contains("_"))
				sb.append ("like ");
			else 
				sb.append ("= ");
			// double single quotes so the value stays a string literal
			sb.append("'").append(source.replace("'", "''")).append("'");
		}
		if (target != null && !"".equals(target)) {
			if (!first) {
				sb.append(" and ");
			} else {
				first = false;
			}
			sb.append(" target ");

			if (target.contains("%")||target.contains("_"))
				sb.append ("like ");
			else 
				sb.append ("= ");

			sb.append("'").append(target.replace("'", "''")).append("'");
		}

		if (log.isDebugEnabled())
			log.debug ("Adding where: " +sb);

		// With no filters nothing is added, so the query stays unrestricted.
		if (sb.length()>0) {
			where.setText(sb.toString());				
			sql.add(where);
			objectElement.add(sql);
		}

	}


	/**
	 * Static, so it is initialised when the class loads, before any instance method logs, even
	 * though it is declared last.
	 */
	private static final Logger log = Logger.getLogger(SourceTargetModel.class);
}
