package com.ec.frmw.co.screens.model.web.customise;

import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.rmi.RemoteException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The model for the symstem chooser
 */
public class SystemPropertyHistoryModel extends AbstractWebModel implements DocumentModel {

  /**
   * Logger for this class
   */
  private static final Logger log = Logger.getLogger(SystemPropertyHistoryModel.class);

  /**
   * The view event
   */
  private ViewEvent viewEvent;

  /**
   * An XML resolve args object
   */
  private XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();

  /**
   * Customise view - this is always used to allow for the field names to change
   */
  private CustomiseView view;
  /**
   * The customise property
   */
  private CustomiseProperty property;
  /**
   * The document
   */
  private Document doc;
  /**
   * The key for the property
   */
  private String key;
  /**
   * The xml merge url
   */

  private String xmlMergeURL;
  /**
   * The xslt used to do the xmlmerge
   */
  private Element xslt;
  /**
   * The xslt used to sort
   */
  private Element sortXslt;

  /**
   * True if renderer being called from insert to get a blank row returned
   */
  private boolean isInsertRenderer;

  /**
   * Only the date letters are pattern fields; the trailing "+00.00" is copied as literal text
   * whatever the formatter's time zone is. For example, new Date(0) on a JVM whose default zone is
   * UTC formats as "1970-01-01T00:00:00.000+00.00".
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS+00.00";

  /**
   * Generic util model
   */
  private GenericUtilModel genericUtilModel;

  /**
   * A map containing all of the system property overrides
   */
  private TreeMap systemPropOverrides;

  /**
   * A map containing all of the system property overrides presentables
   */
  private TreeMap systemPropOverridesPresentation;

  /**
   * The data type for this property
   */
  private String dataType;

  /**
   * The state of this model
   */
  private String status = "unchanged";

  /**
   * The date formatter
   */
  private SimpleDateFormat myDateFormat;

  /**
   * Set up the model
   * @param viewEvent the viewevent.
   * @throws WebModelInitException if a problem occurs initialising the model
   */
  public void init(ViewEvent viewEvent) throws WebModelInitException {

    try {
      log.debug("Initializing SystemPropertyHistoryModel");
      this.viewEvent = viewEvent;
  
      genericUtilModel = new GenericUtilModel();
      getArguments(viewEvent);
  
      // Without a KEY argument no property is looked up, so property, both override maps and
      // dataType stay null; only the insert renderer branch of buildXml does without them.
      if (key == null) {
        return;
      }
      // This must follow getArguments, which is where key is set.
      getPropertyAttributes();
    }
    catch (FinderException | RemoteException | EJBException | NamingException | CreateException e) {
      log.error("Error with customise values", e);
      // The cause is only logged here; it is not chained into the thrown exception.
      throw new WebModelInitException("Error with customise values");  
    }
  }

  /**
   * @see DocumentModel#toDocument()
   * @return the document
   * @throws ViewEventException if a problem occurs getting the document
   */
  public Document toDocument() throws ViewEventException {

    XMLFormatHelper result = new XMLFormatHelper();
    try {
      if (log.isDebugEnabled()) {
        log.debug("Getting values for property with key " + key);
      }
      // The document is rebuilt on every call, which also recreates myDateFormat before any row is
      // formatted.
      doc = buildXml();
      result.setDocument(doc);

      // Check whether you want to perform an xmlMerge
      if (xmlMergeURL != null) {
        // The merge runs before the sort, so the sort transformation works on the merged document.
        genericUtilModel.performeXmlMerge(result, xmlMergeURL, xslt, viewEvent);
      }
      // Check whether you want to perform a sort
      if (sortXslt != null) {
        genericUtilModel.doTransformation(result, sortXslt, viewEvent);
      }

    }
    catch (TransformerException | RemoteException e) {
      log.error("Error with customise values", e);
      throw new ViewEventException("Error with customise values");
    }
    // The document is read back from result, so callers receive the output of the optional merge
    // and sort.
    return result.getDocument();
  }

  /**
   * Output the document as xml
   * @return the xml
   * @throws ViewEventException if a problem occurs outputing the Xml
   */
  public String toXml() throws ViewEventException {
    // Each call builds a new document; nothing is cached between calls.
    return toDocument().asXML();
  }

