package com.ec.frmw.co.screens.validation.model;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.view.web.ViewEventException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * Screen model for the groups screen that accepts a set of parameters in the
 * view-event and uses those parameters to filter which numbers it generates. It
 * uses the following parameters:
 * <ul>
 * <li><b>FROM_DATE</b> : the start date for filtering check numbers</li>
 * <li><b>TO_DATE</b> : the end date for filtering check numbers</li>
 * <li><b>NAV_CLASS_NAME</b> : the class name used when filtering
 * numbers</li>
 * <li><b>NAV_OBJECT_ID</b> : the object id used when filtering
 * numbers</li>
 * </ul>
 */
public class FilteredGroupModel extends GroupModel {
    private Logger log = Logger.getLogger(FilteredGroupModel.class);

    /**
     * Counts open log rows within the date range for one group and one severity level, excluding
     * rows with status FIXED or Y. Rows are limited to objects that ecdp_groups.isChild places
     * under the navigation class and object. Binds six values in this order: from, to, group,
     * severity, class name, object id.
     */
    private static final String countSQLFILTERED =
        "select count(*) from CTRL_CHECK_LOG cl "+
        "WHERE cl.DAYTIME BETWEEN to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss') AND to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss') "
        + "AND cl.CHECK_GROUP= ?"
        + "AND cl.severity_level=? "
        + "AND STATUS<>'FIXED' AND STATUS<>'Y' "
        + "AND ecdp_groups.isChild('operational',cl.class_name,cl.object_id,cl.daytime,?,?)='Y'";

    /**
     * Counts rows with status Y using the same date, group and isChild filter. Binds five values:
     * from, to, group, class name, object id.
     */
    private static final String countCheckedSQLFILTERED =
        "select count(*) from CTRL_CHECK_LOG cl "+
        "WHERE cl.DAYTIME BETWEEN to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss') AND to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss') "
        + "AND cl.CHECK_GROUP= ?"
        + "  AND STATUS='Y' "
        + "AND ecdp_groups.isChild('operational',cl.class_name,cl.object_id,cl.daytime,?,?)='Y'";

    /**
     * {@inheritDoc} Also logs the filter parameters.
     */
    @Override
    public void init(ViewEvent viewEvent) throws WebModelInitException {
        log.debug("Initializing Filtered group model");
        super.init(viewEvent);
        // Logged after super.init so the parameters from the view event are already available.
        log.info("DATE START:" + getParameter("FROM_DATE"));
        log.info("DATE END:" + getParameter("TO_DATE"));
        log.info("NAV_OBJECT_ID:" + getParameter("NAV_OBJECT_ID"));
        log.info("NAV_CLASS_NAME:" + getParameter("NAV_CLASS_NAME"));
    }

    @Override
    public String toXml() throws ViewEventException {
        return super.toXml();
    }

    @Override
    public Document toDocument() throws ViewEventException {
        return super.toDocument();
    }
    
    /**
     * The bind order must match countCheckedSQLFILTERED. The statement is returned open, so the
     * caller must close it.
     */
    protected PreparedStatement prepareUpdateCheckCountSQL(String key, String from, String to, Connection conn) throws SQLException {
        PreparedStatement ps;
        ps = conn.prepareStatement(countCheckedSQLFILTERED);
        ps.setString(1, from);
        ps.setString(2, to);
        ps.setString(3, key);
        ps.setString(4, (String) this.getParameter("NAV_CLASS_NAME"));
        ps.setString(5, (String) this.getParameter("NAV_OBJECT_ID"));
        return ps;
    }
    
    /**
     * The add argument is bound as the severity level. The statement is returned open, so the
     * caller must close it.
     */
    protected PreparedStatement prepareUpdateLevelCountSQL(String key, String from, String to, Connection conn, String add) throws SQLException {
        PreparedStatement ps;
        ps = conn.prepareStatement(countSQLFILTERED);
        ps.setString(1, from);
        ps.setString(2, to);
        ps.setString(3, key);
        ps.setString(4, add);
        ps.setString(5, (String) this.getParameter("NAV_CLASS_NAME"));
        ps.setString(6, (String) this.getParameter("NAV_OBJECT_ID"));
        return ps;

    }
    

}
