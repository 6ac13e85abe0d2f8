/*
 * Holds one transition between source items and target items, identified by an id. The source and
 * target lists are created on the first add. getConditionResult answers each target's condition
 * from a snapshot: a ConditionState evaluates the conditions of all targets at once, and each
 * answer is consumed on first request. Asking again for a consumed target pushes a fresh snapshot
 * onto a stack capped at 32 entries. A snapshot is popped once all its answers are consumed.
 */
package de.lanritro.integration.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowTransition implements Serializable {

  private static final long serialVersionUID = -6487241314219978981L;
  /**
   * Both stay null until the first add; checkToID, listFrom, listTo and ConditionState iterate
   * them without a null check, so items must be added first.
   */
  private List<WorkflowTransitionItem> from = null, to = null;
  private Deque<ConditionState> conditionStateStack = new LinkedList<>();
  private int id = 0;

  private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowTransition.class);

  public WorkflowTransition(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public void addFromItem(WorkflowTransitionItem item) {
    if (from == null)
      from = new ArrayList<WorkflowTransitionItem>();
    from.add(item);
  }

  public void addToItem(WorkflowTransitionItem item) {
    if (to == null)
      to = new ArrayList<WorkflowTransitionItem>();
    to.add(item);
  }

  public List<WorkflowTransitionItem> getFromList() {
    return from;
  }

  public List<WorkflowTransitionItem> getToList() {
    return to;
  }

  /**
   * Items without an action are skipped; returns true at the first target whose action id equals
   * aid.
   */
  public boolean checkToID(int aid) {
    X4ModuleManager a = null;
    WorkflowTransitionItem t = null;
    for (Iterator<WorkflowTransitionItem> it_destinations = to.iterator(); it_destinations.hasNext();) {
      t = it_destinations.next();
      a = t.getAction();
      if (a != null) {
        if (a.getActionID() == aid)
          return true;
      }
    }
    return false;
  }

  public void listFrom() {
    X4ModuleManager a = null;
    WorkflowTransitionItem temp;
    // Stops at the first item without an action and logs it as the starting point; items after it
    // are not listed.
    for (Iterator<WorkflowTransitionItem> it = from.iterator(); it.hasNext();) {
      temp = it.next();
      a = temp.getAction();
      if (a == null) {
        LOGGER.debug("Starting point");
        return;
      }
      LOGGER.debug("iXtransition.from.id=" + a.getActionID());
      LOGGER.debug("iXtransition.from.module_name=" + a.getModuleName());
    }
  }

  public void listTo() {
    X4ModuleManager a = null;
    WorkflowTransitionItem t = null;
    Hashtable<Integer, X4ModuleManager> ports;
    // Sorts the target list in place, so every later iteration of the list sees the new order.
    Collections.sort(to);
    for (Iterator<WorkflowTransitionItem> it_destinations = to.iterator(); it_destinations.hasNext();) {
      t = it_destinations.next();
      a = t.getAction();
      if (a == null) {
        LOGGER.debug("Ending point");
        return;
      }
      LOGGER.debug("iXtransition.to.id=" + a.getActionID());
      LOGGER.debug("iXtransition.to.module_name=" + a.getModuleName());
      LOGGER.debug("iXtransition.to.priority=" + t.getPriority());
      ports = t.getPorts();
      if (ports != null) {
        LOGGER.debug("iXtransition.to.ports.size=" + ports.size());
        for (Enumeration<Integer> e_ports = ports.keys(); e_ports.hasMoreElements();) {
          final Integer key = e_ports.nextElement();
          LOGGER.debug("iXtransition.to.ports.port_id=" + key + "\taction=" + ports.get(key).getActionID());
        }
      }
    }
  }

  public boolean getConditionResult(final WorkflowTransitionItem action) {
    final boolean result;
    // With no stack, the item's conditions are evaluated afresh on every call.
    if ( conditionStateStack == null ) {
      result = action.getConditionsResult();
    } else {
      result = getConditionResultFromStack(action);
    }
    return result;
  }

  /**
   * Example with targets A and B: the first request for A builds snapshot {A,B}, returns A's
   * answer and leaves {B}. A second request for A pushes a new {A,B} and takes A from it, leaving
   * {B} on {B}. Requests for B then drain the top snapshot, which is popped when empty.
   */
  private boolean getConditionResultFromStack(final WorkflowTransitionItem action) {
    ConditionState state;
    if ( conditionStateStack.isEmpty() ) {
      state = new ConditionState();
      conditionStateStack.push(state);
    } else {
      state = conditionStateStack.peek();
      if ( state.alreadyRequestedConditionResult(action) ) {
        state = new ConditionState();
        conditionStateStack.push(state);
        // The oldest snapshots are dropped from the bottom, so repeated requests never grow the
        // stack past 32.
        while ( conditionStateStack.size() > 32 ) {
          conditionStateStack.pollLast();
        }
      }
    }
    // A target that is not in the list is in no snapshot, so it gets false.
    boolean result = state.popConditionResult(action);
    if ( state.isEmpty() ) {
      conditionStateStack.pop();
    }
    return result;
  }

  private class ConditionState implements Serializable {
   
    private static final long serialVersionUID = -7603051141568085773L;
   
    private final Map<WorkflowTransitionItem, Boolean> conditionEvaluationResult;

    public ConditionState() {
      super();
      // Each target's getConditionsResult runs here, once per snapshot; Collectors.toMap throws
      // IllegalStateException if the list holds the same item twice.
      conditionEvaluationResult = to.stream().collect(Collectors.toMap(e -> e, WorkflowTransitionItem::getConditionsResult));
    }

    public boolean alreadyRequestedConditionResult(final WorkflowTransitionItem action) {
      // A missing key means the answer was already consumed, or the item was never a target.
      return !conditionEvaluationResult.containsKey(action);
    }

    public boolean popConditionResult(final WorkflowTransitionItem action) {
      // containsKey is checked first so that remove is never unboxed for an absent key; removing
      // the entry makes each answer available only once.
      return conditionEvaluationResult.containsKey(action) && conditionEvaluationResult.remove(action);
    }

    public boolean isEmpty() {
      return conditionEvaluationResult.isEmpty();
    }
  }
}
