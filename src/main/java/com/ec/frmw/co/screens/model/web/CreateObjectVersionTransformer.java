/*
 * Clears, in place, the datavalue of the first DAYTIME property under /data/object and returns the
 * same document; the args map and view event are unused.
 */
package com.ec.frmw.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class CreateObjectVersionTransformer implements IDocumentTransformer {

    private static final XPath daytimeProperty = 
                    DocumentHelper.createXPath("/data/object/property[@name='DAYTIME']");

    public Document transform(Document data, 
                              Map args, 
                              ViewEvent viewEvent) throws TransformerException {
      Element daytime = (Element) daytimeProperty.selectSingleNode(  data );
      
      // Clear the DAYTIME value of the object
      if( daytime != null )
      {
          // The property is kept with an empty datavalue rather than removed.
          daytime.addAttribute("datavalue", "");
      }
      
      return data;
    }
}
