/*
 * Represents one candidate transition in a workflow. It holds a target action manager, a sort
 * priority, optional guard conditions, input ports that point to upstream managers, and a save
 * point name. getConditionsResult combines all conditions with AND. allInputsExecuted checks that
 * each port's manager has left status -999, which X4ModuleImpl marks as not yet called. compareTo
 * puts items with a non-negative priority first, in ascending order.
 */
package de.lanritro.integration.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowTransitionItem implements Comparable<WorkflowTransitionItem>, Serializable
{
   private static final long serialVersionUID = 24803864759531688L;
private static Logger logger = LoggerFactory.getLogger(WorkflowTransitionItem.class);
   private X4ModuleManager action = null;
   /**
    * -1 means no priority was set, and compareTo sorts such an item after items that have a
    * non-negative priority.
    */
   private int             priority = -1;
   private List<WorkflowCondition>        conditions = null;
   private Hashtable<Integer, X4ModuleManager> ports = null;
   private String                       savePoint = "";

   public WorkflowTransitionItem(X4ModuleManager action)
   {
      this.action = action;
   }

   public X4ModuleManager getAction()
   {
      return action;
   }

   public int getPriority()
   {
      return priority;
   }

   public void setPriority(int priority)
   {
      this.priority = priority;
   }

   public boolean getConditionsResult()
   {

      // Starts true, so an item without conditions passes. Every condition is evaluated even after
      // one fails, and a condition that throws counts as false and is tallied for the debug log.
      boolean result = true;
      if (conditions != null) {
		int actionsWithWrongStatus = 0;
		for (WorkflowCondition condition : conditions) {
			boolean b = false;
			try {
				b = condition.result();
			} catch (Exception e) {
				actionsWithWrongStatus++;
			}
			result = result && b;
		}
		logger.debug("Action ID " + action.getActionID() + " Condition evaluated to: " + result + " conditions: "
				+ conditions.size() + " actions with wrong status: " + actionsWithWrongStatus);
	}
    return result;
   }

   public void addCondition(WorkflowCondition condition)
   {
      if(conditions == null) conditions = new ArrayList<WorkflowCondition>();
      conditions.add(condition);
   }

   public void setPort(int id, X4ModuleManager from)
   {
      if(ports == null) ports = new Hashtable<Integer, X4ModuleManager>();
      // Negative ids are ignored, but the table is still created, so allInputsExecuted then sees
      // an empty table and returns true.
      if(id > -1) ports.put(Integer.valueOf(id), from);
   }

   public boolean allInputsExecuted()
   {
      // Requires setPort to have run at least once, because ports stays null until then.
      for(Integer key : ports.keySet())
      {
         if(ports.get(key).getStatus() == -999)
         {
            return false;
         }
      }

      return true;
   }

   public Hashtable<Integer, X4ModuleManager> getPorts()
   {
      return ports;
   }


   @Override
   public int compareTo(WorkflowTransitionItem other)
   {
      if(priority == other.getPriority()) return 0;
      // Example: priorities 2 and 5 give -1, so 2 sorts first; 2 against -1 gives -1, and -1
      // against 2 gives 1.
      if(priority > -1)
      {
         if(other.getPriority() > -1)
         {
            if(priority < other.getPriority()) return -1;
            if(priority > other.getPriority()) return 1;
            else return 0;
         }
         else return -1;
      }
      else return 1;
   }

   public String getSavePoint()
   {
      if (savePoint==null) {
         return "";
      }
      return savePoint;
   }

   public void setSavePoint(String savePoint)
   {
      this.savePoint = savePoint;
   }



}
