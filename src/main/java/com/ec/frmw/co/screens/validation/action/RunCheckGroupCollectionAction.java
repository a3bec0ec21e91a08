/*
 * Runs a stored check procedure once for each group in a comma-separated list. init resolves
 * GRP_AND_CHILDREN, FROM_DATE and TO_DATE from the screen arguments of each business-action config
 * and stores them as user-event parameters. execute reads those parameters back, so init must run
 * first. Each group token is trimmed and stripped of one pair of enclosing single quotes. It is
 * then passed, with the same from and to strings, to a freshly prepared call.
 */
package com.ec.frmw.co.screens.validation.action;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.BusinessActionConfig;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * This class executes checkProcedure pck_gen_check.run_check for each group in
 * the passed in GRP_AND_CHILDREN list, using FROM_DATE and TO_DATE.
 */
public class RunCheckGroupCollectionAction extends AbstractBusinessAction {

    /**
     * Both date strings must match the mask: a date and a 24-hour time joined by a literal T. The
     * third placeholder is the group, and the other procedure arguments are always NULL.
     */
    private static final String sql = "{call pck_gen_check.run_check("
        + "to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss')," //from
        + "to_date(?, 'YYYY-MM-DD\"T\"hh24:mi:ss')," //to
        + "NULL,NULL,NULL"
        + ",?" //group
        + ",NULL,NULL,NULL)}";

    @SuppressWarnings("unchecked")
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        super.init(userEvent);

        //Extract parameters to act on from configuration
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        // Each config writes into the same user-event parameters, so when several configs define
        // an argument, the last one wins.
        for ( BusinessActionConfig baConfig : getUserEvent().getAction().getBusinessActionClassConfigs() ) {
            getLogger().debug("Action XML:\n " + baConfig.getScreenArgXml().asXML());
            Element e = (Element) baConfig.getScreenArgXml().selectSingleNode("arg[@name='GRP_AND_CHILDREN']");          
            String argValue="";
            if (e!=null){
                argValue = (String) xmlResolveArgs.resolveArgumentValue(e, getUserEvent());
                getLogger().debug("Found GRP_AND_CHILDREN=["+argValue+"]");
                // A null group list leaves any earlier value in place. FROM_DATE and TO_DATE are
                // stored even when they resolve to null.
                if (null != argValue){
                    getUserEvent().setParameter("GRP_AND_CHILDREN", argValue);
                }
            }
            e = (Element) baConfig.getScreenArgXml().selectSingleNode("arg[@name='FROM_DATE']");
            if (e != null) {
                argValue = (String) xmlResolveArgs.resolveArgumentValue(e, getUserEvent());
                getLogger().debug("Found FROM_DATE=["+argValue+"]");
                getUserEvent().setParameter("FROM_DATE", argValue);
            }
            e = (Element) baConfig.getScreenArgXml().selectSingleNode("arg[@name='TO_DATE']");
            if (e != null) {
                argValue = (String) xmlResolveArgs.resolveArgumentValue(e, getUserEvent());
                getLogger().debug("Found TO_DATE=["+argValue+"]");
                getUserEvent().setParameter("TO_DATE", argValue);
            }
        }
    }

    public Object execute(Connection conn) throws BusinessActionExecuteException {
        String groups = getUserEvent().getParameter("GRP_AND_CHILDREN");
        String from = getUserEvent().getParameter("FROM_DATE");
        String to = getUserEvent().getParameter("TO_DATE");
        
        if (groups != null) {
         
            // StringTokenizer skips empty fields, so "A,,B" yields only A and B. A token made only
            // of spaces still becomes an empty string after trim.
            StringTokenizer t = new StringTokenizer(groups,",");
            
            while(t.hasMoreElements()) {
               
                PreparedStatement ps = null;
                try {
                    // A new statement is prepared and closed for each group. On the first failure
                    // the loop stops: groups earlier in the list have already run, and later ones
                    // never run.
                    ps = conn.prepareStatement(sql);
                    ps.setObject(1,from); //from
                    ps.setObject(2,to); //to
                    String nextToken = t.nextToken().trim();
                    
                    // Check if we need to strip quotes
                    if(nextToken.startsWith("'") && nextToken.endsWith("'")) {
                	// For example, 'G1' becomes G1, while G1 or 'G1 are passed unchanged.
                	nextToken = nextToken.substring(1, nextToken.length()-1);
                    }
                    
                    ps.setObject(3,nextToken);
                    ps.execute();
                    ps.close();
                    
                } catch (SQLException e) {
                	//If an exception occurs while executing, close opened statement, but don't throw any new exception, because we want to throw the original.
	                try { if (ps != null) ps.close(); }
	        	    	catch (SQLException e1) { getLogger().debug(e.getMessage(), e1); }
	        	    throw new BusinessActionExecuteException(e.getMessage(), e);
                } 
                
            }
            
	    // Status 0 is returned only after every group ran without error. The text echoes the raw
	    // groups string, quotes included.
	    UserEventResponse userEventResponse = new UserEventResponse();
            userEventResponse.setStatusCode(0);
            userEventResponse.setText("Ran checkrules in groups:"+groups);
            return userEventResponse;
        } else {
            // A missing group list fails with an unchecked exception instead of
            // BusinessActionExecuteException.
            throw new IllegalArgumentException("can not find groups to execute");
        }
    }

}
