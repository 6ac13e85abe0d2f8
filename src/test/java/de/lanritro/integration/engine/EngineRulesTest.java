/*
 * Checks engine rules end to end: each test builds a process from action and transition XML
 * fragments and writes it with ProcessTestRepository.process. It then runs it through
 * iXserv.INSTANCE.executeWorkflow and reads the numeric status of the Result, and where needed the
 * keys the actions left in the context map. The first argument of process is "true" or "false",
 * and the first test shows that "true" ends a failing run at once. The repository and the test
 * licence are set up before each test and removed after it in reverse order.
 */
package de.lanritro.integration.engine;

import static de.lanritro.integration.server.ProcessTestRepository.action;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Rules of the engine, on processes written to a temporary repository and run through
 * iXserv.executeWorkflow behind the licence gate. Branch, priority and loop rules of the execution
 * tree are in tree/iXexecutionTreeTest.
 */
class EngineRulesTest {

	/**
	 * A new repository for each test; run passes its name to executeWorkflow, so every process
	 * path resolves inside it.
	 */
	private ProcessTestRepository repository;

	@BeforeEach
	void createRepositoryAndInstallLicence() throws IOException {
		repository = new ProcessTestRepository();
		iXserv.INSTANCE.getClass(); // boots iXserv (which loads the licence file) before the test licence goes in
		TestLicense.install();
	}

	@AfterEach
	void removeRepositoryAndLicence() {
		// Teardown mirrors setup in reverse: the licence goes first, then the repository it was
		// used with.
		TestLicense.remove();
		repository.close();
	}

	@Test
	void stopOnErrorEndsAFailingRunWithMinusOneUnlessOffOrTheStatusIsRouted() throws Exception {
		// action 1 fails (get of a missing key, -1); action 2 would end the run with 0
		String actions = action(0, "Start") + action(1, "Xcontext", "action", "get", "key", "missing")
				+ action(2, "Xcontext", "action", "test", "key", "missing") + action(3, "Stop");
		// These two edges (0 to 1 and 2 to 3) are shared by all three runs; the edge from 1 to 2
		// is appended per run, so the third run can swap in a conditioned one.
		String transitions = transition(1, 0, to(1)) + transition(3, 2, to(3));

		// With "true" the -1 of action 1 ends the run at once, so action 2 never runs and -1 is
		// the final status.
		assertEquals(-1, run(repository.process("true", actions, transitions + transition(2, 1, to(2)))).getNumStatus());
		// With "false" the run goes on to action 2, and its status 0 becomes the final one.
		assertEquals(0, run(repository.process("false", actions, transitions + transition(2, 1, to(2)))).getNumStatus());
		// a status that a condition inspects is routed by it, not stopped on
		String routed = transition(2, 1, to(2, "<Action id=\"1\" operation=\"&lt;\">0</Action>"));
		// The condition reads the status of action 1 and holds, since -1 < 0; that status then
		// counts as routed, and the run again ends with action 2's 0.
		assertEquals(0, run(repository.process("true", actions, transitions + routed)).getNumStatus());
	}

	@Test
	void aStatusRoutedByAConditionStaysRoutedWhenAnotherTransitionLeadsToTheSameTarget() throws Exception {
		String actions = action(0, "Start") + action(1, "Xcontext", "action", "get", "key", "missing")
				+ action(2, "Xcontext", "action", "test", "key", "missing") + action(3, "Stop");
		// Action 2 has two incoming transitions: the routed one from 1, and one from 0 that holds
		// only if action 0's status equals 42.
		String transitions = transition(1, 0, to(1)) + transition(3, 2, to(3))
				+ transition(2, 1, to(2, "<Action id=\"1\" operation=\"&lt;\">0</Action>"))
				+ transition(4, 0, to(2, "<Action id=\"0\" operation=\"=\">42</Action>"));

		// A final 0 shows that the second edge into action 2 does not undo the routing of action
		// 1's -1.
		assertEquals(0, run(repository.process("true", actions, transitions)).getNumStatus());
	}

	@Test
	void anActionWithoutLabelAndParametersStillStarts() throws Exception {
		// Action 2 below is written by hand with only a Module element, so it has no label and no
		// parameters.
		String actions = action(0, "Start") + action(1, "Xcontext", "action", "put", "key", "order")
				+ "<Action id=\"2\"><Module>Stop</Module></Action>";

		// The final status 1 shows that the run got past the put into the bare Stop action.
		assertEquals(1, run(repository.process("true", actions, transition(1, 0, to(1)) + transition(2, 1, to(2)))).getNumStatus());
	}

	@Test
	void terminateEndsTheRunWith997() throws Exception {
		// Terminate sits between Start and a put that would add "after" to the context.
		String actions = action(0, "Start") + action(1, "Terminate") + action(2, "Xcontext", "action", "put", "key", "after")
				+ action(3, "Stop");
		Map<String, Object> context = new HashMap<>();

		Result result = run(repository.process("true", actions, transition(1, 0, to(1)) + transition(2, 1, to(2))
				+ transition(3, 2, to(3))), context);

		// 997 comes from Terminate; the missing key below shows that no action after it ran.
		assertEquals(997, result.getNumStatus());
		assertFalse(context.containsKey("after"));
	}

