/*
 * Flushes entries of the "EntityBeanCache" cache for each ELEMENT_NAME argument in the screen XML,
 * resolved against the current user event, or flushes the whole cache when no such argument
 * exists. It always answers with status code 0.
 */
package com.ec.frmw.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.sql.Connection;
import java.util.List;

import org.dom4j.Element;

public class ClearEJBCache extends AbstractBusinessAction {

	public Object execute(Connection conn) throws BusinessActionExecuteException {		
		UserEventResponse response = new UserEventResponse();		
		XMLResolveArgs xmlResolver = new XMLResolveArgs();
		List<Element> elements = screenArgXML.selectNodes("arg[@name='ELEMENT_NAME']");
		if (elements != null && elements.size() > 0) {			
			for (Element element : elements) {
				// Each argument's value is resolved against the user event, so the name to flush
				// can come from event data rather than being fixed in the XML.
				String elementName = (String) xmlResolver.resolveArgumentValue(element, userEvent);
				// An empty resolved name is skipped rather than flushed.
				if (!"".equals(elementName)) {
					CacheMgr.flush("EntityBeanCache", elementName);
				}
			}			
		} else {
			// flush all...
			log.warn("Flushing ALL EJB (Entity Beans). Screen XML should specify EJB name(s) to flush"); 
			CacheMgr.flush("EntityBeanCache");			
		}
		// Status 0 is set on both branches; a flush is not checked for failure here.
		response.setStatusCode(0);		
		return response;
	}
}
