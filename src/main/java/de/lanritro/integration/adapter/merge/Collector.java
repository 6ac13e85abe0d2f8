/*
 * Keeps a named document in the process context and grows it across calls: Get returns the stored
 * value, GetAndRemove returns it and drops the entry, and Collect merges the incoming document
 * onto it and stores the result. The variable name and the merge Mode come from the Configuration
 * bean. The Mode supplies both the merge and the neutral starting value used when the variable is
 * absent. Every operation writes to the Status handed to init, so init has to run before any of
 * them.
 */
package de.lanritro.integration.adapter.merge;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(configurationBeanClass = Collector.Configuration.class, version = "1.0.0",
		displayName = "X4 Variable Collector", category = "X4 Tools",
		description = "Collects and merges inputs into a context variable")
@AdapterIcon(icon16 = "/de/lanritro/adaptericons/DocumentsCollector-16.png",
		icon24 = "/de/lanritro/adaptericons/DocumentsCollector-24.png",
		icon32 = "/de/lanritro/adaptericons/DocumentsCollector-32.png",
		icon48 = "/de/lanritro/adaptericons/DocumentsCollector-48.png")
public class Collector implements Adapter {

	static final Logger LOGGER = LoggerFactory.getLogger(Collector.class);

	private final Configuration config = new Configuration();

	/**
	 * Stays null until init, and every path of every operation dereferences it.
	 */
	private Status status;

	@AdapterOperation(name = "Get")
	public X4Document doGet(final X4Document input) {
		final Object obj = ProcessContext.get(config.name);

		// An absent variable is seeded with the mode's neutral element and stored. In TEXT mode,
		// collecting "ab" onto the seeded "" therefore stores "ab".
		if (obj == null) {
			LOGGER.info("Context does not contain any value for >" + config.name +
					"<, initializing with neutral element.");

			status.setStatus(0);
			final X4Document initialValue = config.mode.createNeutralElement();
			ProcessContext.set(config.name, initialValue);
			return initialValue;
		}

		if (obj instanceof X4Document) {
			status.setOk();
			return (X4Document) obj;
		}

		// Any other type under the name is left in place and reported with a null result and error
		// status.
		LOGGER.error("Context object at >" + config.name + "< is not an X4Document: " + obj.getClass().getName());
		status.setError();
		return null;
	}

	@AdapterOperation(name = "GetAndRemove")
	public X4Document doGetAndRemove(final X4Document input) {
		// doGet may seed a missing variable first. Because the removal follows at once, the caller
		// receives the neutral element and the context ends without the entry.
		final X4Document result = doGet(input);
		ProcessContext.remove(config.name);
		return result;
	}

	@AdapterOperation(name = "Collect")
	public X4Document doCollect(final X4Document input) {
		final X4Document content = doGet(input);

		// Reads the status doGet just set, so a foreign-typed context value returns null without
		// merging.
		if (status.isError()) {
			return null;
		}

		// The stored value is the base and the input is appended after it. XML mode returns null
		// when either side fails to parse, which marks the call failed and keeps the previous
		// value in the context.
		final X4Document merged = config.mode.merge(content, input);
		if (merged == null) {
			status.setError();
		} else {
			status.setOk();
			ProcessContext.set(config.name, merged);
		}

		return merged;
	}

	/**
	 * Wird zum Erzeugen des Adapters verwendet.
	 * Merkt sich den Status des Adapters.
	 */
	public void init(final Status status, final long actionId) throws AdapterException {
		this.status = status;
	}

	/**
	 * Liefert die Configuration eines Adapters zurück.
	 * 
	 * @return Konfiguration
	 */
	@Override
	public Object getConfigurationBean() {
		return config;
	}

	/**
	 * Mit dieser Methode werden Reseourcen des Adapters wieder freigegeben.
	 */
	@Override
	public void cleanup() throws AdapterException {
	}

	public static class Configuration {
		private static final Mode DEFAULT_MODE = Mode.XML;

		@AdapterParameter(dataType = AdapterParameterDataType.STRING, description = "name of the context variable")
		String name;

		@AdapterParameter(dataType = AdapterParameterDataType.ARRAY, description = "Merge Mode",
				defaultValue = "XML")
		@AllowedPropertiesValue({
				@AllowedPropertyValue(displayName = "BINARY", value = "BINARY"),
				@AllowedPropertyValue(displayName = "TEXT", value = "TEXT"),
				@AllowedPropertyValue(displayName = "XML", value = "XML"),
		})
		Mode mode = DEFAULT_MODE;

		public void setName(final String name) {
			this.name = name;
		}

		/**
		 * Matching ignores case through upper-casing, so "text" selects TEXT. Null selects XML. A
		 * name with no constant, such as "json", makes valueOf throw, which is caught to fall back
		 * to XML with a warning.
		 */
		public void setMode(final String modename) {
			try {
			mode = Optional.ofNullable(modename).map(String::toUpperCase).map(Mode::valueOf).orElse(DEFAULT_MODE);
			} catch (Exception e) {
				//not a legal mode value
				mode = DEFAULT_MODE;
				LOGGER.warn("unrecognized mode >" + modename + "< continue with " + mode);
			}
		}
	}

}
