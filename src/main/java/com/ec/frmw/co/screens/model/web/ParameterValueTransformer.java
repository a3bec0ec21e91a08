/*
 * Sets required flags and data types on parameter value fields, with property names taken from
 * args when given and from the default constants otherwise. The value and value popup fields of
 * each class are marked required. Then each object's value and popup are made required or not from
 * its mandatory flag and, for a basic type, typed as date, number or boolean from its sub-type.
 */
package com.ec.frmw.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.quartz.SchedulerUtil;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Implements transformation document
 */
public class ParameterValueTransformer implements IDocumentTransformer {

  /** log */
  private static final Logger log = Logger.getLogger(ParameterValueTransformer.class);

  /** Default property names */
  public final static String NAME_MANDATORY = "MANDATORY_IND";
  public final static String NAME_PARAMETER_VALUE = "PARAMETER_VALUE";
  public final static String NAME_PARAMETER_TYPE = "PARAMETER_TYPE";
  public final static String NAME_PARAMETER_SUB_TYPE = "PARAMETER_SUB_TYPE";
  
  
  public ParameterValueTransformer() {
    super();
  }

  public Document transform(Document data, Map args , ViewEvent viewEvent) throws TransformerException {
    
    // An arg that is present overrides the default. A missing or null arg keeps the default, while
    // an empty string is used as given.
    String manName              = (String) args.get("NAME_MANDATORY")==null?NAME_MANDATORY:(String) args.get("NAME_MANDATORY");
    String valName              = (String) args.get("NAME_PARAMETER_VALUE")==null?NAME_PARAMETER_VALUE:(String) args.get("NAME_PARAMETER_VALUE");
    String typeName             = (String) args.get("NAME_PARAMETER_TYPE")==null?NAME_PARAMETER_TYPE:(String) args.get("NAME_PARAMETER_TYPE");
    String subTypeName          = (String) args.get("NAME_PARAMETER_SUB_TYPE")==null?NAME_PARAMETER_SUB_TYPE:(String) args.get("NAME_PARAMETER_SUB_TYPE");
 
    log.debug("START PARAMETER VALUE TRANSFORM");
    log.debug("Mandatory Name = " + manName);
    log.debug("Value Name = " + valName);
    log.debug("SubType Name = " + subTypeName);
    log.debug("Type Name = " + typeName);
    
    for (Iterator it = data.selectNodes("/data/class").iterator(); it.hasNext();) {
      Element classElement = (Element) it.next();
      // The popup property is found by appending _POPUP to the value name, so PARAMETER_VALUE
      // pairs with PARAMETER_VALUE_POPUP. If either is missing from a class, addAttribute throws
      // NullPointerException.
      Element valPopup             = (Element) classElement.selectSingleNode("property[@name='" + valName + "_POPUP']");
      Element valElement           = (Element) classElement.selectSingleNode("property[@name='" + valName + "']");
            
      valElement.addAttribute("datarequired","true");
      valPopup.addAttribute("datarequired","true");
    	
    }
    // Object properties get datarequired from their own mandatory flag, while class properties
    // keep the true set above.
    for (Iterator it = data.selectNodes("/data/object").iterator(); it.hasNext();) {
     
      Element obj = (Element) it.next();
      Element manElement          = (Element) obj.selectSingleNode("property[@name='" + manName + "']");
      Element valElement          = (Element) obj.selectSingleNode("property[@name='" + valName + "']");
      Element typeElement         = (Element) obj.selectSingleNode("property[@name='" + typeName + "']");
      Element subTypeElement      = (Element) obj.selectSingleNode("property[@name='" + subTypeName + "']");
      Element valPopup             = (Element) obj.selectSingleNode("property[@name='" + valName + "_POPUP']");
		
      // Only a datavalue of Y, in any case, makes the value required; a missing mandatory property
      // or any other value gives false.
      if (manElement != null && "Y".equalsIgnoreCase(manElement.attributeValue("datavalue"))) {
        valElement.addAttribute("datarequired","true");
        valPopup.addAttribute("datarequired","true");
        log.debug("MANDATORY = TRUE");
      } else {
        valElement.addAttribute("datarequired","false");
        valPopup.addAttribute("datarequired","false");
        log.debug("MANDATORY = FALSE");        
      }
      
     
      // The type, sub-type, value and popup must exist on each object, since the type is read here
      // without a null check. Sub-types not listed below leave the datatype unchanged.
      if("BASIC_TYPE".equalsIgnoreCase(typeElement.attributeValue("datavalue"))) {
        log.debug("Type is Basic");
        String subVal = subTypeElement.attributeValue("datavalue");
        log.debug("SubType found as : " + subVal);
        // All seven date and time sub-types map to the single DATE datatype.
        if("DATE".equalsIgnoreCase(subVal)
          || "DATETIME_LONG".equalsIgnoreCase(subVal)
          || "TIME".equalsIgnoreCase(subVal)
          || "TIME_LONG".equalsIgnoreCase(subVal) 
          || "DATE_YEAR".equalsIgnoreCase(subVal)
          || "DATE_MONTH".equalsIgnoreCase(subVal)
          || "DATETIME".equalsIgnoreCase(subVal)) {
            log.debug("DATE TYPE FOUND");
            valElement.addAttribute("datatype","DATE");
            valPopup.addAttribute("datatype","DATE");
          
        } else if("NUMBER".equalsIgnoreCase(subVal)) {
          log.debug("NUMERIC TYPE FOUND");
          valElement.addAttribute("datatype","NUMBER");
          valPopup.addAttribute("datatype","NUMBER");
        } else if("BOOL".equalsIgnoreCase(subVal)) {
          log.debug("BOOL TYPE FOUND");
          valElement.addAttribute("datatype","BOOLEAN");
          valPopup.addAttribute("datatype","BOOLEAN");
          // An empty boolean gets N as its value, on the value property only; the popup gets no
          // default.
          if(SchedulerUtil.isNullOrEmpty(valElement.attributeValue("datavalue"))) {
            valElement.addAttribute("datavalue", "N");
          }
        }
      }
     
    }
    return data;
  }
}