  /**
   * Build the xml document
   * @return the xml document
   * @throws RemoteException if a problem occurs building the xml
   */
  private Document buildXml() throws RemoteException {
    // Create the date format
    myDateFormat = new SimpleDateFormat(DATE_FORMAT);

    // create the data element
    Element data = DocumentHelper.createElement("data");
    // The class element declares the columns. Its property names must match the names each row
    // writes in createObjectElement: DAYTIME, VALUE, VALUE_PRES and KEY.
    Element classElement = DocumentHelper.createElement("class");
    classElement.addAttribute("name", "VALUES");
    data.add(classElement);

    // The daytime property
    classElement.add(createClassProperyElement("DAYTIME", "DATE", "Daytime"));

    // The value
    classElement.add(createClassProperyElement("VALUE", "STRING", "Value"));
    // The value
    classElement.add(createClassProperyElement("VALUE_PRES", "STRING", "Value"));

    // the property key
    classElement.add(createClassProperyElement("KEY", "STRING", "Property"));

    Object value;
    Object presValue;
    Date dayTime;

    // if you are just returning the insert renderer then just return a blank row
    if (!isInsertRenderer) {

      // Get the iterator and add each override entry in turn.

      Iterator it = systemPropOverrides.keySet().iterator();

      if (log.isDebugEnabled()) {
        log.debug("About to traverse valueMap...");
      }

      // add the system property
      dayTime = new Date(0);
      // The default value is always the first row, dated epoch 0. SystemPropertySelectModel treats
      // a daytime equal to new Date(0) as the system value.
      value = property.getDefaultValue();
      presValue = property.getDefaultValuePresentation();
      data.add(createObjectElement(dayTime, value, presValue, dataType));

      Object dayTimeKey;

      // Add all of the overrides
      while (it.hasNext()) {
        // TreeMap keys come back in ascending order, so overrides follow the default row, earliest
        // daytime first.
        dayTimeKey = it.next();
        value = systemPropOverrides.get(dayTimeKey);
        // The presentation map is looked up with the same key; a key missing there yields a null
        // presentation value.
        presValue = systemPropOverridesPresentation.get(dayTimeKey);
        // The override map keys must be java.sql.Date, otherwise this cast throws
        // ClassCastException.
        dayTime = (Date) dayTimeKey;
        data.add(createObjectElement(dayTime, value, presValue, dataType));
      }
    }
    else {
      // build the Insert renderer
      data.add(createObjectElement(null, null, null, dataType));
    }

    return DocumentHelper.createDocument(data);
  }

  /**
   * Create a property element for the xml document
   * @param name the name of the property
   * @param datatype the data type of the property
   * @param viewlabel the label of the property
   * @return the element
   */
  private Element createClassProperyElement(String name, String datatype, String viewlabel) {
    Element property = DocumentHelper.createElement("property");
    property.addAttribute("name", name);
    property.addAttribute("datatype", datatype);
    property.addAttribute("viewlabel", viewlabel);
    return property;
  }

  /**
   * Create an object property element
   * @param name the name of the property
   * @param datavalue the value of the property
   * @return the element
   */
  private Element createObjectPropertyElement(String name, String datavalue) {
    log.debug("createObjectPropertyElement with param name[" + name + "] and datavalue[" + datavalue + "]");
    Element property = DocumentHelper.createElement("property");
    property.addAttribute("name", name);
    property.addAttribute("datavalue", datavalue);
    property.addAttribute("status", status);
    return property;
  }

  /**
   * Create an object id element
   * @param id the id
   * @return the element
   */
  private Element createObjectIdElement(String id) {
    Element idElement = DocumentHelper.createElement("id");
    idElement.setText(id);
    return idElement;
  }

