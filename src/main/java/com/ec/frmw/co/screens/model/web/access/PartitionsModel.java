package com.ec.frmw.co.screens.model.web.access;

import com.ec.eccommon.genericmodel.model.web.GenericDaoModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PartitionsModel extends GenericDaoModel {
    private final static Logger log = Logger.getLogger(PartitionsModel.class);
    /**
     * Customisation property path; its value "Y", together with operator IN, makes the Read Only
     * column visible.
     */
    private static final String PROP_READ_ONLY_CHECKBOX = "/com/ec/frmw/co/screens/maintain_access_partitions/read_only_checkbox";
    /**
     * Renderer name from the request; "InsertRenderer" switches splitPartition to emitting a
     * single blank row and also lifts the OBJECT_ID attribute-name check.
     */
    private String renderer = null;
	/**
	 * Class name put into the object popup URL by string concatenation, so a missing parameter
	 * yields the text "null" in the URL.
	 */
	private String navClass = null;
    
    @Override
    public void init(ViewEvent viewEvent) throws WebModelInitException {
    	super.init(viewEvent);
    	 renderer = viewEvent.getParameter("RetrieveArgs.renderer");
     	navClass = viewEvent.getParameter("RetrieveArgs.classNameNav.CLASS_NAME");
    }
    
    @Override
    public Document toDocument() throws ViewEventException {
    	
    	Document output = super.toDocument();
    	
    	// The superclass output is only read; the returned document is built fresh.
    	return splitPartition(output);
    }
    
    /**
     * In the common scenario the Get will return one object, the Partition.  However the
     * partition itself may contain many comma separated objects, which we want to display as
     * separate rows in the grid.  So we take the single partition and breakup the comma
     * separated object_ids and create one object for each.  The structure is formed like so:
     * 
     * class
     * 	property
     * object(s)
     * 	id
     * 	property(s)
     */
    private Document splitPartition(Document output) throws ViewEventException {
    	Element data = DocumentHelper.createElement("data");
    	
    	String className = null;
    	String value = null;
    	String attributeName = null;
    	String id = null;
    	String uniqueId = null;
        String readOnly = null;
        String operator = null;
    	String datalastupdateddate = null;
    	String datarecordstatus = null;
    	String datacreateddate = null;
    	String datacreatedby = null;
    	String datalastupdatedby = null;
    	String datarevno = null;
    	String datarevtext = null;
    	boolean objects = false;
    	
    	// Only the first /data/object is read; any further objects in the output are not looked
    	// at.
    	Element object = (Element)output.selectSingleNode("/data/object");
    	if (object != null) {
			objects = true;
    		// Each lookup here expects the property to exist; a missing one ends in a
    		// NullPointerException on getText.
    		className = object.selectSingleNode("property[@name='CLASS_NAME']/@datavalue").getText();
    		
    		value = object.selectSingleNode("property[@name='ATTRIBUTE_TEXT']/@datavalue").getText();
    		attributeName = object.selectSingleNode("property[@name='ATTRIBUTE_NAME']/@datavalue").getText();
    		id = object.selectSingleNode("property[@name='T_BASIS_ACCESS_ID']/@datavalue").getText();
    		
    		// uniqueId, the partition's own id text, becomes the PARTITION_ID of every split row.
    		uniqueId = object.selectSingleNode("id").getText();
            readOnly = object.selectSingleNode("property[@name='READ_ONLY']/@datavalue").getText();
            operator = object.selectSingleNode("property[@name='OPERATOR']/@datavalue").getText();

    		datalastupdateddate = object.attributeValue("datalastupdateddate");
    		datarecordstatus = object.attributeValue("datarecordstatus");
    		datacreateddate = object.attributeValue("datacreateddate");
    		datacreatedby = object.attributeValue("datacreatedby");
    		datalastupdatedby = object.attributeValue("datalastupdatedby");
    		datarevno = object.attributeValue("datarevno");
    		datarevtext = object.attributeValue("datarevtext");
    		
    		// A partition on any attribute other than OBJECT_ID cannot be shown as object rows, so
    		// it is rejected unless the request is an insert.
    		if (!attributeName.equals("OBJECT_ID") && !"InsertRenderer".equals(renderer))
    			throw new ViewEventException("Invalid partition attribute name or more than one object returned");
    		
    		if (log.isDebugEnabled())
    			log.debug("className: " + className + ", attributeName: " + attributeName + ", value: " + value + ", id: " + id + ", uniqueId: " + uniqueId);
    	}
    	
    	//create the class element
    	Element classElement = DocumentHelper.createElement("class");
    	// Column definitions are added even when no object was found, so the grid always receives
    	// its columns.
    	classElement.addAttribute("name", "PARTITION");
    	data.add(classElement);
    	    	
    	//create OBJECT_ID property
    	Element property = DocumentHelper.createElement("property");
    	property.addAttribute("name", "OBJECT_ID");
    	// OBJECT_ID carries the raw id and stays hidden; the visible column is OBJECT_ID_POPUP.
    	property.addAttribute("viewhidden", "true");
    	property.addAttribute("datatype", "STRING");
    	classElement.add(property);
    	
    	//create OBJECT_ID_POPUP
    	property = DocumentHelper.createElement("property");
    	property.addAttribute("name", "OBJECT_ID_POPUP");
    	property.addAttribute("datatype", "STRING");
    	property.addAttribute("viewlabel", "Object Name");
    	property.addAttribute("viewwidth", "150");
    	property.addAttribute("datarequired", "true");
    	// For example, navClass X gives a popup URL ending in ?CLASS_NAME=X; PopupDependency then
    	// copies the chosen OBJECT_ID into the current row's hidden OBJECT_ID.
    	property.addAttribute("PopupURL", "/FrontController/com.ec.frmw.co.screens/object_all_popup?CLASS_NAME=" + navClass);
    	property.addAttribute("PopupReturnColumn", "2");
    	property.addAttribute("PopupWidth", "250");
    	property.addAttribute("PopupHeight", "300");
    	property.addAttribute("PopupDependency", "Screen.this.currentRow.OBJECT_ID=ReturnField.OBJECT_ID");
    	classElement.add(property);
    	
    	//create PARTITION_ID property
    	property = DocumentHelper.createElement("property");
    	property.addAttribute("name", "PARTITION_ID");
    	property.addAttribute("viewhidden", "true");
    	property.addAttribute("datatype", "STRING");
    	classElement.add(property);
    	

        //create READ_ONLY property
        try {
            property = DocumentHelper.createElement("property");
            property.addAttribute("name", "READ_ONLY");
            property.addAttribute("viewlabel", "Read Only");
            property.addAttribute("viewtype", "checkbox");
            // The visibility check reads customisation, and its lookup exceptions are wrapped in
            // ViewEventException below.
            property.addAttribute("viewhidden", isReadOnlyCheckboxVisible(operator) ? "false" : "true");
            property.addAttribute("datatype", "BOOLEAN");
            classElement.add(property);
        } catch (FinderException | NamingException e) {
            throw new ViewEventException("An error occured while creating read only checkbox.", e);
        }
    	
    	//only add objects if we found one
    	if (objects) {
    	    //the user wants to insert a new object so we fake it for the get result
        	if (renderer != null && (renderer == null || renderer.equals("InsertRenderer"))) {
        		Element propertyTag;
        		//add the single object element
            	Element objectElement = DocumentHelper.createElement("object");
            	objectElement.addAttribute("name", "PARTITION");
            	objectElement.addAttribute("status", "unchanged");
            	
            	//Get the last updated date from the database
            	String lastUpdated = getLastUpdatedDate(id);
            	objectElement.addAttribute("datalastupdateddate", lastUpdated);
            	
            	data.add(objectElement);
            	
    	    	Element idElement = DocumentHelper.createElement("id");
    	    	objectElement.add(idElement);
            	
    	    	//create OBJECT_ID property
    	    	propertyTag = DocumentHelper.createElement("property");
    	    	objectElement.add(propertyTag);
    	    	propertyTag.addAttribute("name", "OBJECT_ID");
    	    	propertyTag.addAttribute("datavalue", "");
    	    	propertyTag.addAttribute("status", "unchanged");

    	    	//create OBJECT_ID_POPUP
    	    	propertyTag = DocumentHelper.createElement("property");
    	    	objectElement.add(propertyTag);
    	    	propertyTag.addAttribute("name", "OBJECT_ID_POPUP");
    	    	propertyTag.addAttribute("status", "unchanged");
    	    	propertyTag.addAttribute("datavalue", "");
    	    	
    	    	//create PARTITION_ID property
    	    	propertyTag = DocumentHelper.createElement("property");
    	    	objectElement.add(propertyTag);
    	    	propertyTag.addAttribute("name", "PARTITION_ID");
    	    	propertyTag.addAttribute("status", "unchanged");
    	    	// For example, id 42 gives "42$OBJECT_ID".
    	    	propertyTag.addAttribute("datavalue", id + "$OBJECT_ID");
    	    	
                //create READ_ONLY property
                propertyTag = DocumentHelper.createElement("property");
                objectElement.add(propertyTag);
                propertyTag.addAttribute("name", "READ_ONLY");
                propertyTag.addAttribute("status", "unchanged");
                // A newly inserted row starts as not read-only.
                propertyTag.addAttribute("datavalue", "N");
            }
        	//if the value is empty no need to add objects, otherwise we add them
    		else if (value == null || !value.equals("")) {
                Set<String> readOnlyObjects = getReadOnlyObjects(readOnly);

    			// For example, value "('A','B')" gives tokens "('A'" and "'B')", which the cleanup
    			// below turns into A and B.
    			StringTokenizer token = new StringTokenizer(value, ",");
    			while (token.hasMoreElements()) {
    				String objectId = token.nextToken();
    				//clean up characters
    				objectId = objectId.replace('(', ' ');
    				objectId = objectId.replace(')', ' ');
    				objectId = objectId.replace('\'', ' ');
    				// Replacing with spaces and then trimming removes only the characters at the
    				// edges; a bracket or quote inside an id becomes an inner space.
    				objectId = objectId.trim();
    				
    				//add the object element, create the dom like so:
					/*
						object
						class name
						id
						property
					*/
					Element objectElement = DocumentHelper.createElement("object");
					objectElement.addAttribute("name", "PARTITION");
					objectElement.addAttribute("status", "unchanged");
					data.add(objectElement);
					
					//the id is the object id
					Element idElement = DocumentHelper.createElement("id");
					idElement.setText(objectId);
					objectElement.add(idElement);
					
					//copy the meta attributes of the partition
					objectElement.addAttribute("datalastupdateddate", datalastupdateddate);
					objectElement.addAttribute("datarecordstatus", datarecordstatus);
					objectElement.addAttribute("datacreateddate", datacreateddate);
					objectElement.addAttribute("datacreatedby", datacreatedby);
					objectElement.addAttribute("datalastupdatedby", datalastupdatedby);
					objectElement.addAttribute("datarevno", datarevno);
					objectElement.addAttribute("datarevtext", datarevtext);
    				
		    		Element propertyTag = DocumentHelper.createElement("property");
	    			objectElement.add(propertyTag);
	    			propertyTag.addAttribute("name", "OBJECT_ID");
	    			propertyTag.addAttribute("datavalue", objectId);
	    			propertyTag.addAttribute("status", "unchanged");
	    			
    				//add the name
    				propertyTag = DocumentHelper.createElement("property");
    				objectElement.add(propertyTag);
    				propertyTag.addAttribute("name", "OBJECT_ID_POPUP");
    				propertyTag.addAttribute("status", "unchanged");
    				// Runs one database query per token; the value is null when no name is found.
    				propertyTag.addAttribute("datavalue", getVisibleValue(objectId));

    		    	propertyTag = DocumentHelper.createElement("property");
    		    	objectElement.add(propertyTag);
    		    	propertyTag.addAttribute("name", "PARTITION_ID");
    		    	propertyTag.addAttribute("status", "unchanged");
    		    	// All rows point back to the same partition through uniqueId.
    		    	propertyTag.addAttribute("datavalue", uniqueId);

                    propertyTag = DocumentHelper.createElement("property");
                    objectElement.add(propertyTag);
                    propertyTag.addAttribute("name", "READ_ONLY");
                    propertyTag.addAttribute("status", "unchanged");
                    // Matching is by exact string, so ids in READ_ONLY must equal the cleaned
                    // tokens.
                    propertyTag.addAttribute("datavalue", readOnlyObjects.contains(objectId) ? "Y" : "N");
    			}
            }
    	}

    	Document doc = DocumentHelper.createDocument(data);
    	
		try {
			// The document is formatted only at debug level, and an IOException there aborts the
			// whole request.
			if (log.isDebugEnabled())
				log.debug("Xml after rebuild in model:\n"  + XMLFormatHelper.toXml(doc));
		} catch (IOException e) {
			log.error("Error parsing xml", e);
			throw new ViewEventException("Error parsing xml. see stacktrace ", e);
		}

    	return doc;
    }
    
    /**
     * This is used to retrieve a usable name of the object for the user, or null if none is found.
     */
    private String getVisibleValue(String objectId) throws ViewEventException {
    	// Picks the object's version with the latest start_date before now and asks GetObjName for
    	// its name as of that date; object_id is bound as a parameter.
    	String sql = " select ecdp_objects.GetObjName(object_id, start_date) as NAME \n" +
    					" from objects o                                        \n" +
    					" where start_date = (                                  \n" +
    					"      select max(o2.start_date) AS START_DATE          \n" +
    					"      from objects o2                                  \n" +
    					"      where o2.start_date < sysdate                    \n" +
    					"      and o2.object_id = o.object_id                   \n" +
    					" )                                                     \n" +
    					" and o.object_id = ?                                   \n";
    	String objectName = null;
    	log.debug("getVisibleValue SQL: \n " + sql + "\n\nobject_id = " + objectId);
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
    	try {
    		//execute the SQL
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, objectId);
			rs = pstmt.executeQuery();
			if (rs.next())
				objectName = rs.getString("NAME");
		} catch (SQLException e) {
			throw new ViewEventException("Sql failed: " + sql, e);
		} catch (NamingException e) {
			throw new ViewEventException("Sql failed: " + sql, e);
		} finally {
			// cleanUp runs on success and on failure, releasing whatever was opened.
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
    	return objectName;
    }
    
    private String getLastUpdatedDate(String accessId) {
    	// The date comes back as text in the form year-month-day, a literal T, then
    	// hour:minute:second.
    	String sql = "select to_char(p.last_updated_date, 'YYYY-MM-DD\"T\"HH24:MI:SS') last_updated_date from t_basis_object_partition p where p.t_basis_access_id = ?";
    	String lastDate = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection();
			pstmt = conn.prepareStatement(sql);
			// accessId must be numeric text; a NumberFormatException from BigDecimal is not caught
			// by the handlers below.
			pstmt.setBigDecimal(1, new BigDecimal(accessId));
			rs = pstmt.executeQuery();
			// Only the first row's date is used.
			if (rs.next()) {
				lastDate = rs.getString(1);
			}
		} catch (SQLException e) {
			log.debug("Failed to get last updated date: " + e.getMessage(), e);
			//don't throw, the object is then sent without a last updated date
		} catch (NamingException e) {
			log.debug("Failed to get last updated date: " + e.getMessage(), e);
			//don't throw, the object is then sent without a last updated date
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}
		return lastDate;
    }

    private Set<String> getReadOnlyObjects(String readOnly) {
        // A null or empty READ_ONLY gives an empty set, so every row gets N.
        if (readOnly != null && !readOnly.isEmpty()) {
            Set<String> readOnlyObjects = new HashSet<>();
            // For example, "('A','B')" loses its outer brackets to give "'A','B'", which splits
            // into "'A'" and "'B'" and then into A and B; each item loses exactly one character at
            // each end, so items must be quoted with no padding spaces.
            for (String item : readOnly.substring(1, readOnly.length() - 1).split(",")) {
                readOnlyObjects.add(item.substring(1, item.length() - 1));
            }
            return readOnlyObjects;
        } else {
            return Collections.<String>emptySet();
        }
    }

    private boolean isReadOnlyCheckboxVisible(String operator) throws FinderException, NamingException {
        // Because of short-circuiting, the customisation lookup, and any exception it throws,
        // happens only when operator is IN.
        return "IN".equals(operator)
                && "Y".equals(CustomiseMgr.getCustomiseView().getProperty(PROP_READ_ONLY_CHECKBOX).getValueString());
    }
}