	@Test
	void conditionTypesOnActionStatusPlaceholdersVariablesAndTheirCombinations() throws Exception {
		// placeholder and variable conditions put the configured value left of the operator
		Map<String, String> conditions = new LinkedHashMap<>();
		// Action 1 (the put) ends with status 1, so "= 1" holds and "> 1" fails.
		conditions.put("action", "<Action id=\"1\" operation=\"=\">1</Action>");
		conditions.put("action-no", "<Action id=\"1\" operation=\"&gt;\">1</Action>");
		conditions.put("string", "<Placeholder id=\"name\" as=\"STRING\" operation=\"startsWith\">sample</Placeholder>");
		// With the configured value on the left, this reads 10 < 42 and holds; integer-no reads 41
		// = 42 and fails.
		conditions.put("integer", "<Placeholder id=\"n\" as=\"INTEGER\" operation=\"&lt;\">10</Placeholder>");
		conditions.put("integer-no", "<Placeholder id=\"n\" as=\"INTEGER\" operation=\"=\">41</Placeholder>");
		// 2.50 and the stored "2.5" differ as strings but are equal as decimals, so this branch is
		// expected to run.
		conditions.put("decimal", "<Placeholder id=\"d\" as=\"DECIMAL\" operation=\"=\">2.50</Placeholder>");
		conditions.put("date", "<Placeholder id=\"day\" as=\"DATE\" operation=\"&lt;=\">2024-05-01</Placeholder>");
		// Reads true != true and fails.
		conditions.put("boolean-no", "<Placeholder id=\"flag\" as=\"BOOLEAN\" operation=\"!=\">true</Placeholder>");
		// No placeholder "nothing" is set, yet the expected set below shows that "!=" holds for
		// it.
		conditions.put("missing", "<Placeholder id=\"nothing\" as=\"STRING\" operation=\"!=\">x</Placeholder>");
		conditions.put("variable", "<Variable id=\"order\" operation=\"contains\">&lt;id&gt;7&lt;/id&gt;</Variable>");
		conditions.put("variable-no", "<Variable id=\"order\" operation=\"=\">x</Variable>");
		// Fails, because integer-no fails even though action holds.
		conditions.put("and-no", "<And>" + conditions.get("action") + conditions.get("integer-no") + "</And>");
		// Holds through string, although action-no fails.
		conditions.put("or", "<Or>" + conditions.get("action-no") + conditions.get("string") + "</Or>");
		// Holds because action-no fails.
		conditions.put("not", "<Not>" + conditions.get("action-no") + "</Not>");

		// every branch whose condition holds runs: it puts its name into the context and stops
		StringBuilder actions = new StringBuilder(action(0, "Start") + action(1, "Xcontext", "action", "put", "key", "order")
				+ action(99, "Stop"));
		// Each condition gets an action from 10 up, in the LinkedHashMap's insertion order; 14
		// entries use ids 10 to 23. Its edge from 1 carries the condition, and edge 100 + i leads
		// on to Stop 99, so no ids collide.
		StringBuilder transitions = new StringBuilder(transition(1, 0, to(1)));
		int i = 10;
		for (Map.Entry<String, String> condition : conditions.entrySet()) {
			actions.append(action(i, "Xcontext", "action", "put", "key", "c-" + condition.getKey()));
			transitions.append(transition(i, 1, to(i, condition.getValue()))).append(transition(100 + i, i, to(99)));
			i++;
		}
		Map<String, Object> context = new HashMap<>();
		// The placeholder values are all strings; each condition converts them by its "as" type.
		// The HashMap copy keeps the map mutable, which Map.of alone does not.
		context.put("__PROCESS_PLACEHOLDER",
				new HashMap<>(Map.of("name", "sample-order", "n", "42", "d", "2.5", "day", "2024-05-01", "flag", "true")));

		Result result = run(repository.process("true", actions.toString(), transitions.toString()), context);

		// The status is 1 even though nine branches run, each ending at the same Stop.
		assertEquals(1, result.getNumStatus());
		// Stripping the "c-" prefix gives the name of every branch that ran. The "-no" entries and
		// and-no must be absent.
		Set<String> taken = context.keySet().stream().filter(k -> k.startsWith("c-")).map(k -> k.substring(2))
				.collect(Collectors.toCollection(TreeSet::new));
		assertEquals(new TreeSet<>(Set.of("action", "string", "integer", "decimal", "date", "missing", "variable", "or", "not")), taken);
	}

	/**
	 * Runs with an empty context that the caller never sees.
	 */
	private Result run(String process) throws Exception {
		return run(process, new HashMap<>());
	}

	private Result run(String process, Map<String, Object> context) throws Exception {
		// Every run gets the same input document, whose id element the "variable" condition looks
		// for.
		return iXserv.INSTANCE.executeWorkflow(repository.name, process, context, "<order><id>7</id></order>");
	}

	/**
	 * A From element with the given To fragment; several transitions may share one source, giving
	 * branches.
	 */
	private static String transition(int id, int from, String to) {
		return "<Transition id=\"" + id + "\"><From action=\"" + from + "\"/>" + to + "</Transition>";
	}

	private static String to(int action) {
		return "<To action=\"" + action + "\"/>";
	}

	private static String to(int action, String condition) {
		// Wraps the condition XML in Condition inside To, so the transition is taken only when it
		// holds.
		return "<To action=\"" + action + "\"><Condition>" + condition + "</Condition></To>";
	}
}
