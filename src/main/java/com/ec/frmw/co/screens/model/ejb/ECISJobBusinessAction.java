/*
 * Applies job action changes from an event document to the action_job_config table. Objects with
 * status create become one row per parameter defined for the job action class, each holding the
 * parameter's default value. If the document has no create objects, the objects with status remove
 * have every row for their job, number and class deleted instead. init or setUserEvent must supply
 * the document before execute runs. The current object's job id, number and class are kept in
 * fields that each object overwrites in turn.
 */
package com.ec.frmw.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.is.dc.core.exception.ECISException;
import com.ec.frmw.is.dc.core.job.JobActionParameter;
import com.ec.frmw.is.dc.core.job.impl.JobActionParameterService;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class ECISJobBusinessAction extends AbstractBusinessAction {

	/**
	 * Event document read by execute; it must be set through init or setUserEvent first, or the
	 * debug log line dereferences null.
	 */
	private Document eventDoc;
	private UserEvent ue;
	/**
	 * The three fields below hold the values of the object being processed and are reused across
	 * objects, so an object whose property lacks a datavalue keeps the previous object's value.
	 */
	private String jobId;
	private String jobActionNo;
	private String jobActionClass;
	/**
	 * Set to true by processInsert when create objects exist; execute reads it to skip deletion,
	 * and nothing resets it to false.
	 */
	private boolean isInsert;

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();

		getLogger().debug("Document In: " + eventDoc.asXML());

		// Inserts always run first; the delete pass only runs, and only its response is returned,
		// when the document held no create objects.
		response = processInsert(conn);
		if(!isInsert){
			response = processDelete(conn);
		}
		return response;
	}
	
	private UserEventResponse processInsert(Connection conn){
		// Selects object elements directly under the root data element that are marked for
		// creation.
		List objects = eventDoc.selectNodes("/data/object[@status='create']");
		boolean doIt = objects != null && objects.size() > 0;
		UserEventResponse response = new UserEventResponse();

		if(doIt) {
			getLogger().info("Inserting...");
			
			//loop through objects, using iterator
			Attribute attr = null;
			Element elm = null;
			isInsert = true;
			Iterator it = objects.iterator();
			while(it.hasNext()) {
				Element object = (Element)it.next();

				// Each object is expected to carry JOB_ID, JOB_ACTION_NO and JOB_ACTION_REF
				// property elements; a missing element makes selectSingleNode return null before
				// attribute is called.
				elm = (Element)object.selectSingleNode("property[@name='JOB_ID']");
				attr = elm.attribute("datavalue");
				if(attr != null)
					jobId = attr.getValue();
				elm = (Element)object.selectSingleNode("property[@name='JOB_ACTION_NO']");
				attr = elm.attribute("datavalue");
				if(attr != null)
					jobActionNo = attr.getValue();
				elm = (Element)object.selectSingleNode("property[@name='JOB_ACTION_REF']");
				attr = elm.attribute("datavalue");
				if(attr != null)
					jobActionClass = attr.getValue();

				getLogger().debug("Job ID: " + jobId);
				getLogger().debug("Job Action No: " + jobActionNo);
				getLogger().debug("Job Action Class: " + jobActionClass);

				// A failing object sets status 2 and its message, but the loop continues, so later
				// objects are still saved and the last failure's text is the one returned.
				try {
					save(conn,jobId,jobActionNo,jobActionClass);
				} catch (ECISException e) {
					getLogger().error(e);
					response.setStatusCode(2);
					response.setText(e.getMessage());
				}	
			}
		}
		else {
			getLogger().info("Nothing to save");
			// With no create objects, status 0 is returned and execute goes on to the delete pass.
			response.setStatusCode(0);
		}
		return response;
	}

	private UserEventResponse processDelete(Connection conn){
		// Same property extraction as the insert pass, applied to objects marked for removal.
		List objects = eventDoc.selectNodes("/data/object[@status='remove']");
		boolean doIt = objects != null && objects.size() > 0;
		UserEventResponse response = new UserEventResponse();

		if(doIt) {
			getLogger().info("Deleting...");
			Attribute attr = null;
			Element elm = null;
			Iterator it = objects.iterator();
			while(it.hasNext()) {
				
				Element object = (Element)it.next();

				elm = (Element)object.selectSingleNode("property[@name='JOB_ID']");
				attr = elm.attribute("datavalue");
				if(attr != null)
					jobId = attr.getValue();
				elm = (Element)object.selectSingleNode("property[@name='JOB_ACTION_NO']");
				attr = elm.attribute("datavalue");
				if(attr != null)
					jobActionNo = attr.getValue();
				elm = (Element)object.selectSingleNode("property[@name='JOB_ACTION_REF']");
				attr = elm.attribute("datavalue");
				if(attr != null)
					jobActionClass = attr.getValue();

				getLogger().debug("Job ID: " + jobId);
				getLogger().debug("Job Action No: " + jobActionNo);
				getLogger().debug("Job Action Class: " + jobActionClass);

				// As with inserts, one failed delete sets status 2 without stopping the remaining
				// objects.
				try {
					delete(conn,jobId,jobActionNo,jobActionClass);
				} catch (ECISException e) {
					getLogger().error(e);
					response.setStatusCode(2);
					response.setText(e.getMessage());
				}	
			}
			
		}
		else {
			getLogger().info("Nothing to save");
			response.setStatusCode(0);
		}
		return response;
	}
	
	/**
	 * Save the job config parameters for a specific job id, job action no and action job class.
	 * @param conn
	 * @param jobIdValue
	 * @param jobActionNoValue
	 * @param jobActionClassValue
	 * @throws ECISException
	 */
	private void save(Connection conn, String jobIdValue, String jobActionNoValue, String jobActionClassValue) throws ECISException{

		// Rows are only written when the supplied job action number is not below the next free
		// number for the job. Example: existing rows for the job have a max number of 3, so the
		// next is 4; a supplied 3 is rejected and 4 or 7 is accepted.
		String paramValue = null;
		Map<String,JobActionParameter> parameters = null;

		try {

			getLogger().debug("Reading job parameters..." + jobIdValue);

			parameters = JobActionParameterService.getJobActionParameters(jobActionClassValue);

			int jobNextActionNo = getNextJobActionNo(conn,jobIdValue);
			getLogger().debug("Current Job Action No:" + jobActionNoValue);
			getLogger().debug("Next Valid Job Action No:" + jobNextActionNo);
			
			// A non-numeric job action number throws NumberFormatException, which neither catch
			// block below handles.
			int currentJobActionNo = Integer.parseInt(jobActionNoValue);

			if (currentJobActionNo < jobNextActionNo){
				String message = "job_action_no must be unique!";
				getLogger().error(message);
				throw new ECISException(message);
			}

			if(parameters != null)
				getLogger().debug("Number of parameters found:" + parameters.size());

			// Without parameters a single row with empty name and value is still written, so the
			// job action itself is recorded.
			if(parameters == null || parameters.size() == 0){
				getLogger().debug("No parameters found!");
				insertDBRow(conn,jobIdValue,jobActionNoValue,jobActionClassValue,"","");
				getLogger().debug("Saved job width no parameter!");
			}
			else {
				// One row per parameter, each with the parameter's default value.
				for(String paramName : parameters.keySet()){

					JobActionParameter param = parameters.get(paramName);
					paramValue = param.getDefaultValue();

					insertDBRow(conn, jobIdValue,jobActionNoValue,jobActionClassValue, paramName, paramValue);
				}
			}
		} catch (ECISException e) {
			// This also catches the uniqueness error thrown above, so callers see it wrapped with
			// the job action class name.
			throw new ECISException("Unable to get job action " + jobActionClassValue + ". Reason: " + e.getMessage());
		} catch (SQLException e) {
			throw new ECISException("Unable to read data from database: " + e.getMessage());
		}
	}
	
	/**
	 * Delete job config parameters for a specific job id, job action no and action job class. 
	 * @param conn
	 * @param jobIdValue
	 * @param jobActionNoValue
	 * @param jobActionClassValue
	 * @throws ECISException
	 */
	private void delete(Connection conn, String jobIdValue, String jobActionNoValue, String jobActionClassValue) throws ECISException{
		try {
			deleteDBRow(conn, jobIdValue,jobActionNoValue,jobActionClassValue);
		} catch (SQLException e) {
			throw new ECISException(e.getMessage());
		}
	}

	/**
	 * Insert a new job config parameter row into the database
	 * @param conn
	 * @param jobIdValue
	 * @param jobActionNoValue
	 * @param jobActionClassValue
	 * @param paramName
	 * @param paramValue
	 * @throws SQLException 
	 */
	private void insertDBRow(Connection conn, String jobIdValue, String jobActionNoValue, 
			String jobActionClassValue, String paramName, String paramValue) throws SQLException {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";

		// A null parameter name writes nothing; an empty one is inserted.
		if(paramName == null)
			return;

		// The config number is computed as the current table maximum plus one for every row,
		// immediately before that row is inserted.
		int jobNextConfigNo = getNextJobConfigNo(conn);

		// A null value is stored as an empty string.
		if(paramValue == null)
			paramValue = "";

		sql += "INSERT INTO action_job_config(job_config_no,job_id,job_action_no,job_action_class,param_name,param_value,transport_component_ind)";
		sql += " VALUES(?,?,?,?,?,?,'N')";

		getLogger().debug("Trying to run sql: " + sql);

		try {

			pstmt = conn.prepareStatement(sql); 
			pstmt.setInt(1, jobNextConfigNo);
			pstmt.setString(2, jobIdValue);
			pstmt.setString(3, jobActionNoValue);
			pstmt.setString(4, jobActionClassValue);
			pstmt.setString(5, paramName);
			pstmt.setString(6, paramValue);
			pstmt.execute();

		} catch (SQLException e) {
			// The rethrown exception carries only the original's text.
			throw new SQLException(e.toString());
		} finally {
			// Closes the statement; the result set is never assigned here and stays null.
			ConnectionFactory.cleanUp(pstmt, rs);
		}


	}
	
	/**
	 * Delete job config parameters for a specific job id, job action no and action job class. 
	 * @param conn
	 * @param jobIdValue
	 * @param jobActionNoValue
	 * @param jobActionClassValue
	 * @throws SQLException
	 */
	private void deleteDBRow(Connection conn, String jobIdValue, String jobActionNoValue, 
			String jobActionClassValue) throws SQLException {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";

		// Removes every parameter row of the job action in one statement, since rows differ only
		// in parameter name and config number.
		sql += "DELETE FROM action_job_config ";
		sql += " WHERE job_id=? AND job_action_no=? AND job_action_class=?";

		getLogger().debug("Trying to run sql: " + sql);

		try {

			pstmt = conn.prepareStatement(sql); 
			pstmt.setString(1, jobIdValue);
			pstmt.setString(2, jobActionNoValue);
			pstmt.setString(3, jobActionClassValue);
			pstmt.execute();

		} catch (SQLException e) {
			throw new SQLException(e.toString());
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
		}
	}

	/**
	 * Get the next free job config number.
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private int getNextJobConfigNo(Connection conn) throws SQLException {
		int jobNextConfigNo = 0;

		PreparedStatement pstmt = null;
		ResultSet rs =  null;
		String sql = null;

		// On an empty table MAX yields one row holding NULL; getInt returns 0 for SQL NULL, so the
		// first number handed out is 1.
		sql = "SELECT MAX(job_config_no) FROM action_job_config";

		try {

			pstmt = conn.prepareStatement(sql); 
			rs = pstmt.executeQuery();

			while(rs.next()){
				jobNextConfigNo = rs.getInt(1) + 1;
			}

		} catch (SQLException e) {
			throw new SQLException(e.toString());
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
		}

		return jobNextConfigNo;
	}
	
	/**
	 * Returns the highest job action number stored for the job plus one, or 1 when the job has no
	 * rows, since getInt reads the NULL maximum as 0.
	 */
	private int getNextJobActionNo(Connection conn, String jobId) throws SQLException {
		int jobNextActionNo = 0;	
		PreparedStatement pstmt = null;
		ResultSet rs =  null;
		String sql = null;
	
		sql = "SELECT MAX(job_action_no) FROM action_job_config WHERE job_id = ?";
	
		try {	
			pstmt = conn.prepareStatement(sql); 
			pstmt.setString(1, jobId);
			rs = pstmt.executeQuery();	
			
			while(rs.next()){
				jobNextActionNo = rs.getInt(1) + 1;
			}	
		} catch (SQLException e) {
			 throw new SQLException(e.toString());
		} finally {
			ConnectionFactory.cleanUp(pstmt, rs);
		}	
	
		return jobNextActionNo;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		// The base class initialises first; the event XML is only formatted when debug logging is
		// on, and a formatting failure aborts initialisation.
		super.init(userEvent);
		if (getLogger().isDebugEnabled()) {
			try {
				getLogger().debug("UserEvent xml = " + XMLFormatHelper.toXml(userEvent.getDocument()));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}
		ue = userEvent;
		eventDoc = userEvent.getDocument();
	}

	/**
	 * Replaces the event document directly without going through init, leaving ue unchanged.
	 */
	public void setUserEvent(Document ueDoc) throws UnableToMakeBusinessAction {
		this.eventDoc = ueDoc;
	}

}
