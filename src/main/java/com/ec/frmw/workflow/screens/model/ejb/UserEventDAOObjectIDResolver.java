/*
 * Copies object ids from an XML request document into a user event's parameters. The DAO class is
 * found from the name attribute of /data/class. Each /data/object id text is then split into key
 * values by that class, and each value is stored under "obj.<n>.id.<property>". Objects are
 * numbered from 1 in document order. Existing parameters are kept, and a count of added ones is
 * logged at debug level.
 */
package com.ec.frmw.workflow.screens.model.ejb;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccommon.dao.model.ejb.ecdb.DaoMetaClassEJB;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.UserEvent;

import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class UserEventDAOObjectIDResolver {

	public static void addObjectIdParameters(Document doc, UserEvent userEvent) throws UnableToMakeBusinessAction {
		Logger log = Logger.getLogger(UserEventDAOObjectIDResolver.class);

		Element classElem = (Element) doc.selectSingleNode("/data/class");

		if (classElem != null) {
			// Every /data/object element is processed against the single class named under
			// /data/class.
			List<Element> objectElements = doc.selectNodes("/data/object");
			String className = classElem.attributeValue("name");

			DAOClass daoClass = null;
			Iterator<Element> iterator;
			Iterator<DAOProperty> keyIterator;
			int i, j, counter = 0;
			Element object;

			List<DAOProperty> keys;
			List parsedId;
			// A null or empty class name skips all objects, so the debug log reports 0 added.
			if (className != null && !"".equalsIgnoreCase(className)) {

				try {
					daoClass = getDAOClass(className);
				} catch (EJBException e) {
					throw new UnableToMakeBusinessAction("Unable to find DAO class for " + className
							+ ". Error from system: " + e.getMessage());
				}

				if (daoClass != null) {
					iterator = objectElements.iterator();
					// i is the 1-based object number used in parameter names; it advances for
					// every object, including unparsable ones, so numbers match document
					// positions.
					i = 1;
					while (iterator.hasNext()) {
						object = iterator.next();
						parsedId = null;
						if (object.elementText("id") != null) {
							parsedId = daoClass.getId(object.elementText("id"));
						}
						if (parsedId != null && parsedId.size() >= 1) {
							keys = daoClass.getKeyProperties();

							// Parsed values are paired with key properties by position. Example:
							// keys [A, B] and an id parsed to ["7", "X"] give obj.1.id.A=7 and
							// obj.1.id.B=X.
							if (keys.size() == parsedId.size()) {
								keyIterator = keys.iterator();
								j = 0;

								while (keyIterator.hasNext()) {
									DAOProperty property = keyIterator.next();
									String value = (String) parsedId.get(j);
									String name = property.getPropertyName();
									String key = "obj." + i + ".id." + name;
									// A key already on the event wins, and counter counts only the
									// values added here.
									if (!userEvent.getParmeters().containsKey(key)) {
										userEvent.getParmeters().put(key, value);
										counter += 1;
									}
									j += 1;
								}
							} else {
								// This aborts the remaining objects, but parameters already added
								// for earlier objects stay on the event.
								throw new UnableToMakeBusinessAction("Mismatch between ids defined on class "
										+ object.attributeValue("name") + " and ids provided with object. Id for "
										+ "this object is: " + object.elementText("id")
										+ " while key properties defined on class is: " + keys);
							}
						} else {
							log.warn("Unable to parse id for: " + object.asXML());
						}
						i += 1;
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Added " + counter + " id parameters to User Event.");
			}
		}
	}

	private static DAOClass getDAOClass(String className) {
		Logger log = Logger.getLogger(UserEventDAOObjectIDResolver.class);

		// Object ids are defined on the DaoClass
		log.info("Getting configuration for class " + className);
		return DaoMetaClassEJB.getInstance().getClassObject(className);
	}
}
