/*
 * Keeps cached access data and user records in step after access-control tables change. The name
 * of the first class in the event document picks the branch. User-role changes flush the role
 * cache for that user, and access changes flush it for each ROLE_ID found. User changes reset
 * login counters and refuse edits to users who are logged in. init must run first; it stores the
 * document, state id, role id and caller name. The response starts at status 2 and only reaches 0
 * when no early return or DAOException cuts the run short.
 */
package com.ec.frmw.co.screens.model.ejb.access;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.security.ObjectAccessMgr;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.session.SessionsMonitor;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

public class AccessDirtyBusinessAction extends AbstractBusinessAction {

	private static final Logger log = Logger.getLogger(AccessDirtyBusinessAction.class);

	private Document eventDoc;

	/**
	 * Role taken from request parameters in init; used whenever the document itself gives no role.
	 */
	private String roleId;
	private String stateId;
	private String currentUser;

	/**
	 * Executes the action.
	 * 
	 * @return A UserEventResponse.
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {

		final UserEventResponse response = new UserEventResponse();
		// Starts as a failure, so early returns and a DAOException report status 2 without setting
		// it again.
		response.setStatusCode(2);
		try {
			log.debug("Execute in AbstractBusinessAction");

			// Only the first class element is read. The name checks below are separate ifs, but
			// any one name matches at most one of them.
			XPath xpathSelector = DocumentHelper.createXPath("/data/class[1]/@name");
			Node result = xpathSelector.selectSingleNode(eventDoc);
			if (result != null) {
				String className = result.getText();
				log.debug("Name of the class that is updated: " + className);
				if ("TV_T_BASIS_USERROLE".equals(className) || "T_BASIS_USERROLE".equals(className)) {
					xpathSelector = DocumentHelper.createXPath(
							"/data/object[1]/property[@name='USER_ID']/@datavalue");
					result = xpathSelector.selectSingleNode(eventDoc);
					String userIdOnly = null;
					// With no USER_ID property, the user is derived from the first object's id;
					// DAOHelper may throw DAOException, which ends the action with status 2.
					if (result == null) {
						xpathSelector = DocumentHelper.createXPath("/data/object[1]/id[1]");
						result = xpathSelector.selectSingleNode(eventDoc);
						if (result != null) {
							userIdOnly = result.getText();
							userIdOnly = DAOHelper.getKeyPropertyValueFromId("T_BASIS_USERROLE", "USER_ID", userIdOnly);
						}
					}
					else {
						userIdOnly = result.getText();
					}
					if (userIdOnly != null) {
						if (log.isDebugEnabled()) {
							log.debug("USER_ID is " + userIdOnly);
						}
						ObjectAccessMgr.flushRoleCacheForUser(userIdOnly);
					}
				}

				if ("TV_T_BASIS_ACCESS".equals(className) || "T_BASIS_ACCESS".equals(className)) {
					// Gathers ROLE_ID properties across every object. If there are none, the role
					// id from init is flushed instead.
					List<Element> roleElements = eventDoc.selectNodes("/data/object/property[@name='ROLE_ID']");
					if (roleElements.isEmpty()) {
						log.debug("Flushing cache for role " + roleId);
						ObjectAccessMgr.flushRoleCache(roleId);
					} else {
						roleElements.stream().forEach((Element roleElement) -> {
							final String role = roleElement.attributeValue("datavalue");
							log.debug("Flushing cache for role " + role);
							ObjectAccessMgr.flushRoleCache(role);
						});
					}
				}

				if ("TV_T_BASIS_USER".equals(className) || "T_BASIS_USER".equals(className)) {

					/*
					 * For all users that were created or whose password_login
					 * was modified, reset failed_login_attempts to 0 and set
					 * password_expiry_date to yesterday.
					 */
					xpathSelector = DocumentHelper.createXPath(
							"/data/object[@status='create' or property[@name='PASSWORD_LOGIN' and @status='modify']]");
					@SuppressWarnings("unchecked")
					List<Element> results = xpathSelector.selectNodes(eventDoc);
					Iterator<Element> iter = results.iterator();
					// userIds feeds the bind parameters. userList is a quoted, comma-joined string
					// used only in log and response messages.
					List<String> userIds = new ArrayList<>();
					String userList = "";
					while (iter.hasNext()) {
						final Element objectNode = iter.next();
						// Expects every matched object to carry a USER_ID property; if one lacks
						// it, a NullPointerException is thrown, and no catch here handles it.
						final String userID = ((Element) objectNode.selectSingleNode("property[@name='USER_ID']"))
								.attributeValue("datavalue");
						userIds.add(userID);
						userList += "'" + userID + "',";
					}

