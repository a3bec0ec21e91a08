package com.ec.frmw.co.screens.model.web.customise;

import com.ec.eccommon.genericmodel.model.web.GenericGroupModelNavigator;
import com.ec.eccommon.genericmodel.model.web.GenericNavigatorModel;
import com.ec.eccommon.genericmodel.model.web.GenericStaticNavigatorModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.customise.model.ejb.PropertyIsNotAUserTypeException;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.rmi.RemoteException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PropertySelectModel extends AbstractWebModel implements DocumentModel{

	private static final Logger log = Logger.getLogger(PropertySelectModel.class);
	private String versionType;
	private String key;
	private String fullKey;
	/**
	 * Semicolon-separated name=value pairs, copied as attributes onto the visible value property
	 * when haveValueSet is true.
	 */
	private String valueSet;
	/**
	 * Passed to navigators as objectIdList or objectId, so it must be a String there; in
	 * self-built documents it is read according to dataType.
	 */
	private Object dataValue;
	/**
	 * Compared case-insensitively with string, number and date; it must be non-null whenever
	 * dataValue is non-null, because toLowerCase is only guarded by the dataValue null check.
	 */
	private String dataType;
	private String role_user_id;
	private String userType;
	private String stringDayTime;
	private Date dayTime;
	/**
	 * When true, a visible VALUE_POPUP column fronts a hidden VALUE column in the generated
	 * layouts.
	 */
	private boolean haveValueSet;
	private String screenUrl;
	private DocumentModel model;
	private XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
	private CustomiseView view;
	private CustomiseProperty property;

	/**
	 * The trailing +00.00 contains no pattern letters, so it is written verbatim after the
	 * milliseconds rather than computed from the zone.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS+00.00";
	private SimpleDateFormat myDateFormat;
	public static final String USER_DEFAULT_ID = "EC_Default";
	
	public void init(ViewEvent viewEvent) throws WebModelInitException {
		super.init(viewEvent);
		// Created before anything else because createObjectElement formats date values with it.
		myDateFormat = new SimpleDateFormat(DATE_FORMAT);
		
		getArguments(viewEvent);

		try {
			// Checked lookup failures are wrapped into WebModelInitException with the key in the
			// message, so init never half-succeeds silently.
			getPropertyAttributes();
		} catch (FinderException | RemoteException | EJBException | NamingException | CreateException  e1) {
			log.error("Problem getting property or attributes for key " + fullKey,e1);
			throw new WebModelInitException("Problem getting property or attributes for key " + fullKey,e1);
		}
		
		try {
			selectModel();
			// The update methods called by selectModel have already set this model's
			// configuration, so the child receives that generated arg element before its own init.
			if (model != null) {
				((AbstractWebModel) model).setConfiguration(getConfiguration());
				((AbstractWebModel) model).init(viewEvent);
			}
		} catch (RemoteException | FinderException | NamingException | PropertyIsNotAUserTypeException e) {
			log.error("Problem selecting or configuring model",e);
			throw new WebModelInitException("Problem selecting or configuring model",e);
		}
	}
	
	private void selectModel() throws RemoteException, FinderException, NamingException,PropertyIsNotAUserTypeException {
		// selects the navigator model the configuration is passed to, or none for a plain field

		if (log.isDebugEnabled())
			log.debug("About to select model for property with key " + fullKey);


		if (!fullKey.startsWith("/com/ec/eccommon/genericmodel/navigator/defaultvalue") || fullKey.endsWith("DATE") ||
				fullKey.endsWith("MONTH") || fullKey.endsWith("YEAR")) {
			log.debug("No special navigator, about to create a normal detail field...");
			model = null;
		} else {
			// Last path segment, e.g. ".../defaultvalue/groupmodel/WELL" gives "WELL".
			key=fullKey.substring(fullKey.lastIndexOf("/")+1);
			// Because fullKey already starts with the long prefix, any match lies past index 0, so
			// > 0 works as a contains test; groupmodel is tested before navmodel.
			if (fullKey.indexOf("/groupmodel/") > 0) {
				if (log.isDebugEnabled())
					log.debug("GroupModelNavigator, about to create a new model GenericGroupModelNavigator");
				model = new GenericGroupModelNavigator();
				updateGroupModelNavConfiguration();
			} else if (fullKey.indexOf("/navmodel/") > 0) {
				if (log.isDebugEnabled())
					log.debug("NavModelNavigator, about to create a new model GenericNavModelNavigator");
				model = new GenericNavigatorModel();				
				updateNavModelNavigator();
			} else {
				if (log.isDebugEnabled())
					log.debug("Class navigator about to create new model GenericStaticNavigatorModel");
				// Any other key under the prefix is treated as a static class navigator whose last
				// segment names the class.
				model = new GenericStaticNavigatorModel();
				updateStaticNavConfiguration();
			}
		}
	}


	private void updateGroupModelNavConfiguration() {
		String target = fullKey.substring(fullKey.lastIndexOf("/")+1,fullKey.length());
		CustomiseProperty group_model_type_property= null;
		String group_model_type_key = null;
		String temp=null;
		String groupType = "operational";
		try {
			// Strips the defaultvalue/groupmodel part to find the sibling property holding the
			// group type, e.g. ".../navigator/defaultvalue/groupmodel/WELL" becomes
			// ".../navigator/WELL"; the pattern has no regex metacharacters.
			group_model_type_key=fullKey.replaceAll("/defaultvalue/groupmodel/", "/");
			log.debug("About to determine the group model type for " + target + " have to resolve property with key " + group_model_type_key);
			group_model_type_property=view.getProperty(group_model_type_key);			

			temp=group_model_type_property.getUserValue(role_user_id).toString();
			if (temp == null || "".equals(temp))
				log.debug("Did not find any group type for group model with target " +target+ " using operational");
			else {
				log.debug("Have found group type " +temp+ " for group model with target " + target);
				groupType = temp;
			}
		} catch (PropertyIsNotAUserTypeException | FinderException | NamingException e) {
			log.error("The property " + group_model_type_key + " is not a user type, it should be",e);
		}
		// The wrapping arg element holds one child arg per setting; it replaces this model's
		// configuration and is later handed to the child navigator.
		Element newModelConfig = DocumentHelper.createElement("arg");		
		newModelConfig.add(createArgument("groupmodel",groupType,"constant"));
		newModelConfig.add(createArgument("targettype","self","constant"));
		newModelConfig.add(createArgument("target",target,"constant"));
		String dateValue=fullKey.substring(fullKey.lastIndexOf("/")+1,fullKey.length());

		// FROMDATE is tested before TODATE, and a segment containing neither defaults to DATE;
		// format is only added when MONTH or YEAR appears anywhere in the segment.
		if (dateValue.contains("FROMDATE")) {
			newModelConfig.add(createArgument("date","FROMDATE","constant"));
		} else if (dateValue.contains("TODATE")) {
			newModelConfig.add(createArgument("date","TODATE","constant"));
		} else {
			newModelConfig.add(createArgument("date","DATE","constant"));
		}
		if (dateValue.contains("MONTH")) {
			newModelConfig.add(createArgument("format","MONTH","constant"));
		} else if (dateValue.contains("YEAR")) {
			newModelConfig.add(createArgument("format","YEAR","constant"));
		}
		// User defaults are shown only for the SYSTEM version type.
		newModelConfig.add(createArgument("showUserDefault","SYSTEM".equals(versionType)?"Y":"N","constant"));
		// An empty or null value becomes an empty objectIdList, so the argument is always present.
		if (!"".equals(dataValue) && dataValue != null)
			newModelConfig.add(createArgument("objectIdList",(String)dataValue,"constant"));
		else
			newModelConfig.add(createArgument("objectIdList","","constant"));
			
		this.setConfiguration(newModelConfig);			
	}

	private void updateNavModelNavigator() throws RemoteException, FinderException, NamingException,PropertyIsNotAUserTypeException {
		String target = fullKey.substring(fullKey.lastIndexOf("/")+1,fullKey.length());
		// lastIndexOf("navmodel")+9 skips "navmodel/", taking everything up to the last slash,
		// e.g. ".../navmodel/wells/WELL" yields navModelKey
		// "/com/ec/eccommon/navigator/model/wells" and target "WELL".
		String navModelKey = "/com/ec/eccommon/navigator/model/" + fullKey.substring(fullKey.lastIndexOf("navmodel")+9,fullKey.lastIndexOf("/"));
		
		if (log.isDebugEnabled()) log.debug("Attributes to nav model, navModelKey: " + navModelKey + ", target: " + target );
		
		Element newModelConfig = DocumentHelper.createElement("arg");
		// This argument is typed customiseProperty rather than constant, so its value is a
		// property key, not a literal.
		newModelConfig.add(createArgument("navmodel",navModelKey,"customiseProperty"));
		newModelConfig.add(createArgument("targettype","self","constant"));
		newModelConfig.add(createArgument("target",target,"constant"));
		newModelConfig.add(createArgument("date", "DATE","constant"));
		
		
		this.setConfiguration(newModelConfig);						
	}

	private void updateStaticNavConfiguration() {
		// The last segment serves both as the popup class name and as the text scanned for date
		// hints.
		String className = fullKey.substring(fullKey.lastIndexOf("/")+1,fullKey.length());
		Element newModelConfig = DocumentHelper.createElement("arg");
		newModelConfig.add(createArgument("popupClasses",className,"constant"));
		String dateValue=fullKey.substring(fullKey.lastIndexOf("/")+1,fullKey.length());
		// Matches the short substrings FROM and TO, with FROM checked first, so any segment
		// containing TO without FROM gets TODATE.
		if (dateValue.contains("FROM")) {
			newModelConfig.add(createArgument("date","FROMDATE","constant"));
		} else if (dateValue.contains("TO")) {
			newModelConfig.add(createArgument("date","TODATE","constant"));
		} else {
			newModelConfig.add(createArgument("date","DATE","constant"));
		}
		if (dateValue.contains("MONTH")) {
			newModelConfig.add(createArgument("format","MONTH","constant"));
		} else if (dateValue.contains("YEAR")) {
			newModelConfig.add(createArgument("format","YEAR","constant"));
		}
		newModelConfig.add(createArgument("showUserDefault","SYSTEM".equals(versionType)?"Y":"N","constant"));
		// A single objectId, empty when there is no value, so the argument is always present.
		if (!"".equals(dataValue) && dataValue != null)
			newModelConfig.add(createArgument("objectId",(String)dataValue,"constant"));
		else
			newModelConfig.add(createArgument("objectId","","constant"));
		this.setConfiguration(newModelConfig);
	}	

	/**
	 * Builds one arg child carrying its data only in the name, value and valuetype attributes.
	 */
	private Element createArgument(String name, String value,String valueType) {
		Element arg = DocumentHelper.createElement("arg");
		arg.addAttribute("name", name);
		arg.addAttribute("value", value);
		arg.addAttribute("valuetype", valueType);		
		return arg;
	}

	/** 
	 * This will convert a javabeans class to an eccore document
	 * @throws ViewEventException
	 * @return Document xmlDoc
	 */
	public Document toDocument() throws ViewEventException {
		Document doc = null;

		// A navigator child supplies the whole document; static navigators then have their class
		// and object renamed to CLASS.
		if (model != null) {
			doc = model.toDocument();
			if (model instanceof GenericStaticNavigatorModel) {
				Element element = (Element)doc.selectSingleNode("/data/class");
				element.addAttribute("name","CLASS");
				element = (Element)doc.selectSingleNode("/data/object");
				element.addAttribute("name","CLASS");
			}
		} else if (fullKey.contains("/navigator/defaultvalue") && (fullKey.endsWith("DATE") || fullKey.endsWith("MONTH") ||
				fullKey.endsWith("YEAR"))) {
			doc = getPropertyDateField();
		} else {
			log.debug("This is a normal detail field, it does not require special handling...");
			doc = getPropertyDetailField();
		}
		if (log.isDebugEnabled()){
			log.debug("XML before add status " +"\n"+ doc.asXML());
		}
		// Every branch must yield a document with a /data/object element, because addStatus
		// dereferences it without a check.
		addStatus(doc);
		log.debug("Specifying vieweditable");
		

		return doc;
	}
	
	
	/**
	 * Sets the same vieweditable value on every property of the object, leaving class definitions
	 * untouched.
	 */
	public void setViewEditable(String viewEditable,Document doc) throws ViewEventException{
		   Iterator it = doc.selectNodes("/data/object/property").iterator();
		   while(it.hasNext()) {
		      Element e = (Element) it.next();
		      e.addAttribute("vieweditable", viewEditable);
		   } 
	}
	
	
	private Document getPropertyDetailField() {
		log.debug("About to create document for normal single value field, either detail or form...");
		Element root = DocumentHelper.createElement("data");
		Element classElement = DocumentHelper.createElement("class");
		classElement.addAttribute("name","VALUES");
		
		// With a value set the visible popup sits in column 2 and the real VALUE is hidden in
		// column 3; otherwise VALUE itself is visible in column 2; the label takes column 1 either
		// way.
		if (haveValueSet) {
			classElement.add(createClassPropertyElement("VALUE_POPUP","STRING","Value", "2","false","VALUE"));
			classElement.add(createClassPropertyElement("VALUE","STRING","Value", "3","true",""));
			classElement.add(createClassLabelElement("VALUE_POPUP","1"));
		} else {
			classElement.add(createClassPropertyElement("VALUE","STRING","Value","2","false","VALUE"));
			classElement.add(createClassLabelElement("VALUE","1"));
		}
		
		root.add(classElement);
		root.add(createObjectElement(dataValue));
		return DocumentHelper.createDocument(root);
	}

	private Document getPropertyDateField() {
		log.debug("About to create document for date value field...");
		Element root = DocumentHelper.createElement("data");
		Element classElement = DocumentHelper.createElement("class");
		classElement.addAttribute("name","VALUES");
		// Without a value set the class gets no property definitions, yet the object still carries
		// the value, modifier and modifier type.
		if (haveValueSet) {
			classElement.add(createClassPropertyElement("VALUE_POPUP","STRING","Value", "2","false","VALUE"));
			classElement.add(createClassPropertyElement("VALUE","STRING","Value", "3","true",""));
			classElement.add(createClassLabelElement("VALUE_POPUP","1"));
			// Layout runs label 1, popup 2, hidden value 3, modifier label 4, modifier 5, modifier
			// type popup 6, hidden modifier type 7.
			classElement.add(createPropertyElement("DATE_MODIFIER","STRING","Modifier", "5","false","100"));
			classElement.add(createClassLabelElement("DATE_MODIFIER","4"));
			classElement.add(createDateModifierTypePropertyElement("MODIFIER_TYPE_POPUP","STRING","", "6","false","MODIFIER_TYPE"));
			classElement.add(createPropertyElement("MODIFIER_TYPE","STRING","", "7","true",""));
		} 
		root.add(classElement);
		root.add(createDateFieldObjectElements(dataValue));
		return DocumentHelper.createDocument(root);
	}

	/**
	 * Every element is placed in group 1 row 1, so the column number alone orders fields on the
	 * single row.
	 */
	private Element createPropertyElement(String name,String datatype,String viewlabel,String col,String hidden,String viewWidth) {
		Element property = DocumentHelper.createElement("property");
		property.addAttribute("name", name);
		property.addAttribute("datatype", datatype);
		property.addAttribute("viewlabel", viewlabel);
		property.addAttribute("viewgroup","1");
		property.addAttribute("viewrow", "1");
		property.addAttribute("viewwidth",viewWidth);
		property.addAttribute("viewcol",col);
		property.addAttribute("viewhidden",hidden);		
		return property;
	}

	public Element createClassPropertyElement(String name,String datatype,String viewlabel,String col,String hidden,String popUpDependency) {
		Element property = createPropertyElement(name, datatype, viewlabel, col, hidden,"300");
		// Only visible properties receive the value set attributes, and only when a value set
		// exists; valueSet must then be non-null for the tokenizer.
		if (haveValueSet && "false".equals(hidden)) {
			if (log.isDebugEnabled())
				log.debug("About to tokenize " + valueSet);
			// E.g. "PopupWhereColumn=CODE_TYPE;PopupReturnColumn=1" adds two attributes; tokens
			// without '=' are skipped.
			StringTokenizer token = new StringTokenizer (valueSet,";");
			while (token.hasMoreTokens()) {
				String attribute= token.nextToken();
				int pos = attribute.indexOf("=");
				if (pos < 0)
					continue;
				String propName = attribute.substring(0,pos);
				// Splits at the first '=', so "a=b=c" adds attribute a with value "b=c".
				String value = attribute.substring(pos+1,attribute.length());
				if (value == null)
					value = "";
				property.addAttribute(propName, value);
			}
		}		
		return property;
	}

	private Element createDateModifierTypePropertyElement(String name,String datatype,String viewlabel,String col,String hidden,String popUpDependency) {
		Element property = createPropertyElement(name, datatype, viewlabel, col, hidden,"100");
		// Configures a code popup filtered on CODE_TYPE = CUSTOMISE_DATE_MOD_TYPE.
		property.addAttribute("PopupQueryURL","/com.ec.frmw.co.screens/query/ec_code_popup.xml");
		property.addAttribute("PopupLayout","/com.ec.frmw.co.screens/layout/ec_code_popup.xml");
		property.addAttribute("PopupWhereColumn","CODE_TYPE");
		property.addAttribute("PopupWhereValue","CUSTOMISE_DATE_MOD_TYPE");
		property.addAttribute("PopupReturnColumn","1");
		// Pairs the named row column, here MODIFIER_TYPE, with the popup's returned CODE.
		property.addAttribute("PopupDependency","Screen.this.currentRow."+popUpDependency+"=ReturnField.CODE");
		return property;
	}

	public Element createClassLabelElement(String name,String col) {
		Element property = DocumentHelper.createElement("label");
		property.addAttribute("name", name);
		property.addAttribute("viewgroup","1");
		property.addAttribute("viewrow","1");
		property.addAttribute("viewcol",col);
		return property;
	}	

	/**
	 * Object values start as unchanged so edits can be told apart from loaded data.
	 */
	public Element createObjectPropertyElement(String name,String datavalue) {
		Element property = DocumentHelper.createElement("property");
		property.addAttribute("name", name);
		property.addAttribute("datavalue", datavalue);
		property.addAttribute("status","unchanged");		
		return property;
	}	

	public Element createObjectElement(Object datavalue) {
		// The literal string "null" is used when the value is null or dataType matches none of the
		// three types.
		String value= "null";
		if (datavalue != null && "string".equals(dataType.toLowerCase())) {
			value= (String)datavalue;
		} else if (datavalue != null && "number".equals(dataType.toLowerCase())) {
			value= datavalue.toString();
		} else if (datavalue != null && "date".equals(dataType.toLowerCase())) {
			// Date data must be a java.sql.Date instance for this cast.
			value= myDateFormat.format((Date)datavalue);
		}		
		Element objectElement = DocumentHelper.createElement("object");
		objectElement.addAttribute("name","VALUES");
		objectElement.addAttribute("status","unchanged");
		objectElement.add(createObjectPropertyElement("VALUE",value));

		// The popup column carries the same value as VALUE so both show the stored value.
		if (haveValueSet) {
			objectElement.add(createObjectPropertyElement("VALUE_POPUP",value));
		}
			return objectElement;
	}	

	private Element createDateFieldObjectElements(Object datavalue) {
		String dateCode = "";
		String dateModifier = "";
		String modifierType = "";
		if (datavalue != null && ("string".equals(dataType.toLowerCase()))) {
			// Non-ISO strings are read as code:modifier:type, e.g. "A:5:B" gives date code A,
			// modifier 5 and type B; missing parts stay empty.
			if (!DateHelper.validateIso((String)datavalue)) {
				String[] values = ((String)datavalue).split(":");
				if (values.length > 0) {
					dateCode = values[0];
				}
				if (values.length > 1) {
					dateModifier = values[1];
				}
				if (values.length > 2) {
					modifierType = values[2];
				} 
			} else {
				// An ISO date string is kept whole as the date code with no modifier.
				dateCode = (String)datavalue;				
			}
		} 
		// Reuses the plain object builder so VALUE and, with a value set, VALUE_POPUP hold the
		// date code.
		Element objectElement = createObjectElement(dateCode);
		objectElement.add(createObjectPropertyElement("DATE_MODIFIER",dateModifier));
		objectElement.add(createObjectPropertyElement("MODIFIER_TYPE",modifierType));
		// Hidden and popup modifier type columns get the same value, matching the paired layout.
		objectElement.add(createObjectPropertyElement("MODIFIER_TYPE_POPUP",modifierType));		
		return objectElement;
	}


	public void addStatus(Document doc) {
		   // Only the first object and its direct property children are marked; this also
		   // normalises documents produced by child navigators.
		   Element element = (Element) doc.selectSingleNode("/data/object");		      
	       element.addAttribute("status", "unchanged");	      		   
		   Iterator it = element.elementIterator("property");
		   while (it.hasNext()) {
		      Element property = (Element) it.next();
		      property.addAttribute("status","unchanged");
		   }
	}	
	
	public Element createObjectIdElement(String id) {
		if (log.isDebugEnabled())
			log.debug("About to add id element with id " + id);
		// Builds a bare id element whose text is the given id.
		Element idElement = DocumentHelper.createElement("id");
		idElement.setText(id);
		return idElement;
	}

	/**
	 * method always returns true.
	 */
	public boolean getAccess() {
		return true;
	}

	/**
	 * This will convert a javabeans class to a String
	 * 
	 * @throws ViewEventException
	 * @return String xml
	 */
	public String toXml() throws ViewEventException {
		// Rebuilds the document on every call, so repeated calls repeat the whole generation.
		return toDocument().asXML();
	}

	/**
	 * Empty here, so init depends on fields already set before it runs.
	 */
	public void getArguments(ViewEvent viewEvent)
			throws WebModelInitException {
	}

	/**
	 * Empty here; its checked exceptions are wrapped by init if an override throws them.
	 */
	public void getPropertyAttributes() throws FinderException,
			RemoteException, EJBException, NamingException, CreateException {
		
	}

	public String getVersionType() {
		return versionType;
	}

	public void setVersionType(String versionType) {
		this.versionType = versionType;
	}

	public String getFullKey() {
		return fullKey;
	}

	/**
	 * Must be non-null before init, since selectModel reads it without a check.
	 */
	public void setFullKey(String fullKey) {
		this.fullKey = fullKey;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getRoleUserId() {
		return role_user_id;
	}

	public void setRoleUserId(String role_user_id) {
		this.role_user_id = role_user_id;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getStringDayTime() {
		return stringDayTime;
	}

	public void setStringDayTime(String stringDayTime) {
		this.stringDayTime = stringDayTime;
	}


	public XMLResolveArgs getXmlResolveArgs() {
		return xmlResolveArgs;
	}


	public void setXmlResolveArgs(XMLResolveArgs xmlResolveArgs) {
		this.xmlResolveArgs = xmlResolveArgs;
	}


	public String getScreenUrl() {
		return screenUrl;
	}


	public void setScreenUrl(String screenUrl) {
		this.screenUrl = screenUrl;
	}


	public CustomiseView getView() {
		return view;
	}


	public void setView(CustomiseView view) {
		this.view = view;
	}


	public CustomiseProperty getProperty() {
		return property;
	}


	public void setProperty(CustomiseProperty property) {
		this.property = property;
	}


	public String getValueSet() {
		return valueSet;
	}


	public void setValueSet(String valueSet) {
		this.valueSet = valueSet;
	}


	public boolean isHaveValueSet() {
		return haveValueSet;
	}


	/**
	 * Changes both the layouts built and whether valueSet is parsed, so set it together with
	 * setValueSet.
	 */
	public void setHaveValueSet(boolean haveValueSet) {
		this.haveValueSet = haveValueSet;
	}


	public Date getDayTime() {
		return dayTime;
	}


	public void setDayTime(Date dayTime) {
		this.dayTime = dayTime;
	}


	public SimpleDateFormat getMyDateFormat() {
		return myDateFormat;
	}


	public void setMyDateFormat(SimpleDateFormat myDateFormat) {
		this.myDateFormat = myDateFormat;
	}


	public Object getDataValue() {
		return dataValue;
	}


	/**
	 * Navigator branches cast this to String, so non-string values only suit self-built number or
	 * date documents.
	 */
	public void setDataValue(Object dataValue) {
		this.dataValue = dataValue;
	}
}
