/*
 * Runs one workflow engine instance and mirrors its life cycle into the server's status table and
 * the SNMP interface table. One constructor builds a new engine from a "userId/workflowName" URL
 * and checks whether it may run; the other wraps an existing engine for resume. run and resume
 * share one order: init registers the instance and raises the SNMP counters, the engine executes
 * or resumes, setStopState or setErrorState lowers them, and cleanUp finally releases the status
 * entry, the stop flag and the engine.
 */
package de.lanritro.integration.server.services.scheduler;

import de.lanritro.integration.engine.UserTransactionFactory;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.exceptions.ProcessInfoNotFoundException;
import de.lanritro.integration.server.exceptions.ProcessInstanceLimitException;
import de.lanritro.integration.server.exceptions.ProcessOutOfServiceException;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.services.snmp.SnmpAgent;
import de.lanritro.integration.server.tables.ProcessInfo;
import de.lanritro.integration.server.tables.ProcessTable;
import de.lanritro.integration.server.tables.StatusTable;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Process implements Runnable
{
    private static final long serialVersionUID = -4291829319286014222L;

    private static final Logger LOGGER = LoggerFactory.getLogger(Process.class);

    private final iXserv SERVER = iXserv.INSTANCE;

    private final String processURL;

    private final ProcessInfo info;

    private X4engine engine = null;

    private StatusTable sTable;

    private String start;

    /**
     * When true, the engine's end result and status are copied into res after a normal finish;
     * otherwise res carries only the pid.
     */
    private boolean keepResut = false;

    /**
     * When false, run and resume return at once without touching the tables or the engine.
     */
    private final boolean isAvailable;

    private String errorMessage = "";

    /**
     * Set by init and cleared by setState, so the PID removal and counter decrement happen at most
     * once per increment.
     */
    private boolean counted = false;

    private final Result res = new Result();

    //
    // constructor
    //

    public Process(String processURL, Map<String, Object> ctxInitParams, Object data, Object initParams, boolean kResult, ProcessInfo info)
    {
        this.processURL = processURL;
        this.info = info;
        this.sTable = SERVER.sTable;
        keepResut = kResult;

        // The engine is created before the availability check, so it exists even when the process
        // is refused; data is wrapped into a document only when not null.
        engine = X4engineFactory.createProcessInstance(getUserID(), getWorkflowName(), new UserTransactionFactory().createUserTransaction(),
                ctxInitParams, data == null ? null : X4DocumentFactory.createX4Document(data, null, null), initParams);

        MDC.setInstanceName(Keywords.INSTANCENAME);
        MDC.setUserId(getUserID());
        isAvailable = checkAvailability();
    }

    /**
     * The URL is rebuilt from the engine's user and process file name, and no availability check
     * is made.
     */
    public Process(boolean kResult, X4engine engine, ProcessInfo info)
    {
        MDC.setInstanceName(Keywords.INSTANCENAME);

        processURL = ProcessTable.toURL(engine.getUserId(), engine.getProcessFileName());
        this.info = info;
        this.sTable = SERVER.sTable;
        keepResut = kResult;

        isAvailable = true;
        this.engine = engine;
    }

    /**
     * Each of the three refusals is logged and yields false; the instance-limit and out-of-service
     * cases also set the SNMP state.
     */
    private boolean checkAvailability()
    {
        MDC.setInstanceName(Keywords.INSTANCENAME);
        try
        {
            SERVER.checkAvailability(processURL);
            return true;
        }
        catch (ProcessInfoNotFoundException e)
        {
            LOGGER.error(e.getMessage(), e);
        }
        catch (ProcessInstanceLimitException e)
        {
            LOGGER.error(e.getMessage(), e);
            SnmpAgent.if_table.setState(getUserID(), getWorkflowName(), "instance limit");
        }
        catch (ProcessOutOfServiceException e)
        {
            LOGGER.error(e.getMessage(), e);
            SnmpAgent.if_table.setState(getUserID(), getWorkflowName(), "out of service");
        }
        return false;
    }

    @Override
    public void run()
    {
        MDC.setInstanceName(Keywords.INSTANCENAME);

        if (!isAvailable)
            return;

        try
        {
            init();
            execute();
        }
        catch (Error e)
        {
            // An Error is recorded as an error state and then rethrown; ordinary exceptions end
            // after being recorded.
            setErrorMessage(e);
            setErrorState();
            throw e;
        }
        catch (Exception e)
        {
            setErrorMessage(e);
            setErrorState();
        }
        finally
        {
            // Runs on success and failure alike, so the status entry and stop flag are released
            // even when execute throws.
            cleanUp();
        }
    }

    public void resume()
    {
        MDC.setInstanceName(Keywords.INSTANCENAME);

        if (!isAvailable)
            return;
        try
        {
            init();
            this.engine = X4engineFactory.attachAspects(engine);
            // A new user transaction is set on this engine and on each parent up the chain before
            // the root engine resumes.
            updateUserTransaction(engine);

            engine.getRootEngine().resume();
            if (keepResut)
            {
                res.setResult(engine.getEndResult());
                res.setStatus(engine.getEngineStatus());
            }
            setStopState();
        }
        catch (Exception e)
        {
            setErrorMessage(e);
            setErrorState();
        }
        finally
        {
            cleanUp();
        }
    }

    private void updateUserTransaction(X4engine engine)
    {
        UserTransaction ut = new UserTransactionFactory().createUserTransaction();
        X4engine current = engine;
        while (current != null)
        {
            EngineContext ctx = current.getEngineContext();
            ctx.setUserTX(ut);
            current = current.getParentEngine();
        }
    }

    /**
     * Must precede execute or resume: it publishes the PID and instance count, increments the
     * workflow counter and marks counted.
     */
    private void init() throws ProcessInstanceLimitException
    {
        res.setPid(getId());

        LOGGER.debug("Executing process {}", processURL);

        sTable.put(this, info);
        start = ProcessTask.date2str(new Date());
        SnmpAgent.if_table.setState(getUserID(), getWorkflowName(), "running");
        SnmpAgent.if_table.setCount(getUserID(), getWorkflowName(), SERVER.sTable.instanceCount(processURL));
        SnmpAgent.if_table.addPID(getUserID(), getWorkflowName(), engine.getEngineContext().getPID(), start);
        SnmpAgent.workflow_nr.inc();
        counted = true;
    }

    public UUID getId()
    {
        return engine.getEngineContext().getId();
    }

    public String getWorkflowName()
    {
        return getWorkflowName(processURL);
    }

    public String getProcessURL()
    {
        return processURL;
    }

    public String getUserID()
    {
        return getUserID(processURL);
    }

    /**
     * Only the first '/' splits the URL, so "u1/orders/daily" gives workflow "orders/daily";
     * without a '/' the whole URL is returned.
     */
    public static String getWorkflowName(String processURL)
    {
        return processURL.substring(processURL.indexOf('/') + 1);
    }

    /**
     * "u1/orders/daily" gives "u1"; a URL without '/' makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    public static String getUserID(String processURL)
    {
        return processURL.substring(0, processURL.indexOf('/'));
    }

    private void execute() throws RemoteException
    {
        engine.execute();
        if (keepResut)
        {
            res.setResult(engine.getEndResult());
            res.setStatus(engine.getEngineStatus());
        }
        setStopState();
    }

    private void setStopState()
    {
        SnmpAgent.if_table.setLastRun(getUserID(), getWorkflowName(), start);
        sTable.remove(this);
        setState("stopped");
    }

    /**
     * The stored stack trace is wrapped in a new exception so the failure is logged again with the
     * MDC fields from logError.
     */
    private synchronized void setErrorState()
    {
        logError(new Exception("Error during execution of " + processURL + " message:" + errorMessage));
        sTable.remove(this);
        setState("error");
    }

    /**
     * Runs after sTable.remove, so the published count no longer includes this process.
     */
    private void setState(String state)
    {
        SnmpAgent.if_table.setCount(getUserID(), getWorkflowName(), sTable.instanceCount(processURL));
        SnmpAgent.if_table.setState(getUserID(), getWorkflowName(), state);
        if (counted)
        {
            SnmpAgent.if_table.removePID(getUserID(), getWorkflowName(), engine.getEngineContext().getPID());
            SnmpAgent.workflow_nr.dec();
            counted = false;
        }
    }

    private void cleanUp()
    {
        sTable.remove(this);
        LOGGER.debug("cleanUp: {}", processURL);
        SERVER.removeStopFlag(engine.getEngineContext().getId());
        // With the table reference cleared, init and the state setters cannot be used again on
        // this object.
        sTable = null;
        engine.cleanUpEngine();
    }

    @Override
    public String toString()
    {
        return processURL;
    }

    public Result getResult()
    {
        return res;
    }

    private void logError(Exception ex)
    {
        MDC.setModuleId(this.getClass().getName());
        MDC.setMessageId(String.valueOf(30097));
        MDC.setWorkflowName(getWorkflowName());
        // The user id is set to "0" here rather than to this process's user.
        MDC.setUserId("0");

        LogHelper.generalError(ex);
    }

    /**
     * The throwable is logged at once and its full stack trace text is kept for setErrorState.
     */
    private void setErrorMessage(Throwable t)
    {
        LogHelper.generalError(t);

        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        errorMessage = sw.toString();
    }

}