					if (userList.length() > 0) {
						// Drops the trailing comma, e.g. "'A','B'," becomes "'A','B'".
						userList = userList.substring(0, userList.length() - 1);
						// One placeholder per user, e.g. three users give "?,?,?".
						String placeholders = String.join(",", Collections.nCopies(userIds.size(), "?"));

						PreparedStatement ps = null;
						try {
							final String theStatement = "update t_basis_user set failed_login_attempts = 0, "
									+ "password_expiry_date = trunc(EcDp_Date_Time.getCurrentSysdate - 1), "
									+ "last_updated_by = ?, " + "last_updated_date = ecdp_date_time.getCurrentSysdate "
									+ "where user_id in (" + placeholders + ")";
							ps = conn.prepareStatement(theStatement);
							ps.setString(1, ECSessionContext.getUserId());
							// Parameter 1 is last_updated_by, so user ids bind from index 2; three
							// users use indexes 2, 3 and 4.
							for (int i = 0; i < userIds.size(); i++) {
								ps.setString(i + 2, userIds.get(i));
							}
							log.debug("Setting passwordExpireDate for users [" + userList + "] to 'TODAY -1'.");
							int res = ps.executeUpdate();
							// Touching no rows is only logged; the action carries on.
							if (res < 1) {
								log.fatal("Setting the PasswordExpireDate for users [" + userList + "] touched [" + res
										+ "] rows!");
							}

						} catch (SQLException s) {
							// An SQL failure ends the action with status 2.
							log.fatal("Setting the PasswordExpireDate for users [" + userList + "] failed!", s);
							response.setText("Setting the PasswordExpireDate for users [" + userList + "] failed!");
							return response;
						} finally {
							// Only the statement is passed to cleanUp; the connection is the
							// caller's and stays open for it.
							ConnectionFactory.cleanUp(null, ps, null);
						}
					}
					/*
					 * To delete or update info for logged in user not allowed
					 */
					xpathSelector = DocumentHelper.createXPath(
							"/data/object[@status='remove' or property[@name='PASSWORD_LOGIN' and @status='modify']]");
					// Objects being removed or having their password changed are checked against
					// live sessions. The first logged-in user stops the action with status 2,
					// after the update above has already run.
					results = xpathSelector.selectNodes(eventDoc);
					if (results.size() > 0) {
						iter = results.iterator();
						String userIdOnly;
						while (iter.hasNext()) {
							Element objectNode = iter.next();
							userIdOnly = ((Element) objectNode.selectSingleNode("property[@name='USER_ID']"))
									.attributeValue("datavalue");
							// SessionsMonitor is queried by full user name, so the bare USER_ID is
							// converted first.
							String userID = ECSessionContext.getFullUserName(userIdOnly);
							if (SessionsMonitor.getInstance().isLoggedIn(userID)) {
								log.error("Not able to update or remove user that is logged in: " + userIdOnly);
								response.setText("Not able to update or remove user that is logged in: " + userIdOnly);
								return response;
							}
						}
					}
					/*
					 * Flush the cached access records of the role so that the
					 * user changes take effect.
					 */
					ObjectAccessMgr.flushRoleCache(roleId);

				}

				/*
				 * Object partition changes: flush the cached access records of
				 * the affected role.
				 */
				if ("PARTITION".equals(className) || "T_BASIS_OBJECT_PARTITION".equals(className)) {
					if (log.isDebugEnabled()) {
						log.debug("Object Partition has changed for role " + roleId);
					}
					ObjectAccessMgr.flushRoleCache(roleId);
				}
				if ("T_BASIS_ACCESS_PARTITION".equals(className)) {
					// This local roleId hides the field. It comes from the first ROLE_ID in the
					// document, and a missing property throws a NullPointerException.
					String roleId = eventDoc.selectSingleNode("/data/object/property[@name='ROLE_ID']/@datavalue").getStringValue();
					if (log.isDebugEnabled()) {
						log.debug("Object Partition has changed for role " + roleId);
					}
					ObjectAccessMgr.flushRoleCache(roleId);
				}
			}

			// Reached only when every branch above finished without returning.
			response.setStatusCode(0);
		} catch (DAOException e) {
			// Status stays 2 and no response text is set.
			log.error("was not able to find user_id", e);
		}
		return response;
	}

	/**
	 * Initialises the action.
	 * 
	 * @param userEvent
	 *            The user event to process.
	 */
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
		this.eventDoc = userEvent.getDocument();
		if (log.isDebugEnabled()) {
			try {
				log.debug("UserEvent xml = " + XMLFormatHelper.toXml(eventDoc));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document", e);
			}
		}
		setStateId(userEvent.getStateID());
		// NOTE: Il ruolo può arrivare o dall'utente o da class access (se lo gestiamo)
		roleId = userEvent.getParameter("RetrieveArgs.roles.ROLE_ID");
		// Falls back to the class-access parameter when the role parameter is missing or empty.
		if (roleId == null || "".equals(roleId)) {
			roleId = userEvent.getParameter("RetrieveArgs.classAccess.ROLE_ID");
			setStateId(userEvent.getStateID());
		}
		this.currentUser = userEvent.getUserPrincipal().getName();
	}

	/**
	 * @return the stateId
	 */
	public String getStateId() {
		return stateId;
	}

	/**
	 * @param stateId
	 *            the stateId to set
	 */
	private void setStateId(String stateId) {
		this.stateId = stateId;
	}
}
