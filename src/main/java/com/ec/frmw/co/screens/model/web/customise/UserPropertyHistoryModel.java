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

import java.io.IOException;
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
 * The model for the user and role property history
 */
public class UserPropertyHistoryModel extends AbstractWebModel implements DocumentModel {

  /**
   * Logger for this class
   */
  private static final Logger log = Logger.getLogger(UserPropertyHistoryModel.class);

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
   * The user default id string
   */
  private static final String USER_DEFAULT_ID = "EC_Default";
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
   * Generic util model
   */
  private GenericUtilModel genericUtilModel;

  /**
   * A map containing all of the user property overrides
   */
  private TreeMap userPropOverrides;

  /**
   * A map containing all of the role property overrides
   */
  private TreeMap rolePropOverrides;

  /**
   * A map containing all of the user property overrides presentables
   */
  private TreeMap userPropOverridesPresentation;

  /**
   * A map containing all of the role property overrides presentables
   */
  private TreeMap rolePropOverridesPresentation;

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
  private SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS+00.00");

  /**
   * The setting for this renderer: true - role overrides only, false - user overrides only, null - all overrides
   */
  private Boolean isRole;

  /**
   * Initialise the model
   * @param viewEvent the view event
   * @throws WebModelInitException if a problem occurs getting the model
   */
  public void init(ViewEvent viewEvent) throws WebModelInitException {
    // Base initialisation runs before the arguments are read from getConfiguration().
    super.init(viewEvent);
    this.viewEvent = viewEvent;

    try {
      genericUtilModel = new GenericUtilModel();
      getArguments(viewEvent);

      // Without a KEY argument the property, maps and dataType stay null; only the insert renderer
      // branch of buildXml does without them.
      if (key == null) {
        return;
      }

      getPropertyAttributes();
    }
    catch (RemoteException | EJBException | NamingException | CreateException | FinderException e) {
      log.error("Error with customise values", e);
      throw new WebModelInitException("Error with customise values");
    }
  }

