/*
 * Runs one instance of a workflow process. The constructor loads the workflow definition from the
 * engine cache, turns its actions into module managers and its transitions into transition objects
 * with ports and conditions, and builds an execution tree that starts at action 0. execute(),
 * resume(), step() and stop() all lead into run(), which walks the tree, waits at joins until
 * every input has run, evaluates each transition condition and then executes or skips the target
 * action. Savepoints serialize the whole engine so a later run can continue at the same
 * transition. A child engine held in the engine context receives resume, step, stop, activation
 * and status calls, and profiling listeners are notified around the process and around every step.
 */
package de.lanritro.integration.engine;

import com.google.common.base.Strings;

import de.lanritro.integration.cache.api.Cache;
import de.lanritro.integration.cache.api.CacheRepository;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.engine.context.api.ProcessCallstackBuilder;
import de.lanritro.integration.engine.context.api.ThreadLocalFacadeForContext;
import de.lanritro.integration.engine.debug.impl.DebugDetection;
import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.engine.debug.impl.DebugResultCallback;
import de.lanritro.integration.engine.debug.impl.DebugResultEvent;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.integration.engine.tree.iXexecutionTree;
import de.lanritro.integration.engine.tree.iXexecutionTreeElement;
import de.lanritro.integration.engine.tree.iXexecutionTreeItem;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.logging.integrated.Log;
import de.lanritro.integration.logging.integrated.savepoints.BasicSavepoint;
import de.lanritro.integration.logging.integrated.savepoints.Savepoint;
import de.lanritro.integration.logging.integrated.savepoints.SavepointId;
import de.lanritro.integration.logging.integrated.tech.AdapterLogInfo;
import de.lanritro.integration.logging.integrated.tech.ProcessLogInfo;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.validator.ConfigChecker;
import de.lanritro.integration.util.validator.XML2PlainText;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.core.api.ServerInformation;
import de.lanritro.x4.core.api.profiling.AfterExecutionBuilder;
import de.lanritro.x4.core.api.profiling.ProcessStatus;
import de.lanritro.x4.core.api.profiling.beans.AfterExecution;
import de.lanritro.x4.core.api.profiling.beans.BeforeExecution;
import de.lanritro.x4.core.api.profiling.beans.ProcessProfilingCallstack;
import de.lanritro.x4.core.profiling.ProcessProfilingServiceLookup;
import de.lanritro.x4.server.project.repository.EngineContextAccessCheck;
import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.transaction.UserTransaction;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable so that makeSavepoint can write the whole engine, including its parsed graph, tree
 * position and context; the transient fields (thread reference, debug handler, end result) come
 * back null in a copy read from a savepoint.
 */
public class X4engineImpl implements Serializable, X4engine {

    /**
     * Element name used both when reading Transition elements and when writing the status snapshot
     * in getEngineStatus.
     */
    private static final String TRANSITION = "Transition";
    private static final long serialVersionUID = -674025582765055060L;

    /**
     * Cache region holding parsed workflow root elements, keyed by user id, a slash and the
     * workflow name.
     */
    private static final String ENGINE_CACHE = "engine";
    private static final Logger LOGGER = LoggerFactory.getLogger(X4engine.class);
    private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

    /**
     * Static, so it is not part of a serialized savepoint; run() polls the stop flag only when
     * this is non-null.
     */
    private static iXserv ixserv = iXserv.INSTANCE;

    // shared
    private EngineContext engineCTX = null;

    // local
    private int startActionID = 0;

    // savepoint related
    private boolean skipGetTransition = false;
    /**
     * Set by markSavepoint; while true, run() keeps the stored execPos and current transition
     * instead of asking the tree for a position, and skips the join and savepoint checks for that
     * one item.
     */
    private boolean skipActionForSavepoint = false;
    /**
     * Child engine captured when a savepoint is marked; executeAction copies its end result and
     * status into the action instead of running the module, then clears this field and
     * skipActionForSavepoint.
     */
    private X4engine savepointEngine = null;

    private transient AtomicReference<Thread> executingThread = new AtomicReference<>();
    /**
     * Must be set through setDebugHandler or setParentEngine before execute(), because
     * executeAction and the finally block of execute() call it without a null check; it is null in
     * an engine read back from a savepoint.
     */
    transient DebugHandler debugRegistration;

    // passed by user
    private X4Document input = null;

    // results
    private transient X4Document endResult = null;
    /**
     * Stays -999 until a run sets it; -1 marks an engine failure, handleSavepoint sets 998 for a
     * STOP savepoint, and logProcessStop maps 997 to terminated and 998 to paused.
     */
    private int endStatus = -999;

    private Document initParams;

    // parsed workflow configuration
    private final Map<Integer, WorkflowTransition> transitions = new Hashtable<>();
    /**
     * Keyed by action id; -1 is the dummy action holding the process input, and every other entry
     * comes from an Action element with a non-negative id.
     */
    private Map<Integer, X4ModuleManager> actions = new Hashtable<>();

    /**
     * Source action id to the ids of its outgoing transitions, in the order the From elements were
     * read.
     */
    private final Map<Integer, List<Integer>> a2t = new Hashtable<>();
    /**
     * Source action id to every target of its outgoing transitions with the target's priority;
     * this is the graph the execution tree is built from.
     */
    private final Map<Integer, List<iXexecutionTreeElement>> a2a = new Hashtable<>();

    /**
     * Target action id to the action ids its conditions refer to; stays null until some transition
     * has an action-referencing condition.
     */
    private Map<Integer, List<Integer>> ConditionList = null;

    // indicates if engine should stop on error
    // if property stopOnError="false" is set on wrk - engine will not stop on
    // error
    private boolean stopOnError = true;

    // execution trees
    iXexecutionTree execTree = null;
    /**
     * Current tree position; its parent's action id and its own action id select the transition
     * and the target item for the next action.
     */
    iXexecutionTreeItem execPos = null;
    /**
     * Join position whose inputs were not all executed when it was last reached; cleared once that
     * same action gets past the input check.
     */
    iXexecutionTreeItem waitingForInputsPos = null;

    // 1 = single step mode, 0 = run until the end
    private int exec_control = 0;

    // current transition and current transition item
    // are used for step and resume
    private WorkflowTransition current_transition = null;
    /**
     * Stays non-null when run() leaves an item early (join not ready, false condition, failed
     * check), so the next pass asks the tree for the next branch instead of stepping deeper; reset
     * to null after each executed action and at the start of step().
     */
    private WorkflowTransitionItem current_transition_item = null;

    /**
     * True only when init returned no error; execute() refuses to run otherwise.
     */
    private boolean engineInit = false;
    /**
     * Xml format.
     */
    private String engineInitError = null;

    // can be stop attribute is set on wrk and set to true
    // used in run when checks is flag to stop is set
    private boolean canBeStoped = false;
    /**
     * Login name of the process owner; the constructor rejects "0".
     */
    private final String userId;
    /**
     * Workflow path as passed in, returned unchanged by getProcessFileName.
     */
    private final String wrkFileName;

    private ProcessLogInfo info;
    /**
     * Integer.MIN_VALUE until the first action runs; set in a finally block, so it also names an
     * action that threw.
     */
    private int lastActionIdExecuted = Integer.MIN_VALUE;


    /**
     * Creates the engine context and initializes the engine. The context is held for the lifetime of the engine and
     * re-used if the process is resumed.
     *
     * @param userId process owners login name
     * @param wrkFile absolute(!) path(x4db)
     * @param ut {@link UserTransaction}
     * @param processCTXInitParams initialization parameters for the process
     * @param input initial input document for the process
     * @param initParams initialization parameters for actions
     */
    protected X4engineImpl(final String userId, final String wrkFile, final UserTransaction ut,
            final Map<String, Object> processCTXInitParams, final X4Document input, Object initParams) {
        // Checked before any field is set, so no context is created and no workflow is parsed for
        // this user id.
        if ("0".equals(userId)) {
            throw new RuntimeException("You cannot start processes from collection 0.");
        }
        this.userId = userId;
        this.wrkFileName = wrkFile;
        this.transitions.clear();
        this.actions.clear();
        this.input = input;
        // The end result starts as the input, so getEndResult returns the input document until
        // run() produces something else.
        this.endResult = input;

        if (initParams != null) {
            if (initParams instanceof Document) {
                this.initParams = (Document) initParams;
            } else if (initParams instanceof String) {
                // A String is a file path below the user's folder: for user "u" and value
                // "cfg/init.xml" the repository path read is "u/cfg/init.xml"; any read or parse
                // failure is logged and the engine goes on without init parameters.
                try (InputStream inputStream = GlobalAccess.INSTANCE.read(new X4dbRelativeFilePath(userId + "/" + (String) initParams))) {
                    this.initParams = DOM4jUtils.readDocument(inputStream);
                } catch (Exception e) {
                    LOGGER.error(BUNDLE.getString("ixengine_open_workflow_error"));
                    LOGGER.error(BUNDLE.getString("ixengine_init_params_error"));
                    initParams = null;
                    this.initParams = null;
                }
            } else {
                // Values of any other type are ignored, so the actions receive only the workflow's
                // own parameters.
                initParams = null;
                this.initParams = null;
            }
        }
        // init returns null on success or an error text, which is validation XML when the checker
        // failed and plain text otherwise.
        this.engineInitError = init(userId, wrkFile, ut, processCTXInitParams);

        if (this.engineInitError == null) {
            this.engineInit = true;
            LOGGER.debug("Initialization was OK.");
        } else {
            this.engineInit = false;
            // The error is parsed as XML first so a validation result can be logged as readable
            // text; if the text is not XML, the DocumentException branch logs it as it is.
            try {
                LOGGER.error(MessageFormat.format(BUNDLE.getString("ixengine_initialization_failed"), XML2PlainText.validation2plainText(DOM4jUtils
                        .parseText(this.engineInitError).getRootElement())));
            } catch (DocumentException e) {
                LOGGER.error(MessageFormat.format(BUNDLE.getString("ixengine_initialization_failed"), this.engineInitError));
            }
        }
    }

