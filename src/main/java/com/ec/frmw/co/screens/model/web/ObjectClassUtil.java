/*
 * Static helpers that pick the ISO date a query should use from optional start, end and pid
 * strings, and that read single settings from the database preference table or from the
 * customisation store. The lookups log their checked failures and return null instead of throwing,
 * so callers must handle a null result.
 */
package com.ec.frmw.co.screens.model.web;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * ObjectClassUtil is a utility class for Object model.
 */
public class ObjectClassUtil {
	private static Logger log = Logger.getLogger(ObjectClassUtil.class);

	/**
	 * Picks the query date: the start when it is after now, one second before the end when the end
	 * is already past, otherwise now. For a start last week and an end yesterday, the result is
	 * one second before the end. A start tomorrow wins even if an end is given. A null or empty
	 * end is treated as open.
	 */
	public static String getQueryDate(String startDate, String endDate) throws ParseException {		
		final Calendar start = DateHelper.toCalendar(startDate);
		Calendar end = null;
		if (endDate != null && !"".equals(endDate)) {
			end = DateHelper.toCalendar(endDate);
		}
		
		final Calendar today = Calendar.getInstance();
		String date = null;
		if (start.after(today)) {
			date = DateHelper.toIsoDate(start);
		} else if (end != null  && end.before(today)) {
			// Stepping back one second makes the result fall just before the end instant rather
			// than on it.
			end.add(Calendar.SECOND, -1);
			date = DateHelper.toIsoDate(end);
		} else {
			date = DateHelper.toIsoDate(today);
		}
		
		return date;		
	}

	/**
	 * Returns pid unchanged when it is non-empty, without parsing or checking it; otherwise
	 * returns the current date in ISO form.
	 */
	public static String getQueryDate(final String pid) {
		String date = pid;
		if (pid == null || "".equals(pid)) {
			final Calendar today = Calendar.getInstance();
			date = DateHelper.toIsoDate(today);
		}
		
		return date;
	}

	/**
	 * Prefers the start date, then pid, then the current time. Both non-empty inputs are parsed up
	 * front, so a badly formed pid throws ParseException even when a valid start would be used.
	 */
	public static String getValidDate(String startDate, String pid) throws ParseException {		
		final Calendar start = startDate != null && !"".equals(startDate)?DateHelper.toCalendar(startDate):null;
		final Calendar pidDate = pid != null && !"".equals(pid)?DateHelper.toCalendar(pid):null;
		
		String date = null;
		if (start != null && !"".equals(start)) {
			date = DateHelper.toIsoDate(start);
		} else if (pidDate != null && !"".equals(pidDate)) {
			date = DateHelper.toIsoDate(pidDate);
		} else {
			date = DateHelper.toIsoDate(Calendar.getInstance());
		}
		
		return date;		
	}
	
	/**
	 * Returns s2 when s1 is null or empty; unlike the other helpers it needs an instance.
	 */
	public String nvl(final String s1, final String s2) {
		String s = s1;
		if (s1 == null || "".equals(s1)) {
			s = s2;
		}
		
		return s;
	}

	/** 
	 * Get the OPERATION value from the preference table.
	 *
	 * @return The operation, or null if not found or on error.
	 */
	static public String getOperation() {
		String operation = null;
		// Only the first column of the first row is read; if no row comes back, the result stays
		// null.
		final String sql = "select ec_t_preferanse.pref_verdi('OPERATION') from dual";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("sql used to get operation: " + sql);
			}
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			
			rs = pstmt.executeQuery();
			if (rs.next()) {
				operation = rs.getString(1);
			}
		} catch (SQLException | NamingException e) {
			log.error("Error occured.", e);
		} finally {
			// Runs on success and on failure, so the connection, statement and result set are
			// released either way.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("operation is: " + operation);
		}
		
		return operation;
	}
	
	/**
	 * Get the node type of the generic model from customisation.
	 * The key is constructed as follows:
	 * "/com/ec/eccommon/genericmodel/navigator/" + target
	 */
	public static String findGroupType(String target) {
		// Reads the customisation value stored under the navigator key for the target, as valid at
		// the current date. EJB, naming and finder failures are logged as warnings and give null.
		String groupType = null;
		try {
			final CustomiseView view = CustomiseMgr.getCustomiseView();
			
			final CustomiseProperty property = view.getProperty("/com/ec/eccommon/genericmodel/navigator/"
					+ target);
	
			groupType = property.getValueString(new java.sql.Date((new java.util.Date()).getTime())); // current date
		} catch (EJBException ejbe) {
			log.warn("EJBException", ejbe);
		} catch (NamingException ne) {
			log.warn("NamingException", ne);
		} catch (FinderException fe) {
			log.warn("FinderException", fe);
		} 
		
		return groupType;
	}
	
	/**
	 * Same lookup as findGroupType but under the navigator model key.
	 */
	public static String findNavModel(String target) {
		String navModelType = null;
		try {
			final CustomiseView view = CustomiseMgr.getCustomiseView();
			
			final CustomiseProperty property = view.getProperty("/com/ec/eccommon/navigator/model/"
					+ target);
	
			navModelType = property.getValueString(new java.sql.Date((new java.util.Date()).getTime())); // current date
		} catch (EJBException ejbe) {
			log.warn("EJBException", ejbe);
		} catch (NamingException ne) {
			log.warn("NamingException", ne);
		} catch (FinderException fe) {
			log.warn("FinderException", fe);
		} 
		
		return navModelType;
	}
}
