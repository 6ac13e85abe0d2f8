/*
 * Contract for a workflow module: it is given parameters and upstream ports, runs through execute,
 * and then exposes its result, status and dynamic parameters to later modules. Its status can be
 * set directly, reset to not-run or marked as skipped.
 */
package de.lanritro.integration.engine;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Hashtable;
import java.util.Map;

public interface X4Module
{
   boolean setParameters(Map params);
   void cleanUp();
   String getLabel();
   X4Document getResult();
   int getActionId();
   int getStatus();
   String getModuleName();
   String replacePlaceholders(String text);
   EngineContext getEngineContext();
   void setPorts(Map<Integer, X4ModuleManager> ports);
   void execute() throws iXconException;
   Hashtable<String, String> getDynParameters();
   void setResult(X4Document res);
   void setStatus(int status);
   void clearStatus();
   void setSkippedStatus();
   boolean _activateModule();
   boolean _passivateModule();
	String getStackPath();

}
