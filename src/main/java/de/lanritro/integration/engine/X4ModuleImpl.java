/*
 * Base class for workflow modules that wraps a subclass's executeAction in a fixed run protocol.
 * Before the call, execute gathers input documents, dynamic parameters and an input status from
 * the upstream managers in the ports map. Afterwards it drops that per-run input, writes a trace
 * entry, and stores the state and a previous-action summary in the engine context. initX4Module
 * and setContext must run before execute, because execute and several helpers dereference the
 * engine context. The result and status fields survive the run so that managers can copy them.
 */
package de.lanritro.integration.engine;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.integrated.TraceLog;
import de.lanritro.integration.util.PlaceHolderUtil;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class X4ModuleImpl implements X4Module, X4ModuleStates, Serializable
{
    private final static Logger LOGGER = LoggerFactory.getLogger(X4ModuleImpl.class);
    private static final TraceLog TRACE_LOG = TraceLog.getInstance();
    private int     actionID;
    private String  label;
    private String  MODULE_NAME = "";
    /**
     * Turned off only for the Stop and dummy modules, which then write no trace log entry.
     */
    private boolean logExecStatus = true;

    protected X4engine currentEngine = null;
    protected EngineContext engineCTX = null;
    protected Map<Integer, X4ModuleManager> ports = null;
    protected Map params = null;
    protected Hashtable<String, String> inputDynParams = null;
    protected Hashtable<String, String> dynParams = null;  //parameters set in module or passed
    protected X4Document         input  = null;
    protected Hashtable<Integer, Object> inputs = null;
    protected X4Document         result = null;
    /**
     * -1 while running or after an error, 999 when skipped; any other value comes from
     * executeAction or setStatus.
     */
    protected int                status = -999; //=not yet called
    /**
     * Status of the upstream manager on the lowest positive port id, or 999 when ports exist but
     * none has a positive id.
     */
    protected int                statusInput;

	protected final void initX4Module(int actionId, String moduleName, X4engine engine)
   {
	  LOGGER.debug("initX4Module(" + actionId + ", " + moduleName + ")");
      actionID = actionId;
      MODULE_NAME = moduleName;
      // matches treats the whole string as a regex, so only the exact names Stop and dummy disable
      // trace logging; these equal X4engine's STOP_MODULE_NAME and DUMMY_MODULE_NAME.
      if(moduleName.matches("Stop") || moduleName.matches("dummy"))
      {
         logExecStatus = false;
      }
      currentEngine = engine;
   }
	
	public final void setContext(EngineContext ctx) {
		engineCTX = ctx;
	}
   public final int getActionID()
   {
      return actionID;
   }
   
	protected final long getPID()
	{
		return engineCTX.getPID();
	}
	
	protected final String getUserId()
	{
		return engineCTX.getUserId();
   }

   public final String getModuleName()
   {
      return MODULE_NAME;
   }

   public final X4Document getResult()
   {
      LOGGER.debug("getResult()=" + result);
      return result;
   }

   public final int getStatus()
   {
      LOGGER.debug("getStatus()=" + status);
      return status;
   }

   public final void setSkippedStatus()
   {
	   status = 999;
   }

	public final void clearStatus() {
		status = -999;
	}
   public final Hashtable<String, String> getDynParameters()
   {
      LOGGER.debug("getDynParameters()=" + dynParams);
      return dynParams;
   }

   public boolean activateModule()
   {
      return true;
   }

   public boolean passivateModule()
   {
      return true;
   }

   public final boolean _activateModule()
   {
      return this.activateModule();
   }

   public final boolean _passivateModule()
   {
      return this.passivateModule();
   }

   /**
    * Runs the subclass cleanUp first, then empties and drops all parameter and port maps and
    * resets status to not-run, while result is kept. Because setPorts stores the caller's map,
    * clearing ports here also empties that map for its owner.
    */
   public final void cleanUpModule()
   {
      this.cleanUp();
      if(dynParams != null)
         dynParams.clear();
      if(inputDynParams != null)
         inputDynParams.clear();
      if(inputs != null)
         inputs.clear();
      if(params != null)
         params.clear();
      if(ports != null)
         ports.clear();
      dynParams = null;
      inputDynParams = null;
      inputs = null;
      params = null;
      ports  = null;
      input = null;
      status = -999;
   }

   public boolean setParameters(Map params)
   {
      // Copies into a Hashtable, which rejects null keys and values, so a null entry in params
      // makes putAll throw NullPointerException.
      this.params = new Hashtable();
      this.params.putAll(params);
      return true;
   }

   public final void setPorts(Map<Integer, X4ModuleManager> ports)
   {
      this.ports = ports;
   }

   public final void execute() throws iXconException
   {
      // -1 marks the module as running and stays the final status unless executeAction sets
      // another.
      setStatus(-1);
      LOGGER.debug("execute() >>> " + getLabel());
      X4ModuleManager manager;
      long execTime = 0;
      try
      {
         if(ports != null)
         {
            // Port 1's result is the preferred main input; the loop below fills input only if port
            // 1 gave none.
            manager = ports.get(Integer.valueOf(1));
            if(manager != null)
               input = manager.getResult();
            inputs = new Hashtable();
            Integer p_id;
            int statusPort = Integer.MAX_VALUE;
            statusInput = 999;
            // Visits ports in ascending id order and skips port 0 and negative ids, while
            // statusPort, starting above any id, picks the lowest positive one. Example: ports 0,
            // 2 and 5 with results on 2 and 5 give inputs {2, 5}, input from port 2 and
            // statusInput from port 2. Dynamic parameters from port 5 overwrite equal keys from
            // port 2.
            for(java.util.Iterator<Integer> e = (new TreeSet<Integer>(ports.keySet())).iterator(); e.hasNext();)
            {
               p_id = e.next();
               if(p_id.intValue() > 0)
               {
                  manager = ports.get(p_id);
                  LOGGER.debug("Port id=" + p_id + " result=" + manager.getResult());
                  if(manager.getResult() != null)
                  {
                     inputs.put(p_id, manager.getResult());
                     if(input == null)
                        input = manager.getResult();
                  }
                  if(inputDynParams == null)
                  {
                     if(manager.getDynParameters() != null)
                     {
                        LOGGER.debug("Set dynParams from port=" + p_id + " value=" + manager.getDynParameters());
                        inputDynParams = new Hashtable<String, String>();
                        inputDynParams.putAll(manager.getDynParameters());
                     }
                  }
                  else
                  if(manager.getDynParameters() != null)
                  {
                     LOGGER.debug("Adding dynParams from port=" + p_id + " value=" + manager.getDynParameters());
                     inputDynParams.putAll(manager.getDynParameters());
                  }
                  if(p_id.intValue() < statusPort)
                  {
                     statusPort = p_id.intValue();
                     statusInput = manager.getStatus();
                  }
               }
            }

            // An empty table is replaced by null, so executeAction can test inputs for null.
            if(inputs.size() < 1)
            {
               inputs.clear();
               inputs = null;
            }
            // Port 0 supplies the manager stored under the action parameter, but only when that
            // parameter already exists. Otherwise params may be created empty and nothing is
            // added.
            if(ports.get(Integer.valueOf(0)) != null)
            {
               if(params == null)
                  params = new Hashtable();
               if(params.containsKey("action"))
               {
                  params.remove("action");
                  params.put("action", ports.get(Integer.valueOf(0)));
               }
            }
         }
         // Holds the start time here and becomes the elapsed time in the finally block.
         execTime = System.currentTimeMillis();
         executeAction();
      }
      catch( iXconException e)
      {
    	  // A module's own iXconException is logged and swallowed, so the caller sees only status
    	  // -1.
    	  status = -1;
         LogHelper.generalError(e);
         return;
      }
      catch(Exception e)
      {
    	  // Any other exception is logged and rethrown as an iXconException with a fixed message.
    	  status = -1;
         LogHelper.generalError(e);
         throw new iXconException("Unexpected error in module execution !!!");
      }
      finally
      {
    	  execTime = System.currentTimeMillis() - execTime;
         // Per-run input is dropped whether or not the action succeeded, while result and status
         // remain for the managers to read.
         input = null;
         inputDynParams = null;
         if(inputs != null)
         {
            inputs.clear();
            inputs = null;
         }
         LOGGER.debug("Returned status " + Integer.toString(status));
         LOGGER.debug("Execution time (ms): " + Long.toString(execTime));
         if(logExecStatus)
         {
			TRACE_LOG.log(engineCTX.getCurrentProcess(), engineCTX.getStartProcess(), engineCTX.getId().getLeastSignificantBits(), actionID, status, result);
         }
         // Each run overwrites X4STATE and X4PREVACTION, so they describe the latest module
         // executed with this context.
         engineCTX.setObject("X4STATE", "<state>" + Integer.toString(status) + "</state>");
         engineCTX.setObject("X4PREVACTION", "<action><id>" + Integer.toString(actionID) + "</id><label>" +label+ "</label><state>" + Integer.toString(status) + "</state><execTime>" + execTime + "</execTime></action>");
      }
   }

   public abstract void executeAction() throws Exception;

	public final String replacePlaceholders(String text) {
		Map<String,String> placeHolders = createPlaceholders();
		return PlaceHolderUtil.replace(text, placeHolders);
	}
   
	protected final String replacePlaceholders(String text, Map<String,String> placeHolders) {
		return PlaceHolderUtil.replace(text, placeHolders);
	}
	
	@Override
	public void cleanUp() {
		
	}
   /**
    * Only String values are replaced, and the placeholder map is built once for the whole map.
    */
   protected final void replacePlaceholders(Map<Object,Object> map) {
		Map<String,String> placeHolders = createPlaceholders();
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			if (value instanceof String) {
				map.put(key, replacePlaceholders((String) value, placeHolders));
			}
		}
   }
   
	/**
	 * ACTION_ID is put into the map that the engine context returns, next to whatever placeholders
	 * it already holds.
	 */
	protected Map<String, String> createPlaceholders() {
		Map<String, String> placeHolders = engineCTX.getPlaceholders();
		placeHolders.put("ACTION_ID", Integer.toString(actionID));
		return placeHolders;
	}
   
   public UserTransaction getUserTX() {
	   return engineCTX.getUserTX();
   }
   
   public void setLabel(String label){
      this.label = label;
   }

   public String getLabel(){
      return this.label;
   }

   public int getActionId() {
      return this.actionID;
   }
   
   public EngineContext getEngineContext() {
		return engineCTX;
   }
   public void setResult(X4Document res){
      this.result = res;
   }

   public void setStatus(int status){
      this.status = status;
   }

   /**
    * Merges the upstream dynamic parameters into params. It is only useful from within
    * executeAction, since execute drops inputDynParams afterwards, and params must be non-null.
    */
   protected void addDynParams(){
       if(this.inputDynParams!=null)this.params.putAll(this.inputDynParams);
    }
   
	@Override
	public String getStackPath() {
		return engineCTX.getStackPath(actionID);
	}

}