  /**
   * @see DocumentModel#toDocument()
   * @return the document
   * @throws ViewEventException if a problem occurs
   */
  public Document toDocument() throws ViewEventException {

    XMLFormatHelper result = new XMLFormatHelper();
    try {
      if (log.isDebugEnabled()) {
        log.debug("Getting values for property with key " + key);
      }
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
    catch (IOException | TransformerException e) {
      log.error("Error with customise values", e);
      throw new ViewEventException("Error with customise values");
    }
    return result.getDocument();
  }

  /**
   * Output the document as xml
   * @return the xml output
   * @throws ViewEventException if a problem occurs
   */
  public String toXml() throws ViewEventException {
    return toDocument().asXML();
  }

  /**
   * Build the xml document
   * @return The XML document
   * @throws RemoteException if a problem occurs building the doc
   */
  public Document buildXml() throws RemoteException {
    log.debug("About to build xml doc...");

    // Create the date format
    myDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS+00.00");

    // create the data element
    Element data = DocumentHelper.createElement("data");
    // The class element declares the columns. Its property names must match the names each row
    // writes in createObjectElement.
    Element classElement = DocumentHelper.createElement("class");
    classElement.addAttribute("name", "VALUES");
    data.add(classElement);

    // The usertype
    classElement.add(createClassPropertyElement("USERTYPE", "STRING", "Type"));

    // the usertype id
    classElement.add(createClassPropertyElement("USERTYPE_ID", "STRING", "Type Id"));

    // the user/role id
    classElement.add(createClassPropertyElement("ID", "STRING", "Id"));

    // The value
    classElement.add(createClassPropertyElement("VALUE", "STRING", "Value"));

    // The value Presentation
    classElement.add(createClassPropertyElement("VALUE_PRES", "STRING", "Value"));

    // the property key
    classElement.add(createClassPropertyElement("KEY", "STRING", "Property"));

    Object value;
    Object presValue;

    // if you are just returning the insert renderer then just return a blank row
    if (!isInsertRenderer) {

      // The default value appears only as the USER row under USER_DEFAULT_ID. Role-only output
      // never uses it.
      value = property.getDefaultValue();
      presValue = property.getDefaultValuePresentation();
      // With isRole null, rows are the default user row, then user overrides, then role overrides.
      // TRUE gives role overrides only, with no default row. FALSE gives the default row plus user
      // overrides.
      if (isRole != null) {

        if (isRole) {
          // return the role overrides
          createUserRoleOverrides("ROLE", data);
        }
        else if (!isRole) {
          // return the user overrides
          data.add(createObjectElement("USER", USER_DEFAULT_ID, value, presValue));
          createUserRoleOverrides("USER", data);
        }
      }
      else {
        // get all of the overrides for the default user and add them. Return
        // the role overrides for the user also.
        data.add(createObjectElement("USER", USER_DEFAULT_ID, value, presValue));
        createUserRoleOverrides("USER", data);
        createUserRoleOverrides("ROLE", data);
      }
    }
    else {
      // build the Insert renderer
      data.add(createObjectElement(null, null, null, null));
    }

    Document d = DocumentHelper.createDocument(data);

    if (log.isDebugEnabled()) {
      // The whole built document is logged at debug level, before any merge or sort.
      log.debug("BuildXML hav returned\n " + d.asXML());
    }
    return d;
  }

  /**
   * Add all of the overides for either user or role
   * @param type the type - user or role
   * @param data the data element to add the override to
   */
  private void createUserRoleOverrides(String type, Element data) {
    Iterator it = null;
    TreeMap map = null;
    TreeMap presMap = null;
    Object value = null;
    Object presValue = null;
    // The comparison is case-sensitive, and any type other than "USER" reads the role maps.
    if ("USER".equals(type)) {
      map = userPropOverrides;
      presMap = userPropOverridesPresentation;
    }
    else {
      map = rolePropOverrides;
      presMap = rolePropOverridesPresentation;
    }
    // Get the iterator and add each override entry in turn.
    it = map.keySet().iterator();
    // TreeMap keys come back in ascending order. Each key is the user or role id and must be a
    // String.
    while (it.hasNext()) {
      Object idKey = it.next();
      value = map.get(idKey);
      // A key missing from the presentation map yields a null presentation value.
      presValue = presMap.get(idKey);
      data.add(createObjectElement(type, (String) idKey, value, presValue));
    }
  }

  /**
   * Create the xml document attribuite for the class
   * @param name the child name
   * @param datatype the type of data
   * @param viewlabel the label
   * @return the element
   */
  public Element createClassPropertyElement(String name, String datatype, String viewlabel) {
    Element property = DocumentHelper.createElement("property");
    property.addAttribute("name", name);
    property.addAttribute("datatype", datatype);
    property.addAttribute("viewlabel", viewlabel);
    return property;
  }

  /**
   * Create the xml document attribuite for the property
   * @param name the child name
   * @param datavalue the actual value of the child
   * @return the element
   */
  public Element createObjectPropertyElement(String name, String datavalue) {
    Element property = DocumentHelper.createElement("property");
    property.addAttribute("name", name);
    property.addAttribute("datavalue", datavalue);
    property.addAttribute("status", status);
    return property;
  }

  /**
   * Create the xml document attribute for the elements id
   * @param id the id of the object
   * @return the element
   */
  public Element createObjectIdElement(String id) {
    Element idElement = DocumentHelper.createElement("id");
    idElement.setText(id);
    return idElement;
  }

  /**
   * Create the xml document attribute for the entire object
   * @param userType the user type
   * @param id the id of the object
   * @param datavalue the true value
   * @param presentationValue the presentation value
   * @return object element
   */
  public Element createObjectElement(String userType, String id, Object datavalue, Object presentationValue) {
    log.debug("about yo create an object element for the following values\n userType" + userType + " id " + id + " datavalue " + datavalue);

    String value = "";
    String presValue = "";
    // This holds two dependency entries separated by "$", tying the row's USERTYPE and USERTYPE_ID
    // columns to RetrieveArg values. It is attached to the ID property of every row, including the
    // insert row.
    String idPopupDependency = "RetrieveArg.TYPE=Screen.this.currentRow.USERTYPE" + "$RetrieveArg.TYPE_ID=Screen.this.currentRow.USERTYPE_ID";

    // Values stay empty when datavalue is null or when dataType is not string, number or date. The
    // insert row passes null, so dataType is not read for it.
    if (datavalue != null) {
      if ((datavalue != null) && ("string".equals(dataType.toLowerCase()))) {
        value = (String) datavalue;
        presValue = (String) presentationValue;
      }
      else if ((datavalue != null) && ("number".equals(dataType.toLowerCase()))) {
        value = datavalue.toString();
        presValue = presentationValue.toString();
      }
      else if ((datavalue != null) && ("date".equals(dataType.toLowerCase()))) {
        value = myDateFormat.format((Date) datavalue);
        presValue = myDateFormat.format((Date) presentationValue);
      }
    }

    Element objectElement = DocumentHelper.createElement("object");
    objectElement.addAttribute("name", "VALUES");
    objectElement.addAttribute("status", status);

    // Example: key "p" with id "EC_Default" gives "p:idsep:EC_Default". The insert row has no id
    // and gets just "p:idsep:".
    String objectId = key + ":idsep:";

    Element e = null;
    // Add the properties
    if (id != null) {
      objectElement.add(createObjectPropertyElement("USERTYPE", userType));
      // The type id column is derived from the type, so "ROLE" gives "ROLE_ID" and "USER" gives
      // "USER_ID".
      objectElement.add(createObjectPropertyElement("USERTYPE_ID", userType + "_ID"));
      e = createObjectPropertyElement("ID", id);
      objectId = objectId + id;
    }
    else {
      log.debug("About to create insert row with empty values...");
      // There is no id and this is for the insert renderer - if isRole is
      // true then default to ROLE, if isRole is false then default to USER,
      // otherwise add empty fields
      if (isRole != null) {
        // The blank insert row is prefilled with the type that isRole restricts the view to. When
        // isRole is null, both columns are left empty.
        if (isRole) {
          objectElement.add(createObjectPropertyElement("USERTYPE", "ROLE"));
          objectElement.add(createObjectPropertyElement("USERTYPE_ID", "ROLE_ID"));

        }
        else {
          objectElement.add(createObjectPropertyElement("USERTYPE", "USER"));
          objectElement.add(createObjectPropertyElement("USERTYPE_ID", "USER_ID"));
        }
      }
      else {
        objectElement.add(createObjectPropertyElement("USERTYPE", ""));
        objectElement.add(createObjectPropertyElement("USERTYPE_ID", ""));
      }
      e = createObjectPropertyElement("ID", "");
    }

    // Both branches above assign e, so the ID property always carries the popup dependency.
    e.addAttribute("PopupDependency", idPopupDependency);
    objectElement.add(e);
    objectElement.add(createObjectPropertyElement("VALUE", value));
    objectElement.add(createObjectPropertyElement("VALUE_PRES", presValue));
    objectElement.add(createObjectPropertyElement("KEY", key));
    objectElement.add(createObjectIdElement(objectId));

    return objectElement;
  }

  /**
   * Get the arguments from the view event
   * @param viewEvent the view event
   * @throws RemoteException if a problem occurs
   * @throws EJBException if a problem occurs
   * @throws NamingException if a problem occurs
   * @throws CreateException if a problem occurs
   */
  private void getArguments(ViewEvent viewEvent) throws RemoteException, EJBException, NamingException, CreateException {

    // get the view.
    view = CustomiseMgr.getCustomiseView();
    Iterator i = getConfiguration().elementIterator("arg");
    String emptyArg = null;

    while (i.hasNext()) {

      Element param = (Element) i.next();
      if ("KEY".equalsIgnoreCase(param.attributeValue("name"))) {
        key = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
      }
      else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))) {
        xslt = param;
        xmlMergeURL = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
      }
      else if ("transform".equalsIgnoreCase(param.attributeValue("name"))) {
        sortXslt = param;
      }
      else if ("empty".equalsIgnoreCase(param.attributeValue("name"))) {
        emptyArg = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
        // Any value other than "true" (ignoring case) sets false, so a later "empty" arg can reset
        // an earlier one.
        isInsertRenderer = "true".equalsIgnoreCase(emptyArg);
      }
      else if ("isRole".equalsIgnoreCase(param.attributeValue("name"))) {
        // isRole stays null only when no isRole arg is present. Any value other than "true" gives
        // FALSE, never null.
        isRole = "true".equalsIgnoreCase((String) xmlResolveArgs.resolveArgumentValue(param, viewEvent));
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
   * Retrieves all the attributes of the property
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

    // and the user value/value map

    userPropOverrides = property.getUserValueMap();
    // and the role value/value map

    rolePropOverrides = property.getRoleValueMap();
    // and the user value/value map presentation

    userPropOverridesPresentation = property.getUserValueMapPresentation();
    // and the role value/value map presentation

    rolePropOverridesPresentation = property.getRoleValueMapPresentation();
    // ... and data types

    dataType = property.getDatatype();
  }

  /**
   * Return the customise property
   * @return the property
   */
  public CustomiseProperty getProperty() {
    return property;
  }

  /**
   * Set the customise property
   * @param property the property
   */
  public void setProperty(CustomiseProperty property) {
    this.property = property;
  }

  /**
   * True if the insert renderer
   * @return true if the insert renderer
   */
  public boolean isInsertRenderer() {
    return isInsertRenderer;
  }

  /**
   * Set true if the insert renderer
   * @param isInsertRenderer set if insert renderer
   */
  public void setInsertRenderer(boolean isInsertRenderer) {
    // This only switches which rows buildXml emits. status keeps the value getArguments set, so it
    // is not changed to "create".
    this.isInsertRenderer = isInsertRenderer;
  }

  /**
   * Get the user default id
   * @return the default id
   */
  public static String getUserDefaultId() {
    return USER_DEFAULT_ID;
  }
}
