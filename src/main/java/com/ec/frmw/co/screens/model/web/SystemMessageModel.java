package com.ec.frmw.co.screens.model.web;

import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.frmw.systemmessage.SystemMessageEJB;
import com.ec.frmw.systemmessage.SystemMessageFinderEJB;
import com.ec.frmw.systemmessage.SystemMessageLocal;
import com.ec.frmw.systemmessage.SystemMessagePK;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Web model that provides the collection of system messages stored in the data store
 *
 */
public class SystemMessageModel extends AbstractWebModel implements DocumentModel {

	private static final Logger log = Logger.getLogger(SystemMessageModel.class);

	private Collection<SystemMessagePK> systemMessages;
	private SystemMessageFinderEJB systemMessageFinderEJB;
	private XMLFormatHelper systemMessageXml;

	@Override
	public void init(ViewEvent viewEvent) throws WebModelInitException {
		super.init(viewEvent);

		// A failed lookup becomes a `WebModelInitException`, so the caller sees an init failure
		// instead of a null finder later on.
		try {
			systemMessageFinderEJB = InitialContext.doLookup(SystemMessageFinderEJB.JNDI_APP_NAME);
		} catch (NamingException e) {
			throw new WebModelInitException("Failed to initialize SystemMessageModel", e);
		}
	}

	public String toXml() throws ViewEventException {
		String xml = null;
		try {
			xml = XMLFormatHelper.toXml(toDocument());
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
		return xml;
	}

	/**
	 * Builds the message document for the current view event. The configured args choose the mode,
	 * the class definition is written first, then the objects, and an optional XML merge comes
	 * last.
	 */
	@Override
	public Document toDocument() throws ViewEventException {

		String messages_from_date = null;
		String messages_to_date = null;
		GenericUtilModel genericUtilModel = new GenericUtilModel();
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		XMLFormatHelper result = new XMLFormatHelper();

		try {

			String mId = null;
			String xmlMergeURL = null;
			Element xmlMergeArg = null;
			boolean insertRenderer = false;

			// Each "arg" element is matched by its name attribute, ignoring case. Names not listed
			// here are ignored, and a later arg with the same name overwrites an earlier value.
			Iterator<Element> params = getConfiguration().elementIterator("arg"); //$NON-NLS-1$
			while (params.hasNext()) {

				Element param = params.next();

				if (("MESSAGE_NO".equalsIgnoreCase(param.attributeValue("name")))) { //$NON-NLS-1$
					mId = (String) xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
				} else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))) { //$NON-NLS-1$
					// The xmlMerge arg keeps both the element and its resolved URL, because the
					// merge call at the end needs both.
					xmlMergeArg = param;
					xmlMergeURL = (String) xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
				} else if ("empty".equalsIgnoreCase(param.attributeValue("name"))) { //$NON-NLS-1$
					String emptyValue = (String) xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
					// Only the text "true", in any case, turns on insert mode: "TRUE" does, while
					// "yes" or a null value does not.
					insertRenderer = "true".equalsIgnoreCase(emptyValue); //$NON-NLS-1$
				} else if ("FROMDATE".equalsIgnoreCase(param.attributeValue("name"))) { //$NON-NLS-1$
					messages_from_date = (String) xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
				} else if ("TODATE".equalsIgnoreCase(param.attributeValue("name"))) { //$NON-NLS-1$
					messages_to_date = (String) xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
				}

			}

			// A new document on each call keeps objects from an earlier call out of this one.
			systemMessageXml = new XMLFormatHelper();
			systemMessageXml.createDocument();

			Element systemMessageClass = systemMessageXml.createClass("SystemMessage"); //$NON-NLS-1$
			createSystMessClassProperties(systemMessageClass);

