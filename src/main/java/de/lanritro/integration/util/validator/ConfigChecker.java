/*
 * Validates the Actions and Transitions of a workflow element and stores the findings as a
 * validation child of that element. Later calls and XML2PlainText read that stored result instead
 * of checking again. checkWorkflow runs checkActions first, which collects the numeric action ids,
 * and then checkTransitions, which needs those ids to test every From, To and Port reference. Both
 * append messages to one shared error list in document order. Nested conditions are walked
 * recursively by checkConditions. All numeric parsing goes through parse, which maps unreadable
 * text to null.
 */
package de.lanritro.integration.util.validator;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Checks the structure of a process (workflow) before the engine builds it and records the
 * result in the process:
 *
 * <pre>
 * &lt;validation valid="false"&gt;
 *   &lt;error&gt;Action 3 has no Module.&lt;/error&gt;
 * &lt;/validation&gt;
 * </pre>
 *
 * valid is "true" when no error was found. {@link XML2PlainText} turns the element into text.
 */
public class ConfigChecker {

	public static final String VALIDATION = "validation";

	public static final String ERROR = "error";

	/** A To of this id needs no action: it ends the process. */
	private static final int STOP_ACTION = 999;

	private ConfigChecker() {
	}

	/**
	 * Adds the validation element to the workflow root unless it has one already. Checked are: at
	 * least one action; numeric, unique action ids; a start action 0; a Module in each action; name
	 * and value in each parameter; numeric, unique transition ids; at least one From and To per
	 * transition, each naming a defined action (a To may name 999); numeric port ids naming defined
	 * actions; numeric id and value of action conditions.
	 */
	public static void checkWorkflow(Element workflow) {
		// The lock makes the test for an existing validation and the adding of a new one a single
		// step, so two threads checking the same element cannot both add one.
		synchronized (workflow) {
			// An existing validation element, from an earlier check or already in the document, is
			// kept as it is, so the workflow is not checked again.
			if (workflow.element(VALIDATION) != null) {
				return;
			}
			List<String> errors = new ArrayList<>();
			Set<Integer> actionIds = checkActions(workflow, errors);
			checkTransitions(workflow, actionIds, errors);

			Element validation = workflow.addElement(VALIDATION);
			// The value is "true" only when no check added a message.
			validation.addAttribute("valid", Boolean.toString(errors.isEmpty()));
			for (String error : errors) {
				validation.addElement(ERROR).setText(error);
			}
		}
	}

	private static Set<Integer> checkActions(Element workflow, List<String> errors) {
		Set<Integer> ids = new HashSet<>();
		List<Element> actions = DOM4jUtils.elements(workflow.element("Actions"), "Action");
		// With no actions, the per-action checks and the start-action check are skipped.
		// checkTransitions then gets an empty id set, so every reference is reported as undefined,
		// except a To naming 999.
		if (actions.isEmpty()) {
			errors.add("There is no Action element.");
			return ids;
		}
		for (Element action : actions) {
			Integer id = parse(action.attributeValue("id"));
			// An action with a non-numeric id is reported once and skipped, so its Module and
			// Parameters are not checked.
			if (id == null) {
				errors.add("Action \"" + action.attributeValue("id") + "\" has no numeric id.");
				continue;
			}
			// A duplicate is still checked for Module and Parameters below.
			if (!ids.add(id)) {
				errors.add("Action id " + id + " is used more than once.");
			}
			// The null test comes first, so isEmpty is only called when a Module element exists.
			if (action.element("Module") == null || action.elementTextTrim("Module").isEmpty()) {
				errors.add("Action " + id + " has no Module.");
			}
			for (Element parameter : DOM4jUtils.elements(action.element("Parameters"), "Parameter")) {
				if (parameter.element("name") == null || parameter.element("value") == null) {
					errors.add("Action " + id + " has a Parameter without name or value.");
				}
			}
		}
		if (!ids.contains(0)) {
			errors.add("There is no start action (id 0).");
		}
		return ids;
	}

	private static void checkTransitions(Element workflow, Set<Integer> actionIds, List<String> errors) {
		Set<Integer> ids = new HashSet<>();
		for (Element transition : DOM4jUtils.elements(workflow.element("Transitions"), "Transition")) {
			Integer id = parse(transition.attributeValue("id"));
			// The numeric id is used when it parses, otherwise the raw value is quoted, e.g.
			// Transition "x".
			String name = "Transition " + (id == null ? "\"" + transition.attributeValue("id") + "\"" : id);
			if (id == null) {
				errors.add(name + " has no numeric id.");
			} else if (!ids.add(id)) {
				errors.add("Transition id " + id + " is used more than once.");
			}
			List<Element> from = DOM4jUtils.elements(transition, "From");
			List<Element> to = DOM4jUtils.elements(transition, "To");
			if (from.isEmpty()) {
				errors.add(name + " has no From.");
			}
			if (to.isEmpty()) {
				errors.add(name + " has no To.");
			}
			for (Element f : from) {
				// From passes false, so 999 counts as undefined here unless an action has that id.
				checkActionReference(name + " From", f.attributeValue("action"), actionIds, false, errors);
			}
			for (Element t : to) {
				checkActionReference(name + " To", t.attributeValue("action"), actionIds, true, errors);
				for (Element port : DOM4jUtils.elements(t, "Port")) {
					if (parse(port.attributeValue("id")) == null) {
						errors.add(name + " has a Port without numeric id.");
					}
					// The port's text must name a defined action, and 999 is not allowed.
					checkActionReference(name + " Port", port.getTextTrim(), actionIds, false, errors);
				}
				Element condition = t.element("Condition");
				if (condition != null) {
					checkConditions(name, condition, errors);
				}
			}
		}
	}

	private static void checkConditions(String name, Element parent, List<String> errors) {
		for (Element condition : DOM4jUtils.elements(parent)) {
			// Action conditions are matched by name in any case. Any other element is descended
			// into, so action conditions inside nested groups are found at any depth.
			if ("action".equalsIgnoreCase(condition.getName())) {
				if (parse(condition.attributeValue("id")) == null || parse(condition.getTextTrim()) == null) {
					errors.add(name + " has an action condition without numeric id or value.");
				}
			} else {
				checkConditions(name, condition, errors);
			}
		}
	}

	private static void checkActionReference(String where, String value, Set<Integer> actionIds, boolean stopAllowed,
			List<String> errors) {
		Integer action = parse(value);
		if (action == null) {
			errors.add(where + " has no numeric action.");
		} else if (!actionIds.contains(action) && !(stopAllowed && action == STOP_ACTION)) {
			errors.add(where + " names the undefined action " + action + ".");
		}
	}

	private static Integer parse(String value) {
		if (value == null) {
			return null;
		}
		try {
			// The value is trimmed first, so " 3 " gives 3. Decimals and values outside the int
			// range give null.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
