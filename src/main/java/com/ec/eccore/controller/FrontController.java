/*
 * Runs the framework from the command line instead of a container. run parses the command and its
 * name=value pairs, start sets up the H2 database, the JNDI bindings and the Quartz scheduler once
 * per JVM, and each command then creates models, business actions or download content by
 * reflection from class names. A session user is registered for the length of each command and
 * cleared afterwards. The business actions of one event share a single JDBC connection, which
 * ConnectionFactory also holds as the current transaction, and they commit or roll back as a unit.
 */
package com.ec.eccore.controller;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOEcdbMaster;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.ActionConfig;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.BusinessActionConfig;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.ECProperties;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.download.AbstractStreamingDownloadContent;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.session.SessionsMonitor;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.systemmessage.SystemMessageEJB;
import com.ec.frmw.systemmessage.SystemMessageFinderEJB;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.quartz.utils.ConnectionProvider;
import org.quartz.utils.DBConnectionManager;

/**
 * The start of the program: opens the database, binds the JNDI names, and drives a screen's
 * models, a screen action's business actions or a download, as the framework does for a request.
 *
 * <pre>
 * view SCREEN [name=value ...]
 * action SCREEN ACTION EVENT [name=value ...]
 * download CLASS [name=value ...]
 * scheduler [SECONDS]
 * </pre>
 * The pair {@code user=ID} names the session user; the others are the request parameters.
 */
public class FrontController {

    private static final Logger log = Logger.getLogger(FrontController.class);

    /**
     * Set only at the very end of start, so a start that throws part-way begins again from the top
     * on the next call.
     */
    private static boolean started;

    public static void main(String[] args) throws Exception {
        int code = 1;
        try {
            code = run(args, System.out);
        } catch (Exception e) {
            log.error("The command failed", e);
        }
        // System.exit also runs the shutdown hook that start registers, which stops the scheduler
        // and closes the database.
        System.exit(code);
    }

