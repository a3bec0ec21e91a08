/*
 * Checks a stored digital signature and records the result. init resolves the action's arguments
 * from the user event, so it must run before execute. execute takes the sign_id argument and loads
 * the plain document and its signed form through getDocuments. It asks SignatureHelper to verify
 * them against the current system date and stores the outcome. No status code is set on success;
 * the code is 1 when the verifier returns anything but VERIFIED, and 2 when no id was given or a
 * PKI, SQL or naming error occurs.
 */
package com.ec.frmw.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.BusinessActionConfig;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.web.pki.PKIException;
import com.ec.eccore.controller.web.pki.SignatureHelper;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;

public class VerifySignatureAction extends AbstractBusinessAction {

	private static final Logger log = Logger.getLogger(AbstractBusinessAction.class);
	private boolean isDebug = log.isDebugEnabled();
	private Document eventXmlDoc;
	/**
	 * Starts empty, so if execute runs before init has filled it, sign_id is null and the response
	 * gets status 2.
	 */
	private Map<String, String> args = new LinkedHashMap<>();

	public Object execute(Connection conn) throws BusinessActionExecuteException {

		if(isDebug)	log.debug("About to execute verify signature action");

		UserEventResponse response = new UserEventResponse();

		// get action arguments resolved by init implementation
		log.debug("Verifying signed document");
		String signatureId = args.get("sign_id");

		if(signatureId == null) {
			response.setStatusCode(2);
			response.setText("No signature id to verify");
		} else {

			try {
				List<String> docs = getDocuments(signatureId);
				// Index 0 is the plain text and index 1 is the signed form; getDocuments fixes
				// this order.
				String plainText = docs.get(0);
				String signedDocument = docs.get(1);

				int status = SignatureHelper.verifySignedDocument(signedDocument, DateHelper.getCurrentSysdate(), plainText);

				if(status == SignatureHelper.VERIFIED) {
					SignatureHelper.updateSignatureStatus(signatureId, true);
					response.setText("Document verified");
				} else {
					// The failed outcome is stored as well, and the verifier's status is turned
					// into readable text for the response.
					SignatureHelper.updateSignatureStatus(signatureId, false);
					String warningMessage = SignatureHelper.getStatusString(status);
					response.setStatusCode(1);
					response.setText(warningMessage);
					log.debug("Verification failed  " + warningMessage);
				}
			} catch (PKIException | SQLException | NamingException e) {
				// The exception message becomes the response text along with status 2.
				log.error(e.getMessage(), e);
				response.setStatusCode(2);
				response.setText(e.getMessage());
			}

		}

		return response;
	}
	

	/**
	 * Opens its own connection from ConnectionFactory instead of using the one given to execute.
	 * It always returns a two-element list. If several rows match, the last row wins; if none
	 * match, both entries are null.
	 */
	private List<String> getDocuments(String signatureId) throws SQLException, NamingException {

		String sql = "select document, signed_document from pki_signature where sign_id = ?";
		List<String> docs = new LinkedList<>();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String plainText = null;
		String signedDoc = null;

		try {
			conn = ConnectionFactory.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, signatureId);

			rs = stmt.executeQuery();
			log.debug("SQL : " + sql);
			log.debug("sign_id : " + signatureId);

			while(rs.next()) {
				plainText = rs.getString(1);
				signedDoc = rs.getString(2);
				log.debug("Found entry in PKI_SIGNATURE table");
			}

		} finally {
			// Runs in finally so the connection, statement and result set are released even when
			// the query throws.
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}

		docs.add(plainText);
		docs.add(signedDoc);
		return docs;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {

		super.init(userEvent);
		this.eventXmlDoc = userEvent.getDocument();

		if(log.isDebugEnabled())
			try {
				log.debug("UserEvent xml = " + XMLFormatHelper.toXml(eventXmlDoc));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document", e);
			}

		// resolve static and dynamic action arguments
		for(BusinessActionConfig baConfig : this.userEvent.getAction().getBusinessActionClassConfigs()){
			// Each config replaces the whole map, so only the arguments resolved by the last
			// config are kept.
			args = baConfig.resolveArgs(userEvent);
		}	
	}

}
