/*
 * Tests iXexecutionTree apart from the engine: edges fills the action-to-action map, tree adds the
 * dummy root -1 leading to 0 plus the stop predicate, and run walks the tree as the engine does.
 * step goes deeper from an executed position, while nextBranch leaves one that is not executed and
 * takes the next pending branch. isFinished is true only when a stop ended the walk with no branch
 * that ran into a dead end. Separate tests cover priority order, a position waiting for its second
 * input, loops, dead ends and serialization with the position kept.
 */
package de.lanritro.integration.engine.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;

/**
 * Branch, priority, loop and stop rules of the execution tree, driven the way X4engineImpl.run
 * drives it: step after an executed action, nextBranch after a position that is not executed.
 */
class iXexecutionTreeTest {

	/**
	 * Outgoing elements per action; JUnit creates a new test instance per test, so this starts
	 * empty. A second tree in one test needs new iXexecutionTreeTest().
	 */
	private final Map<Integer, List<iXexecutionTreeElement>> a2a = new HashMap<>();

	/** Adds transitions from an action; each target is {action, priority}. */
	private iXexecutionTreeTest edges(int from, int[]... targets) {
		// computeIfAbsent lets repeated edges calls for one action append, keeping the order
		// written, which sets the order of branches without priority.
		List<iXexecutionTreeElement> list = a2a.computeIfAbsent(from, k -> new ArrayList<>());
		for (int[] t : targets) {
			list.add(new iXexecutionTreeElement(t[0], t[1]));
		}
		return this;
	}

	private static int[] to(int action) {
		// -1 means no priority; the priority test shows such edges come after all prioritised
		// ones.
		return new int[] { action, -1 };
	}

	private static int[] to(int action, int priority) {
		return new int[] { action, priority };
	}

	private iXexecutionTree tree(Integer... stops) {
		// The dummy root -1 leads to start action 0; start() returns this root, and the first step
		// gives 0.
		a2a.put(-1, new ArrayList<>(List.of(new iXexecutionTreeElement(0, -1))));
		Set<Integer> stopSet = Set.of(stops);
		// Set.of throws on duplicate stops. The method reference is not serializable, as the last
		// test relies on.
		return new iXexecutionTree(a2a, 0, stopSet::contains);
	}

	/** Runs like the engine; actions in skip are not executed (condition false). */
	private static List<Integer> run(iXexecutionTree tree, IntPredicate skip, IntPredicate isStop) {
		List<Integer> executed = new ArrayList<>();
		tree.start();
		iXexecutionTreeItem pos = tree.step();
		while (pos != null) {
			// A skipped position is left with nextBranch, so its children are never entered.
			if (skip.test(pos.getActionID())) {
				pos = tree.nextBranch();
				continue;
			}
			executed.add(pos.getActionID());
			// A stop ends the walk only when no branch is pending; otherwise step goes on and
			// returns the next pending branch.
			if (isStop.test(pos.getActionID()) && !tree.hasAnotherBranch()) {
				break;
			}
			// step returns null once nothing is left, which ends the loop.
			pos = tree.step();
		}
		return executed;
	}

	@Test
	void firstStepGivesStartActionWithParentDummyAndStopEndsTheBranch() {
		iXexecutionTree tree = edges(0, to(1)).edges(1, to(2)).tree(2);

		iXexecutionTreeItem root = tree.start();
		assertEquals(-1, root.getActionID());
		assertFalse(tree.isFinished());

		iXexecutionTreeItem first = tree.step();
		assertEquals(0, first.getActionID());
		assertEquals(-1, first.getParent().getActionID());
		assertEquals(1, tree.step().getActionID());
		iXexecutionTreeItem stop = tree.step();
		assertEquals(2, stop.getActionID());
		assertEquals(1, stop.getParent().getActionID());
		assertFalse(tree.hasAnotherBranch());

		assertNull(tree.step());
		assertTrue(tree.isFinished());
	}

	@Test
	void branchesOrderedByPriorityThenWithoutPriorityInWorkflowOrder() {
		// Edges are 5, 4 with priority 2, 3, and 2 with priority 0. Prioritised ones come first in
		// ascending order (2, then 4), then the rest as written (5, then 3), giving 0, 2, 4, 5, 3.
		iXexecutionTree tree = edges(0, to(5), to(4, 2), to(3), to(2, 0)).tree(2, 3, 4, 5);

		assertEquals(List.of(0, 2, 4, 5, 3), run(tree, a -> false, Set.of(2, 3, 4, 5)::contains));
		assertTrue(tree.isFinished());
	}

	@Test
	void nextBranchLeavesPositionWithoutGoingDeeperAndPushBranchPutsItBack() {
		// 0 -> 1 -> 3(stop), 0 -> 2 -> 3
		iXexecutionTree tree = edges(0, to(1), to(2)).edges(1, to(3)).edges(2, to(3)).tree(3);
		tree.start();
		tree.step();
		iXexecutionTreeItem one = tree.step();
		assertEquals(1, one.getActionID());
		// Action 3 is reached via 1 first; its second input, via 2, has not run yet.
		iXexecutionTreeItem waiting = tree.step();
		assertEquals(3, waiting.getActionID());

		// 3 waits for its second input: the branch via 2 is taken, 3 is not stepped into
		assertEquals(2, tree.peekBranch().getActionID());
		// The pending branch is 2 under 0; nextBranch does not step into 3.
		iXexecutionTreeItem two = tree.nextBranch();
		assertEquals(2, two.getActionID());
		assertEquals(0, two.getParent().getActionID());

		// 2 is skipped: the waiting position is checked again next
		tree.pushBranch(null);
		tree.pushBranch(waiting);
		assertTrue(tree.hasAnotherBranch());
		// The last position pushed comes out first, so waiting is returned before anything else;
		// the next call then gives null.
		assertEquals(waiting, tree.nextBranch());
		assertNull(tree.nextBranch());
	}

