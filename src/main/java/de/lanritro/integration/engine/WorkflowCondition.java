/*
 * Evaluates a workflow condition. A leaf compares one action's status with an integer using a
 * relational operator; a composite combines child conditions with AND, OR or NOT. result answers
 * leaves directly and recurses into composites. A leaf throws WrongActionStatusException when the
 * status is -999 or 999. A composite counts children that threw and throws only when that count
 * reaches the number of operands.
 */
package de.lanritro.integration.engine;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowCondition implements Serializable{

  private static final long serialVersionUID = 1603207506773739111L;
  
  private X4ModuleManager action = null;
  private List<WorkflowCondition> operands = null;
  private int condition = 0;
  private String operator = "=";
  /**
   * Compared case-insensitively with "and", "or" and "not"; any other value keeps only the first
   * operand's result.
   */
  private String log_operator = "AND";

  private static Logger logger = LoggerFactory.getLogger(WorkflowCondition.class);

  public WorkflowCondition(X4ModuleManager action, int condition) {
    this.action = action;
    this.condition = condition;
  }

  public WorkflowCondition(X4ModuleManager action, String operator, int condition) {
    this.action = action;
    if ( operator != null ){
      this.operator = operator;
    }
    this.condition = condition;
  }

  /**
   * If operands is null, result falls through to false.
   */
  public WorkflowCondition(String log_operator, List<WorkflowCondition> operands) {
    if ( log_operator != null )
      this.log_operator = log_operator;
    this.operands = operands;
  }

  /**
   * @throws WrongActionStatusException - if action status doesn't make condition evaluation possible 
   */
  public boolean result() {
    if (action != null && operands == null) {
      logger.debug("Checking action " + action.getActionID() + " status " + action.getStatus());
      // Either of these two status values stops evaluation with an exception instead of a boolean.
      if (action.getStatus() == -999 || action.getStatus() == 999)
        throw new WrongActionStatusException("Action " + action.getActionID() + " has status " + action.getStatus());
      // Unknown operators make the leaf false rather than throwing; e.g. ">" with status 2 and
      // condition 1 gives true.
      if (operator.equalsIgnoreCase("="))
        return (action.getStatus() == condition);
      else if (operator.equalsIgnoreCase(">"))
        return (action.getStatus() > condition);
      else if (operator.equalsIgnoreCase("<"))
        return (action.getStatus() < condition);
      else if (operator.equalsIgnoreCase(">="))
        return (action.getStatus() >= condition);
      else if (operator.equalsIgnoreCase("<="))
        return (action.getStatus() <= condition);
      else if (operator.equalsIgnoreCase("<>") || operator.equalsIgnoreCase("!="))
        return (action.getStatus() != condition);
      else
        return false;
    } else if (action == null && operands != null) {
      logger.debug("Checking complex condition with operands number: " + operands.size());
      boolean result = false;
      WorkflowCondition item;
      int actionsWithWrongStatus = 0;
      final Iterator<WorkflowCondition> iter = operands.iterator();
      // The first operand seeds the result and is the only one evaluated for NOT, so NOT negates
      // just the first child. A throwing first child leaves result false.
      if ( iter.hasNext() )
        try{ result = iter.next().result();}catch(WrongActionStatusException e){actionsWithWrongStatus++;}
      if (log_operator.equalsIgnoreCase("not"))
        result = !result;
      else
        while ( iter.hasNext() ){
          item = iter.next();
          try{
           // && and || short-circuit, so once AND is false or OR is true, later children are not
           // evaluated and add nothing to the count; a child that throws leaves the running result
           // unchanged.
           if (log_operator.equalsIgnoreCase("and"))
              result = (result && item.result());
            else if (log_operator.equalsIgnoreCase("or"))
              result = (result || item.result());
          }catch(WrongActionStatusException e){actionsWithWrongStatus++;}
        }
      logger.debug("Condition evaluated to: " + result + " operands: " + operands.size() + " operands with wrong status: " + actionsWithWrongStatus);
      // Each child adds at most one, so with 3 operands all 3 must throw; an empty list also
      // throws, because 0 > -1.
      if( actionsWithWrongStatus > operands.size()-1 )
        throw new WrongActionStatusException("There's no action in operands list with set status.");
      return result;
    }
    // Reached when action and operands are both set or both null.
    return false;
  }

}
