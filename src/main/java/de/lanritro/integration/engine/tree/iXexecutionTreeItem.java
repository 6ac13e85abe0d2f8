/*
 * One node of the lazily built execution tree, linked to its parent and to the tree that creates
 * its children. The loop flag is fixed at construction by walking up the parent chain. The
 * children are fetched from the tree once and then cached.
 */
package de.lanritro.integration.engine.tree;

import java.io.Serializable;
import java.util.List;

/**
 * One position of the execution tree: an action reached from its parent position. The tree is
 * unfolded lazily, the children are made on the first call of getChildren. A position whose action
 * already occurs among its ancestors is a loop; its children are the successors of that action
 * again, so each pass of a loop adds a new level below the previous pass.
 */
public class iXexecutionTreeItem implements Serializable {

	private static final long serialVersionUID = -2990781734468005516L;

	private final iXexecutionTree tree;
	private final int actionID;
	private final iXexecutionTreeItem parent;
	private final boolean loop;
	private List<iXexecutionTreeItem> children = null;

	iXexecutionTreeItem(iXexecutionTree tree, int actionID, iXexecutionTreeItem parent) {
		this.tree = tree;
		this.actionID = actionID;
		this.parent = parent;
		// Example: on the path -1, 1, 2, a new position for action 1 gets loop true; the check
		// costs one step per ancestor.
		this.loop = isAncestor(actionID, parent);
	}

	private static boolean isAncestor(int actionID, iXexecutionTreeItem item) {
		for (iXexecutionTreeItem walk = item; walk != null; walk = walk.parent) {
			if (walk.actionID == actionID) {
				return true;
			}
		}
		return false;
	}

	public int getActionID() {
		return actionID;
	}

	/**
	 * @return the position this one was reached from, null for the root
	 */
	public iXexecutionTreeItem getParent() {
		return parent;
	}

	/**
	 * @return the successor positions ordered by priority; empty for a stop action or an action
	 *         without outgoing transitions
	 */
	public List<iXexecutionTreeItem> getChildren() {
		if (children == null) {
			// Created once and reused, so repeated calls return the same list with the same child
			// positions.
			children = tree.createChildren(this);
		}
		return children;
	}

	public boolean isLoop() {
		return loop;
	}

	@Override
	public String toString() {
		// The root prints as "-1", and a loop back to action 1 from action 2 prints as "2->1
		// (loop)".
		return (parent == null ? "" : parent.actionID + "->") + actionID + (loop ? " (loop)" : "");
	}
}