			// Insert mode takes precedence: when it is on, MESSAGE_NO and the date filters are
			// ignored.
			if (!insertRenderer) {

				if (mId == null) {
					// The filter is used only when both dates are given. With only FROMDATE set,
					// for example, every message is rendered.
					if (messages_from_date != null && messages_to_date != null) {
						log.debug("Rendering messages last modified between " + messages_from_date + " and "
								+ messages_to_date); //$NON-NLS-1$
						systemMessages = this.systemMessageFinderEJB.ejbFindMessages(messages_from_date, messages_to_date);
					} else {
						log.debug("One of the date filters = null rendering all messages"); //$NON-NLS-1$
						systemMessages = this.systemMessageFinderEJB.ejbFindMessages();
					}
					Iterator<SystemMessagePK> iter = systemMessages.iterator();
					while (iter.hasNext()) {

						SystemMessagePK pk = iter.next();
						// Each key gets its own context and bean lookup. `findByPrimaryKey` loads
						// the bean's state, which the getters then read. A naming failure is
						// logged at debug level and skips only that message.
						try {
							InitialContext initialContext = new InitialContext();
							SystemMessageLocal sm;

							//	Initialize required beans and call stateful methods on them
							sm = (SystemMessageLocal) initialContext.lookup(SystemMessageEJB.JNDI_APP_NAME);
							sm.findByPrimaryKey(pk.getMessageNo());

							// List rows pass an empty message body but include the acknowledgement
							// count.
							createSystMessObject(sm.getMessageNo(), sm.getSubject(), "", sm //$NON-NLS-1$
									.getLastUpdatedDate(), sm.getExpireDate(), sm.getPostDate(), sm.getAckCount(), "unchanged", //$NON-NLS-1$
									sm.getMsgType(), sm.getPriority());
						} catch (NamingException e) {
							log.debug("Could not find message entity " + SystemMessageEJB.JNDI_APP_NAME, e); //$NON-NLS-1$
						}
					}
				} else {
					boolean found = false;
					SystemMessageLocal sm = null;
					try {
						InitialContext initialContext = new InitialContext();

						//	Initialize required beans and call stateful methods on them
						sm = (SystemMessageLocal) initialContext.lookup(SystemMessageEJB.JNDI_APP_NAME);
						sm.findByPrimaryKey(Integer.parseInt(mId));
						found = true;
					} catch (NamingException | EJBException e) {
						log.debug("Could not find message entity with primaryKey:" + mId); //$NON-NLS-1$
					}
					if (found) {
						log.debug("Rendering message with message id:" + mId); //$NON-NLS-1$
						// The single-message view carries the full message text but an empty
						// acknowledgement count.
						createSystMessObject(sm.getMessageNo(), sm.getSubject(), sm.getMessage(), sm
								.getLastUpdatedDate(), sm.getExpireDate(), sm.getPostDate(), "", "unchanged", sm.getMsgType(), sm //$NON-NLS-1$ //$NON-NLS-2$
								.getPriority());
					}
				}
			} else {
				log.debug("Insert renderer"); //$NON-NLS-1$
				// The insert template has empty values apart from a post date set to the current
				// system time. Its status is "create", and the empty type and priority get their
				// defaults in `createSystMessObject`.
				createSystMessObject("", "", "", "", "", DateHelper.SystemNow(), "", "create", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}

			Document doc = systemMessageXml.getDocument();

			result.setDocument(doc);

			// The merge runs only when an xmlMerge arg was configured. It works on `result`, which
			// wraps the same document that was just built.
			if (xmlMergeArg != null) {
				genericUtilModel.performeXmlMerge(result, xmlMergeURL, xmlMergeArg, getViewEvent());
			}

			// The guard skips serialising the whole document when debug logging is off.
			if (log.isDebugEnabled()) {
				log.debug("Document returned from SystemMessagemodel \n" + result.toXml()); //$NON-NLS-1$
			}

		} catch (IOException | TransformerException e) {
			// Only `IOException` and `TransformerException` are wrapped here; unchecked exceptions
			// pass through unchanged.
			log.error("Got an exception: " + e.getMessage(), e); //$NON-NLS-1$
			throw new ViewEventException(e.getMessage(), e);
		}

