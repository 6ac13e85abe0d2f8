/*
 * A single-instance JCo destination provider that keeps destination Properties in memory by name
 * and hands them back when asked. It notifies a set listener whenever a destination is stored.
 * readJCOProperties filters arbitrary Properties down to JCo keys, and main prints the JCO_
 * constant values found on the DestinationDataProvider interface.
 */
package de.lanritro.integration.util.sap;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SAPDestinationDataProvider implements DestinationDataProvider
{
	PROVIDER;

	public static final String DEFAULT_CLIENT_DESTINATION_NAME = "X4SAP";

	DestinationDataEventListener eventListener = null;
	private static final Logger LOGGER = LoggerFactory.getLogger(SAPDestinationDataProvider.class);

	/**
	 * The static block fills this set once with the values of every public DestinationDataProvider
	 * field whose name starts with JCO_; main is its only reader.
	 */
	static Set<String> propIds;

	static
	{
		propIds = new HashSet<String>();
		Class<? extends DestinationDataProvider> myClass = DestinationDataProvider.class;
		Field[] publicFields = myClass.getFields();
		for (int i = 0; i < publicFields.length; i++)
		{
			String fieldName = publicFields[i].getName();
			if (fieldName.startsWith("JCO_"))
				try
				{
					// Interface fields are static, so get(null) reads them; an access failure
					// aborts class initialisation with a RuntimeException.
					propIds.add(publicFields[i].get(null).toString());
				} catch (IllegalAccessException iae)
				{
					throw new RuntimeException("Internal error when building JCO property map.");
				}
		}
	}
	/**
	 * This is instance state of the single PROVIDER constant, and both accessors also synchronize
	 * on that instance.
	 */
	private Map<String, Properties> destinations = new ConcurrentHashMap<String, Properties>();

	/**
	 * Returns the stored Properties object itself, or null for an unknown name; the unknown case
	 * only adds debug logging and a trace listing of the known names.
	 */
	public synchronized Properties getDestinationProperties(String destinationName)
	{
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace("Retrieving Destination: \"" + destinationName + "\" ");
		}

		Properties d = destinations.get(destinationName);
		if (d == null)
		{
			if (LOGGER.isDebugEnabled())
				{
				LOGGER.debug("Accessing a destination which has not been defined: \"" + destinationName + "\"");
				}

			if (LOGGER.isTraceEnabled())
			{
				LOGGER.trace("DestinationProvider " + this.toString());
				LOGGER.trace("Known Destinations:");
				// log all the destinations defined and the DestinationProvider
				// reference
				Set<String> keySet = destinations.keySet();
				for (String k : keySet)
				{
					LOGGER.trace(">>>   " + k);
				}
			}
		}
		return d;
	}

	public void setDestinationDataEventListener(DestinationDataEventListener eventListener)
	{
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("JCo runtime sets DestinationEventListener");
		this.eventListener = eventListener;
	}

	public boolean supportsEvents()
	{
		return false;
	}

	/**
	 * Replaces any earlier Properties under the same name, then tells the listener, if one was
	 * set, that this destination was updated.
	 */
	public synchronized void setDestinationProperties(String destinationName, Properties properties)
	{
		destinations.put(destinationName, properties);

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Adding Destination: \"" + destinationName + "\" ");
		}

		if (eventListener != null)
			eventListener.updated(destinationName);
	}

	/**
	 * Example: jco.client.ashost=host and idoc.jco.x=1 are kept, while jco.client.user with a
	 * blank value is dropped and logged at info. Any key without one of those prefixes is dropped
	 * and logged in the same way.
	 */
	public static Properties readJCOProperties(Properties inProps)
	{
		return filterForJCoProperties(inProps.entrySet());
	}

	private static Properties filterForJCoProperties(Set<Map.Entry<Object, Object>> params)
	{
		Properties filteredParams = new Properties();
		for (Iterator<Map.Entry<Object, Object>> iterator = params.iterator(); iterator.hasNext();)
		{
			Map.Entry<Object, Object> entry = iterator.next();
			String key = entry.getKey().toString();

			if ((key.startsWith("jco.") || key.startsWith("idoc.jco.")) && ((entry.getValue() != null) && (entry.getValue().toString().trim().length() > 0)))
			{
				filteredParams.put(key, entry.getValue());
			} else
			{
				LOGGER.info("Encountered non JCo3 property: \"" + entry.getKey() + "\"  and value: \"" + entry.getValue() + "\"");
				LOGGER.info("Discarded");
			}
		}
		return filteredParams;
	}

	// main method included for helping users identify correct parameters to
	// register client connection and RFC server
	public static void main(String[] args)
	{
		System.out.println("Listing all JCO properties on interface DestinationDataProvider ::");
		StringBuilder sb = new StringBuilder();
		for (Iterator<String> iterator = propIds.iterator(); iterator.hasNext();)
		{
			String propName = iterator.next();
			sb.append(propName);
			sb.append("\n");
		}
		System.out.println(sb.toString());
	}
}
