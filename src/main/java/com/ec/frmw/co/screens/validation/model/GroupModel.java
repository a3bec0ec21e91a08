package com.ec.frmw.co.screens.validation.model;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A model class that displays a tree of groups with statusses and the log of those groups.
 *
 */
@SuppressWarnings("unchecked")
public class GroupModel extends AbstractWebModel implements DocumentModel {
    private static final Logger log = Logger.getLogger(GroupModel.class);

    /**
     * Counts log rows of one group at one severity level inside the date window, leaving out rows
     * whose status is FIXED or Y. Both date parameters must be strings in the
     * 'YYYY-MM-DD"T"hh24:mi:ss' form, for example a date, a literal T, then hours, minutes and
     * seconds.
     */
    private static final String countSQL = "select count(*) from CTRL_CHECK_LOG cl " +
        "WHERE cl.DAYTIME BETWEEN to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss') AND to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss') " +
        "AND cl.CHECK_GROUP= ? AND cl.severity_level=? AND STATUS<>'FIXED' AND STATUS<>'Y'";
    
    /**
     * Counts rows of one group in the same date window whose status is Y. These are reported as
     * "Checked Logs" in the summary.
     */
    private static final String countCheckedSQL = "select count(*) from CTRL_CHECK_LOG cl " +
    "WHERE cl.DAYTIME BETWEEN to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss') AND to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss') " +
    "AND cl.CHECK_GROUP= ? AND STATUS='Y'";
    
    /**
     * Caches the screen's JSF flag; it stays null until isScreenJsfEnabled first queries it.
     */
    private String jsfScreenIndicator;
    
    @Override
    public void init(ViewEvent viewEvent) throws WebModelInitException {
    	super.init(viewEvent);
    	
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        // Every "arg" child of the configuration becomes a model parameter under its name
        // attribute. The argument is resolved twice, once for the log line and once for the stored
        // value.
        Iterator iterator = this.getConfiguration().selectNodes("arg").iterator();
        while (iterator.hasNext()) {
            Element e = (Element) iterator.next();
            log.info("setting attribute" + e.attributeValue("name") + " = " + 
                xmlResolveArgs.resolveArgumentValue(e, viewEvent));
            setParameter(e.attributeValue("name"),
            		xmlResolveArgs.resolveArgumentValue(e, viewEvent));
        }
        log.debug("parent:" + getParameter("PARENT_GROUP"));
    }
    
    
    public String toXml() throws ViewEventException {
    	String xml = null;
		try {
			xml = XMLFormatHelper.toXml(this.toDocument());
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
    	
    	return xml;
	}    
    
    @Override
    public Document toDocument() throws ViewEventException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Groups are indexed by parent key, and each list keeps the query's row order. The TreeMap
        // sorts only the parent keys, and lookups are by exact key.
        Map<String, List<Map<String,String>>> allGroups = new TreeMap<String, List<Map<String,String>>>();
        XMLFormatHelper modelXml = null;
        try {
            conn = ConnectionFactory.getConnection(getViewEvent().getUserPrincipal());
            ps = conn.prepareStatement("select * from ctrl_check_group");
            rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, String> group = new HashMap<String,String>();
                String parent = (String)rs.getObject("PARENT_GROUP");
                // Top-level groups are filed under the empty string, which is the key the
                // recursion starts from. The raw, possibly null parent is still stored on the next
                // lines, but the PARENT property is later taken from the recursion's own parent
                // key.
                if (parent == null) {
                    parent = "";
                }
                group.put("CHECK_GROUP", rs.getString("CHECK_GROUP"));
                group.put("PARENT_GROUP", rs.getString("PARENT_GROUP"));
                group.put("DESCRIPTION", rs.getString("DESCRIPTION"));
                
                if (! allGroups.containsKey(parent)) {
                    allGroups.put(parent, new ArrayList<Map<String, String>>());
                }
                List<Map<String, String>> groupList = allGroups.get(parent);
                groupList.add(group);
            }

            modelXml = new XMLFormatHelper();
            modelXml.createDocument();
            Element classElem = modelXml.createClass("CHECK_GROUP");
            createClassProperties(classElem);
            String group = "";
            int indent = 0;
            // PARENT_GROUP takes precedence over ROOT_GROUP as the group whose subtree is shown.
            // When neither is set, foundRoot starts true and the whole forest is emitted from the
            // top-level groups down.
            String rootGroup = (String)getParameter("PARENT_GROUP");
            if (rootGroup == null || "".equals(rootGroup)) 
            	rootGroup = (String)getParameter("ROOT_GROUP");
            boolean foundRoot = rootGroup == null || "".equals(rootGroup);
            boolean addIndent = "Y".equals(getParameter("ADD_INDENT"));
            // The connection stays open for the whole recursion, because every emitted group runs
            // count queries on it. The finally block below closes it only after the tree is
            // complete.
            addChildren(modelXml, allGroups, group, indent, foundRoot, conn, rootGroup, addIndent);
        } catch (SQLException | NamingException e) {
            log.error("Got an exception: " + e.getMessage(), e);
            throw new ViewEventException(e.getMessage(), e);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
        try {
			// An exception in the block above is rethrown, so modelXml is always non-null when
			// this line is reached.
			log.info("returning" + XMLFormatHelper.toXml(modelXml.getDocument()));
		} catch (IOException e) {
			// the document is only formatted for logging here
		}
        return modelXml.getDocument();
    }

