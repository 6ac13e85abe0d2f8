/*
 * Per-execution debug context holding stepping flags, the executed and next action, a one-time
 * subprocess result and subprocess listeners. Its core is a stack of action queues. Starting a
 * subprocess pushes a fresh queue and ending one pops it, and every shifted-execution method works
 * only on the top queue, so a subprocess's queued actions stay apart from its parent's. Listeners
 * and the last subprocess result are transient, so deserialization restores neither.
 */
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.X4Module;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.eventlistener.SubProcessEventListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class DebugCtxUtil implements Serializable {
    private static final long serialVersionUID = -5873022649195035805L;
    private static Logger logger = LoggerFactory.getLogger(DebugCtxUtil.class);

    /**
     * Not serialized. readObject recreates the deque empty, so listeners have to be registered
     * again after deserialization.
     */
    private transient Deque<SubProcessEventListener> subProcessListeners = new LinkedList<>();
    private transient DebugResult lastSubprocessResult;
    private boolean useSetResults = false;
    private boolean stepIntoFlag = false;
    private X4Module executedAction;
    private X4Module nextAction;
    private boolean simulatedRun = false;
    private boolean isDebugMode = true;

    /*
     * Stack of action queues for shifted execution. A new queue is pushed
     * when a subprocess starts and popped when it ends; the top queue
     * belongs to the currently executed (sub)process.
     */
    private final Deque<Deque<X4Module>> actionsForShiftedExecutionStack = new LinkedList<>();

      
    public DebugCtxUtil(){
        // Seeds the bottom queue so that peek() in the shifted-execution methods finds a queue
        // from the start.
        actionsForShiftedExecutionStack.push(new LinkedList<>());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Field initializers do not run during deserialization. Without this line the listener
        // deque would be null, and adding or notifying listeners would throw NullPointerException.
        subProcessListeners = new LinkedList<>();
    }

    public void setStepIntoFlag() {
        stepIntoFlag = true;
    }

    public void resetStepIntoFlag() {
        stepIntoFlag = false;
    }

    public boolean isStepInto() {
        return stepIntoFlag;
    }
    

    public void addSubProcessEventListener(SubProcessEventListener listener) {
        subProcessListeners.add(listener);
    }
    
	public Iterator<SubProcessEventListener> getSubProcessEventListenerIterator() {
		// The read-only view stops callers from removing listeners through the iterator. It is
		// backed by the live deque, so do not change the listeners while a notification loop runs.
		return Collections.unmodifiableCollection(subProcessListeners).iterator();
	}

	public void registerSubProcessStartListener(SubProcessEventListener listener) {
		subProcessListeners.add(listener);
	}

	public void removeSubProcessEventListener(SubProcessEventListener listener) {
		subProcessListeners.remove(listener);
	}

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public void addActionForShiftedExecution(X4Module action) {
        // The message is built before the action is queued, so a null action throws here even when
        // debug logging is off.
        logger.debug("Added action to DebugCtxAssociatedWithExecThread: " 
                + action.getActionId() + " process: " + action.getEngineContext().getWorkflowName());
        // Appends at the tail of the top queue, whereas putToFrontActionForShiftedExecution pushes
        // onto its head. Example: add A, add B, then put C to front gives C, A, B, and
        // getActionFromActionsForShiftedExecution returns C.
        Deque<X4Module> l = actionsForShiftedExecutionStack.peek();
        l.add(action);
        logger.debug("actionsForShiftedExecutionStack assotiated with thread size: " 
                + l.size() + " stack size: " + actionsForShiftedExecutionStack.size());
    }

    public void putToFrontActionForShiftedExecution(X4Module action) {
        logger.debug("Added action to DebugCtxAssociatedWithExecThread: " 
                + action.getActionId() + " process: " + action.getEngineContext().getWorkflowName());
        actionsForShiftedExecutionStack.peek().push(action);
    }

    public Iterator<X4Module> getActionsForShiftedExecution() {
        Deque<X4Module> l = actionsForShiftedExecutionStack.peek();
        logger.debug("getActionsForShiftedExecution stack size: " 
                +  actionsForShiftedExecutionStack.size()
                + " actions: " + l.size());
        // Iterates the live top queue, so actions must not be added or removed during the
        // iteration.
        return Collections.unmodifiableCollection(l).iterator();
    }

    public void clearListOfActionsForShiftedExecution() {
        // Empties only the current (sub)process's queue; the parent queues further down keep their
        // actions.
        actionsForShiftedExecutionStack.peek().clear();
    }

    public void removeActionFromActionsForShiftedExecution(X4Module action) {
        // Removes the first equal element, and only from the top queue.
        actionsForShiftedExecutionStack.peek().remove(action);
    }

    public X4Module getActionFromActionsForShiftedExecution() {
        Deque<X4Module> actions = actionsForShiftedExecutionStack.peek();
        // Reads the head without removing it, and returns null when the top queue is empty.
        return actions.peek();
    }

    public boolean hasActionsForShiftedExecution() {
        return !actionsForShiftedExecutionStack.peek().isEmpty();
    }

    public X4Module getExecutedAction() {
		return executedAction;
	}

	public void setExecutedAction(X4Module executedAction) {
		this.executedAction = executedAction;
	}

	public X4Module getNextAction() {
		return nextAction;
	}

	public void setNextAction(X4Module nextAction) {
		this.nextAction = nextAction;
	}

    public boolean isSimulatedRun() {
        return simulatedRun;
    }

    public void setSimulatedRun(boolean simulatedRun) {
        this.simulatedRun = simulatedRun;
    }

    public boolean isUseSetResults() {
        return useSetResults;
    }

    public void setUseSetResults(boolean useSetResults) {
        this.useSetResults = useSetResults;
    }

    public void setDebugMode(boolean isDebugMode) {
        this.isDebugMode = isDebugMode;
    }

    public void setLastSubprocessResult(DebugResult lastSubprocessResult) {
        this.lastSubprocessResult = lastSubprocessResult;
    }

    public Optional<DebugResult> getAndRemoveLastSubprocessResult() {
        try {
            // Hands the stored result out once. The finally block clears the field after the
            // Optional is built, so a second call returns Optional.empty() until
            // setLastSubprocessResult runs again.
            return Optional.ofNullable(lastSubprocessResult);
        } finally {
            this.lastSubprocessResult = null;
        }
    }
    
    /**
     * Notify all subprocess start listeners 
     * 
     * @param engine the engine of the started subprocess
     */
    public void notifySubProcessStartListeners(X4engine engine) {
        // Pushed before the listeners run, so any action queued from then on lands in the
        // subprocess's own queue.
        actionsForShiftedExecutionStack.push(new LinkedList<>());
        Iterator<SubProcessEventListener> it = getSubProcessEventListenerIterator();
        while (it.hasNext()) {
            it.next().subProcessStartEvent(engine);
        }
    }
    
    /**
     * Notify all subprocess stop listeners 
     * 
     * @param engine the engine of the finished subprocess
     */
    public void notifySubProcessEndListeners(X4engine engine) {
        /* 
         * the stack always keeps at least one queue
         */
        if(actionsForShiftedExecutionStack.size() > 1){
            // Popping drops any actions still queued for the finished subprocess. It happens
            // before the listeners are called, so they already see the parent's queue, and an
            // unmatched end event leaves the bottom queue in place.
            actionsForShiftedExecutionStack.pop();
            logger.debug("Removing actionsForShiftedExecutionStack");
        }
        Iterator<SubProcessEventListener> it = getSubProcessEventListenerIterator();
        while (it.hasNext()) {
            it.next().subProcessEndEvent(engine);
        }
    }
}
