/*
 * Carries the state of one process run: the user, the workflow name, a process id, a call stack of
 * workflow names, a parameter map shared with called subprocesses, and per-action execution
 * counters. A parent hands getProcessCTXParams to a child's setProcessCTXParams, so the child
 * inherits the stack and appends its own name. startAction counts the runs of an action, and the
 * stack-path and execution-context builders turn those counts into position strings for logging
 * and savepoints. Methods that walk to the root or read the current action need setOwnEngine to
 * have been called first. getPlaceholders assembles the variable map from system, built-in, stored
 * and process-context placeholders.
 */
package de.lanritro.integration.engine.context.api;

import de.lanritro.integration.adapter.placeholder.PlaceholderUtils;
import de.lanritro.integration.engine.X4ModuleManager;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.debug.impl.DebugCtxUtil;
import de.lanritro.integration.engine.placeholder.PlaceholderStorage;
import de.lanritro.integration.engine.placeholder.PlaceholderStorageFactory;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.integrated.savepoints.IntegratedSavepoints;
import de.lanritro.integration.logging.integrated.tech.AdapterBasicInfo;
import de.lanritro.integration.logging.integrated.tech.AdapterLogInfo;
import de.lanritro.integration.logging.integrated.tech.BasicExecutionContext;
import de.lanritro.integration.logging.integrated.tech.BasicProcessBasicInfo;
import de.lanritro.integration.logging.integrated.tech.ExecutionContext;
import de.lanritro.integration.logging.integrated.tech.ProcessBasicInfo;
import de.lanritro.integration.logging.integrated.tech.ProcessLogInfo;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.utils.ProcessIdGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineContext implements Serializable {

   private static final long serialVersionUID = 3336068543026620754L;

   private final static Logger LOGGER = LoggerFactory.getLogger(EngineContext.class);

   /**
    * Key under which getProcessCTXParams stores the call stack in the parameter map, and from
    * which setProcessCTXParams restores it.
    */
   private static final String STACK_KEY = "__processStack";

   private String userId = ""; // userid

   private int wrfId = -1; // workflowid

   private String wrfName = null; // workflowname

   /**
    * Random per instance; getId derives a UUID from PID only when this is null.
    */
   private UUID id = UUID.randomUUID();

   /**
    * Set from ProcessIdGenerator in the constructor; getPID returns the root context's value
    * instead, while the execution-context builders read this field directly.
    */
   private long PID = -1; // processid

   /**
    * Transient, so it is null after deserialization until setUserTX is called again.
    */
   private transient UserTransaction userTX = null;

   private final boolean debugMode = false;

   private boolean runningState = false;

   /**
    * Parameterliste 'ProcessScope'
    */
   private Map<String, Object> processParams = new HashMap<>();

   private X4engine childEngine = null;

   private boolean tx = false;

   /**
    * Workflow names from the start process at index 0 down to the current one at the end; more
    * than one entry means a subprocess.
    */
   private List<String> processStack = new ArrayList<>();

   private X4engine ownEngine;

   /**
    * Prefix of every action stack path and the whole path for process-level log entries; the
    * default holds unless setParentStackPath replaces it.
    */
   private String parentStackPath = "!0[1]";

   private AdapterBasicInfo currentAdapter;

   //for action id we save the execution counter in particular process
   private Map<Integer, AtomicLong> actionCounter = new HashMap<>();

   /**
    * Non-null means a savepoint is requested at the next transition; transient, so the request is
    * lost on serialization.
    */
   private transient IntegratedSavepoints forceSavepointAtNextTransition;

   public EngineContext(String uid, String wrfName, UserTransaction tx) {
      this.PID = ProcessIdGenerator.generatePID();
      this.userId = uid;
      this.wrfName = wrfName;
      this.userTX = tx;
      // Pushing the name gives the stack its first entry and sets the logging MDC start path.
      this.pushProcess(wrfName);
   }

   public boolean isForceSavepointAtNextTransition() {
      return forceSavepointAtNextTransition != null;
   }

   public void setForceSavepointAtNextTransition(IntegratedSavepoints forceSavepointAtNextTransition) {
      this.forceSavepointAtNextTransition = forceSavepointAtNextTransition;
   }

   /**
    * Returns the same object whose presence isForceSavepointAtNextTransition tests.
    */
   public IntegratedSavepoints getSavepointStorage() {
      return forceSavepointAtNextTransition;
   }

   /**
    * Null names are skipped. The MDC start path is reset to entry 0 on every push, so it names the
    * start process, not the one just pushed.
    */
   public void pushProcess(String processName) {
      if (processName == null) {
         return;
      }
      this.processStack.add(processName);
      MDC.setStartProcessPath(processStack.get(0));
   }

   public List<String> getProcessStack() {
      return this.processStack;
   }

   public boolean isSubprocess() {
      return getProcessStack().size() > 1;
   }

   public ProcessBasicInfo getStartProcess() {
      // Reads index 0, so at least one name must have been pushed.
      return new BasicProcessBasicInfo(getUserId(), getProcessStack().get(0));
   }

   public ProcessBasicInfo getCurrentProcess() {
      return new BasicProcessBasicInfo(getUserId(), getWorkflowName());
   }

   /**
    * The action at the engine's current execution position, with the execution context of its
    * current run. Needs ownEngine to be set and positioned.
    */
   public AdapterBasicInfo getCurrentAdapterExecution() {
      // The action id is also the index into the engine's action list.
      int actionId = ownEngine.getExecPos().getActionID();
      X4ModuleManager action = ownEngine.getActions().get(actionId);
      AdapterLogInfo info = new AdapterLogInfo(getCurrentProcess());
      info.executionContext = createExecutionContext(actionId);
      info.actionId = actionId;
      info.label = action.getLabel();
      info.module = action.getModuleName();
      return info;
   }

   /**
    * The passed map becomes the live parameter map without copying. The stack is rebuilt: copied
    * from STACK_KEY when present, then this workflow's name is appended; a stored [A.wrf] with
    * wrfName B.wrf gives [A.wrf, B.wrf], so isSubprocess turns true. A null map changes nothing.
    */
   public void setProcessCTXParams(Map<String, Object> processCTXInitParams) {
      if (processCTXInitParams == null) {
         return;
      }
      this.processParams = processCTXInitParams;
      this.processStack = new ArrayList<>();
      if (processCTXInitParams.containsKey(STACK_KEY)) {
         List<String> list = (List<String>) processCTXInitParams.get(STACK_KEY);
         // addAll copies the entries, so later pushes here leave the parent's list untouched.
         this.processStack.addAll(list);
         this.pushProcess(this.wrfName);
      } else {
         this.pushProcess(this.wrfName);
      }
   }

   public Map<String, Object> getProcessCTXParams() {
      // Writes the live stack under STACK_KEY on every call, so the returned map carries the
      // current call chain to a child context.
      processParams.put(STACK_KEY, this.processStack);
      return this.processParams;
   }

   public String getUserId() {
      return this.userId;
   }

   public String getWorkflowName() {
      return this.wrfName;
   }

   public UUID getId() {
      // With id null, PID fills the high 64 bits and the hash of parentStackPath the low bits.
      return id == null ? new UUID(PID, parentStackPath.hashCode()) : id;
   }

   public long getPID() {
      // Walks to the root engine, so a subprocess reports its start process's PID; needs ownEngine
      // set.
      return this.ownEngine.getRootEngine().getEngineContext().PID;
   }

   public Optional<EngineContext> getParent() {
      // Empty for the root engine, whose parent engine is null.
      return Optional.ofNullable(ownEngine.getParentEngine())
         .map(X4engine::getEngineContext);
   }

   public EngineContext getRoot() {
      return this.ownEngine.getRootEngine().getEngineContext();
   }

   public UserTransaction getUserTX() {
      return userTX;
   }

   public boolean getDebugMode() {
      return debugMode;
   }

   /**
    * No context holds a debug context (debugMode is always false), so this is always empty.
    */
   public Optional<DebugCtxUtil> getDebugContext() {
      return Optional.empty();
   }

   public void setRunningState(boolean runningState) {
      this.runningState = runningState;
   }

   public boolean getRunningState() {
      return runningState;
   }

   public synchronized void setObject(String key, Object value) {
      processParams.put(key, value);
   }

   private boolean notSerializable(Object value) {
      try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
         out.writeObject(value);
         return false;
      } catch (IOException e) {
         return true;
      }
   }

   public synchronized Object getObject(String key) {
      return processParams.get(key);
   }

   public synchronized void removeObject(String key) {
      processParams.remove(key);
   }

   /**
    * Closes each parameter value that implements CloseableContextParameter; the entries stay in
    * the map.
    */
   public synchronized void close() {
      closeCloseableContextParameters(processParams);
   }

   private void closeCloseableContextParameters(Map<String, Object> params) {
      for (Map.Entry<String, Object> entry: params.entrySet()) {
         Object value = entry.getValue();
         if (value instanceof CloseableContextParameter) {
            try {
               ((CloseableContextParameter)value).close();
            } catch (Exception e) {
               // A failing close is logged and the loop goes on with the remaining entries.
               LOGGER.error("failed to close context entry " + entry.getKey(), e);
            }
         }
      }
   }

   public X4engine getChildEngine() {
      return this.childEngine;
   }

   public void setChildEngine(X4engine engine) {
      this.childEngine = engine;
   }

   /**
    * Gibt die interne Parameter-Map zurueck
    */
   public Map<String, Object> getInternalVarMap() {
      // Same live map as getProcessCTXParams, but STACK_KEY is not refreshed first.
      return processParams;
   }

   public boolean isInTx() {
      return this.tx;

   }

   public void setTxFlag(boolean b) {
      this.tx = b;
   }

   /**
    * @return the ownEngine
    */
   public X4engine getOwnEngine() {
      return ownEngine;
   }

   /**
    * @param engine the ownEngine to set
    */
   public void setOwnEngine(X4engine engine) {
      this.ownEngine = engine;
   }

   /**
    * Path of the action's current run: with parentStackPath "!0[1]" and action 5 started twice
    * this is "!0[1].5[2]".
    */
   public String getStackPath(int actionId) {
      return buildStackpathForAction(actionId, 0);
   }

   /**
    * One run ahead of getStackPath: the same example gives "!0[1].5[3]", naming the next run.
    */
   public String getStackPathForSavepoint(int actionId) {
      return buildStackpathForAction(actionId, 1);
   }

   private String buildStackpathForAction(int actionId, int shift) {
      Integer action = actionId;
      StringBuilder path = new StringBuilder()
         .append(parentStackPath)
         .append(".")
         .append(actionId);

      // An action that was never started gets count 0 plus shift, so "...5[0]" or "...5[1]".
      long count = shift;
      AtomicLong counter = actionCounter.get(action);
      if (counter != null) {
         count = counter.get() + shift;
      }

      path.append("[")
         .append(count)
         .append("]");

      return path.toString();
   }



   public String getParentStackPath() {
      return parentStackPath;
   }

   public void setParentStackPath(String parentStackPath) {
      this.parentStackPath = parentStackPath;
   }

   /**
    * The counter is created at 0 on first use, so the increment makes the first run 1;
    * buildStackpathForAction reads this count.
    */
   public void startAction(int actionId) {
      AtomicLong counter;

      Integer action = actionId;
      if (actionCounter.containsKey(action)) {
         counter = actionCounter.get(action);
      } else {
         counter = new AtomicLong(0);
         actionCounter.put(action, counter);
      }

      counter.incrementAndGet();
   }


   /**
    * Uses this context's PID field, not getPID, and the stack path of the action's current run.
    */
   public ExecutionContext createExecutionContext(int actionId) {
      boolean isSubprocess = isSubprocess();
      String stackPath = getStackPath(actionId);
      ProcessBasicInfo rootProcess = getStartProcess();
      return new BasicExecutionContext(PID, isSubprocess, stackPath, rootProcess);
   }

   /**
    * Process-level variant: the path is parentStackPath alone, with no action segment.
    */
   private ExecutionContext createExecutionContextForParent() {
      boolean isSubprocess = isSubprocess();
      String stackPath = getParentStackPath();
      ProcessBasicInfo rootProcess = getStartProcess();
      return new BasicExecutionContext(PID, isSubprocess, stackPath, rootProcess);
   }

   public ExecutionContext createExecutionContextForSavepoint(int actionId) {
      boolean isSubprocess = isSubprocess();
      String stackPath = getStackPathForSavepoint(actionId);
      ProcessBasicInfo rootProcess = getStartProcess();
      return new BasicExecutionContext(PID, isSubprocess, stackPath, rootProcess);
   }

   /**
    * Pairs the current process with the parent-level execution context for process log entries.
    */
   public ProcessLogInfo createProcessLogInto() {
      ProcessLogInfo info = new ProcessLogInfo();
      info.process = getCurrentProcess();
      info.executionContext = createExecutionContextForParent();
      return info;
   }


   public void setUserTX(UserTransaction ut) {
      this.userTX = ut;
   }

   /**
    * Later puts overwrite earlier ones: system constants first, then the built-in values below,
    * then stored placeholders, then the process context's custom and context placeholders. Needs
    * ownEngine for PID and PUID; a storage failure is rethrown as a RuntimeException.
    */
   public Map<String, String> getPlaceholders() {
      SystemContext systemContext = SystemContext.getInstance();
      Map<String, String> placeHolders = new HashMap<String, String>();

      placeHolders.putAll(systemContext.getPlaceholders());
      // SystemContext ends a configured repository path with a slash, so the user id becomes the
      // last segment; with no configured path this is just the user id.
      placeHolders.put("USER_COLLECTION", systemContext.getRepositoryPath() + getUserId());

      placeHolders.put("USER_COLLECTION_ABSOLUTE", systemContext.getAbsoluteRepositoryPath() + getUserId());

      placeHolders.put("TIME_MS", Long.toString(System.currentTimeMillis()));
      placeHolders.put("PID", Long.toString(getPID()));
      placeHolders.put("PUID", getRoot().getId().toString()); // unique id of the root process
      placeHolders.put("USER_ID", getUserId());
      placeHolders.put("UID", Keywords.INSTANCENAME + getPID());

      // placeholders for start process, current process and calling process
      createProcessPathDependendPlaceholders(placeHolders, "START", processStack.get(0));
      createProcessPathDependendPlaceholders(placeHolders, "CURRENT", processStack.get(processStack.size() - 1));
      // CALLING exists only for subprocesses and names the entry just below the current one.
      if(processStack.size() > 1) {
         createProcessPathDependendPlaceholders(placeHolders, "CALLING", processStack.get(processStack.size() - 2));
      }

      // NOW is cut to whole seconds so the ISO form has no fraction; NOW_PLAIN reads the clock
      // again and formats it as fourteen digits.
      placeHolders.put("NOW", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)));

      placeHolders.put("NOW_PLAIN", DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now()));

      // Removing the minus sign keeps a digit string, e.g. -1234 becomes 1234.
      placeHolders.put("RANDOM", String.valueOf(new Random().nextInt()).replace("-", ""));

      try {
         placeHolders.putAll(PlaceholderUtils.toParameterMap(PlaceholderStorageFactory.get().getAll()));
      } catch (PlaceholderStorage.PlaceholderStorageException e) {
         throw new RuntimeException(e.getMessage(), e);
      }
      PlaceholderUtils.getCustomPlaceholdersFromProcessContext().ifPresent(placeHolders::putAll);
      PlaceholderUtils.getProcessContextPlaceholders().ifPresent(placeHolders::putAll);

      return placeHolders;
   }

   /**
    * Null or empty names add nothing. For Projekt1/content/Prozess1.wrf, _PROCESS_PATH is
    * "Projekt1/content/" and _PROJECT is "Projekt1"; a name without a slash gets an empty path and
    * project.
    */
   private void createProcessPathDependendPlaceholders(Map<String, String> placeHolders, String prefix, String processName) {
      if(processName != null && processName.length() > 0) {
         placeHolders.put(prefix + "_PROCESS", processName);

         // Beispiel:
         // Projekt1/content/Prozess1.wrf ==> Prozess1
         int lastSlash = processName.lastIndexOf('/') + 1;
         // The last four characters are dropped as the extension, so the part after the last slash
         // needs at least four characters or substring throws.
         placeHolders.put(prefix + "_PROCESS_NAME", processName.substring(lastSlash, processName.length() - 4));
         placeHolders.put(prefix + "_PROCESS_PATH", processName.substring(0, lastSlash));


         // try to get a project for the processName
         // full workflow name is a path like this "prjNamePath/xxx/Workflow.wrf" --> prjName is the first part of the path
         int firstSlash = processName.indexOf('/');
         // A leading slash, at index 0, also yields an empty project.
         if (firstSlash > 0) {
            placeHolders.put(prefix + "_PROJECT", processName.substring(0, firstSlash));
         } else {
            placeHolders.put(prefix + "_PROJECT", "");
         }
      }
   }

   /**
    * Default serialization only, so the transient transaction and savepoint fields come back null.
    */
   private void writeObject(ObjectOutputStream oos) throws IOException {
      oos.defaultWriteObject();
   }

   private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      ois.defaultReadObject();
   }
}
