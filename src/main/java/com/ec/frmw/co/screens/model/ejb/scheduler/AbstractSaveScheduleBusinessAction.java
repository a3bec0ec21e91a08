package com.ec.frmw.co.screens.model.ejb.scheduler;

import com.ec.eccommon.genericmodel.model.ejb.GenericDaoBusinessAction;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.quartz.SchedulerConstants;
import com.ec.eccore.util.session.ECSessionContext;

import java.sql.Connection;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

/**
 * An abstract class to handle xml Schedule delete, modify and add requests.
 */
public abstract class AbstractSaveScheduleBusinessAction extends GenericDaoBusinessAction implements SchedulerConstants  {
	private Scheduler sch;
	private Connection connection;
	private Document data;
	protected static final String MODIFY_XPATH = "/data/object[@status='modify']";
	protected static final String CREATE_XPATH = "/data/object[@status='create']";
	protected static final String REMOVE_XPATH = "/data/object[@status='remove']";
	
	
	/**
	 * Processes the event document in a fixed order: modifies, then creates, then removes. Only
	 * after all three does it run the generic DAO save, followed by afterDao.
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		
		log.debug("STARTING EXECUTE");
		setConnection(conn);
		UserEventResponse res = new UserEventResponse();
		
		res.setStatusCode(0);
		res.setText("OK");
		
		setData(eventDoc);
		
		log.debug("DOCUMENT:"+ getData().asXML());
		Iterator it;
		String sysName = ECSessionContext.getSystemName();
		// The Quartz scheduler is looked up by the session's system name. If none is registered,
		// nothing in the document is processed.
		setScheduler(SchedulerRepository.getInstance().lookup(sysName));
		
		if(null == getScheduler()){
			log.debug("SCHEDULER RETURNED IS NULL: " + sysName);
			throw new BusinessActionExecuteException("Scheduler not in repository for:" + sysName);
		}
		
		//Do Modifies
		for(it=getData().selectNodes(MODIFY_XPATH).iterator();it.hasNext();) {
	    	// A failed modify returns status 2 at once. Later modifies, all creates and removes,
	    	// the DAO save and afterDao are then skipped.
	    	try{
	    		modify((Element)it.next());
	    	}catch(BusinessActionExecuteException e) {
	    		res.setText(e.getMessage());
	    		res.setStatusCode(2);
	    		log.error("Error Executing Modify for the object : "+e.getMessage(),e);
	    		return res;
	    	}
	    }
	    //Do Creates.
		for(it=getData().selectNodes(CREATE_XPATH).iterator();it.hasNext();) {
	    	// Create failures are not caught here, so the exception leaves execute and the DAO
	    	// save does not run. With the default create, any object with status create aborts the
	    	// whole action.
	    	create((Element)it.next());
	    }
	    //Do Deletes.
		for(it=getData().selectNodes(REMOVE_XPATH).iterator();it.hasNext();) {
	    	Element el = (Element)it.next();
	    	remove(el);
	    	
	    }
		if (res.getStatusCode()!=2) {
			res = (UserEventResponse)super.execute(conn);
			afterDao();
		}
		
		return res;
	}

	
	/**
	 * After the Object has successfully been saved to the database we can modify the objects
	 * to update the quartz db
	 */
	protected  void afterDao() throws BusinessActionExecuteException{
		
	}

	/**
	 * Any Creates on the Schedule Object will be denied.
	 * @param obj
	 * @throws BusinessActionExecuteException
	 */
	protected  void create(Element obj)  throws BusinessActionExecuteException{
		
			throw new BusinessActionExecuteException("Create Not Allowed");
		
	}

	/**
	 * Any modify on the schedule object will have to be overridden
	 * @param obj
	 * @throws BusinessActionExecuteException
	 */
	protected void modify(Element obj)  throws BusinessActionExecuteException{

		throw new BusinessActionExecuteException("Modify Not Allowed");
			
	}

	/**
	 * Delete jobs cant be performed this way.
	 * A delete on Schedule will have to be overwritten to perform a delete in the quartz db.
	 * @param obj Element data for the document 'status="remove"' node
	 * @throws BusinessActionExecuteException
	 */
	protected void remove(Element obj)  throws BusinessActionExecuteException{
		throw new BusinessActionExecuteException("Delete Not Allowed");
	}

	public Scheduler getScheduler() {
		return sch;
	}

	public void setScheduler(Scheduler sch) {
		this.sch = sch;
	}

	public Document getData() {
		return data;
	}

	public void setData(Document data) {
		this.data = data;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

}
