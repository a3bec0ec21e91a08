package com.ec.frmw.co.screens.model.web.customise;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.view.web.ViewEventException;

import java.rmi.RemoteException;
import java.sql.Date;
import java.text.ParseException;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The model for selecting a version of a system property
 */
public class SystemPropertySelectModel extends PropertySelectModel implements DocumentModel {

  /**
   * Logger for this class
   */
  private static final Logger log = Logger.getLogger(SystemPropertySelectModel.class);

  /**
   * @see DocumentModel#toDocument()
   * @return the document
   * @throws ViewEventException if a problem occurs getting the document
   */
  public Document toDocument() throws ViewEventException {
    // The parent document must contain /data/object; only the first match receives the id.
    Document doc = super.toDocument();
    // The id follows the key:idsep:daytime form used by the history rows' ids.
    addId(doc);

    // Call method that sets the editable fields for a view
    // this allows the view to be set to non-editable if the
    // system value is being edited
    super.setViewEditable(getProtectionOnDefaultValue(), doc);
    return doc;
  }

  /**
   * Gets value to pass as a parameter into setViewEditable. Determines 
   * if the view should be protected or not by calling getter methods to 
   * get the dayTime attribute and compares it to that of the system value. 
   * If the two dayTime values are the same then update should be allowed
   * to update the system value.
   * @return "false" if the dayTime is that of the system value, otherwise "true"
   */
  private String getProtectionOnDefaultValue() {
    // set the method defaule return value to 'true'
    String returnValue = "true";

    // The system property will always have a day time of 0
    if (getDayTime().equals(new Date(0))) {
      // A daytime of epoch 0 marks the default system value, and that row is left editable.
      // getDayTime() must be non-null here.
      returnValue = "false";
    }

    return returnValue;
  }

  /**
   * Add in the id to the select xml
   * @param doc the document
   */
  private void addId(Document doc) {
    Element objectElement = (Element) doc.selectSingleNode("/data/object");
    // Example: full key "a.b" with the epoch-0 daytime gives "a.b:idsep:" followed by that daytime
    // formatted with getMyDateFormat().
    String id = getFullKey() + ":idsep:" + getMyDateFormat().format(getDayTime());
    objectElement.add(createObjectIdElement(id));
  }

  /**
   * Get the arguments for this modelcreate a new date object from a string 
   * passed in. Also sets the daytime of the property that is returned.
   * added this method (overwriting the standard method) in order to be able 
   * to set the daytime of the field depending on the date in the arguments 
   * of the config for the model
   * @param viewEvent the view event
   * @throws WebModelInitException if a problem occurs
   */
  public void getArguments(ViewEvent viewEvent) throws WebModelInitException {
    Iterator i = getConfiguration().elementIterator("arg");

    while (i.hasNext()) {

      Element param = (Element) i.next();
      // TYPE, KEY and DAYTIME are matched ignoring case. Other args are ignored, and a repeated
      // name overwrites the earlier value.
      if ("TYPE".equalsIgnoreCase(param.attributeValue("name"))) {
        // get the type: system/user/role
        setVersionType((String) getXmlResolveArgs().resolveArgumentValue(param, viewEvent));
        log.debug("Found parameter versionType: " + getVersionType());
      }
      else if ("KEY".equalsIgnoreCase(param.attributeValue("name"))) {
        setFullKey((String) getXmlResolveArgs().resolveArgumentValue(param, viewEvent));
        log.debug("Have found fullKey " + getFullKey());
      }
      else if ("DAYTIME".equalsIgnoreCase(param.attributeValue("name"))) {
        setStringDayTime((String) getXmlResolveArgs().resolveArgumentValue(param, viewEvent));
        log.debug("Have found daytime " + getDayTime());
      }
    }

    // A DAYTIME string is parsed only for the system type; for user or role types it stays a
    // string and the day time is not set from it. When a non-empty daytime is given, versionType
    // must be non-null.
    if (!"".equals(getStringDayTime()) && getStringDayTime() != null) {
      if ("system".equals(getVersionType().toLowerCase())) {
        try {
          setDayTime(DateHelper.toDate(getStringDayTime()));
        }
        catch (ParseException e2) {
          log.error("Failed to parse date: " + getStringDayTime(), e2);
          // A daytime that cannot be parsed aborts initialisation, with the parse error chained as
          // the cause.
          throw new WebModelInitException("Problem parsing date", e2);

        }
      }
    }

    // The screen URL is taken from the view ID of the current event.
    setScreenUrl(viewEvent.getViewID());

    try {
      setView(CustomiseMgr.getCustomiseView());
    }
    catch (NamingException e1) {
      log.error("Failed to get customise view", e1);
      throw new WebModelInitException("Problem getting customiseView", e1);
    }

  }

  /**
   * Retrieves all the attributes of the property
   * @throws FinderException if a problem occurs retrieving attributes
   * @throws RemoteException  if a problem occurs retrieving attributes
   * @throws EJBException  if a problem occurs retrieving attributes
   * @throws NamingException  if a problem occurs retrieving attributes
   * @throws CreateException  if a problem occurs retrieving attributes
   */
  public void getPropertyAttributes() throws FinderException, RemoteException, EJBException, NamingException, CreateException {
    // get the current view
    setView(CustomiseMgr.getCustomiseView());

    // retrieve property
    setProperty(getView().getProperty(getFullKey()));
    // and the system value set
    setValueSet(getProperty().getValueSet());

    // retrieve the value
    setDataValue(getProperty().getValue(getDayTime()));

    // and data type
    setDataType(getProperty().getDatatype());
    // Get the value set if available
    if (!("".equals(getValueSet())) && (getValueSet() != null)) {
      // The value set counts as present only when it is non-null and non-empty.
      setHaveValueSet(true);
    }
  }
}
