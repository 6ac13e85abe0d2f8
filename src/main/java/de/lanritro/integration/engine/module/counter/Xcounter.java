/*
 * Keeps a counter in the module instance across executeAction calls and moves start toward the end
 * value by step on each call. Status is 0 while steps remain and 1 once the end is reached. Each
 * call re-reads the parameters and validates them. executeStep then advances the counter or pins
 * currentIndex to the end, and createIndexDocument publishes currentIndex in ProcessContext.
 * Invalid values go to sendError instead. A count parameter, read while start is 0, selects a mode
 * that counts down from that value to 0.
 */
package de.lanritro.integration.engine.module.counter;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.engine.X4StatefullModule;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.exceptions.iXconException;

import java.text.MessageFormat;
import java.util.Optional;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Execute)
public class Xcounter extends X4ModuleImpl implements X4StatefullModule
{
	private static final long serialVersionUID = 1303929680399827396L;

	private static final Logger LOGGER = LoggerFactory.getLogger(Xcounter.class);

	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	private static final String COUNTKEY = "count";

	private int count = -1;
	private int start = 0;
	private int step = 1;
	private int currentIndex = 0;

	private String indexName = "";
	private boolean incremental = false;

	private void parseParameters()
	{
		if (checkLegacyBehavior())
		{
			// Count mode: the count value becomes the starting point and 0 the end, counting down
			// by 1. On later calls start is no longer 0, so the else branch runs instead: it logs
			// end, start, step and indexName as missing and keeps the stored values.
			start = Integer.valueOf(params.get(COUNTKEY).toString());
			count = 0;
			step = 1;
			incremental = false;
		}
		else
		{
			setParameterEnd();
			setParameterStart();
			setParameterStepSize();
			setIndexName();
			setIncremental();
		}
	}

	private boolean checkLegacyBehavior()
	{
		return params.containsKey(COUNTKEY) && start == 0;
	}

	@Override
	public void executeAction() throws iXconException
	{
		addDynParams();
		parseParameters();
		if (validateRangeAndStepValues())
		{
			executeStep();
		}
		else
		{
			sendError();
		}
	}

	@Override
	public boolean activateModule()
	{
		return true;
	}

	@Override
	public boolean passivateModule()
	{
		return true;
	}

	@Override
	public void cleanUp()
	{
	}

	private void executeStep()
	{
		if (limitNotReached())
		{
			doCount();
		}
		else
		{
			currentIndex = count;
			status = 1;
		}

		createIndexDocument();
	}

	private boolean limitNotReached()
	{
		// Strictly less than, so the last partial or exact step jumps to the end. Example with
		// start 0, end 3 and step 1: the calls yield 1, 2 and then 3. The third call sees a
		// distance of 1, which is not greater than the step, so it returns the end with status 1.
		return step < Math.abs(count - start);
	}

	private void doCount()
	{
		if (incremental)
		{
			start += step;
			if (count > start)
			{
				status = 0;
			}
		}
		else
		{
			start -= step;
			if (count < start)
			{
				status = 0;
			}
		}
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Start value: " + start);
		// Both directions set status 0 here, because the limit check guarantees the new start has
		// not yet passed the end.
		currentIndex = start;
	}

	private boolean isIncremental()
	{
		// The direction is recomputed from the stored start on each call. End 3 with start 5
		// counts down, and end 5 with start 3 counts up.
		return count - start > 0;
	}

	private void createIndexDocument()
	{
		if (Strings.isNullOrEmpty(indexName))
		{
			return;
		}

		Document doc = DocumentFactory.getInstance().createDocument();
		// The root element is named after indexName itself. For example, indexName "i" with index
		// 2 stores a document holding <i>2</i>.
		Element indexElement = DocumentFactory.getInstance().createElement(indexName);
		indexElement.setText(String.valueOf(currentIndex));
		doc.add(indexElement);
		ProcessContext.set(indexName, doc);
	}

	private void sendError() throws iXconException
	{
		LOGGER.error(MessageFormat.format(BUNDLE.getString("ixcounter_parameter_errors"), String.valueOf(count), String
				.valueOf(start), String.valueOf(step)));
		// Zeroing start means the next call reads the start parameter again. Step 0 keeps
		// validation failing until a step parameter is supplied.
		count = 0;
		start = 0;
		step = 0;
		status = -1;
	}

	private void setParameterEnd()
	{
		getIntegerParameterValue("end").ifPresent(e -> count = e);
		LOGGER.debug("Counter new setParameters end: " + count);

	}

	private void setParameterStart()
	{
		// The start parameter seeds the counter only while start is 0. After that, later calls
		// continue from the stored value. A counter that has counted down to 0 is seeded again.
		if (start == 0)
		{
			getIntegerParameterValue("start").ifPresent(e -> start = e);
		}
		LOGGER.debug("Counter new setParameters start: " + start);
	}

	private void setParameterStepSize()
	{
		getIntegerParameterValue("step").ifPresent(e -> step = e);
		LOGGER.debug("Counter new setParameters step: " + step);

	}

	private void setIndexName()
	{
		if (params.containsKey("indexName"))
		{
			// A present but null indexName makes get throw NoSuchElementException.
			indexName = Optional.ofNullable((String) params.get("indexName")).get();
			LOGGER.debug("Counter new setParameters indexNme: " + indexName);
		}
		else
		{
			LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(),
					"indexName"));
			indexName = "";
		}
	}

	private void setIncremental()
	{
		incremental = isIncremental();
	}

	private Optional<Integer> getIntegerParameterValue(String name)
	{
		if (params.containsKey(name))
		{
			// Text that is not a number throws NumberFormatException. Integer.valueOf never
			// returns null, so a present parameter never yields an empty Optional.
			return Optional.ofNullable(Integer.valueOf((String) params.get(name)));
		}
		else
		{
			LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(),
					name));
			return Optional.<Integer> empty();
		}

	}

	private boolean validateRangeAndStepValues()
	{
		// The default end of -1 fails here when no end or count parameter was ever given.
		return start >= 0 && count >= 0 && step > 0;
	}
}