    /**
     * Same as the main constructor, with no process context parameters.
     */
    protected X4engineImpl(final String userId, final String wrkFile, final UserTransaction ut, final X4Document input, final Object initParams) {
        this(userId, wrkFile, ut, null, input, initParams);
    }


    /**
     * Initializes the context and parses the workflow.
     *
     * @return initialization error if any, otherwise <code>null</code>
     */
    private String init(final String userId, final String wrkFile, final UserTransaction ut, final Map<String, Object> processCTXInitParams) {
        // The context must exist before parsing, because parseWorkflow takes the user id and
        // workflow name from it.
        this.engineCTX = new EngineContext(userId, wrkFile, ut);
        this.engineCTX.setProcessCTXParams(processCTXInitParams);

        return parseWorkflow();
    }

    @Override
    public boolean isInitOk() {
        return engineInit;
    }

    /**
     * Retrieves the initialization error if any.
     *
     * @return XML with validation errors
     */
    @Override
    public String getEngineInitError() {
        return engineInitError;
    }

    /**
     * Activates every action module, then the child engine; the && short-circuits, so after the
     * first failure the remaining modules are not activated and the child is left alone.
     */
    @Override
    public boolean activateEngine() {
        boolean ok = true;
        if (actions != null) {
            for (X4ModuleManager mgr : actions.values()) {
                ok = ok && mgr.activateModule();
            }
        }
        if (ok && this.engineCTX.getChildEngine() != null) {
            ok = this.engineCTX.getChildEngine().activateEngine();
        }
        return ok;
    }

    /**
     * Reverse order of activateEngine: child engine first, then the modules; a failing child
     * leaves every module active, and after the first failing module the rest are skipped.
     */
    @Override
    public boolean passivateEngine() {
        boolean ok = true;
        if (this.engineCTX.getChildEngine() != null) {
            ok = this.engineCTX.getChildEngine().passivateEngine();
        }
        if (ok) {
            if (actions != null) {
                for (X4ModuleManager mgr : actions.values()) {
                    ok = ok && mgr.passivateModule();
                }
            }
        }
        return ok;
    }

    /**
     * Lets each module clean up, then empties the action, transition and graph tables and drops
     * the documents; an engine in this state has nothing left to run.
     */
    @Override
    public void cleanUpEngine() {
        if (actions != null) {
            for (X4ModuleManager mgr : actions.values()) {
                mgr.cleanUpModule();
            }
        }
        this.a2a.clear();
        this.a2t.clear();
        this.actions.clear();
        this.transitions.clear();

        input = null;
        endResult = null;

        initParams = null;
    }


    /**
     * Both overloads look the id up in the same table; an unknown id yields null.
     */
    private X4ModuleManager getActionById(final int id) {
        return this.actions.get(id);
    }

    private X4ModuleManager getActionById(final Integer id) {
        return this.actions.get(id);
    }

    private WorkflowTransition getTransitionById(final Integer id) {
        return this.transitions.get(id);
    }

    /**
     * Null when the action has no outgoing transition.
     */
    private List<Integer> getTransitionsByFromAction(final int fromId) {
        return a2t.get(fromId);
    }

