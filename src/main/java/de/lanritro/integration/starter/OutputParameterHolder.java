/*
 * Holds a per-thread map of output parameters. initialize must run first, because consumeMap and
 * mergeMaps do nothing while no map is set. Threads started after initialize inherit the same map
 * object rather than a copy, so their merges are visible to the parent. clearParameter detaches
 * the map from the calling thread.
 */
package de.lanritro.integration.starter;

import de.lanritro.Copyright;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class OutputParameterHolder
{

	private static InheritableThreadLocal< Map< String, String > > threadLocalMap = new InheritableThreadLocal<>();

	public static void initialize()
	{
		threadLocalMap.set(new HashMap< String, String >());
	}

	public static void consumeMap(final BiConsumer< String, String > consumer)
	{
		if (threadLocalMap.get() != null)
		{
			threadLocalMap.get().forEach(consumer);
		}
	}

	public static void mergeMaps(final Map< String, String > pParameterMap)
	{
		if (threadLocalMap.get() != null)
		{
			threadLocalMap.get().putAll(pParameterMap);
		}
	}

	public static void clearParameter()
	{
		threadLocalMap.remove();
	}
}