	@Test
	void loopIsDetectedAndEachPassContinuesWithTheLoopActionsSuccessors() {
		// 0 -> 1 -> 2, 2 -> 3(stop, priority 0) or back to 1
		iXexecutionTree tree = edges(0, to(1)).edges(1, to(2)).edges(2, to(1), to(3, 0)).tree(3);
		tree.start();
		tree.step();
		tree.step();
		iXexecutionTreeItem two = tree.step();
		// Action 2 is not a loop on its first pass; its child 1 is marked as a loop because 1 is
		// already on the path above it.
		assertFalse(two.isLoop());
		List<iXexecutionTreeItem> children = two.getChildren();
		assertEquals(3, children.get(0).getActionID());
		assertEquals(1, children.get(1).getActionID());
		assertTrue(children.get(1).isLoop());
		assertFalse(children.get(0).isLoop());

		// exit is tried first (condition false), then the loop back to 1
		assertEquals(3, tree.step().getActionID());
		// The engine would not execute 3 here, so nextBranch gives the loop item for 1.
		iXexecutionTreeItem loop = tree.nextBranch();
		assertTrue(loop.isLoop());
		// Stepping from the loop item builds a new pass under it, and that pass again has a loop
		// child for 1.
		iXexecutionTreeItem secondPass = tree.step();
		assertEquals(2, secondPass.getActionID());
		assertEquals(loop, secondPass.getParent());
		assertEquals(two, secondPass.getParent().getParent());
		assertTrue(secondPass.getChildren().get(1).isLoop());

		// a self loop
		assertTrue(new iXexecutionTreeTest().edges(0, to(0), to(9)).tree(9).start().getChildren().get(0).getChildren().get(0).isLoop());
	}

	@Test
	void loopRunsUntilItsExitIsTaken() {
		iXexecutionTree tree = edges(0, to(1)).edges(1, to(2)).edges(2, to(3, 0), to(1)).tree(3);
		int[] passes = { 0 };
		// the exit 3 is taken on the third pass through 2
		List<Integer> executed = run(tree, a -> a == 3 ? ++passes[0] < 3 : a == 1 && passes[0] >= 3, a -> a == 3);

		assertEquals(List.of(0, 1, 2, 1, 2, 1, 2, 3), executed);
	}

	@Test
	void notFinishedWhenABranchEndsWithoutStopOrNoStopIsReached() {
		// 0 -> 1 (no successor, no stop), 0 -> 2(stop)
		iXexecutionTree deadEnd = edges(0, to(1), to(2)).tree(2);
		// The branch via 1 ends at 1 with no successor and no stop, so the tree is not finished
		// although stop 2 was reached.
		run(deadEnd, a -> false, a -> a == 2);
		assertFalse(deadEnd.hasAnotherBranch());
		assertNull(deadEnd.step());
		assertFalse(deadEnd.isFinished());

		// both conditions false: no branch to continue
		iXexecutionTree none = new iXexecutionTreeTest().edges(0, to(1), to(2)).edges(1, to(3)).edges(2, to(3)).tree(3);
		// Only 0 runs: both branches are skipped, nextBranch returns null, and no stop was
		// reached.
		assertEquals(List.of(0), run(none, a -> a != 0, a -> a == 3));
		assertFalse(none.isFinished());

		// a stop reached while other branches are pending; the rest is skipped
		iXexecutionTree rest = new iXexecutionTreeTest().edges(0, to(3, 0), to(1)).edges(1, to(4)).tree(3, 4);
		// Stop 3 (priority 0) runs while the branch via 1 is pending, so the walk goes on. 1 is
		// skipped and nothing is left, and the tree counts as finished.
		assertEquals(List.of(0, 3), run(rest, a -> a == 1, a -> a == 3 || a == 4));
		assertTrue(rest.isFinished());
	}

	@Test
	void treeWithNonSerializablePredicateSerializesWithItsPosition() throws Exception {
		// tree() passes a method reference, which is not serializable
		iXexecutionTree tree = edges(0, to(1), to(2)).edges(1, to(2)).tree(2);
		// start, then two steps, put the position at action 1 with the branch to 2 from 0 still
		// pending.
		tree.start();
		tree.step();
		tree.step();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(tree);
		}
		iXexecutionTree restored;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			restored = (iXexecutionTree) in.readObject();
		}
		// After restoring, 2 comes via 1 and then again via the pending branch from 0. The tree
		// ends finished, so both the position and the stop test survive serialization.
		assertEquals(2, restored.step().getActionID());
		assertEquals(2, restored.step().getActionID());
		assertNull(restored.step());
		assertTrue(restored.isFinished());
	}
}