    /**
     * Returns the first transition, in a2t order for the source action, whose to-list contains
     * toId; a negative toId yields null. Example: with a2t[3] = [5, 7] and both transitions
     * reaching action 9, transition 5 is returned.
     */
    private WorkflowTransition getTransitionByFromToAction(final int fromId, final int toId) {

        List<Integer> val = a2t.get(fromId);

        if (toId > -1) {
            List<Integer> trList = val;
            Iterator<Integer> i = trList.iterator();
            while (i.hasNext()) {
                WorkflowTransition tr = getTransitionById(i.next());
                if (tr.checkToID(toId)) {
                    return tr;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Fills a2a from a2t: each action with outgoing transitions gets the list of all targets of
     * all those transitions with their priorities; the tree is then built from action 0 with
     * isStopAction as the end test. Returns null, or "ExceptionClass - message" on failure.
     */
    private String buildExecTree() {
        try {
            for (Iterator<Integer> i = actions.keySet().iterator(); i.hasNext();) {
                Integer key = i.next();
                final int fromActionID = getActionById(key).getActionID();

                List<Integer> tr = getTransitionsByFromAction(fromActionID);

                // Actions with no outgoing transition get no a2a entry, so the tree and
                // findParentActions see them only as targets.
                if (tr == null) {
                    continue;
                }

                List<iXexecutionTreeElement> toActionIDs = new ArrayList<>();

                Iterator<Integer> ii = tr.iterator();
                while (ii.hasNext()) {
                    Integer tID = ii.next();
                    List<WorkflowTransitionItem> toList = getTransitionById(tID).getToList();
                    Iterator<WorkflowTransitionItem> iii = toList.iterator();

                    while (iii.hasNext()) {
                        WorkflowTransitionItem item = iii.next();
                        toActionIDs.add(new iXexecutionTreeElement(item.getAction().getActionID(), item.getPriority()));
                    }
                }
                a2a.put(fromActionID, toActionIDs);
            }

            // startActionID keeps its initial 0 in this class, so the tree starts at action 0,
            // which transition 0 links to the dummy action -1.
            execTree = new iXexecutionTree(a2a, this.startActionID, this::isStopAction);
            return null;

        } catch (Exception e) {
            LogHelper.generalError(e);
            return e.getClass().getName() + " - "
                    + ((e.getMessage() == null) ? "Exception while building execution tree." : e.getMessage());
        }
    }

    /**
     * An action ends a path when its module name starts with "Stop"; an id without an action
     * counts only when it is 999.
     */
    private boolean isStopAction(int actionId) {
        X4ModuleManager moduleManager = actions.get(actionId);
        if (moduleManager != null) {
            return moduleManager.getModuleName().startsWith("Stop");
        }
        return actionId == 999;
    }

    /**
     * Reads the workflow root element from the cache, validates it when configured, reads the stop
     * and stopOnError attributes, then parses actions, transitions and the tree, returning the
     * first error text or null. The order matters: transitions look actions up by id, and the tree
     * reads both tables.
     */
    private String parseWorkflow() {
        Element workflow = null;
        String parsingStatus = null;
        try {
            final Cache cache = CacheRepository.getCache(ENGINE_CACHE);
            // Example key: user "7" and workflow name "p/main" give "7/p/main"; a miss leads to
            // the exception below.
            workflow = (Element) cache.getObject(engineCTX.getUserId() + "/" + this.engineCTX.getWorkflowName());
            if (workflow != null) {
                LOGGER.debug("Workflow file read successfully from Cache");

                // validation of process
                if (X4ConfigFactory.get().getBoolean("x4.processValidation")) {
                    // A validation element already present in the cached definition is reused; the
                    // checker runs only when there is none.
                    Element validation = getValidationElement(workflow);
                    try {
                        if (validation == null) { // process validation
                                                  // required
                            LOGGER.debug("Process validation started.");
                            ConfigChecker.checkWorkflow(workflow);
                            // The validation child is read again after the check; any exception in
                            // this block, a still missing element included, turns into the generic
                            // validation error.
                            validation = workflow.element("validation");
                        }

                        // valid="false" in any letter case returns the validation XML as the init
                        // error; any other value passes.
                        if (validation.attributeValue("valid").equalsIgnoreCase("false")) {
                            final String validationAsXml = validation.asXML();
                            LOGGER.debug("Validation: {}", validationAsXml);
                            return validationAsXml;
                        }
                        LOGGER.debug("Process validation sucessfull.");
                    } catch (Exception e) {
                        LOGGER.error("Error during calling of process validation", e);
                        return "Error during calling of process validation";
                    }
                }
                LOGGER.debug("Workflow file read successfully");
                // Both flags are read only after the workflow has passed validation, so an invalid
                // workflow keeps their initial values.
                this.canBeStoped = canWorkflowBeStopped(workflow);
                this.stopOnError = shouldStopOnError(workflow);
            } else {
                // Thrown into the catch below, so a missing cache entry gives the same error text
                // as a failed read.
                throw new Exception("Workflow file: " + this.engineCTX.getWorkflowName() + " not found.");
            }

        } catch (Exception e) {
            LOGGER.error("ixengine_open_workflow_error: " + e.getMessage(), e);
            return "Exception while reading and parsing workflow.";
        }

        // Each step returns null on success, so the first non-null text ends parsing and becomes
        // the init error.
        parsingStatus = parseActions(workflow);
        if (parsingStatus != null) {
            return parsingStatus;
        }

        parsingStatus = parseTransitions(workflow);
        if (parsingStatus != null) {
            return parsingStatus;
        }

        parsingStatus = buildExecTree();
        if (parsingStatus != null) {
            return "Error !!! Error while building execution tree. ".concat(parsingStatus);
        }

        return parsingStatus;
    }

    /**
     * Only the value "true" in any letter case gives true, and any other value gives false; a
     * missing attribute makes attributeValue return null, and the resulting exception gives the
     * default true. Example: stopOnError="no" yields false.
     */
    private boolean shouldStopOnError(Element workflow) {
        try {
            return workflow.attributeValue("stopOnError").equalsIgnoreCase("true");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Same rule as shouldStopOnError: the value "true" enables stopping, other values disable it,
     * and a missing attribute falls back to true.
     */
    private boolean canWorkflowBeStopped(Element workflow) {
        try {
            return workflow.attributeValue("stop").equalsIgnoreCase("true");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * @param workflow {@link Element} root element of workflow.
     * @return validation {@link Element} if exists.
     */
    private Element getValidationElement(Element workflow) {
        try {
            return workflow.element("validation");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the dummy action -1, then one module manager per Action element with a non-negative
     * id, merging workflow parameters with init parameters. Returns null, or an error text when no
     * Action element exists or a module cannot be built.
     */
    @SuppressWarnings("unchecked")
    private String parseActions(final Element workflow) {
        int a_id;
        String module, label;

        ModuleBuilderConfiguration mbc = null;
        X4ModuleManager action = null;

        List<Element> res = DOM4jUtils.elements(workflow.element("Actions"), "Action");

        if (res.isEmpty()) {
            return "Error !!! There is no Action element.";
        }

        // The dummy action -1 is never executed as a module; it only holds the process input for
        // transition 0.
        mbc = new ModuleBuilderConfiguration();
        mbc.setActionID(-1);
        mbc.setModuleName("dummy");

        action = new X4ModuleManager(new ModuleBuilder(mbc));
        // Status 1 with the input as result when an input exists, else status 0; transition 0
        // passes this result to action 0 through port 1.
        if (this.input != null) {
            action.setResult(this.input);
            action.setStatus(1);
        } else {
            action.setStatus(0);
        }
        // Put before the loop; since only ids above -1 are read below, the workflow cannot replace
        // it.
        this.actions.put(-1, action); // dummy action

        Element elm;
        for (Iterator<Element> i = res.iterator(); i.hasNext();) {
            elm = i.next();

            a_id = Integer.parseInt(elm.attributeValue("id"));
            if (a_id > -1) {
                module = elm.element("Module").getText();

                // check Label
                label = elm.element("Label") != null ? elm.element("Label").getText() : "";

                Element parameters = elm.element("Parameters");

                // Label fallback: without a Label, the value of parameter 1 is used from its last
                // slash on, so "in/orders/today.xml" gives "today.xml"; without that parameter,
                // the Name element is used.
                if (Strings.isNullOrEmpty(label)) {
                    // label is not set for WRK, try to find first parameter
                    Element param1 = parameters != null ? (Element) parameters.selectSingleNode("./Parameter[@id='1']/value") : null;
                    if (param1 != null) {
                        String filePath = (String) param1.getData();
                        label = filePath.substring(filePath.lastIndexOf('/') + 1);
                    } else if (elm.element("Name") != null) {
                        // get module name
                        label = elm.element("Name").getText();
                    }
                }
                // get parameters from Workflow
                Hashtable<String, String> moduleParams = new Hashtable<>();
                // Parameters are keyed by name, so a later Parameter with the same name replaces
                // an earlier one.
                for (Element item : DOM4jUtils.elements(parameters, "Parameter")) {
                    String pName = item.element("name").getText();
                    String pValue = item.element("value").getText();

                    moduleParams.put(pName, pValue);
                }

                if (this.initParams != null) {
                    // Init parameters for the same action id are applied after the workflow ones
                    // and win on equal names: workflow "timeout"=10 and init "timeout"=30 give 30.
                    Element initParameters = (Element) this.initParams.selectSingleNode("./Actions/Action[@id='" + a_id + "']/Parameters");
                    if (initParameters != null) {
                        for (Element item : DOM4jUtils.elements(initParameters, "Parameter")) {
                            String pName = item.element("name").getText();
                            String pValue = item.element("value").getText();

                            moduleParams.put(pName, pValue);
                        }
                    }
                }

                // module
                try {
                    // Any failure while building the module stops parsing with the exception class
                    // and message, or with a generic text naming the module.
                    mbc = new ModuleBuilderConfiguration();
                    mbc.setActionID(a_id);
                    mbc.setLabel(label);
                    mbc.setModuleName(module);
                    mbc.setParameters(moduleParams);

                    action = new X4ModuleManager(new ModuleBuilder(mbc));
                    this.actions.put(a_id, action);
                } catch (Exception e) {
                    LOGGER.error(MessageFormat.format(BUNDLE.getString("ixengine_creating_module_instance"), module), e);
                    return e.getClass().getName() + " - "
                            + ((e.getMessage() == null) ? ("Exception while initializing module: " + module) : e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Builds a WorkflowTransition for each Transition element with its From items, its To items
     * (savepoint, priority, conditions, ports), the a2t entries and ConditionList, then adds dummy
     * transition 0. Returns null, or an error text; any exception is reported with the id of the
     * transition being parsed.
     */
    private String parseTransitions(final Element workflow) {
        List<Element> res;
        WorkflowTransition transition;
        WorkflowTransitionItem transitionItem;

        List<Element> from = null;
        List<Element> to = null;

        int transitionId = -1;

        try {
            res = DOM4jUtils.elements(workflow.element("Transitions"), TRANSITION);

            for (Element elm: res) {
                // Kept outside the loop so the catch can name the transition that failed.
                transitionId = Integer.parseInt(elm.attributeValue("id"));
                transition = new WorkflowTransition(transitionId);

                from = DOM4jUtils.elements(elm, "From");
                if (from.isEmpty()) {
                    return "Error !!! There is no From element in " + TRANSITION + " id=" + transition.getId();
                }

                for (Iterator<Element> f = from.iterator(); f.hasNext();) {
                    Element e = f.next();
                    final int action = Integer.parseInt(e.attributeValue("action"));
                    // An unknown action id gives an item with a null action; implicit port
                    // numbering below skips such items.
                    transitionItem = new WorkflowTransitionItem(getActionById(action));
                    transition.addFromItem(transitionItem);

                    // Appends this transition to the source action's list, so one action can lead
                    // into several transitions in definition order.
                    if (!this.a2t.containsKey(action)) {
                        List<Integer> tids = new ArrayList<>();
                        tids.add(transition.getId());
                        this.a2t.put(action, tids);
                    } else {
                        List<Integer> tids = this.a2t.get(action);
                        tids.add(transition.getId());
                        this.a2t.put(action, tids);
                    }
                }

                // Every transition needs at least one From and one To element.
                to = DOM4jUtils.elements(elm, "To");
                if (to.size() < 1) {
                    return "Error !!! There is no To element in " + TRANSITION + " id=" + transition.getId();
                }
                for (Iterator<Element> t = to.iterator(); t.hasNext();) {
                    Element e = t.next();
                    // Here action is the target id; it is also the key for ConditionList below.
                    final int action = Integer.parseInt(e.attributeValue("action"));
                    transitionItem = new WorkflowTransitionItem(getActionById(action));

                    // Stored as written; handleSavepoint compares it in upper case, so "stop" and
                    // "STOP" act the same.
                    final String savePoint = e.attributeValue("savepoint");
                    transitionItem.setSavePoint(savePoint);

                    // Priority defaults to -1 when the attribute is missing or not a number.
                    int priority = -1;
                    if (e.attributeValue("priority") != null) {
                        priority = parsePriority(e);
                    }
                    transitionItem.setPriority(priority);

                    List<Element> tmp;
                    tmp = e.element("Condition") != null ? DOM4jUtils.elements(e.element("Condition")) : null;
                    if ((tmp != null) && (!tmp.isEmpty())) {

                        // Collects the ids of every action referenced by this item's conditions,
                        // nested ones included.
                        List<Integer> conditionArgs = new ArrayList<>();
                        for (Element ce : tmp) {
                            // Unknown child names are skipped with a warning; parseCondition may
                            // still return null for a supported name, and that result is added as
                            // it is.
                            switch (ce.getName().toLowerCase()) {
                                case "action":
                                case "placeholder":
                                case "variable":
                                case "and":
                                case "or":
                                case "not":
                                    transitionItem.addCondition(parseCondition(ce, conditionArgs));
                                    break;

                                default:
                                    LOGGER.warn("Found unsupported condition element <{}>.", ce.getName());
                                    break;
                            }
                        }
                        // Entries are keyed by the target action. A later transition to the same
                        // target adds to the earlier list.
                        if (!conditionArgs.isEmpty()) {
                            // Created on first use; run() treats null as "no watched actions".
                            if (ConditionList == null) {
                                ConditionList = new Hashtable<>();
                            }
                            // Entries add up per target action, so two transitions into action 9
                            // with conditions on actions 3 and 4 give ConditionList[9] = [3, 4].
                            ConditionList.computeIfAbsent(action, k -> new ArrayList<>()).addAll(conditionArgs);
                        }
                    }

                    // Without Port elements, ports are numbered in From order: From actions 3 and
                    // 5 give port 1 = action 3 and port 2 = action 5.
                    tmp = DOM4jUtils.elements(e, "Port");
                    if ((tmp == null) || tmp.isEmpty()) {
                        if (transition.getFromList() != null) {
                            int portId = 1;
                            for (Object element : transition.getFromList()) {
                                X4ModuleManager a = ((WorkflowTransitionItem) element).getAction();
                                if (a == null) {
                                    continue;
                                }
                                transitionItem.setPort(portId, a);
                                portId++;
                            }
                        }
                    } else {
                        // Explicit ports map each id attribute to the action id in the element
                        // text.
                        for (Element ce : tmp) {
                            int portId = Integer.parseInt(ce.attributeValue("id"));
                            int actionId = Integer.parseInt(ce.getText());

                            // A second Port with an id already on this item ends parsing with an
                            // error.
                            if ((transitionItem.getPorts() != null) && (transitionItem.getPorts().get(portId) != null)) {
                                return "Duplicate port id found on transition " + transitionId;
                            }
                            transitionItem.setPort(portId, getActionById(actionId));
                        }
                    }
                    transition.addToItem(transitionItem);
                }
                this.transitions.put(transition.getId(), transition);

                // add dummy transition
                transition = new WorkflowTransition(0);

                // Because this sits inside the loop, it is rebuilt after every Transition element
                // with the same content; a workflow with no Transition element gets no transition
                // 0.
                transition.addFromItem(new WorkflowTransitionItem(getActionById(-1)));

                transitionItem = new WorkflowTransitionItem(getActionById(0));
                // Port 1 of action 0 is the dummy action -1, which makes the process input the
                // start action's input.
                transitionItem.setPort(1, getActionById(-1));
                transition.addToItem(transitionItem);
                this.transitions.put(transition.getId(), transition);
                // Replaces any earlier a2t entry for -1 with a list holding only transition 0.
                this.a2t.put(-1, Collections.singletonList(0));
            }

            return null;
        } catch (Exception ex) {
            LOGGER.error(BUNDLE.getString("workflow_parse_error"));
            return "Error !!! Exception while parsing transitions. Problem on transition with ID:" + transitionId;
        }
    }

    /**
     * Returns -1 when the priority is not an integer.
     */
    private int parsePriority(Element e) {
        try {
            return Integer.parseInt(e.attributeValue("priority"));
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Parses condition elements.
     *
     * @param conditionElement element to parse
     * @param conditionArgs list to which processIds of all encountered elements will be added
     * @return resulting condition
     */
    private WorkflowCondition parseCondition(final Element conditionElement, final List<Integer> conditionArgs) {
        // All three values are read up front; each branch uses only some of them.
        String id = conditionElement.attributeValue("id");
        String operation = conditionElement.attributeValue("operation");
        String value = conditionElement.getTextTrim();

        switch (conditionElement.getName().toLowerCase()) {
            case "action":
                // For an action condition, id names the action whose status is tested and the
                // trimmed text is the number the operation compares against.
                final int actionId = Integer.parseInt(id);
                final int condition = Integer.parseInt(value);

                // Added before the checks below, so the action is watched even when the condition
                // itself is discarded.
                conditionArgs.add(actionId);

                // Without a known action or a non-blank operation, no condition is made and null
                // is returned.
                if ((getActionById(actionId) != null) && (operation != null) && (!operation.trim().equals(""))) {
                    return new WorkflowCondition(getActionById(actionId), operation, condition);
                }
                break;

            case "placeholder":
                final String type = conditionElement.attributeValue("as");

                // The as attribute must name a ConditionType constant; an unknown name makes
                // valueOf throw, which parseTransitions reports as a failed transition.
                if (StringUtils.isNotEmptyTrim(type) && StringUtils.isNotEmptyTrim(id) && StringUtils.isNotEmptyTrim(operation)) {
                    return new WorkflowPlaceholderCondition(id, value, operation, ConditionType.valueOf(type));
                }
                break;

            case "variable":
                if (StringUtils.isNotEmptyTrim(id) && StringUtils.isNotEmptyTrim(operation)) {
                    return new WorkflowVariableCondition(id, value, operation);
                }
                break;

            case "and":
            case "or":
            case "not":
                // Children are parsed recursively with the same id list; filtering with isInstance
                // drops null results, so invalid operands do not count.
                final List<WorkflowCondition> operands = DOM4jUtils.elements(conditionElement).stream().map(e -> parseCondition(e, conditionArgs))
                        .filter(WorkflowCondition.class::isInstance).collect(Collectors.toList());

                // A not needs exactly one valid operand and an and or or at least two; for example
                // an and with one valid operand is logged as invalid and yields null.
                if (isValidConditionNot(conditionElement, operands) || isValidConditionAndOr(conditionElement, operands)) {
                    return new WorkflowCondition(conditionElement.getName(), operands);
                }
                LOGGER.warn("Invalid condition element <{}>.", conditionElement.getName());
                break;

            default:
                LOGGER.warn("Unsupported condition element <{}>.", conditionElement.getName());
                break;
        }

        return null;
    }


    private boolean isValidConditionNot(Element element, List<WorkflowCondition> conditions) {
        return "not".equalsIgnoreCase(element.getName()) && conditions.size() == 1;
    }


    private boolean isValidConditionAndOr(Element element, List<WorkflowCondition> conditions) {
        final String tagName = element.getName();
        return ("and".equalsIgnoreCase(tagName) || "or".equalsIgnoreCase(tagName)) && conditions.size() > 1;
    }


    /**
     * Reads the running flag kept in the shared engine context.
     */
    @Override
    public boolean isRunning() {
        return this.engineCTX.getRunningState();
    }

    /**
     * Collects every other action that lists aid as a target in a2a; a self-loop on aid is
     * ignored, and a parent with two transitions into aid appears twice. Returns null rather than
     * an empty list when no parent exists.
     */
    private List<Integer> findParentActions(final int aid) {
        List<Integer> pl = new ArrayList<>();
        final Iterator<Integer> ksi = this.a2a.keySet().iterator();
        while (ksi.hasNext()) {
            Integer key = ksi.next();
            if (key == aid) {
                continue;
            }

            List<iXexecutionTreeElement> l = this.a2a.get(key);
            Iterator<iXexecutionTreeElement> i = l.iterator();
            while (i.hasNext()) {
                iXexecutionTreeElement o = i.next();
                if (o.getActionID() == aid) {
                    pl.add(key);
                }
            }
        }
        return (pl.size() > 0) ? pl : null;
    }

    /**
     * Recursively clears the status of each child and its descendants; a child whose status is
     * already -999 is neither cleared nor descended into.
     */
    private void clearStatusForSubTree(final iXexecutionTreeItem eti) {
        if ((eti == null) || (eti.getChildren() == null)) {
            return;
        }
        for (Object element : eti.getChildren()) {
            iXexecutionTreeItem ti = (iXexecutionTreeItem) element;

            if (getActionById(ti.getActionID()).getStatus() == -999) {
                continue;
            } else {
                getActionById(ti.getActionID()).clearStatus();
                clearStatusForSubTree(ti);
            }
        }
    }

    /**
     * Walks up from a loop position, clearing the status of the target and of its ancestors so the
     * loop body can run again. It stops at an action whose status is -999, at a stop action or at
     * an item that is its own parent.
     */
    private void clearStatusForLoop(iXexecutionTreeItem eti) {
        final int parent = eti.getParent().getActionID();
        final int aid = eti.getActionID();

        if ((getActionById(aid).getStatus() == -999) || isStopAction(aid) || (aid == parent)) {
            return;
        }

        getActionById(aid).clearStatus();

        // clear all loops bellow netsted
        eti = eti.getParent();
        // At a branching ancestor, each child whose status is not -999 causes the whole subtree
        // below that ancestor to be cleared.
        if (eti.getChildren().size() > 1) {
            for (Object element : eti.getChildren()) {
                iXexecutionTreeItem ti = (iXexecutionTreeItem) element;

                if (getActionById(ti.getActionID()).getStatus() == -999) {
                    continue;
                } else {
                    clearStatusForSubTree(eti);
                }
            }
        }
        // Recurses one level up; the ending conditions above end the walk.
        clearStatusForLoop(eti);
        return;
    }

    /**
     * Marks the not yet run descendants of a skipped position as skipped, so later joins can treat
     * them as settled.
     */
    private void setSkippedStatusForSubTree(final iXexecutionTreeItem eti, final int waitingAction) {
        if (eti == null) {
            return;
        }
        final List<iXexecutionTreeItem> ch = eti.getChildren();
        if (ch == null) {
            return;
        }

        Iterator<iXexecutionTreeItem> i = ch.iterator();
        while (i.hasNext()) {
            iXexecutionTreeItem ti = i.next();

            boolean mustBeSkipped = true;

            // Leaves a child alone when it already has a status other than -999, is a stop action,
            // is the join that is waiting for inputs, or is a loop edge.
            if ((getActionById(ti.getActionID()).getStatus() != -999) || isStopAction(ti.getActionID()) || (ti.getActionID() == waitingAction)
                    || ti.isLoop()) {
                continue;
            }

            // A child with several parents is skipped only when every parent has status 999; any
            // other parent status keeps it runnable.
            if (findParentActions(ti.getActionID()).size() > 1) {
                for (Iterator<Integer> ii = findParentActions(ti.getActionID()).iterator(); ii.hasNext();) {
                    Integer aid = ii.next();
                    if (getActionById(aid).getStatus() == 999) {
                        continue;
                    } else {
                        mustBeSkipped = false;
                        break;
                    }
                }
            }

            if (mustBeSkipped) {
                // The subtree below a skipped child is marked with the same waiting action, so
                // that join stays untouched at every depth.
                getActionById(ti.getActionID()).setSkippedStatus();
                setSkippedStatusForSubTree(ti, waitingAction);
            }
        }
    }

    /**
     * Main loop shared by execute, resume, step and stop. Each pass picks a tree position, finds
     * its transition and target item, waits at joins, handles savepoints, evaluates the condition,
     * then runs or skips the target. Returns true when the tree finishes, a stop action ends the
     * last branch, or one action completes in single-step mode; every other exit returns false.
     */
    private boolean run() {
        LOGGER.debug("run - entry");
        boolean engineStatus = false;
        X4ModuleManager action = null;

        // Actions named in any condition are exempt from stopOnError below, because a downstream
        // condition is there to react to their negative status.
        final Set<Integer> watchedActions = new HashSet<>();
        if (ConditionList != null) {
            for (List<Integer> values : ConditionList.values()) {
                watchedActions.addAll(values);
            }
        }
        LOGGER.debug("engineCTX.getRunningState() [{}]", engineCTX.getRunningState());
        while (this.engineCTX.getRunningState()) {

            // get action from trees
            if (!this.skipGetTransition) {
                // After an executed action the tree steps on; after an item left early it moves to
                // the next pending branch.
                if (this.current_transition_item == null) {
                    LOGGER.debug("execTree.step()");
                    this.execPos = this.execTree.step();
                } else {
                    LOGGER.debug("execTree.nextBranch()");
                    this.execPos = this.execTree.nextBranch();
                }
                // No next position: a finished tree is success and reports the last executed
                // action's result and status, while an unfinished tree is failure with status -1
                // and no result.
                if (this.execPos == null) {
                    if (this.execTree.isFinished()) {
                        engineCTX.setRunningState(false);
                        engineStatus = true;

                        // generate the output
                        this.endResult = getActionById(this.lastActionIdExecuted).getResult();
                        this.endStatus = getActionById(this.lastActionIdExecuted).getStatus();
                        continue;
                    } else {
                        engineCTX.setRunningState(false);
                        engineStatus = false;
                        this.endStatus = -1;
                        this.endResult = null;
                        LOGGER.error(BUNDLE.getString("ixengine_no_branch_found_to_continue"));
                        continue;
                    }
                } else {
                    // Picks the first transition from the parent action that reaches this action.
                    this.current_transition = getCurrentTransition(this.execPos);

                    if (current_transition == null) {
                        engineCTX.setRunningState(false);
                        LOGGER.error(BUNDLE.getString("ixengine_wrong_workflow_end"));
                        return engineStatus;
                    }

                    LOGGER.debug("current_transition [{}]", current_transition.getId());
                }
            }

            // get the transition item
            current_transition_item = getCurrentTransitionItem(current_transition.getToList(), this.execPos.getActionID());

            // A position whose action is not among the transition's targets ends the run with the
            // current engineStatus.
            if (current_transition_item != null) {
                LOGGER.debug("current Transition item: actionId: {}", current_transition_item.getAction().getActionID());

                if (!this.skipGetTransition) {
                    // A join whose inputs are not all done is remembered and left; it is reached
                    // again through another branch once its other parents have run.
                    if (!current_transition_item.allInputsExecuted()) {
                        this.waitingForInputsPos = this.execPos;
                        continue;
                    } else if ((this.waitingForInputsPos != null) && (this.execPos.getActionID() == this.waitingForInputsPos.getActionID())) {
                        this.waitingForInputsPos = null;
                    }

                    // Handled before the condition and the execution, so a saved engine resumes
                    // just before this action runs.
                    final boolean stop = handleSavepoint();
                    if (stop) {
                        return engineStatus;
                    }
                }
                // Cleared so that only the first pass after a restored savepoint skips the tree
                // lookup.
                this.skipGetTransition = false;

                // get module
                action = current_transition_item.getAction();

                // check condition
                boolean conditionResult = false;
                try {
                    // A restored savepoint bypasses the condition; a WrongActionStatusException
                    // skips the branch without marking anything as skipped.
                    conditionResult = this.skipActionForSavepoint || current_transition.getConditionResult(current_transition_item);
                } catch (WrongActionStatusException e) {
                    LOGGER.debug("condition check failed - skipping branch {}, failed condition: {}", this.execPos.getActionID(), e.getMessage());
                    continue;
                }

                if (!conditionResult) {
                    // flag false->skip action
                    if (this.execPos.isLoop()) {
                        // A loop edge whose condition is false only resets the loop statuses when
                        // the next pending branch leaves from a different parent.
                        if ((this.execTree.peekBranch() != null)
                                && (this.execTree.peekBranch().getParent().getActionID() != this.execPos.getParent().getActionID())) {
                            clearStatusForLoop(this.execPos);
                            if (getActionById(this.execPos.getParent().getActionID()).getStatus() != -999) {
                                getActionById(this.execPos.getParent().getActionID()).clearStatus();
                            }
                        }
                        continue;
                    } else {
                        // A single-parent action is skipped at once; one with several parents is
                        // skipped only when no parent still has status -999.
                        List<Integer> parents = findParentActions(action.getActionID());
                        boolean canBeSkiped = true;
                        if (parents.size() > 1) {
                            LOGGER.debug("parentActions for aid={} are:{}", action.getActionID(), parents);
                            for (Iterator<Integer> i = parents.iterator(); i.hasNext();) {
                                Integer parent = i.next();
                                if (getActionById(parent).getStatus() == -999) {
                                    canBeSkiped = false;
                                    break;
                                }
                            }
                        }

                        if (canBeSkiped) {
                            action.setSkippedStatus();
                            setSkippedStatusForSubTree(this.execPos, (this.waitingForInputsPos == null) ? -1 : this.waitingForInputsPos.getActionID());
                            // Puts the waiting join back on the branch stack, because the skip may
                            // have supplied its last missing input.
                            this.execTree.pushBranch(this.waitingForInputsPos);
                        }
                        continue;
                    }
                }

                // The condition was true. We clear statuses for loops and run
                // the execution anyway
                final X4ModuleManager parentAction = getActionById(this.execPos.getParent().getActionID());

                // A loop edge that is taken clears the loop statuses and the parent's status, so
                // the loop body runs again instead of counting as already done.
                if (this.execPos.isLoop()) {
                    clearStatusForLoop(this.execPos);

                    if (parentAction.getStatus() != -999) {
                        parentAction.clearStatus();
                    }
                }

                // set ports
                LOGGER.debug("Seting transaction and ports for action {}", action.getActionID());

                // Ports give the module access to the results of the actions that feed it.
                action.setPorts(current_transition_item.getPorts());
                try {
                    executeAction(action);

                    // results
                    endResult = action.getResult();
                    endStatus = action.getStatus();
                } catch (Throwable e) {
                    // Any Throwable from the module ends the run with status -1 and no result.
                    LogHelper.generalError(e);
                    endResult = null;
                    endStatus = -1;
                    engineStatus = false;
                    break;
                } finally {
                    // Set even when execution threw, so the finished-tree branch of later runs
                    // reads this action.
                    this.lastActionIdExecuted = action.getActionID();
                }

                // Status 998 or 997 from an action ends the run at once; logProcessStop reports
                // them as paused and terminated.
                if ((endStatus == 998) || (endStatus == 997)) {
                    break;
                }

                // The dummy action is exempt; -999 also does not count as an error here.
                if (this.stopOnError && !"dummy".equals(action.getModuleName())) {
                    if (!watchedActions.contains(action.getActionID()) && (action.getStatus() < 0) && (action.getStatus() != -999)) {
                        engineCTX.setRunningState(false);
                        final String format;
                        if (isSubProcess()) {
                            format = BUNDLE.getString("ixengine_subprocess_finished_error");
                        } else {
                            format = BUNDLE.getString("ixengine_process_finished_error");
                        }

                        LOGGER.error(MessageFormat.format(format, engineCTX.getWorkflowName()));
                        return false;
                    }
                }

                // Single-step mode returns after one action; current_transition_item stays set, so
                // the next step() resets it before running.
                if (this.exec_control == 1) {
                    return true;
                }

                try {
                    if (!engineCTX.getRunningState()) {
                        return engineStatus;
                    }

                    // The stop flag is polled only when the workflow allows stopping; a stop
                    // request clears the running state, which ends the loop.
                    if (this.canBeStoped) {
                        if (ixserv != null) {
                            engineCTX.setRunningState(!hasStopFlag());
                        } else {
                            engineCTX.setRunningState(true);
                        }
                    }
                } catch (Exception e) {
                    // don't report an error here
                    engineCTX.setRunningState(false);
                    return engineStatus;
                }
                // Signals the next pass to step the tree instead of taking another branch.
                this.current_transition_item = null;

                // no action to execute
                if (isStopAction(action.getActionID()) && !this.execTree.hasAnotherBranch()) {
                    // A stop action with no pending branch finishes the process successfully.
                    engineCTX.setRunningState(false);
                    engineStatus = true;
                }
            } else {
                this.engineCTX.setRunningState(false);
                break;
            }

        }

        return engineStatus;
    }

    /**
     * Runs one action with profiling and debug notifications, or, right after a savepoint restore
     * with a child engine, takes that child's end result and status instead of executing.
     */
    private void executeAction(final X4ModuleManager action) throws Exception {

        if (!skipActionForSavepoint) {
            // local init
            this.engineCTX.startAction(action.getActionID());

            // The callstack describes this action within the chain of parent processes and is
            // shared by debug and profiling.
            final ProcessCallstack<X4Document> callstack = new ProcessCallstackBuilder(engineCTX).build();

            // The debug handler may return a callback that receives the step's result or error.
            final Optional<DebugResultCallback> debugResultCallback = debugRegistration.handleExecution(callstack);

            final ProcessProfilingCallstack profilingCallstack = toActionProcessProfilingCallstack(callstack, action.getBuilder().getModuleConfig());
            // The input size is the byte length of the document on the pipe, or 0 when there is
            // none.
            final BeforeExecution beforeExecutionInformation = new BeforeExecution(profilingCallstack, ZonedDateTime.now(),
                    ServerInformation.getHostName(), callstack.getDocumentOnPipe().map(e -> e.getAsByteArray().length).orElse(0),
                    ProcessStatus.RUNNING);

            ProcessProfilingServiceLookup.getProcessProfilingService().notifyBeforeProcessStepExecutionProfilers(beforeExecutionInformation);

            final AfterExecutionBuilder processAfterExecutionBuilder = new AfterExecutionBuilder().forBeforeExecution(beforeExecutionInformation)
                    .withProcessStatus(ProcessStatus.FINISHED);

            // execution
            try {
                // The module receives this engine as reported by the context.
                final X4Module module = action.execute(engineCTX.getOwnEngine());
                processAfterExecutionBuilder.withResultDocument(module.getResult()).withStatusCode(module.getStatus());

                // Duration from the before-execution timestamp to now in milliseconds, taken as an
                // absolute value.
                final DebugResultEvent<X4Document> moduleResultInformation = DebugResultEvent.success(callstack, module.getResult(), module.getStatus(),
                        Duration.between(beforeExecutionInformation.getTimestamp(), ZonedDateTime.now()).abs().toMillis());
                debugResultCallback.ifPresent(e -> e.callback(moduleResultInformation));
            } catch (Exception e) {
                // On failure the debug callback gets the exception, and the exception goes back to
                // run(); the after-step notification below is reached only on success.
                processAfterExecutionBuilder.withStatusCode(-1).withProcessStatus(ProcessStatus.ERROR);
                final DebugResultEvent<X4Document> moduleResultInformation = DebugResultEvent.error(callstack, e,
                        Duration.between(beforeExecutionInformation.getTimestamp(), ZonedDateTime.now()).abs().toMillis());
                debugResultCallback.ifPresent(l -> l.callback(moduleResultInformation));
                throw e;
            }

            ProcessProfilingServiceLookup.getProcessProfilingService().notifyAfterProcessStepExecutionProfilers(processAfterExecutionBuilder.build());
        } else {
            // Flag and child are cleared first, so the next action runs normally.
            this.skipActionForSavepoint = false;
            final X4engine child = this.savepointEngine;
            action.setResult(child.getEndResult());
            action.setStatus(child.getEndStatus());
            this.savepointEngine = null;
        }
    }

    /**
     * Applies the savepoint instruction of the current item or a savepoint forced by the context.
     * DELETE removes the process's savepoints, STOP stores one and returns true to halt, and any
     * other value stores one and continues. Example: savepoint="stop" sets end status 998, run()
     * returns false, and logProcessStop reports paused.
     */
    private boolean handleSavepoint() {
        boolean stop = false;
        // Item savepoints are ignored on debug threads; a forced savepoint applies there too.
        if (engineCTX.isForceSavepointAtNextTransition()
                || ((current_transition_item != null) && current_transition_item.getSavePoint().length() > 0 && !DebugDetection.isDebugThread())) {
            // savepoint?
            final String op;

            final Function<Savepoint, SavepointId> savepointStorage;
            // A forced savepoint is always a STOP and goes to the context's storage; item
            // savepoints go to the log storage.
            if (engineCTX.isForceSavepointAtNextTransition()) {
                op = "STOP";
                savepointStorage = engineCTX.getSavepointStorage()::store;
            } else {
                op = this.current_transition_item.getSavePoint().toUpperCase();
                savepointStorage = Log::storeSavepoint;
            }

            if ("DELETE".equals(op)) {
                // remove all savepoints
                Log.removeAllSavepointsByPid(engineCTX.getPID());
            } else {
                // mark all engines
                X4engine walk = engineCTX.getOwnEngine();
                // Own engine and every ancestor are marked, so each serialized engine resumes at
                // its current transition and a parent takes its child's result instead of
                // re-running it.
                while (walk != null) {
                    walk.markSavepoint();
                    walk = walk.getParentEngine();
                }

                // A null savepoint means serialization failed and nothing is stored, but a STOP
                // still halts the run.
                final Savepoint s = makeSavepoint();
                if (s != null) {
                    final SavepointId id = savepointStorage.apply(s);
                    if (id == null) {
                        LOGGER.error("Storing Savepoint failed for pid: {}", s.getNextAction().getExecutionContext().getPid());
                    } else {
                        LOGGER.info("Savepoint created for PID {}. SavepointId: {}", engineCTX.getPID(), id);
                    }
                }
                if ("STOP".equals(op)) {
                    this.endStatus = 998;
                    stop = true;
                }
            }
        }
        return stop;
    }


    /**
     * Serializes the whole engine after markSavepoint has set its flags, and pairs the bytes with
     * a description of the action about to run. Returns null, after logging, when serialization or
     * any later step fails.
     */
    private Savepoint makeSavepoint() {
        ObjectOutputStream os = null;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            os = new ObjectOutputStream(baos);
            // writeObject follows every non-transient field, so the context, actions, transitions
            // and tree position all have to be serializable.
            os.writeObject(this);
            os.close();
            baos.close();

            // The savepoint target describes the action about to run, with an execution context
            // made for that action id.
            final X4ModuleManager action = current_transition_item.getAction();
            final ModuleBuilderConfiguration config = action.getBuilder().getModuleConfig();

            final AdapterLogInfo target = new AdapterLogInfo(engineCTX.getCurrentProcess());
            target.executionContext = engineCTX.createExecutionContextForSavepoint(config.getActionID());
            target.actionId = config.getActionID();
            target.label = config.getLabel();
            target.module = config.getModuleName();
            {
                final Map<String, String> params = new HashMap<>();
                if (config.getParameters() != null) {
                    params.putAll(config.getParameters());
                }
                // Dynamic parameters are applied after the configured ones and win on equal names
                // when the module's file is worked out.
                if (action.getDynParameters() != null) {
                    params.putAll(action.getDynParameters());
                }
                target.file = Log.extractFileForModule(target.module, params);
            }

            return new BasicSavepoint(null, target, System.currentTimeMillis(), baos.toByteArray(), new HashMap<>());
        } catch (Exception e) {
            LOGGER.error("Savepoint " + engineCTX.getPID() + " failed: ", e);

            return null;
        }
    }



    /**
     * First item whose action has the given id, or null.
     */
    private WorkflowTransitionItem getCurrentTransitionItem(final List<WorkflowTransitionItem> list, final int actionId) {
        for (WorkflowTransitionItem tmp : list) {
            if (tmp.getAction().getActionID() == actionId) {
                return tmp;
            }
        }
        return null;
    }

    @Override
    public iXexecutionTreeItem getExecPos() {
        return this.execPos;
    }

    /**
     * The transition is chosen by the parent and own action ids of the tree position.
     */
    private WorkflowTransition getCurrentTransition(final iXexecutionTreeItem action) {
        return getTransitionByFromToAction(action.getParent().getActionID(), action.getActionID());
    }

    /**
     * Returns the first non-null result among the item's ports in ascending port id. Example: port
     * 1 without result and port 2 holding X give X; no result at all gives null.
     */
    @Override
    public X4Document getInputForNextAction(final iXexecutionTreeItem execPosition) {
        LOGGER.debug("ExecPosition from: {} to: {}.Getting transition", execPosition.getParent().getActionID(), execPosition.getActionID());
        LOGGER.debug("Current transition item: {}", current_transition_item);
        if (current_transition_item != null) {
            LOGGER.debug(" ActionId: {}", current_transition_item.getAction().getActionID());
        }
        final WorkflowTransition transition = getCurrentTransition(execPosition);
        LOGGER.debug("Transition Id:{}.Getting transitionItem", transition.getId());
        final WorkflowTransitionItem transitionItem = getCurrentTransitionItem(transition.getToList(), execPosition.getActionID());
        LOGGER.debug("TransitionItem: {}. Getting ports", transitionItem);
        final Hashtable<Integer, X4ModuleManager> ports = transitionItem.getPorts();
        LOGGER.debug("Ports:{}. Getting first document", ports);
        // returns the first available document from the port with the lowest id
        return ports.keySet().stream().sorted().map((final Integer n) -> ports.get(n)).map(X4ModuleManager::getResult).filter(Objects::nonNull).findFirst()
                .orElse(null);
    }

    /**
     * Starts the process from the beginning in run-to-end mode after the access check, wrapped in
     * profiling notifications. The finally block reports the end status, closes the debug
     * registration and resets the thread-local context, even when run() throws.
     */
    @Override
    public boolean execute() {
        if (!this.engineInit) {
            return false;
        }

        // check permission
        final String processPath = engineCTX.getWorkflowName();
        final List<String> processPathSegments = PathSegments.toPathSegments(processPath);
        // The first path segment goes in on its own and the rest as a sub-path, so the workflow
        // name needs at least one segment.
        final RepositoryPath processRepositoryPath = new RepositoryPath(engineCTX.getUserId(), processPathSegments.get(0), false,
                processPathSegments.subList(1, processPathSegments.size()));

        new EngineContextAccessCheck(engineCTX).checkPrivateFileAccess(processRepositoryPath);

        this.exec_control = 0;

        // Running starts only when the freshly started tree is not already finished.
        execPos = this.execTree.start();
        this.engineCTX.setRunningState(!this.execTree.isFinished());
        current_transition_item = null;

        // Input size is the input's byte length, or 0 without input.
        final BeforeExecution info = new BeforeExecution(buildProcessCallstack(), ZonedDateTime.now(), ServerInformation.getHostName(),
                input == null ? 0 : input.getAsByteArray().length, ProcessStatus.RUNNING);
        ProcessProfilingServiceLookup.getProcessProfilingService().notifyBeforeProcessExecutionProfilers(info);
        try {
            // The engine is registered as running only for the duration of run().
            try (iXserv.X4engineClosable closeable = iXserv.registerAsRunning(this)) {
                return run();
            }
        } finally {
            logProcessStop(info);
            debugRegistration.close();
            ThreadLocalFacadeForContext.init(null);
        }
    }

    /**
     * Maps the end status to a profiling state: negative is error (the initial -999 included), a
     * stop flag or 997 is terminated, 998 is paused, and anything else is finished.
     */
    private void logProcessStop(final BeforeExecution info) {
        final AfterExecutionBuilder forBeforeExecution = new AfterExecutionBuilder().forBeforeExecution(info).withResultDocument(endResult)
                .withStatusCode(endStatus);

        if (endStatus < 0) {
            forBeforeExecution.withProcessStatus(ProcessStatus.ERROR);
        } else {
            if (hasStopFlag() || (endStatus == 997)) {
                forBeforeExecution.withProcessStatus(ProcessStatus.TERMINATED);
            } else if (endStatus == 998) {
                forBeforeExecution.withProcessStatus(ProcessStatus.PAUSED);
            } else {
                forBeforeExecution.withProcessStatus(ProcessStatus.FINISHED);
            }
        }
        final AfterExecution build = forBeforeExecution.build();
        ProcessProfilingServiceLookup.getProcessProfilingService().notifyAfterProcessExecutionProfilers(build);
    }

    /**
     * A RemoteException counts as no stop flag.
     */
    private boolean hasStopFlag() {
        try {
            return iXserv.hasStopFlag(this.engineCTX.getId());
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Continues a paused or stepped process in run-to-end mode. A child engine is resumed first
     * and its failure stops the resume; without a child, the engine must still be running. Unlike
     * execute(), this does not close the debug registration.
     */
    @Override
    public boolean resume() {
        final BeforeExecution beforeExecutionInformation = new BeforeExecution(buildProcessCallstack(), ZonedDateTime.now(),
                ServerInformation.getHostName(), input == null ? 0 : input.getAsByteArray().length, ProcessStatus.RUNNING);
        ProcessProfilingServiceLookup.getProcessProfilingService().notifyBeforeProcessExecutionProfilers(beforeExecutionInformation);
        try {
            if (this.engineCTX.getChildEngine() != null) {
                if (!this.engineCTX.getChildEngine().resume()) {
                    return false;
                }
            } else {
                if (!this.engineCTX.getRunningState()) {
                    return false;
                }
            }

            // Switches back from single-step mode, so run() goes on to the end.
            this.exec_control = 0;

            LOGGER.info(MessageFormat.format(BUNDLE.getString("ixengine_process_resumed"), this.engineCTX.getWorkflowName()));

            try (iXserv.X4engineClosable closeable = iXserv.registerAsRunning(this)) {
                return run();
            } finally {
                ThreadLocalFacadeForContext.init(null);
            }
        } finally {
            logProcessStop(beforeExecutionInformation);
        }
    }


    /**
     * Callstack for the process as a whole, used for the process-level profiling notifications.
     */
    private ProcessProfilingCallstack buildProcessCallstack() {
        return toProcessProfilingCallstack(new ProcessCallstackBuilder(engineCTX).build());
    }


    /**
     * Converts the chain recursively, parents included, using the process path as both name and
     * location.
     */
    private ProcessProfilingCallstack toProcessProfilingCallstack(final ProcessCallstack<?> callstack) {
        return new ProcessProfilingCallstack(callstack.getProcessInstanceId(), callstack.getProcessPath().toX4dbPathString(), callstack.getActionId(), "engine",
                callstack.getProcessPath().toX4dbPathString(), callstack.getProcessPath().getFileName(),
                callstack.getParent().map(this::toProcessProfilingCallstack).orElse(null));
    }

    /**
     * Same as toProcessProfilingCallstack, but the entry itself is named after the action's module
     * and label.
     */
    private ProcessProfilingCallstack toActionProcessProfilingCallstack(
            final ProcessCallstack<?> callstack, final ModuleBuilderConfiguration moduleConfig) {
        return new ProcessProfilingCallstack(callstack.getProcessInstanceId(), callstack.getProcessPath().toX4dbPathString(), callstack.getActionId(),
                "engine", moduleConfig.getModuleName(), moduleConfig.getLabel(), callstack.getParent().map(this::toProcessProfilingCallstack).orElse(null));
    }

    /**
     * Runs exactly one action. While a child engine still steps, this engine waits; once the child
     * is done, its result and status go to the current action and the child is dropped.
     */
    @Override
    public boolean step() {
        if (this.engineCTX.getChildEngine() != null) {
            if (this.engineCTX.getChildEngine().step()) {
                return true;
            }
            // Only an iXworkflow action takes over the child's result; for any other module the
            // step fails and the child stays attached.
            if (!this.current_transition_item.getAction().getModuleName().equals("iXworkflow")) {
                return false;
            }
            this.current_transition_item.getAction().setResult(this.engineCTX.getChildEngine().getEndResult());
            this.current_transition_item.getAction().setStatus(this.engineCTX.getChildEngine().getEndStatus());

            this.engineCTX.setChildEngine(null);
        } else {
            if (!this.engineCTX.getRunningState()) {
                return false;
            }
        }
        // Single-step mode makes run() return after one action.
        this.exec_control = 1;

        this.current_transition_item = null;

        try (iXserv.X4engineClosable closeable = iXserv.registerAsRunning(this)) {
            return run();
        } finally {
            ThreadLocalFacadeForContext.init(null);
        }
    }

    /**
     * Forwards the stop to the child first, then clears this engine's running state before calling
     * run(), whose loop is guarded by that state.
     */
    @Override
    public boolean stop() {
        if (this.engineCTX.getChildEngine() != null) {
            if (!this.engineCTX.getChildEngine().stop()) {
                return false;
            }
        } else {
            if (!this.engineCTX.getRunningState()) {
                return false;
            }
        }

        engineCTX.setRunningState(false);

        try (iXserv.X4engineClosable closeable = iXserv.registerAsRunning(this)) {
            return run();
        } finally {
            ThreadLocalFacadeForContext.init(null);
        }
    }

    @Override
    public EngineContext getEngineContext() {
        return this.engineCTX;
    }

    @Override
    public X4Document getEndResult() {
        return this.endResult;
    }

    @Override
    public int getEndStatus() {
        return this.endStatus;
    }

    /**
     * Builds an XML snapshot of the current transition: its From actions with results and
     * statuses, and its To action with ports, result and status. A child engine answers instead of
     * this one, and any exception yields null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public String getEngineStatus() {
        try {
            if (this.engineCTX.getChildEngine() != null) {
                return this.engineCTX.getChildEngine().getEngineStatus();
            }

            final Document engineStatus = DocumentHelper.createDocument();
            Element rootElement = engineStatus.addElement("Engine_status");

            if (!isRunning()) {
                // A stopped engine reports a pseudo transition with an empty id and target 999,
                // carrying the end result and status.
                final Element transitionElement = rootElement.addElement(TRANSITION).addAttribute("id", "");
                Element toElement = transitionElement.addElement("To").addAttribute("action", "999");
                if (getEndResult() != null) {
                    // A document without encoding is reported as "BINARY DATA" instead of its
                    // content.
                    if (getEndResult().getEncoding() != null) {
                        toElement.addElement("Result").addText(getEndResult().getAsString());
                    } else {
                        toElement.addElement("Result").addText("BINARY DATA");
                    }

                } else {
                    toElement.addElement("Result");
                }
                toElement.addElement("Status").addText(Integer.toString(getEndStatus()));
            } else {

                final Element transitionElement = rootElement.addElement(TRANSITION).addAttribute("id", Integer.toString(
                        this.current_transition.getId()));
                // from
                if (this.current_transition.getFromList() == null) {
                    return null;
                }

                X4ModuleManager a = null;
                for (Object element : this.current_transition.getFromList()) {
                    a = ((WorkflowTransitionItem) element).getAction();
                    // A From item without an action is written as action "0".
                    if (a == null) {
                        transitionElement.addElement("From").addAttribute("action", "0");
                        continue;
                    }
                    final Element fromElement = transitionElement.addElement("From").addAttribute("action", Integer.toString(a
                            .getActionID()));

                    if (a.getResult() != null) {
                        if (a.getResult().getEncoding() != null) {
                            fromElement.addElement("Result").addText(a.getResult().getAsString());
                        } else {
                            fromElement.addElement("Result").addText("BINARY DATA");
                        }

                    } else {
                        fromElement.addElement("Result");
                    }
                    fromElement.addElement("Status").addText(Integer.toString(a.getStatus()));
                }

                // to
                a = this.current_transition_item.getAction();
                final Hashtable<Integer, X4ModuleManager> ports = this.current_transition_item.getPorts();

                if (a == null) {
                    transitionElement.addElement("To").addAttribute("action", "999");
                } else {
                    final Element toElement = transitionElement.addElement("To").addAttribute("action", Integer.toString(a.getActionID()));
                    if (ports != null) {
                        X4ModuleManager pa = null;
                        for (Iterator<Integer> i = ports.keySet().iterator(); i.hasNext();) {
                            Integer key = i.next();
                            pa = ports.get(key);
                            toElement.addElement("Port").addAttribute("id", key.toString()).addText(Integer.toString(pa.getActionID()));
                        }
                    }

                    if (a.getResult() != null) {
                        if (a.getResult().getEncoding() != null) {
                            toElement.addElement("Result").addText(a.getResult().getAsString());
                        } else {
                            toElement.addElement("Result").addText("BINARY DATA");
                        }

                    } else {
                        toElement.addElement("Result");
                    }
                    // The target's status is replaced by the end status when it is 999, and by 998
                    // when the run ended on a STOP savepoint.
                    int s = 0;
                    if (a.getStatus() == 999) {
                        s = getEndStatus();
                    } else {
                        if (getEndStatus() == 998) {
                            s = 998;
                        } else {
                            s = a.getStatus();
                        }
                    }
                    toElement.addElement("Status").addText(Integer.toString(s));
                }
            }

            return engineStatus.asXML();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Selects whether run() logs the subprocess or the process error message when stopOnError ends
     * the run.
     */
    private boolean subProcessFlag = false;

    public void setSubProcessFlag(final boolean b) {
        this.subProcessFlag = b;
    }

    @Override
    public boolean isSubProcess() {
        return this.subProcessFlag;
    }


    @Override
    public String getUserId() {
        return userId;
    }


    @Override
    public String getProcessFileName() {
        return this.wrkFileName;
    }

    @Override
    public void setEndResult(final X4Document result) {
        this.endResult = result;
    }

    @Override
    public void setEndStatus(final int status) {
        this.endStatus = status;
    }


    @Override
    public Map<Integer, X4ModuleManager> getActions() {
        return actions;
    }

    @Override
    public void setActions(final Map<Integer, X4ModuleManager> actions) {
        this.actions = actions;
    }

    private X4engine parentEngine;

    /**
     * A child engine passes every step to its parent's debug handler instead of having its own.
     */
    @Override
    public void setParentEngine(final X4engine parent) {
        this.parentEngine = parent;
        this.debugRegistration = parent.getDebugHandler()::handleExecution;
    }

    /**
     * Follows the parent chain; the top engine answers with the own engine held in its context.
     */
    @Override
    public X4engine getRootEngine() {
        if (parentEngine == null) {
            return this.engineCTX.getOwnEngine();
        } else {
            return parentEngine.getRootEngine();
        }
    }

    @Override
    public X4engine getParentEngine() {
        return this.parentEngine;
    }


    /**
     * Prepares this engine to resume at its current position: the next run pass keeps the current
     * transition, and a current child engine supplies the action's result instead of a new
     * execution.
     */
    @Override
    public void markSavepoint() {
        this.skipGetTransition = true;
        this.savepointEngine = this.engineCTX.getChildEngine();
        this.skipActionForSavepoint = this.savepointEngine != null;
    }


    /**
     * Needed before execute() and after a savepoint has been read back, since the handler is
     * transient.
     */
    @Override
    public void setDebugHandler(final DebugHandler debugHandler) {
        this.debugRegistration = debugHandler;

    }


    @Override
    public DebugHandler getDebugHandler() {
        return this.debugRegistration;
    }
}
