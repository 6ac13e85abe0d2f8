/*
 * Immutable, serializable pair of a target action id and the priority of the transition that leads
 * to it, as sorted by iXexecutionTree.
 */
package de.lanritro.integration.engine.tree;

import java.io.Serializable;

/**
 * One target of the transitions leaving an action: the target action and the priority of its
 * transition item (-1 or any negative value means no priority).
 */
public class iXexecutionTreeElement implements Serializable {

	private static final long serialVersionUID = 6114983370447281236L;

	private final int actionID;
	private final int priority;

	public iXexecutionTreeElement(int actionID, int priority) {
		this.actionID = actionID;
		this.priority = priority;
	}

	public int getActionID() {
		return actionID;
	}

	public int getPriority() {
		return priority;
	}

	@Override
	public String toString() {
		// Prints, for example, "5(-1)" for action 5 without priority.
		return actionID + "(" + priority + ")";
	}
}