    private Map<String, Object> addChildren(XMLFormatHelper modelXml,
    		Map<String, List<Map<String, String>>> allGroups, String pGroup, int indent, boolean foundRoot, Connection conn, String rootgrp, boolean addIndent) throws SQLException {
    	// With ADD_INDENT=Y, each depth level adds "---" followed by a single ">". Depth 2, for
    	// example, gives "------>" before the description, and depth 0 adds nothing.
    	String levelIndent = "";
    	if (addIndent) {
    		for (int i=0; i<indent; i++) {
    			levelIndent += "---";
    		}
    		if (levelIndent.length()>0)
    			levelIndent += ">";
    	}
    	
    	List<Map<String, String>> list = allGroups.get(pGroup);
    	// A group with no children returns an empty map without a CHILDREN key, so the caller
    	// appends nothing to its descendant list.
    	if (list==null)
    		return new HashMap<String, Object>();
    	boolean isOnRoot = false;
    	Map<String, Object> retur = new HashMap<String, Object>();
    	String selectedGroup = (String)getParameter("PARENT_GROUP");
    	if (selectedGroup == null || "".equals(selectedGroup))
    		selectedGroup = rootgrp;
    	String from = (String)getParameter("FROM_DATE");
		String to = (String)getParameter("TO_DATE");
    	// Collects quoted keys of all descendants, comma-separated, e.g. "'A','A1','B'". Each
    	// caller splices this list into its own list and into the GRP_AND_CHILDREN property.
    	String allChild = "";
    	for (Map<String, String> group : list) {
    		String key = group.get("CHECK_GROUP");
    		if (allChild.length()>0)
    			allChild += ",";
    		allChild += "'" + key + "'";
    		// Before the selected group is reached, rows are not emitted, but the recursion still
    		// descends into every group to search for it. When the group is found, indent and
    		// prefix reset so it is shown at the top level of the tree.
    		if (! foundRoot) {   
    			isOnRoot = key.equals(selectedGroup);
    			if (isOnRoot) {
    				foundRoot = true;
    				levelIndent = "";
    				indent = 0;
    			}
    		}
    		Element groupElem = null;
    		if (foundRoot) { 
		        groupElem = modelXml.createObject("CHECK_GROUP", "unchanged");
	            Element property = groupElem.addElement("property");
	            property.addAttribute("name", "GROUP");
	            property.addAttribute("datavalue", key);
	            property = groupElem.addElement("property");
	            property.addAttribute("name", "DESCRIPTION");
	            property.addAttribute("datavalue", levelIndent + group.get("DESCRIPTION"));
	            property = groupElem.addElement("property");
	            property.addAttribute("name", "PARENT");
	            property.addAttribute("datavalue", pGroup);
    		}
    		// The child call returns severity totals for all of this group's descendants.
    		// foundRoot is passed by value, so a match found deeper does not switch on emission
    		// for this call's later siblings.
    		Map<String, Object> severityCount = addChildren(modelXml, allGroups, key, indent+1, foundRoot, conn, rootgrp, addIndent);
    		String myChildren = "";
    		if (severityCount.containsKey("CHILDREN")) {
    			myChildren = (String)severityCount.get("CHILDREN");
    			if (allChild.length() > 0)
    				allChild += ",";
    			allChild += myChildren;
    		}
    		if (foundRoot) { 
	    		
	    		// Adds this group's own counts on top of its descendants' totals in severityCount,
	    		// then adds that subtree total into retur, which accumulates over siblings for the
	    		// parent. If the date range is incomplete, no counts are added and the summary
	    		// shows zeros.
	    		fillCount(key, from, to, retur, severityCount, conn);
	            Element property = groupElem.addElement("property");
	            property.addAttribute("name", "STATUS");
	            String status = "";
	            // The calls run from lowest to highest severity, and each positive count
	            // overwrites the status. The most severe level present therefore wins. With 0
	            // errors, 2 warnings and 5 info, for example, the status is WARNING. If all counts
	            // are zero it stays empty and the ok icon is used.
	            status = setStatus(severityCount, status, "INFORMATION");
	            status = setStatus(severityCount, status, "WARNING");
	            status = setStatus(severityCount, status, "ERROR");
	            property.addAttribute("datavalue", status);
	            property = groupElem.addElement("property");
	            property.addAttribute("name", "SUMMARY");
	            // Missing keys are printed as "0". For example, 3 errors, 1 checked log and no
	            // other rows give "3 Errors, 0 Warnings, 0 Info, 1 Checked Logs".
	            String summary = (severityCount.containsKey("ERROR")?(Integer)severityCount.get("ERROR"):"0") +	" Errors, " +
								 (severityCount.containsKey("WARNING")?(Integer)severityCount.get("WARNING"):"0") +   " Warnings, " +
								 (severityCount.containsKey("INFORMATION")?(Integer)severityCount.get("INFORMATION"):"0") + " Info, " +
								 (severityCount.containsKey("CHECKED")?(Integer)severityCount.get("CHECKED"):"0") + " Checked Logs";
								
	            property.addAttribute("datavalue", summary);
	            property = groupElem.addElement("property");
	            property.addAttribute("name", "GRP_AND_CHILDREN");
	            if (myChildren.length() > 0)
	            	myChildren = ("," + myChildren);
	            // Holds the group's own quoted key followed by its descendants, e.g.
	            // "'A','A1','A2'". The result is in a form that can be placed in a SQL IN list.
	            property.addAttribute("datavalue", "'" + key + "'" + myChildren);
	            
	            property = groupElem.addElement("property");
	            property.addAttribute("name", "TO_DATE");
	            property.addAttribute("datavalue", to);

	            property = groupElem.addElement("property");
	            property.addAttribute("name", "FROM_DATE");
	            property.addAttribute("datavalue", from);
	            String icon = "/../skin/images/icons/treeview/18x18/ok.gif";
	            if ("INFORMATION".equals(status))
	            	icon = "/../skin/images/icons/treeview/18x18/information.gif";
	            else if ("WARNING".equals(status))
	            	icon = "/../skin/images/icons/treeview/18x18/exclamation.gif";
	            else if ("ERROR".equals(status))
	            	icon = "/../skin/images/icons/treeview/18x18/stopsign.gif";
	            
	            property = groupElem.addElement("property");
	            property.addAttribute("name", "ROW_ICON");
	            property.addAttribute("datavalue", icon);
    		} 
	    	// Once the selected group and its subtree are emitted, the method returns at once, so
	    	// later siblings are skipped. No CHILDREN entry is added, and the ancestors'
	    	// descendant lists therefore omit the selected subtree.
	    	if (isOnRoot) {
	    		foundRoot = false;
	    		return retur;
	    	}
    	}
    	retur.put("CHILDREN", allChild);
		return retur;
	}


