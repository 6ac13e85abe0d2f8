/*
 * Walks a process graph depth first, unfolding it lazily through iXexecutionTreeItem positions
 * that call back into createChildren. The constructor sorts each action's targets once and
 * evaluates the stop predicate for every known id. start resets the walk; step and nextBranch then
 * move the current position and the branch stack, and isFinished reads the flags these moves set.
 * start must come before step, since current is null until then.
 */
package de.lanritro.integration.engine.tree;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * Depth-first walk over the actions of a process. The root is the dummy action -1 whose only
 * child is the start action, so the first step gives the start action with parent -1.
 * <p>
 * step goes one level deeper from the current position: the first child (by priority) becomes the
 * current position and its siblings are put on the branch stack. nextBranch leaves the current
 * position without going deeper and takes the branch on top of the stack. A stop action ends its
 * branch; an action without successors that is not a stop action ends its branch unfinished.
 * </p>
 * <p>
 * Priorities: non-negative priorities first, in ascending order, then the transitions without
 * priority, each in the order of the workflow.
 * </p>
 * The tree is finished when no branch is left, a stop action has been reached and no branch
 * ended without a stop action.
 */
public class iXexecutionTree implements Serializable {

	private static final long serialVersionUID = -5417270542402718863L;

	private static final int ROOT_ID = -1;

	/**
	 * false sorts before true, so non-negative priorities come first; all negative ones then
	 * compare equal as 0, and the stable sort keeps their workflow order. Example: priorities -1,
	 * 2, 0, -1 sort to 0, 2, -1, -1.
	 */
	private static final Comparator<iXexecutionTreeElement> BY_PRIORITY = Comparator
			.comparing((iXexecutionTreeElement e) -> e.getPriority() < 0)
			.thenComparingInt(e -> Math.max(e.getPriority(), 0));

	private final Map<Integer, List<iXexecutionTreeElement>> successors = new HashMap<>();
	/**
	 * The predicate is evaluated once for every action here, so the tree stays serializable.
	 */
	private final Set<Integer> stopActions = new HashSet<>();
	private final int startId;

	private final Deque<iXexecutionTreeItem> branches = new ArrayDeque<>();
	private iXexecutionTreeItem current = null;
	private boolean stopReached = false;
	private boolean endedWithoutStop = false;

	/**
	 * @param actionToActions action id to all targets of the transitions leaving it
	 * @param startId id of the start action
	 * @param isStop tells whether an action id is a stop action
	 */
	public iXexecutionTree(Map<Integer, List<iXexecutionTreeElement>> actionToActions, int startId, IntPredicate isStop) {
		this.startId = startId;
		final Set<Integer> ids = new HashSet<>();
		// The start action and every target are tested too, not only actions with outgoing
		// transitions, so a stop action without successors is recognised.
		ids.add(startId);
		for (Map.Entry<Integer, List<iXexecutionTreeElement>> entry : actionToActions.entrySet()) {
			// Sorted on a copy, so the caller's lists keep their order.
			final List<iXexecutionTreeElement> targets = new ArrayList<>(entry.getValue());
			targets.sort(BY_PRIORITY);
			successors.put(entry.getKey(), targets);
			ids.add(entry.getKey());
			for (iXexecutionTreeElement target : targets) {
				ids.add(target.getActionID());
			}
		}
		for (Integer id : ids) {
			if (isStop.test(id)) {
				stopActions.add(id);
			}
		}
	}

	/**
	 * Resets the walk.
	 *
	 * @return the root position (action -1)
	 */
	public iXexecutionTreeItem start() {
		branches.clear();
		stopReached = false;
		endedWithoutStop = false;
		current = new iXexecutionTreeItem(this, ROOT_ID, null);
		return current;
	}

	/**
	 * Goes one level deeper from the current position. At the end of a branch the next branch is
	 * taken.
	 *
	 * @return the new position or null if no branch is left
	 */
	public iXexecutionTreeItem step() {
		// Before start, or after the last branch, there is no position, so step keeps returning
		// null.
		if (current == null) {
			return null;
		}
		final List<iXexecutionTreeItem> children = current.getChildren();
		// A leaf sets exactly one of the two flags, and a stop action counts as a leaf even if it
		// has successors, since createChildren gives it none.
		if (children.isEmpty()) {
			if (stopActions.contains(current.getActionID())) {
				stopReached = true;
			} else {
				endedWithoutStop = true;
			}
			return nextBranch();
		}
		// Siblings are pushed from last to second, so the second child ends up on top: for
		// children A, B, C the walk goes on in A, and the later branches come back as B, then C.
		for (int i = children.size() - 1; i > 0; i--) {
			branches.push(children.get(i));
		}
		current = children.get(0);
		return current;
	}

	/**
	 * Leaves the current position without going deeper.
	 *
	 * @return the branch on top of the stack or null if no branch is left
	 */
	public iXexecutionTreeItem nextBranch() {
		// An empty stack yields null and clears the current position, which ends the walk.
		current = branches.poll();
		return current;
	}

	/**
	 * @return the position nextBranch would return, or null
	 */
	public iXexecutionTreeItem peekBranch() {
		return branches.peek();
	}

	/**
	 * Puts a position on top of the branch stack, so the next nextBranch returns it. null is
	 * ignored.
	 */
	public void pushBranch(iXexecutionTreeItem item) {
		if (item != null) {
			branches.push(item);
		}
	}

	public boolean hasAnotherBranch() {
		return !branches.isEmpty();
	}

	public boolean isFinished() {
		// Once any branch has ended without a stop action, the tree cannot finish until start
		// resets the flags.
		return branches.isEmpty() && stopReached && !endedWithoutStop;
	}

	List<iXexecutionTreeItem> createChildren(iXexecutionTreeItem item) {
		if (item.getParent() == null) {
			// Only the root has no parent, and its single child is the start action.
			return Collections.singletonList(new iXexecutionTreeItem(this, startId, item));
		}
		final List<iXexecutionTreeElement> targets = successors.get(item.getActionID());
		if (stopActions.contains(item.getActionID()) || targets == null) {
			return Collections.emptyList();
		}
		final List<iXexecutionTreeItem> children = new ArrayList<>(targets.size());
		for (iXexecutionTreeElement target : targets) {
			children.add(new iXexecutionTreeItem(this, target.getActionID(), item));
		}
		return Collections.unmodifiableList(children);
	}
}