    /** Runs one command; 0 when it went through, 1 when it was refused or failed. */
    public static int run(String[] args, PrintStream out) throws Exception {
        // Every command except scheduler needs a name after it, and action needs a screen, an
        // action and an event file, so "action s a" is refused before anything starts.
        if (args.length < 1 || (args.length < 2 && !"scheduler".equals(args[0]))
                || ("action".equals(args[0]) && args.length < 4)) {
            System.err.println("usage: view SCREEN [name=value ...] | action SCREEN ACTION EVENT [name=value ...]"
                    + " | download CLASS [name=value ...] | scheduler [SECONDS]");
            return 1;
        }
        start();
        int first = "action".equals(args[0]) ? 4 : 2;
        Map<String, String> params = new HashMap<String, String>();
        for (int i = first; i < args.length; i++) {
            // Each pair splits at its first '=', so "q=a=b" gives parameter q the value "a=b". A
            // later pair with the same name replaces an earlier one.
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        // user is taken out so that it is not passed on as a request parameter; when it is absent,
        // the ec.default.user property names the user.
        String userId = params.remove("user");
        if (userId == null) {
            userId = ECProperties.get("ec.default.user");
        }
        final String principalName = userId;
        Principal principal = () -> principalName;
        ECSessionContext.setUserId(userId);
        String fullUserName = ECSessionContext.getFullUserName(userId);
        SessionsMonitor.getInstance().sessionCreated(fullUserName);
        try {
            switch (args[0]) {
            case "view":
                view(args[1], params, principal, out);
                return 0;
            case "action":
                return action(args[1], args[2], args[3], params, principal, out) ? 0 : 1;
            case "download":
                download(args[1], params, out);
                return 0;
            case "scheduler":
                // SECONDS is parsed only when args[1] holds no '='. Otherwise, or when there is no
                // args[1], 0 is passed, which keeps the scheduler running until the program is
                // stopped.
                return scheduler(args.length > 1 && args[1].indexOf('=') < 0 ? Integer.parseInt(args[1]) : 0, out);
            default:
                System.err.println("unknown command: " + args[0]);
                return 1;
            }
        } finally {
            // The session is destroyed under the same full name it was created with, whether the
            // command returned or threw.
            SessionsMonitor.getInstance().sessionDestroyed(fullUserName);
            ECSessionContext.setUserId(null);
        }
    }

    /**
     * Opens the database, runs the schema script, binds the program's objects in JNDI and starts the
     * Quartz scheduler under the system name.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(ECProperties.get("ec.db.url"));
        dataSource.setUser(ECProperties.get("ec.db.user"));
        dataSource.setPassword(ECProperties.get("ec.db.password"));
        // This connection keeps the database open until the program ends (see stop).
        Connection database = dataSource.getConnection();
        try (Reader schema = new InputStreamReader(FrontController.class.getResourceAsStream("/schema.sql"),
                StandardCharsets.UTF_8)) {
            // The schema script runs against the held connection at each start of the program.
            RunScript.execute(database, schema);
        }
        InitialContext context = new InitialContext();
        context.rebind(ConnectionFactory.DATASOURCE_JNDI_NAME, dataSource);
        // The customise view, the DAO and the system message finder are bound as single shared
        // instances, while the system message names below are bound as a Reference resolved by
        // NewInstanceFactory.
        context.rebind(CustomiseMgr.JNDI_NAME, new CustomiseView());
        context.rebind(DAO.JNDI_GLOBAL_NAME, new DAOEcdbMaster());
        Reference systemMessage = new Reference(SystemMessageEJB.class.getName(), NewInstanceFactory.class.getName(),
                null);
        context.rebind(SystemMessageEJB.JNDI_APP_NAME, systemMessage);
        // Both names resolve to the same Reference, so a lookup under either one gets a fresh
        // instance.
        context.rebind(SystemMessageEJB.JNDI_LOCAL_HOME_NAME, systemMessage);
        context.rebind(SystemMessageFinderEJB.JNDI_APP_NAME, new SystemMessageFinderEJB());
        Properties quartz = new Properties();
        try (InputStream in = FrontController.class.getResourceAsStream("/quartz.properties")) {
            quartz.load(in);
        }
        // The instance name is the system name, which is how scheduler finds this scheduler in the
        // SchedulerRepository later.
        quartz.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, ECSessionContext.getSystemName());
        // The job store's data source, named in quartz.properties, is served from the same H2 data
        // source. Its shutdown does nothing, because stop closes the database.
        DBConnectionManager.getInstance().addConnectionProvider(quartz.getProperty("org.quartz.jobStore.dataSource"),
                new ConnectionProvider() {
                    public Connection getConnection() throws SQLException {
                        return dataSource.getConnection();
                    }

                    public void shutdown() {
                    }
                });
        Scheduler scheduler = new StdSchedulerFactory(quartz).getScheduler();
        scheduler.start();
        // The hook captures this scheduler and the connection opened above, so stop shuts the
        // database through the connection that keeps it open.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(scheduler, database)));
        started = true;
    }

    /** At the end of the program: stops the scheduler, letting its running jobs end, then closes the database. */
    private static void stop(Scheduler scheduler, Connection database) {
        try (Statement stmt = database.createStatement()) {
            // The scheduler waits for its jobs before SHUTDOWN runs, so jobs still running keep
            // their database. Errors are only logged, because the JVM is already exiting.
            scheduler.shutdown(true);
            stmt.execute("SHUTDOWN");
        } catch (Exception e) {
            log.error("Cannot stop the scheduler and close the database", e);
        }
    }

    private static Document loadScreen(String screen) throws Exception {
        XMLFormatHelper helper = new XMLFormatHelper();
        helper.getDocumentFromUrl(screen);
        return helper.getDocument();
    }

    private static void view(String screen, Map<String, String> params, Principal principal, PrintStream out)
            throws Exception {
        Document screenDoc = loadScreen(screen);
        // The view id is the id attribute of the screen's root, and one ViewEvent is shared by
        // every model of the screen.
        ViewEvent viewEvent = new ViewEvent(screenDoc.getRootElement().attributeValue("id"), params, principal);
        for (Element modelEl : (List<Element>) screenDoc.selectNodes("/screen/model")) {
            // Each model element's class must be an AbstractWebModel that also implements
            // DocumentModel. It receives its own element as configuration before init, because the
            // models read their args from it.
            AbstractWebModel model = (AbstractWebModel) newInstance(modelEl.attributeValue("class"));
            model.setConfiguration(modelEl);
            model.init(viewEvent);
            out.println(((DocumentModel) model).toXml());
        }
    }

    /** Runs the action's business actions on one connection; commits unless one refuses or fails. */
    private static boolean action(String screen, String actionName, String eventFile, Map<String, String> params,
            Principal principal, PrintStream out) throws Exception {
        Document screenDoc = loadScreen(screen);
        Element actionEl = (Element) screenDoc.selectSingleNode("/screen/action[@name='" + actionName + "']");
        if (actionEl == null) {
            throw new IllegalArgumentException("No action " + actionName + " in " + screen);
        }
        // The event document is read from a file path and becomes the UserEvent's document, for
        // example the objects that GenericDaoBusinessAction saves.
        Document eventDoc = new SAXReader().read(new File(eventFile));
        UserEvent userEvent = new UserEvent(screenDoc.getRootElement().attributeValue("id"), eventDoc, params,
                principal, new ActionConfig(actionEl));
        return runBusinessActions(userEvent, out);
    }

    /**
     * Runs the event's business actions in order on one connection, printing each response; commits
     * unless one refuses (status 2) or fails, then rolls back.
     */
    public static boolean runBusinessActions(UserEvent userEvent, PrintStream out) throws Exception {
        String actionName = userEvent.getAction().getName();
        try (Connection conn = ConnectionFactory.getConnection()) {
            // With autocommit off, the work of every business action stays in one transaction;
            // try-with-resources closes the connection after the commit or rollback.
            conn.setAutoCommit(false);
            // The connection is also registered in ConnectionFactory as the current transaction,
            // and the finally block clears it before the commit.
            ConnectionFactory.setTransaction(conn);
            try {
                for (BusinessActionConfig config : userEvent.getAction().getBusinessActionClassConfigs()) {
                    BusinessAction businessAction = (BusinessAction) newInstance(config.getClassName());
                    // The screen arg XML is set before init, because business actions such as
                    // GenericRunSqlAction read their args from it.
                    if (businessAction instanceof AbstractBusinessAction) {
                        ((AbstractBusinessAction) businessAction).setScreenArgXML(config.getScreenArgXml());
                    }
                    businessAction.init(userEvent);
                    UserEventResponse response = (UserEventResponse) businessAction.execute(conn);
                    // A null response counts as status 0. Any status other than 2, for example 1,
                    // lets the next action run and lets the transaction commit.
                    int status = response == null ? 0 : response.getStatusCode();
                    out.println(config.getClassName() + ": status " + status
                            + (response == null || response.getText() == null ? "" : ": " + response.getText()));
                    // Status 2 stops the loop: the actions after it do not run, and the work of
                    // those before it is rolled back.
                    if (status == 2) {
                        conn.rollback();
                        out.println("rolled back");
                        return false;
                    }
                }
            } catch (Exception e) {
                // An exception from creating, initialising or executing an action also rolls back.
                // It is printed and logged but not rethrown, so run returns 1.
                conn.rollback();
                log.error("Action " + actionName + " failed", e);
                out.println("error: " + e);
                out.println("rolled back");
                return false;
            } finally {
                ConnectionFactory.setTransaction(null);
            }
            conn.commit();
            out.println("committed");
            return true;
        }
    }

    /**
     * Keeps the scheduler running for SECONDS, or until the program is stopped when none are given,
     * printing each job it runs.
     */
    private static int scheduler(int seconds, PrintStream out) throws Exception {
        Scheduler scheduler = SchedulerRepository.getInstance().lookup(ECSessionContext.getSystemName());
        JobListener listener = new JobListenerSupport() {
            public String getName() {
                return FrontController.class.getName();
            }

            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                out.println("ran " + context.getJobDetail().getFullName() + ": "
                        + (e != null ? "error: " + e.getMessage() : context.getResult()));
            }
        };
        // A global listener sees every job of the scheduler; it is removed in finally so that a
        // later run in the same JVM does not print each job twice.
        scheduler.addGlobalJobListener(listener);
        out.println("scheduler " + scheduler.getSchedulerName() + " running");
        try {
            if (seconds > 0) {
                Thread.sleep(seconds * 1000L);
            } else {
                // A thread joining itself never returns normally, so the command waits until the
                // program is stopped or the thread is interrupted.
                Thread.currentThread().join();
            }
        } finally {
            scheduler.removeGlobalJobListener(listener.getName());
        }
        return 0;
    }

    private static void download(String className, Map<String, String> params, PrintStream out) throws Exception {
        AbstractStreamingDownloadContent content = (AbstractStreamingDownloadContent) newInstance(className);
        content.init(params);
        // The headers go to standard error so that out carries only the content, for example when
        // it is redirected to a file.
        System.err.println("Content-Type: " + content.getContentType());
        System.err.println("Content-Disposition: " + content.getContentDisposition());
        content.writeContent(out);
        out.flush();
    }

    private static Object newInstance(String className) throws Exception {
        // Needs a no-argument constructor that can be reached; it serves the models, the business
        // actions, the download content and the JNDI references.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Gives a new instance of a reference's class at each lookup, as a container does for a stateful bean. */
    public static class NewInstanceFactory implements ObjectFactory {
        public Object getObjectInstance(Object ref, Name name, Context ctx, Hashtable<?, ?> env) throws Exception {
            return newInstance(((Reference) ref).getClassName());
        }
    }
}