	private String setStatus(Map<String, Object> severityCount, String status,
			String stCheck) {
		// Replaces status only when the level has a positive count; otherwise the earlier status
		// passes through unchanged.
		if (severityCount.containsKey(stCheck) && (Integer)severityCount.get(stCheck)>0)
		    status = stCheck;
		return status;
	}


	private void fillCount(String key, String from, String to,
			Map<String, Object> retur, Map<String, Object> severityCount,
			Connection conn) throws SQLException {
		// Count queries run only when both bounds are non-empty; otherwise nothing is added and
		// severityCount keeps only the descendant totals.
		if (from != null && ! "".equals(from) && to != null && !"".equals(to)) {
		    String add = "INFORMATION";
		    updatelevelcount(key, from, to, retur, severityCount, conn, add);
		    add = "WARNING";
		    updatelevelcount(key, from, to, retur, severityCount, conn, add);
		    add = "ERROR";
		    updatelevelcount(key, from, to, retur, severityCount, conn, add);
		    updateCheckedcount(key, from, to, retur, severityCount, conn);
		    
		} else {
			log.info("no query " + from + ", " + to);
		}
	}
	
	
	protected void updateCheckedcount(String key, String from, String to,
			Map<String, Object> retur, Map<String, Object> severityCount,
			Connection conn) throws SQLException {
		String add = "CHECKED";
		PreparedStatement ps = prepareUpdateCheckCountSQL(key, from, to, conn);
		ResultSet rs = ps.executeQuery();
		// A count(*) without GROUP BY returns exactly one row, so the result of next() is not
		// checked.
		rs.next();
		int ret = rs.getInt(1);
		// severityCount arrives holding descendant totals. Adding this group's own count yields
		// the subtree total, which is then also added to the running sibling sum in retur.
		if (severityCount.containsKey(add))
		    ret += (Integer)severityCount.get(add);
		severityCount.put(add, ret);
		if (retur.containsKey(add))
		    ret += (Integer)retur.get(add);
		retur.put(add, ret);
		ConnectionFactory.cleanUp(ps, rs);
	}