  /**
   * Create an object (row) element
   * @param dayTime the day/time for the override
   * @param datavalue the value of the override
   * @param presentationValue the presentable value of the override
   * @param dataType the property data type
   * @return the element
   */
  private Element createObjectElement(Date dayTime, Object datavalue, Object presentationValue, String dataType) {

    // VALUE and VALUE_PRES stay empty when datavalue is null or when dataType is not string,
    // number or date (ignoring case). When datavalue is non-null, dataType must be non-null.
    String value = "";
    String presValue = "";
    if (datavalue != null) {
      // Format the values in accordance with the dataType
      if ((datavalue != null) && ("string".equals(dataType.toLowerCase()))) {
        value = (String) datavalue;
        // The presentation value is cast the same way as the data value, so both must share the
        // property's type.
        presValue = (String) presentationValue;
      }
      else if ((datavalue != null) && ("number".equals(dataType.toLowerCase()))) {
        value = datavalue.toString();
        presValue = presentationValue.toString();
      }
      else if ((datavalue != null) && ("date".equals(dataType.toLowerCase()))) {
        // Date values use the same pattern as DAYTIME and must be java.sql.Date instances.
        value = myDateFormat.format((Date) datavalue);
        presValue = myDateFormat.format((Date) presentationValue);
      }
    }

    // create the object element
    Element objectElement = DocumentHelper.createElement("object");
    objectElement.addAttribute("name", "VALUES");
    // status is "unchanged", or "create" for the insert renderer, and is stamped on the row and on
    // each of its properties.
    objectElement.addAttribute("status", status);

    // Example: key "a.b" dated Date(0) on a UTC JVM gives
    // "a.b:idsep:1970-01-01T00:00:00.000+00.00". The blank insert row has no daytime and gets just
    // "a.b:idsep:".
    String id = key + ":idsep:";

    if (dayTime != null) {
      objectElement.add(createObjectPropertyElement("DAYTIME", myDateFormat.format(dayTime)));
      id = id + myDateFormat.format(dayTime);
    }
    else {
      objectElement.add(createObjectPropertyElement("DAYTIME", ""));
    }

    objectElement.add(createObjectPropertyElement("VALUE", value));
    objectElement.add(createObjectPropertyElement("VALUE_PRES", presValue));
    objectElement.add(createObjectPropertyElement("KEY", key));
    objectElement.add(createObjectIdElement(id));

    return objectElement;
  }

  /**
   * Get the generic arguments for the model
   * @param viewEvent the view event
   * @throws RemoteException if a problem occurs
   * @throws EJBException if a problem occurs
   * @throws NamingException if a problem occurs
   * @throws CreateException if a problem occurs
   */
  private void getArguments(ViewEvent viewEvent) throws RemoteException, EJBException, NamingException, CreateException {

    // get the view.
    view = CustomiseMgr.getCustomiseView();
    // Args are matched by name, ignoring case. A repeated name overwrites the earlier value, and
    // unknown names are ignored.
    Iterator i = getConfiguration().elementIterator("arg");
    String emptyArg  = null;

    while (i.hasNext()) {

      Element param = (Element) i.next();
      if ("KEY".equalsIgnoreCase(param.attributeValue("name"))) {
        key = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
      }
      else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))) {
        // The whole arg element is kept alongside its resolved URL, because the merge call takes
        // both.
        xslt = param;
        xmlMergeURL = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
      }
      else if ("transform".equalsIgnoreCase(param.attributeValue("name"))) {
        // For sorting, only the arg element is kept; its value is not resolved here.
        sortXslt = param;
      }
      else if ("empty".equalsIgnoreCase(param.attributeValue("name"))) {
        emptyArg = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
        // Any value other than "true" (ignoring case), including null, sets false, so a later
        // "empty" arg can reset an earlier one.
        isInsertRenderer = "true".equalsIgnoreCase(emptyArg);
      }
    }

    if (isInsertRenderer) {
      // This is applied after the loop, so the order of the args does not matter. It changes the
      // status written on every row.
      status = "create";
    }
    log.debug("Found: key - " + key + " xmlMergeURL - " + xmlMergeURL + " empty - " + emptyArg);
  }

  /**
   * Get all of the attributes for the property
   * @throws FinderException if a problem occurs
   * @throws RemoteException if a problem occurs
   * @throws EJBException if a problem occurs
   * @throws NamingException if a problem occurs
   * @throws CreateException if a problem occurs
   */
  public void getPropertyAttributes() throws FinderException, RemoteException, EJBException, NamingException, CreateException {
    // get the current view
    view = CustomiseMgr.getCustomiseView();

    // retrieve property
    property = view.getProperty(key);
    // and the system value/value map
    systemPropOverrides = property.getSystemValueMap();
    // and the system value/value map presents
    systemPropOverridesPresentation = property.getSystemValueMapPresentation();
    // ... and data type
    dataType = property.getDatatype();

  }
}
