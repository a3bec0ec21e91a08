/*
 * Stores the role assignments of system messages from a screen event. init keeps the event
 * document, and execute passes each top-level object with status create, modify or remove to save
 * together with that status. save collects the object's properties and builds the role key, plus
 * the old key for modify. It then looks up the system message bean by message number and refuses
 * any change once the post date has passed. Otherwise it adds, updates or removes the role. A
 * refusal or lookup failure throws BusinessActionExecuteException and stops processing of the
 * remaining objects.
 */
package com.ec.frmw.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.co.screens.util.SystemMessageException;
import com.ec.frmw.systemmessage.SystemMessageEJB;
import com.ec.frmw.systemmessage.SystemMessageLocal;
import com.ec.frmw.systemmessage.SystemMessagePK;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

public class SystemMessageRoleAction extends AbstractBusinessAction{

  /**
   * Set by init, so init must run before execute.
   */
  private Document eventDoc;

  public Object execute(final Connection conn) throws
  BusinessActionExecuteException
  {
    UserEventResponse response = new UserEventResponse();

    try {
      // Objects without a recognised status are skipped silently.
      Iterator it = eventDoc.selectNodes("/data/object").iterator();
      cat.debug("traversing roles to be stored");
      while(it.hasNext()){
        Element objectElement = (Element)it.next();
        String status = objectElement.attributeValue("status");
        if(status == null || !("create".equals(status) || "modify".equals(status)||
            "remove".equals(status))){
          continue;
        }
        // Each processed object is expected to have an id child element, which is also read in
        // save.
        cat.debug("Storing roles with id: "+objectElement.element("id").getText());
        save(objectElement,status, conn);
      }

      // Status 0 is returned only after every object has been saved. A failure throws rather than
      // returning a partial response.
      response.setStatusCode(0);

      return response;

    }
    catch (CreateException ce) {
      cat.fatal("Error with customise module",ce);
      throw new BusinessActionExecuteException(
          "Error with customise module", ce);
    }
    catch(NamingException e){
      cat.fatal("Error with customise module",e);
      throw new BusinessActionExecuteException(
          "Error with customise module", e);
    }
    catch(SystemMessageException e){
      // Raised by save when the post date has passed or cannot be parsed.
      cat.fatal("Not allowed to update message which has already been sent",e);
      throw new BusinessActionExecuteException(
          "Not allowed to update message which has already been sent", e);
    }

  }

  public void init(final UserEvent userEvent) throws
  UnableToMakeBusinessAction
  {
    super.init(userEvent);
    eventDoc = userEvent.getDocument();
    if(cat.isDebugEnabled()){
      try{
        cat.debug("UserEvent xml = "+XMLFormatHelper.toXml(eventDoc) );
      }
      catch(IOException e){
        throw new UnableToMakeBusinessAction("Error parsing document", e);
      }
    }
  }

  private void save(Element objectElement, String status, Connection conn) throws CreateException,
                                                                                 NamingException, SystemMessageException{
    // A new JNDI context and bean lookup are made for every saved object.
    InitialContext initialContext = new InitialContext();
    SystemMessageLocal systemMessageLocal = (SystemMessageLocal)initialContext.lookup(SystemMessageEJB.JNDI_APP_NAME);
    String messageNo = null;
    String roleId = null;
    String roleName = null;
    String appId = null;
    String roleAppId = null;
    String fromRoleAppId = null;

    // Unknown property names are ignored. If a name repeats, the last value wins.
    List properties = objectElement.selectNodes("property");
    Iterator prop_it = properties.iterator();
    while(prop_it.hasNext()){
      Element property = (Element)prop_it.next();
      String name = property.attributeValue("name");
      if("MESSAGE_NO".equals(name)){
        messageNo = property.attributeValue("datavalue");
      }
      else if("ROLE_ID".equals(name)){
        roleId = property.attributeValue("datavalue");
      }
      else if("ROLE_NAME".equals(name)){
       roleName = property.attributeValue("datavalue");
     }
      else if("APP_ID".equals(name)){
        appId = property.attributeValue("datavalue");
      }
    }

    // The role key joins role and application. For example, ROLE_ID 7 and APP_ID 3 give "7@appl3".
    // Without APP_ID the application is the one after "@appl" in the id, as in "12_5@appl3".
    if(roleId != null){
      String idText = objectElement.element("id").getText();
      roleAppId = roleId.concat("@appl").concat(appId != null ? appId : idText.substring(idText.indexOf("@appl") + 5));
    }

    // For modify, the id text has the form messageNo_oldRoleKey. For example, "12_5@appl3" gives
    // message 12, unless MESSAGE_NO is supplied, and old key "5@appl3", taken after the first
    // underscore.
    if("modify".equals(status)){
      String idText = objectElement.element("id").getText();
      if(messageNo == null){
        messageNo = idText.substring(0,idText.indexOf("_"));
      }
      // fromRoleAppId is not read from any property, so for modify it always comes from the id
      // text.
      if(fromRoleAppId == null){
        fromRoleAppId = idText.substring(idText.indexOf("_")+1);
      }
    }

    cat.debug("Have found the following values for the system message object " +
              "messageNo:"+messageNo+", role: "+roleId+", role name; "+
              roleName+", roleAppId "+roleAppId);

    // pk is used only for the message number in the debug messages below.
    SystemMessagePK pk = new SystemMessagePK(Integer.parseInt(messageNo),ConnectionFactory.getConfigKey());

    systemMessageLocal.findByPrimaryKey(Integer.parseInt
    (messageNo));
    String pDate = systemMessageLocal.getPostDate();
    Date postDate = null;
    Date now = null;

    try{
      // An unparseable post date becomes a SystemMessageException, which execute reports as a
      // fatal error.
      postDate = DateHelper.toDate(pDate);
    }
    catch (ParseException e)
    {
      throw new SystemMessageException(
          "ParseException while getting todays post_date: ", e);
    }
    try{
        now = DateHelper.toDate(DateHelper.getNow());
    }
    catch(ParseException e){
      cat.debug("Failed to parse date: "+e.getMessage(), e);
    }

    // Only a post date strictly before now is refused. For example, a message posted yesterday is
    // locked, while one scheduled for later can still change.
    if(postDate.before(now)){
      throw new SystemMessageException("Not allowed to update, message has " +
                                       "already been posted");
    }


    // The role key built above drives all three operations. Modify also passes the old key so that
    // the bean can replace that role.
    if("create".equals(status)){
      cat.debug("Adding new role "+roleId+"width app id "+appId+" for system message " +
        pk.getMessageNo().intValue());
      systemMessageLocal.addRole(roleAppId, roleName);
    }
    else if("modify".equals(status)){
      cat.debug("Updating role "+fromRoleAppId+" to role "+roleAppId+" for message " +
                "with message id " +pk.getMessageNo().intValue());
      systemMessageLocal.updateRole(fromRoleAppId, roleAppId, roleName);
    }
    else if("remove".equals(status)){
      cat.debug("Removing role "+roleId+" for system message with message id "+
                pk.getMessageNo().intValue());
      systemMessageLocal.removeRole(roleAppId);
    }

  }

}
