/*
 * Drives an interactive debug session over one process. startDebugWithInput creates the main
 * engine and reports the first action; stepInto and stepOver then run one step at a time and
 * return StepResult objects. To find the next action without moving the real run, getNextAction
 * serializes the current engine and steps the copy while the shared DebugCtxUtil is flagged as a
 * simulated run. processStack holds the main engine at the bottom and the engines of entered
 * subprocesses above it, maintained through this class's subprocess listener callbacks. close ends
 * the session by cleaning up every engine on that stack.
 */
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.X4Module;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.engine.context.api.ParallelState;
import de.lanritro.integration.engine.eventlistener.SubProcessEventListener;
import de.lanritro.integration.engine.interceptor.api.ExecutionStepInterceptor;
import de.lanritro.integration.engine.module.workflow.Xworkflow;
import de.lanritro.integration.engine.tree.iXexecutionTreeItem;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.utils.ProcessIdGenerator;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.shared.debug.Action;
import de.lanritro.x4.server.shared.debug.DebugDocumentReference;
import de.lanritro.x4.server.shared.debug.InitResult;
import de.lanritro.x4.server.shared.debug.ProcessDefinition;
import de.lanritro.x4.server.shared.debug.ProcessInstance;
import de.lanritro.x4.server.shared.debug.StepResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Deque;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class Session implements Serializable, SubProcessEventListener {
    private static final long serialVersionUID = -8918846880628672904L;
    private static Logger logger = Logger.getLogger(Session.class);
    /**
     * Used only to look up the "no branch found" message text, which is matched against captured
     * log output in stepOver.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("de/lanritro/integration/general_bundle");
    /**
     * Created once per session with a freshly generated process id; its id feeds getPid, the MDC
     * and the main engine.
     */
    private final ProcessInstance mainProcess;
    /**
     * Top (peek) is the engine currently being debugged; push and pop work at the head of the
     * LinkedList.
     */
    private final Deque<X4engine> processStack = new LinkedList<X4engine>();
    /**
     * Keeps track of executed subprocesses (Xworkflow) and if they are started in step into or evaluated in step over.
     */
    private final Deque<String> xworkflowStack = new LinkedList<String>();
    /**
     * Documents stored here are later referenced only by id, through StepResult and
     * currentDocumentReference.
     */
    private DocumentCache documentCache = DocumentCache.INSTANCE;
    private ProcessDefinition processDefinition;
    /**
     * Shared by the real engines and their serialized copies; carries the step-into, simulated-run
     * and use-set-results flags plus the recorded next and executed actions.
     */
    private final DebugCtxUtil debugCtx;
    /**
     * Status and document of the latest finished step or process end; updated at the end of
     * stepOver and, for the document, on a breakpoint.
     */
    private int currentStatus;
    private X4DocumentReference currentDocumentReference;
    /**
     * Random per session; copied into every DebugDocumentReference so documents can be tied back
     * to this session.
     */
    private UUID sessionId = UUID.randomUUID();

    /**
     * Init debug session
     * @param processDefinition start process
     */
    public Session(ProcessDefinition processDefinition) {
        this.processDefinition = processDefinition;

        // init processInstance
        long pid = ProcessIdGenerator.generatePID();
        mainProcess = new ProcessInstance(processDefinition, pid);
        debugCtx = new DebugCtxUtil();
        // Registers this session so subprocess start and end events raised through the context
        // reach nestedProcessStart and nestedProcessEnd.
        debugCtx.addSubProcessEventListener(this);
    }

    /**
     * Get session id
     *
     * @return session id
     */
    public UUID getSessionId() {
        return sessionId;
    }

    public DebugCtxUtil getDebugCtx() {
        return debugCtx;
    }

    @Override
    public void subProcessStartEvent(X4engine engine) {
        nestedProcessStart(engine);
    }

    @Override
    public void subProcessEndEvent(X4engine engine) {
        nestedProcessEnd(engine);
    }

    public void close(boolean cancel) {

        // X4engine - Prozess wird beendet
        prepareMdcForDebug();
        X4engine engine = null;
        // The top engine is the innermost running process; the log line is written only while it
        // is still running.
        engine = getCurrentlyExecutedEngine();
        if (engine != null && engine.isRunning()) {
            logger.info("Debugging of process " + engine.getProcessFileName() + " has been " + (cancel ? "canceled" : "finished") + ".");
        }
        // Pops innermost engines first, so each subprocess is cleaned up before its parent and the
        // main engine last.
        while (!processStack.isEmpty()) {
            engine = processStack.pop();
            engine.cleanUpEngine();
        }
        documentCache = null;
        ParallelState.INSTANCE.remove();
    }

    public X4engine getCurrentlyExecutedEngine() {
        return processStack.peek();
    }

    public InitResult startDebug() {
        return startDebugWithInput(null);
    }

    /**
     * Start debug
     *
     * @param input X4Document or null
     * @return first action
     */
    public InitResult startDebugWithInput(X4Document input) {
        prepareMdcForDebug();
        // Captures log events of the de.lanritro loggers during start. The first captured event
        // is rethrown below as a RuntimeException, even when the engine started.
        LogListener logListener = new LogListener(Thread.currentThread(), mainProcess.getProcessDefinition().getPath());
        Logger.getLogger("de.lanritro").addAppender(logListener);

        // start engine
        String userId = processDefinition.getUserId();
        // Main engine for the session's process, using mainProcess's id and an empty parameter
        // table; input may be null.
        X4engine engine = X4engineFactory.createProcessInstance(userId, processDefinition.getPath(), 0, mainProcess.getInstanceID(), null, new Hashtable(),
                input, null, 0);
        // Attaching the debug context lets the engine's modules report executed and next actions
        // to this session.
        engine.getEngineContext().setDebugContext(debugCtx);
        // First push, so the main engine is the bottom of processStack for the whole session.
        processStack.push(engine);

        // step to next action
        Action nextAction = null;
        engine = getCurrentlyExecutedEngine();
        // If the engine fails to start, nextAction stays null and the InitResult carries no
        // action.
        if (!engine.executeDebug()) {
            logger.debug("Process debug does not start properly");
        } else {
            X4Module nextModule = getNextAction(engine);
            if (nextModule != null) {

                // workflow reference of the start point
                nextAction = new Action(getProcessDefinition(engine), String.valueOf(nextModule.getActionId()));
            }
        }
        // The appender is detached before a possible throw, so it never stays attached to the
        // shared logger.
        Logger.getLogger("de.lanritro").removeAppender(logListener);
        if (!logListener.getMessages().isEmpty()) {
            throw new RuntimeException(((LoggingEvent) logListener.getMessages().get(0)).getMessage().toString());
        }
        return new InitResult(mainProcess, nextAction);
    }

    public StepResult stepInto() {
        prepareMdcForDebug();
        // The flag makes stepOver enter an Xworkflow subprocess instead of running it as one step.
        debugCtx.setStepIntoFlag();
        try {
            return stepOver();
        } finally {
            // Reset in finally, so a BreakpointException from stepOver cannot leave the session in
            // step-into mode.
            debugCtx.resetStepIntoFlag();
        }
    }

    /**
     * Step over an embedded subprocess
     *
     * @return result
     */
    public StepResult stepOver() {
        prepareMdcForDebug();
        MDC.setWorkflowName(getCurrentlyExecutedEngine().getProcessFileName());
        LogListener logListener = new LogListener(Thread.currentThread(), mainProcess.getProcessDefinition().getPath());
        Logger.getLogger("de.lanritro").addAppender(logListener);
        X4engine engine = getCurrentlyExecutedEngine();
        // The action about to run is found by simulation; null when the process has no further
        // action.
        X4Module currAction = getNextAction(engine);
        // Without an action the fallback id 999 is used, matching NullX4Module's id.
        Action currActionX = new Action(getProcessDefinition(engine), String.valueOf(currAction != null ? currAction.getActionId() : 999));
        // Null when there is no action; null is never pushed onto xworkflowStack, so such a step
        // takes the first branch and does nothing there, since null is no Xworkflow.
        String workflowId = currAction != null ? getXWorkflowIdentifier(currAction) : null;
        int actionId = currAction != null ? currAction.getActionId() : 999;
        // if current action was already executed, set results to the X4Xworkflow-Module
        if (!xworkflowStack.contains(workflowId)) {
            X4Module module = currAction;
            // Unwraps interceptor decorators so the Xworkflow check below sees the real module
            // type.
            while (module instanceof ExecutionStepInterceptor) {
                module = ((ExecutionStepInterceptor) module).getDecoratedX4Module();
                logger.debug("module: " + module.getClass().getName());
            }
            // start new engine if subprocess (Xworkflow)
            if (debugCtx.isStepInto() && module instanceof Xworkflow) {
                Xworkflow workflow = (Xworkflow) module;
                X4Document subprocessInput = null;
                try {
                    // A simulated copy supplies the execution position, and the real engine then
                    // computes the subprocess input for it; on a serialization error the input
                    // stays null.
                    debugCtx.setSimulatedRun(true);
                    X4engine engineCopy = getEngineCopy(engine);
                    iXexecutionTreeItem execPos = engineCopy.getExecPos();
                    debugCtx.setSimulatedRun(false);
                    subprocessInput = engine.getInputForNextAction(execPos);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                EngineContext engineCTX = engine.getEngineContext();
                logger.debug("Starting subprocess");
                // Marks this Xworkflow as entered; when the parent reaches it again, the else
                // branch at the bottom removes the mark and lets it use the stored subprocess
                // result.
                xworkflowStack.push(workflowId);
                logger.debug("Input document: " + (subprocessInput == null ? "null" : subprocessInput.getAsString()));
                // The child engine inherits the parent's user, process id, transaction and context
                // parameters, and takes the nested file and init parameters from the Xworkflow.
                X4engine innerProcess = X4engineFactory.createSubProcessInstance(engineCTX.getUserId(), workflow.getNestedWrfFile(), 0,
                        engineCTX.getPID(), engineCTX.getUserTX(), engineCTX.getProcessCTXParams(), subprocessInput, workflow.getInitParams(), 0);
                logger.debug("engine init OK = " + innerProcess.isInitOk());
                if (innerProcess.isInitOk()) {
                    // Links parent and child and copies debug mode, debug context and the parent's
                    // stack path for this action, so the child runs under the same debugger.
                    engineCTX.startAction(actionId);
                    engineCTX.setChildEngine(innerProcess);
                    innerProcess.setParentEngine(engine);
                    EngineContext innerContext = innerProcess.getEngineContext();
                    innerContext.setDebugMode(engineCTX.getDebugMode());
                    engineCTX.getDebugContext().ifPresent(innerContext::setDebugContext);
                    innerContext.setParentStackPath(engineCTX.getStackPath(actionId));
                    innerProcess.executeDebug();
                    X4Module nextAction = getNextAction(innerProcess);
                    Action nextActionX = null;
                    if (nextAction != null) {
                        // A module without an engine context, such as NullX4Module, is reported
                        // under the child engine's process definition instead.
                        if (nextAction.getEngineContext() != null) {
                            nextActionX = new Action(getProcessDefinition(nextAction), String.valueOf(nextAction.getActionId()));
                        } else {
                            nextActionX = new Action(getProcessDefinition(innerProcess), String.valueOf(nextAction.getActionId()));
                        }
                    }
                    // Entering a subprocess executes no action, so no executed action or document
                    // is reported; the status comes from the child engine.
                    StepResult result = new StepResult(innerProcess.getEndStatus(), null, null, mainProcess, nextActionX, false);
                    Logger.getLogger("de.lanritro").removeAppender(logListener);
                    result.setErrorMessage(logListener.getMessagesAsString());
                    result.setTraceMessage(logListener.getTraceMessages());
                    return result;
                } else {
                    // Child init failed: the mark is dropped and a result with status -1 and no
                    // document is recorded, which the Xworkflow takes as its result in the step
                    // below.
                    logger.debug("Setting values to Xworkflow");
                    xworkflowStack.remove(workflowId);
                    debugCtx.setUseSetResults(true);
                    debugCtx.setLastSubprocessResult(new DebugResult(-1, null));
                }
            }
        } else {
            logger.debug("Setting values to Xworkflow");
            xworkflowStack.remove(workflowId);
            debugCtx.setUseSetResults(true);
        }

        // Cleared so that after the step getExecutedAction returns only an action run by this
        // step.
        debugCtx.setExecutedAction(null);
        try {
            engine.step();
        } catch (BreakpointException e) {
            BreakpointException current = e;
            Deque<Action> actionStack = new LinkedList<Action>();
            for (; ; ) {
                if (current.getCause() == null) {
                    break;
                }
                actionStack.push(
                        new Action(new ProcessDefinition(current.engine.getUserId(), current.engine.getProcessFileName()), String.valueOf(current.actionId)));
                xworkflowStack.push(getXWorkflowIdentifier(actionStack));
                current = current.getCause();
            }
            currentDocumentReference = documentCache.addDocument(current.document);
            Logger.getLogger("de.lanritro").removeAppender(logListener);
            throw e;
        } finally {
            // Stored results are applied to at most this one step, even when the step throws.
            debugCtx.setUseSetResults(false);
        }
        DebugState state = getDebugState(engine);
        X4DocumentReference toDocRef = null;
        currAction = debugCtx.getExecutedAction();
        if (currAction != null && currAction.getResult() != null) {
            toDocRef = documentCache.addDocument(currAction.getResult());
        }
        X4Module nextAction = null;
        // Re-read because the step may have pushed or popped a subprocess engine.
        engine = getCurrentlyExecutedEngine();
        logger.debug("Looking for next action at " + engine.getProcessFileName());
        nextAction = getNextAction(engine);

        Action nextActionX = null;
        if (nextAction != null) {
            ProcessDefinition nextActionProcessDefinition = new ProcessDefinition(nextAction.getEngineContext().getUserId(),
                    nextAction.getEngineContext().getCurrentProcess().getProcessName());
            nextActionX = new Action(nextActionProcessDefinition, String.valueOf(nextAction.getActionId()));
        }

        StepResult result = new StepResult(Integer.parseInt(state.getToStatus()), currActionX, toDebugDocumentReference(toDocRef), mainProcess, nextActionX, false);

        // get result if nextActionX in Xworkflows at path -> make additional stepover
        if (nextAction != null) {
            // If the next action is an Xworkflow already entered, another stepOver runs right away
            // to apply its stored result, and only its next action is reported; this result keeps
            // its own executed action and document.
            String xWorkflowIdentifier = getXWorkflowIdentifier(nextAction);
            if (xworkflowStack.contains(xWorkflowIdentifier)) {
                StepResult nextResult = stepOver();
                result.setNextAction(nextResult.getNextAction());
            }
        }

        Logger.getLogger("de.lanritro").removeAppender(logListener);
        result.setErrorMessage(logListener.getMessagesAsString());
        if (result.getErrorMessage() != null) {
            logger.debug("Error message: " + result.getErrorMessage());

            // there is no branch found: no next action available -> StepResult.nextAction = null
            if (result.getErrorMessage().indexOf(bundle.getString("ixengine_no_branch_found_to_continue")) > -1) {
                result.setNextAction(null);
            }
        }
        result.setTraceMessage(logListener.getTraceMessages());
        // If the engine's end result equals the executed action's result, status and document come
        // from that action; otherwise any end status other than -999 sets them from the engine;
        // else the previous values stay.
        if (currAction != null && engine.getEndResult() != null && ((Object) engine.getEndResult()).equals(currAction.getResult())) {
            currentStatus = currAction.getStatus();
            currentDocumentReference = toDocRef;
        } else if (engine.getEndStatus() != -999) {
            currentStatus = engine.getEndStatus();
            currentDocumentReference = engine.getEndResult() == null ? null : documentCache.addDocument(engine.getEndResult());
        }
        return result;
    }

    public long getPid() {
        return mainProcess.getInstanceID();
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public X4DocumentReference getCurrentDocumentReference() {
        return currentDocumentReference;
    }

    /**
     * Gets the next action in a worklflow by running a copy of the engine until the next breakpoint.
     *
     * @param engine current engine
     * @return the next action and breakpoint
     */
    private X4Module getNextAction(X4engine engine) {
        // Cleared first so that only a value recorded during this simulation counts.
        debugCtx.setNextAction(null);

        X4Module next = null;
        try {
            long startTime = System.currentTimeMillis();
            X4engine engineSer = null;
            engineSer = getEngineCopy(engine);
            debugCtx.setSimulatedRun(true);
            logger.debug("Serialized engine: " + engineSer.getProcessFileName());
            // run process to fill debugContext
            while (engineSer.isRunning() && next == null) {
                engineSer.step();
                next = debugCtx.getNextAction();
                logger.debug("Next step: " + (next == null ? "null" : next.getActionId() + ":" + next.getModuleName()) + " process running: "
                        + engineSer.isRunning());
            }
            if (next != null && next.getActionId() == 999) {
                debugCtx.setSimulatedRun(false);
                // if break point is at the end of a subprocess, the subprocess has not been finished in the copied engine,
                // so its workflow end event has not fired, too
                // -> get the parent workflow for looking up the next breakpoint
                while (engine.step()) {
                }
                // With the simulated flag off, this call reaches nestedProcessEnd, which pops the
                // finished subprocess and records its result.
                debugCtx.notifySubProcessEndListeners(engine);
                debugCtx.setSimulatedRun(true);
                X4engine parentEngine = getCurrentlyExecutedEngine();
                // If the finished engine was the main process, the top is unchanged and there is
                // no next action; otherwise the search continues in the parent.
                if (!engine.equals(parentEngine)) {
                    logger.debug("Looking for next action at " + engine.getProcessFileName());
                    next = getNextAction(parentEngine);
                } else {
                    next = null;
                }
            }
            logger.debug("Simulated run time: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            // Any failure is logged, and whatever next holds at that point, possibly null, is
            // returned.
            logger.error("Engine serialization error. Unable to find out next step.", e);
        } finally {
            // Always reset, so later real steps are not treated as simulated.
            debugCtx.setSimulatedRun(false);
        }
        logger.debug("Next action: " + (next != null ? Integer.toString(next.getActionId()) : "null") + " process: " + engine.getProcessFileName());
        return next;
    }

    /**
     * Create a copy of an engine by serialisation and de-serialisation.
     *
     * @param engine current engine
     * @return copied engine
     */
    private X4engine getEngineCopy(X4engine engine) throws IOException, ClassNotFoundException {
        // Deep copy through Java serialization in memory; the whole engine object graph must be
        // serializable.
        long startTime = System.currentTimeMillis();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bout);
        oos.writeObject(engine);
        oos.flush();
        oos.close();
        byte[] ser = bout.toByteArray();
        logger.debug("Serialized engine size: " + ser.length);
        ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(ser));
        X4engine engineSer = (X4engine) oin.readObject();
        logger.debug("Serialization time: " + (System.currentTimeMillis() - startTime));
        // Re-attaches the live debug context, so actions the copy records land in the context this
        // session reads.
        engineSer.getEngineContext().setDebugContext(debugCtx);
        return engineSer;
    }

    /**
     * Push the engine into the processStack.
     *
     * @param engine subprocess
     */
    private void nestedProcessStart(X4engine engine) {
        logger.debug("Subprocess started, put into session: " + engine.getProcessFileName());
        // The new engine becomes the top and therefore the currently executed engine.
        processStack.push(engine);
    }

    /**
     * Remove a subprocess from the process stack.
     *
     * @param engine subprocess
     */
    private void nestedProcessEnd(X4engine engine) {
        // Events from simulated copies are ignored so processStack follows only the real run.
        if (debugCtx.isSimulatedRun()) {
            return;
        }
        // The bottom engine is never popped, so the main process stays on the stack until close.
        if (processStack.size() > 1) {
            X4engine proxy = processStack.pop();
            logger.debug("Subprocess finished, removed from session: " + proxy.getProcessFileName());
        }
        logger.debug("Subprocess finished");
        logger.debug("Finished engine status: " + engine.getEndStatus() + " result: " + engine.getEndResult());
        // Stored so the parent's Xworkflow can take this status and document as its own result.
        debugCtx.setLastSubprocessResult(new DebugResult(engine.getEndStatus(), engine.getEndResult()));

        // bei SubprocessEnd muss ChildEngine wieder freigegeben werden
        getCurrentlyExecutedEngine().getEngineContext().setChildEngine(null);
    }

    private DebugState getDebugState(X4engine engine) {
        String strEngineStatusXML = engine.getEngineStatus();
        // Parsed from the engine's status XML; stepOver reads its target status as an integer.
        DebugState state = new DebugState(strEngineStatusXML);
        return state;
    }

    private static ProcessDefinition getProcessDefinition(X4engine engine) {
        return new ProcessDefinition(engine.getUserId(), engine.getProcessFileName());
    }

    private static ProcessDefinition getProcessDefinition(X4Module action) {
        // Converted with string concatenation, so a null user id becomes the text "null"; the path
        // is the context's workflow name.
        return new ProcessDefinition("" + action.getEngineContext().getUserId(), action.getEngineContext().getWorkflowName());
    }

    /**
     * Calculate the XWorkflow identifier to find out within which subprocess you are currently.
     *
     * @param workflow is of the current workflow
     * @return identifier to find out within which subprocess you are currently.
     */
    private String getXWorkflowIdentifier(X4Module workflow) {
        StringBuilder sb = new StringBuilder();
        // Iterates from top to bottom, e.g. stack [b.wrf on top, a.wrf] and action 7 gives
        // "b.wrf;a.wrf;7".
        for (X4engine engine : processStack) {
            sb.append(engine.getProcessFileName());
            sb.append(";");
        }
        sb.append(workflow.getActionId());
        return sb.toString();
    }

    /**
     * Calculate the XWorkflow identifier to find out within which subprocess you are currently.
     *
     * @param actionStack stack of actions leading into the subprocess
     * @return identifier to find out within which subprocess you are currently.
     */
    private String getXWorkflowIdentifier(Deque<Action> actionStack) {
        // Same format as the module variant: head-first paths joined by ";" plus the most recently
        // pushed action's id, e.g. b.wrf then a.wrf with 7 on top gives "b.wrf;a.wrf;7".
        String identifierPrefix = actionStack.stream().map(Action::getProcessDefinition).map(ProcessDefinition::getPath).collect(Collectors.joining(";"));
        return identifierPrefix + ";" + actionStack.getFirst().getActionID();
    }

    private void prepareMdcForDebug() {
        // Tags log lines from this thread with instance, user and process id; each public step
        // entry calls it first.
        MDC.setInstanceName(Keywords.INSTANCENAME);
        MDC.setUserId(mainProcess.getProcessDefinition().getUserId());
        MDC.setProcessId(mainProcess.getInstanceID());
    }

    private DebugDocumentReference toDebugDocumentReference(X4DocumentReference documentReference) {
        // A null cache reference maps to null; otherwise id, size and MIME type are copied and
        // this session's id is added.
        if (documentReference != null) {
            DebugDocumentReference result = new DebugDocumentReference();
            result.setDocumentId(documentReference.getDocumentId());
            result.setDocumentSizeInBytes(documentReference.getDocumentSizeInBytes());
            result.setMimeType(documentReference.getMimeType());
            result.setSessionId(getSessionId());
            return result;
        } else {
            return null;
        }
    }
}