	/**
	 * Parameter order follows countCheckedSQL: window start, window end, then group key.
	 */
	protected PreparedStatement prepareUpdateCheckCountSQL(String key,
			String from, String to, Connection conn) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(countCheckedSQL);
		ps.setString(1, from);
		ps.setString(2, to);
		ps.setString(3, key);
		return ps;
	}


	protected void updatelevelcount(String key, String from, String to,
			Map<String, Object> retur, Map<String, Object> severityCount,
			Connection conn, String add) throws SQLException {
		PreparedStatement ps = prepareUpdateLevelCountSQL(key, from, to, conn, add);
		ResultSet rs = ps.executeQuery();
		rs.next();
		// Same accumulation as the checked count, but for the severity level in add. For example,
		// descendants with 2 warnings plus 1 of this group's own give severityCount WARNING=3, and
		// retur grows by 3.
		int ret = rs.getInt(1);
		if (severityCount.containsKey(add))
		    ret += (Integer)severityCount.get(add);
		severityCount.put(add, ret);
		if (retur.containsKey(add))
		    ret += (Integer)retur.get(add);
		retur.put(add, ret);
		ConnectionFactory.cleanUp(ps, rs);
	}


	/**
	 * Binds start, end, group key and severity level in the order the placeholders appear in
	 * countSQL.
	 */
	protected PreparedStatement prepareUpdateLevelCountSQL(String key,
			String from, String to, Connection conn, String add)
			throws SQLException {
		PreparedStatement ps = conn.prepareStatement(countSQL);
		ps.setString(1, from);
		ps.setString(2, to);
		ps.setString(3, key);
		ps.setString(4, add);
		return ps;
	}


	private void createClassProperties(Element cl) {
        // GROUP is the hidden tree-table key, and PARENT is marked as the parent reference.
        // Together they let each object's GROUP and PARENT values link rows into the hierarchy.
        // DESCRIPTION is the visible tree column.
        Element groupProperty = cl.addElement("property");
        groupProperty.addAttribute("name", "GROUP");
        groupProperty.addAttribute("datatype", "STRING");
        groupProperty.addAttribute("viewhidden", "true");
        groupProperty.addAttribute("treetablekey", "true");

        Element descriptionProperty = cl.addElement("property");
        descriptionProperty.addAttribute("name", "DESCRIPTION");
        descriptionProperty.addAttribute("datatype", "STRING");
        descriptionProperty.addAttribute("viewwidth", "250");
        descriptionProperty.addAttribute("viewlabel", "Group");
        descriptionProperty.addAttribute("viewtype", "label");
        descriptionProperty.addAttribute("treetablecolumn", "true");
        
        Element statusProperty = cl.addElement("property");
        statusProperty.addAttribute("name", "STATUS");
        statusProperty.addAttribute("datatype", "STRING");
        statusProperty.addAttribute("viewlabel", "Status");
        statusProperty.addAttribute("viewtype", "label");
        
        Element property = cl.addElement("property");
        property.addAttribute("name", "SUMMARY");
        property.addAttribute("datatype", "STRING");
        property.addAttribute("viewlabel", "Summary");
        property.addAttribute("viewwidth", "300");
        property.addAttribute("viewtype", "label");
        
        property = cl.addElement("property");
        property.addAttribute("name", "PARENT");
        property.addAttribute("datatype", "STRING");
        property.addAttribute("viewlabel", "PARENT");
        property.addAttribute("viewhidden", "true");
        property.addAttribute("treetableparent", "true");
        
        property = cl.addElement("property");
        // Hidden column carrying the subtree's quoted key list built in addChildren.
        property.addAttribute("name", "GRP_AND_CHILDREN");
        property.addAttribute("datatype", "STRING");
        property.addAttribute("viewlabel", "GRP_AND_CHILDREN");
        property.addAttribute("viewtype", "label");
        property.addAttribute("viewhidden", "true");
        
        Element elem = cl.addElement("property");
        elem.addAttribute("name", "FROM_DATE");
        elem.addAttribute("datatype", "DATE");
        elem.addAttribute("viewhidden", "true");
        
        elem = cl.addElement("property");
        elem.addAttribute("name", "TO_DATE");
        elem.addAttribute("datatype", "DATE");
        elem.addAttribute("viewhidden", "true");
        
        elem = cl.addElement("property");
        elem.addAttribute("name", "ROW_ICON");
        elem.addAttribute("datatype", "ICON");
        elem.addAttribute("viewhidden", "true");
    }
    
    private boolean isScreenJsfEnabled(Connection conn) throws SQLException {
    	if (jsfScreenIndicator == null) {
    		// The screen id from the configuration's root screen element is the url used to look
    		// up the business function.
    		String screenId = getConfiguration().selectSingleNode("/screen/@id").getText();
	    	this.jsfScreenIndicator = getBusinessFunctionJsfScreenIndicator(screenId, conn);
    	}
    	return "Y".equals(jsfScreenIndicator);
    }
    
    private String getBusinessFunctionJsfScreenIndicator(String url, Connection conn) throws SQLException {
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    
    	try {
    	            		
    		String sql = "select jsf_screen_ind from tv_business_function where url = ?";
    		ps = conn.prepareStatement(sql);
    		ps.setString(1, url);
    		rs = ps.executeQuery();
    		
	        // Yields "Y" only when a matching row exists and its first row's jsf_screen_ind is
	        // exactly "Y"; a missing row, null or any other value gives "N".
	        if (!rs.next()) {
	            return "N";
	        } else {
	            return "Y".equals(rs.getString("jsf_screen_ind")) ? "Y" : "N";	
	            			
	        }
    	} finally {
    		ConnectionFactory.cleanUp(ps, rs);  		
    	}
    }
}