		return result.getDocument();
	}

	/**
	 * Declares the properties that every object repeats: subject, number, message, three dates,
	 * acknowledgement count, and type and priority, each with a popup companion. Labels pass
	 * through `TextResourceHelper` for translation. The two popup properties have no label but,
	 * like SUBJECT, are marked as required data.
	 */
	private void createSystMessClassProperties(Element cl) {

		TextResourceHelper helper = new TextResourceHelper();

		Element subject = cl.addElement("property"); //$NON-NLS-1$
		subject.addAttribute("name", "SUBJECT"); //$NON-NLS-1$
		subject.addAttribute("datatype", "STRING"); //$NON-NLS-1$
		String sbj = helper.doTranslation("Subject"); //$NON-NLS-1$
		subject.addAttribute("viewlabel", sbj); //$NON-NLS-1$
		subject.addAttribute("datarequired", "true"); //$NON-NLS-1$

		Element id = cl.addElement("property"); //$NON-NLS-1$
		id.addAttribute("name", "MESSAGE_NO"); //$NON-NLS-1$
		id.addAttribute("datatype", "STRING"); //$NON-NLS-1$
		String msno = helper.doTranslation("Message No"); //$NON-NLS-1$
		id.addAttribute("viewlabel", msno); //$NON-NLS-1$

		Element message = cl.addElement("property"); //$NON-NLS-1$
		message.addAttribute("name", "MESSAGE"); //$NON-NLS-1$
		message.addAttribute("datatype", "STRING"); //$NON-NLS-1$
		String msn = helper.doTranslation("Message"); //$NON-NLS-1$
		message.addAttribute("viewlabel", msn); //$NON-NLS-1$

		// MODIFIED_DATE has no format mask or picker, unlike the expire and post dates below.
		Element modified_date = cl.addElement("property"); //$NON-NLS-1$
		modified_date.addAttribute("name", "MODIFIED_DATE"); //$NON-NLS-1$
		modified_date.addAttribute("datatype", "DATE"); //$NON-NLS-1$
		String md = helper.doTranslation("Modified Date"); //$NON-NLS-1$
		modified_date.addAttribute("viewlabel", md); //$NON-NLS-1$

		Element expire_date = cl.addElement("property"); //$NON-NLS-1$
		expire_date.addAttribute("name", "EXPIRE_DATE"); //$NON-NLS-1$
		expire_date.addAttribute("datatype", "DATE"); //$NON-NLS-1$
		String ed = helper.doTranslation("Expire Daytime"); //$NON-NLS-1$
		expire_date.addAttribute("viewlabel", ed); //$NON-NLS-1$
		// Expire and post dates share the same date-time mask, picker screen and picker size.
		expire_date.addAttribute("viewformatmask", "yyyy-MM-dd HH:mm"); //$NON-NLS-1$
		expire_date.addAttribute("pickerurl", //$NON-NLS-1$
				"/FrontController/com.ec.pf.screenlet.common/filter_date_time_picker"); //$NON-NLS-1$
		expire_date.addAttribute("pickerheight", "310"); //$NON-NLS-1$
		expire_date.addAttribute("pickerwidth", "208"); //$NON-NLS-1$

		Element post_date = cl.addElement("property"); //$NON-NLS-1$
		post_date.addAttribute("name", "POST_DATE"); //$NON-NLS-1$
		post_date.addAttribute("datatype", "DATE"); //$NON-NLS-1$
		String pd = helper.doTranslation("Post Daytime"); //$NON-NLS-1$
		post_date.addAttribute("viewlabel", pd); //$NON-NLS-1$
		post_date.addAttribute("viewformatmask", "yyyy-MM-dd HH:mm"); //$NON-NLS-1$
		post_date.addAttribute("pickerurl", //$NON-NLS-1$
				"/FrontController/com.ec.pf.screenlet.common/filter_date_time_picker"); //$NON-NLS-1$
		post_date.addAttribute("pickerheight", "310"); //$NON-NLS-1$
		post_date.addAttribute("pickerwidth", "208"); //$NON-NLS-1$

		Element ackCount = cl.addElement("property"); //$NON-NLS-1$
		ackCount.addAttribute("name", "ACK_COUNT"); //$NON-NLS-1$
		ackCount.addAttribute("datatype", "STRING"); //$NON-NLS-1$
		// The acknowledgement count is declared as STRING, matching the string value that
		// `createSystMessObject` receives.
		String ac = helper.doTranslation("Read By # Users"); //$NON-NLS-1$
		ackCount.addAttribute("viewlabel", ac); //$NON-NLS-1$

		Element msg_type = cl.addElement("property"); //$NON-NLS-1$
		msg_type.addAttribute("name", "MESSAGE_TYPE"); //$NON-NLS-1$
		msg_type.addAttribute("datatype", "STRING"); //$NON-NLS-1$
		String mt = helper.doTranslation("Message Type"); //$NON-NLS-1$
		msg_type.addAttribute("viewlabel", mt); //$NON-NLS-1$

		Element msg_type_popup = cl.addElement("property"); //$NON-NLS-1$
		msg_type_popup.addAttribute("name", "MESSAGE_TYPE_POPUP"); //$NON-NLS-1$
		msg_type_popup.addAttribute("datatype", "STRING"); //$NON-NLS-1$
		msg_type_popup.addAttribute("datarequired", "true"); //$NON-NLS-1$

		Element pri = cl.addElement("property"); //$NON-NLS-1$
		pri.addAttribute("name", "PRIORITY"); //$NON-NLS-1$
		pri.addAttribute("datatype", "STRING"); //$NON-NLS-1$
		String p = helper.doTranslation("Priority"); //$NON-NLS-1$
		pri.addAttribute("viewlabel", p); //$NON-NLS-1$

		Element pri_popup = cl.addElement("property"); //$NON-NLS-1$
		pri_popup.addAttribute("name", "PRIORITY_POPUP"); //$NON-NLS-1$
		pri_popup.addAttribute("datatype", "STRING"); //$NON-NLS-1$
		pri_popup.addAttribute("datarequired", "true"); //$NON-NLS-1$

	}

	/**
	 * Appends one "SystemMessage" object. The same status goes on the object and on each property,
	 * and the "id" child repeats the message number. Property names must match those declared in
	 * `createSystMessClassProperties`. Each call may open up to four database connections: two for
	 * defaults and two for popup texts.
	 */
	private void createSystMessObject(String mid, String sbj, String msg, String cd, String ed, String pd, String ac,
			String status, String mt, String pri) {

		Element systMessObject = systemMessageXml.createObject("SystemMessage", status); //$NON-NLS-1$
		// Every object gets datarecordstatus "P", whatever its status.
		systMessObject.addAttribute("datarecordstatus", "P"); //$NON-NLS-1$

		Element msgId = systMessObject.addElement("id"); //$NON-NLS-1$
		msgId.setText(mid);

		Element subject = systMessObject.addElement("property"); //$NON-NLS-1$
		subject.addAttribute("datavalue", sbj); //$NON-NLS-1$
		subject.addAttribute("name", "SUBJECT"); //$NON-NLS-1$
		subject.addAttribute("status", status); //$NON-NLS-1$

		Element id = systMessObject.addElement("property"); //$NON-NLS-1$
		id.addAttribute("datavalue", mid); //$NON-NLS-1$
		id.addAttribute("name", "MESSAGE_NO"); //$NON-NLS-1$
		id.addAttribute("status", status); //$NON-NLS-1$

		Element message = systMessObject.addElement("property"); //$NON-NLS-1$
		message.addAttribute("datavalue", msg); //$NON-NLS-1$
		message.addAttribute("name", "MESSAGE"); //$NON-NLS-1$
		message.addAttribute("status", status); //$NON-NLS-1$

		Element modified_date = systMessObject.addElement("property"); //$NON-NLS-1$
		modified_date.addAttribute("datavalue", cd); //$NON-NLS-1$
		modified_date.addAttribute("name", "MODIFIED_DATE"); //$NON-NLS-1$
		modified_date.addAttribute("status", status); //$NON-NLS-1$

		Element expire_date = systMessObject.addElement("property"); //$NON-NLS-1$
		expire_date.addAttribute("datavalue", ed); //$NON-NLS-1$
		expire_date.addAttribute("name", "EXPIRE_DATE"); //$NON-NLS-1$
		expire_date.addAttribute("status", status); //$NON-NLS-1$

		Element post_date = systMessObject.addElement("property"); //$NON-NLS-1$
		post_date.addAttribute("datavalue", pd); //$NON-NLS-1$
		post_date.addAttribute("name", "POST_DATE"); //$NON-NLS-1$
		post_date.addAttribute("status", status); //$NON-NLS-1$

		Element ackCount = systMessObject.addElement("property"); //$NON-NLS-1$
		ackCount.addAttribute("datavalue", ac); //$NON-NLS-1$
		ackCount.addAttribute("name", "ACK_COUNT"); //$NON-NLS-1$
		ackCount.addAttribute("status", status); //$NON-NLS-1$

		// A null or empty type is replaced by the default code. If no default row exists or the
		// query fails, the value stays "".
		if (mt == null || "".equals(mt)) { //$NON-NLS-1$
			mt = getDefaultProstyCode("MESSAGE_TYPE"); //$NON-NLS-1$
		}

		Element msg_type = systMessObject.addElement("property"); //$NON-NLS-1$
		msg_type.addAttribute("datavalue", mt); //$NON-NLS-1$
		msg_type.addAttribute("name", "MESSAGE_TYPE"); //$NON-NLS-1$
		msg_type.addAttribute("status", status); //$NON-NLS-1$

		// The popup shows the display text for the final code, so a defaulted type also gets a
		// matching text.
		String mtPopUp = getCodeTextByCode(mt, "MESSAGE_TYPE"); //$NON-NLS-1$

		Element msg_type_popup = systMessObject.addElement("property"); //$NON-NLS-1$
		msg_type_popup.addAttribute("datavalue", mtPopUp); //$NON-NLS-1$
		msg_type_popup.addAttribute("name", "MESSAGE_TYPE_POPUP"); //$NON-NLS-1$
		msg_type_popup.addAttribute("status", status); //$NON-NLS-1$

		// Priority follows the same rule as the type, using the MESSAGE_PRIORITY code type.
		if (pri == null || "".equals(pri)) { //$NON-NLS-1$
			pri = getDefaultProstyCode("MESSAGE_PRIORITY"); //$NON-NLS-1$
		}

		Element priEl = systMessObject.addElement("property"); //$NON-NLS-1$
		priEl.addAttribute("datavalue", pri); //$NON-NLS-1$
		priEl.addAttribute("name", "PRIORITY"); //$NON-NLS-1$
		priEl.addAttribute("status", status); //$NON-NLS-1$

		String priPopup = getCodeTextByCode(pri, "MESSAGE_PRIORITY"); //$NON-NLS-1$
		Element priEl_popup = systMessObject.addElement("property"); //$NON-NLS-1$
		priEl_popup.addAttribute("datavalue", priPopup); //$NON-NLS-1$
		priEl_popup.addAttribute("name", "PRIORITY_POPUP"); //$NON-NLS-1$
		priEl_popup.addAttribute("status", status); //$NON-NLS-1$

	}

	/**
	 * Returns the CODE of the first row of the given code type that is flagged as default. If
	 * several rows are flagged, which one comes first is up to the database. No row or an SQL or
	 * naming error gives "", and errors are logged.
	 */
	private String getDefaultProstyCode(String codeType) {
		String sql = " select CODE from prosty_codes where code_type = ? and IS_DEFAULT = 'Y'"; //$NON-NLS-1$

		// The try-with-resources closes the statement and connection on every path, including the
		// early return.
		try (Connection conn = ConnectionFactory.getConnection();
				PreparedStatement statement = conn.prepareStatement(sql)) {
			statement.setString(1, codeType);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					return resultSet.getString(1);
				}
			}
		} catch (SQLException | NamingException e) {
			log.error("Failed to get default prosty code with query : " + sql, e); //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Asks the `ec_prosty_codes.code_text` database function for the text of a code through a
	 * select from dual. It returns "" on an error; if the function itself returns SQL NULL,
	 * `getString` yields null.
	 */
	private String getCodeTextByCode(String code, String codeType) {
		String sql = "select ec_prosty_codes.code_text(?,?) from dual"; //$NON-NLS-1$

		try (Connection conn = ConnectionFactory.getConnection();
				PreparedStatement statement = conn.prepareStatement(sql)) {

			statement.setString(1, code);
			statement.setString(2, codeType);

			// The query selects one value from dual, so only the first row is read.
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					return resultSet.getString(1);
				}
			}
		} catch (SQLException | NamingException e) {
			log.error("Failed to get code text with query : " + sql, e); //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$

	}
}
