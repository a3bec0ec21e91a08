/*
 * Reads report type, object type, filter, daytime and release tag from the user event and calls
 * the stored procedure EcDp_Pinc.GENERATEREPORT with an argument list chosen by report type. The
 * daytime is moved to 23:59:59 of its day, formatted as an ISO string and converted back to a date
 * inside the SQL. OBJECTS reports with object type APPLICATION and FULL reports pass a
 * newline-separated list of deployed application modules. A database failure or an unparsable date
 * gives status 2.
 */
package com.ec.frmw.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.WebServerHelper;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class PInCReportAction extends AbstractBusinessAction {

	public static final Logger log = Logger.getLogger(PInCReportAction.class);

	public static final String REPORT_TYPE = "REPORT_TYPE";
	public static final String OBJECT_TYPE = "OBJECT_TYPE";
	public static final String FILTER = "FILTER";
	public static final String DAYTIME = "DAYTIME";
	public static final String RELEASE_TAG = "RELEASE_TAG";
	
	private String reportType;
	private String objectType;
	private String tag;
	private String filter ;
	private String daytime;

	public Object execute(Connection con) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);
		String sql = "";
		String appReport = "";
		CallableStatement cstmt = null;
		ResultSet rs = null;
		try {
			log.info("Mapping Parameters:");
			reportType = userEvent.getParameter(REPORT_TYPE);
			objectType = userEvent.getParameter(OBJECT_TYPE);
			filter = userEvent.getParameter(FILTER);
			daytime = userEvent.getParameter(DAYTIME);
			tag = userEvent.getParameter(RELEASE_TAG);	
			// DateHelper.toCalendar raises ParseException on bad input, handled below; the time is
			// then set to the last second of that day, so the report covers the whole selected
			// day.
			Calendar cDaytime = DateHelper.toCalendar(daytime);
			cDaytime.set(Calendar.HOUR_OF_DAY,23);
			cDaytime.set(Calendar.MINUTE,59);
			cDaytime.set(Calendar.SECOND,59);			
			final String daytimeIso = DateHelper.toIsoDate(cDaytime);			
			if("RELEASE".equals(reportType)){	
				// A RELEASE report without a tag returns status 2 before any statement is
				// prepared.
				if(tag == null || "".equals(tag)){				
					response.setStatusCode(2);
					response.setText("Release tag is missing!");
					return response;
				}
				// The to_date format matches the ISO string, with the T separator quoted as a
				// literal.
				sql = "call EcDp_Pinc.GENERATEREPORT(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ,?, ?, ?)";	
				cstmt = con.prepareCall("{" + sql + "}");
				cstmt.setString(1, reportType);
				cstmt.setString(2, daytimeIso);
				cstmt.setString(3, "");
				cstmt.setString(4, "");
				cstmt.setString(5, tag);
				
				log.info("Report Type: " + reportType);
				log.info("Daytime: " + daytimeIso);
				log.info("Tag: " + tag);		
										
			} else if("OBJECTS".equals(reportType)){				
					sql = "call EcDp_Pinc.GENERATEREPORT(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ,?, ?, ?, ?)";
					// A null or empty object type or filter is replaced by "%".
					objectType = percentOnEmpty(objectType);
					filter = percentOnEmpty(filter);				
					if("APPLICATION".equals(objectType)){
						appReport = getAppReport();																	
					}						
					cstmt = con.prepareCall("{" + sql + "}");
					cstmt.setString(1, reportType);
					cstmt.setString(2, daytimeIso);
					// The module list is prefixed with a newline; when the object type is not
					// APPLICATION the list is empty and only the newline is sent.
					cstmt.setString(3, "\n" + appReport);
					cstmt.setString(4, "");
					cstmt.setString(5, objectType);
					cstmt.setString(6, filter);
					log.info("Report Type: " + reportType);
					log.info("Daytime: " + daytimeIso);
					log.info("Object Type: " + objectType);
					log.info("Filter: " + filter);
									
			} else if("FULL".equals(reportType)){
					sql = "call EcDp_Pinc.GENERATEREPORT(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ,?, ?)";
					// A FULL report always includes the deployed module list and takes no object
					// type or filter.
					appReport = getAppReport();																		
					cstmt = con.prepareCall("{" + sql + "}");
					cstmt.setString(1, reportType);
					cstmt.setString(2, daytimeIso);
					cstmt.setString(3, "\n" + appReport);
					cstmt.setString(4, "");
					log.info("Report Type: " + reportType);
					log.info("Daytime: " + daytimeIso);
					log.info("Application report: " + appReport);					
			}else if("CUSTOM".equals(reportType)){
					sql = "call EcDp_Pinc.GENERATEREPORT(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ,?, ?, ?, ?)";
					objectType = percentOnEmpty(objectType);
					filter = percentOnEmpty(filter);
					cstmt = con.prepareCall("{" + sql + "}");
					cstmt.setString(1, reportType);
					cstmt.setString(2, daytimeIso);
					cstmt.setString(3, "");
					cstmt.setString(4, "");
					cstmt.setString(5, objectType);
					cstmt.setString(6, filter);
					log.info("Report Type: " + reportType);
					log.info("Daytime: " + daytimeIso);
					log.info("Object Type: " + objectType);
					log.info("Filter: " + filter);
			}else if("USER".equals(reportType)){
					sql = "call EcDp_Pinc.GENERATEREPORT(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ,?, ?, ?, ?, ?)";
					objectType = percentOnEmpty(objectType);
					filter = percentOnEmpty(filter);
					cstmt = con.prepareCall("{" + sql + "}");
					cstmt.setString(1, reportType);
					cstmt.setString(2, daytimeIso);
					cstmt.setString(3, "");
					cstmt.setString(4, "");
					cstmt.setString(5, objectType);
					// USER reports pass "%" in sixth position and move the filter to a seventh
					// argument.
					cstmt.setString(6, "%");
					cstmt.setString(7, filter);
					log.info("Report Type: " + reportType);
					log.info("Daytime: " + daytimeIso);
					log.info("Object Type: " + objectType);
					log.info("Filter: " + filter);
			}
						
			if (log.isDebugEnabled()) {
				log.debug( "execute sql: " + sql );
			}
			cstmt.execute();
			// The statement is closed here and cleanUp in the finally block also runs on it.
			cstmt.close();
		} catch (SQLException e) {
			log.warn("Writing into CTRL_PINC_REPORT Failed", e);
			response.setStatusCode(2);
			response.setText("Writing into CTRL_PINC_REPORT Failed");
		}catch (ParseException e){
			// A date that cannot be parsed gives status 2 with no response text.
			log.error("Got an Exception: " + e.getMessage(),e);	
			response.setStatusCode(2);			
		}finally {
			ConnectionFactory.cleanUp(cstmt, rs);
		}

		return response;

	}
	
	/**
	 * Returns the value unchanged unless it is null or empty, in which case "%" is returned; for
	 * example "" becomes "%" while "WELL" stays "WELL".
	 */
	private String percentOnEmpty(String val) {
		if (val != null && !"".equals(val)) {
			return val;
		} 
		return "%";
	}
	
	/**
	 * Builds one line "APPLICATION - <module>" for each module of each deployed application, in
	 * iteration order; two applications with modules a, b and c give three lines.
	 */
	public String getAppReport() {
		StringBuilder report = new StringBuilder();					
		Iterator appIterator = WebServerHelper.getDeployedECApps().iterator();
		while (appIterator.hasNext()) {		
			String ecAppName = (String) appIterator.next();
			Iterator moduleIterator = WebServerHelper.getDeployedECModules(ecAppName).iterator();
			while (moduleIterator.hasNext()) {	
				String module = (String) moduleIterator.next();						
				report.append("APPLICATION - ").append(module).append("\n");				
			}
		}
		return report.toString();
	}	

}
