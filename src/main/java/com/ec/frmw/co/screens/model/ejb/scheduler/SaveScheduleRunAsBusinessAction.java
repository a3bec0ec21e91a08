/*
 * Checks a schedule's run-as credentials whenever USERNAME or USER_PASSWORD changed, throwing
 * BusinessActionExecuteException when the database password check fails. If neither field changed,
 * no check runs and the element is left as it is.
 */
package com.ec.frmw.co.screens.model.ejb.scheduler;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.util.quartz.SchedulerUtil;
import com.ec.eccore.util.security.loginmodule.LoginModuleHelper;
import com.ec.eccore.util.session.ECSessionContext;

import org.dom4j.Element;

public class SaveScheduleRunAsBusinessAction extends AbstractSaveScheduleBusinessAction {
  protected void modify(Element obj)
      throws BusinessActionExecuteException {
    String user;
    String pass;

    user = SchedulerUtil.getValue("USERNAME", obj);
    pass = SchedulerUtil.getValue("USER_PASSWORD", obj);

    //if password has changed, or username has changed
    if (SchedulerUtil.isModify("USER_PASSWORD", obj) || SchedulerUtil.isModify("USERNAME", obj)) {
      if (!isLoginOk(user, pass)) {
        throw new BusinessActionExecuteException("Username or password incorrect");
      }
    }
  }

  /**
   * The login name is the user joined to the system name with '@', in the form user@system, and
   * the password is checked against the database.
   */
  private boolean isLoginOk(String user, String pass)
      throws BusinessActionExecuteException {
    LoginModuleHelper loginModuleHelper = new LoginModuleHelper(user + "@" + ECSessionContext.getSystemName());
    return loginModuleHelper.validatePasswordInDB(pass);
  }
}
