/*
 * Runs another process as a subprocess of the current engine and copies its outcome into this
 * action. The parameters are prepared, the workflow name is checked and its placeholders are
 * replaced. A child engine is then created with the parent's process context and input. After it
 * runs, the finally block unlinks and cleans up the child on every path.
 */
package de.lanritro.integration.engine.module.workflow;

import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.StringUtils;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Module "iXworkflow": runs the process named by the parameter "workflow" (path in the owner's
 * collection, like the engine's own process) as a subprocess with this action's input. The
 * subprocess shares the process context variables of its parent; its end result and end status
 * become this action's result and status.
 */
@RequiresLicense(violationReaction = Reaction.Execute)
public class Xworkflow extends X4ModuleImpl
{
	private static final long serialVersionUID = 3046611867361839284L;
	private static final Logger LOGGER = LoggerFactory.getLogger(Xworkflow.class);
	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
	private static final String WORKFLOW = "workflow";

	@Override
	public void executeAction() throws Exception
	{
		addDynParams();
		String workflow = (String) params.get(WORKFLOW);
		// A missing or blank name ends the action with status -1 and no result, before any child
		// engine is created.
		if (StringUtils.isEmptyTrim(workflow))
		{
			LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(), WORKFLOW));
			result = null;
			status = -1;
			return;
		}
		// Placeholders are replaced after trimming, so the resolved name itself is not trimmed
		// again.
		workflow = replacePlaceholders(workflow.trim());

		// The child is linked to the engine running this action, which must stay its parent until
		// the child has ended (a savepoint inside the child stores both).
		final X4engine child = X4engineFactory.createSubProcessInstance(getUserId(), workflow, getUserTX(),
				engineCTX.getProcessCTXParams(), input, null, currentEngine);
		try
		{
			// The early return still passes through the finally block, so a child that failed to
			// initialize is cleaned up as well.
			if (!child.isInitOk())
			{
				LOGGER.error("Subprocess {} could not be initialized: {}", workflow, child.getEngineInitError());
				result = null;
				status = -1;
				return;
			}
			LOGGER.debug("Starting subprocess {}", workflow);
			child.execute();
			result = child.getEndResult();
			status = child.getEndStatus();
			LOGGER.debug("Subprocess {} ended with status {}", workflow, status);
		}
		finally
		{
			// Also runs when execute throws, and the exception then propagates after the child
			// link is cleared.
			engineCTX.setChildEngine(null);
			child.cleanUpEngine();
		}
	}
}
