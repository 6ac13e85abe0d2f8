package de.lanritro.integration.adapter.core;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The class is responsible for configuring the adapters, in accordance to the specified map of parameters. The class calls the set methods of an
 * adapter to configure it. Arbitrary objects can be configured, just like <code>Map</code> objects. The internal parameters for adapter, input and
 * action are not passed on.
 */
public class Configurator
{

  private Configurator()
  {
    // private constructor
  }

  protected static void configure(Map params, Object bean)
  {
    // Map beans receive every non-internal entry with any key and value type, while other beans
    // only get String keys with String values through setters.
    if (bean instanceof Map)
    {
      Map map = (Map) bean;
      map.putAll(prepareParameters(params));
    }
    else
    {
      configureObject(params, bean);
    }
  }

  @SuppressWarnings("unchecked")
  private static void configureObject(Map<?,?> params, Object bean)
  {
    Map<Key, Method> methodMap = MethodUtils.initMethodMap(bean);
    for (Iterator<?> it = params.keySet().iterator(); it.hasNext();)
    {
      Object el = it.next();
      if (el instanceof String)
      {
        String key = (String) el;
        // Internal keys are matched ignoring case, so "ADAPTER" or "Input" are skipped as well.
        if (key.equalsIgnoreCase(AdapterFramework.ADAPTER_KEY) || key.equalsIgnoreCase(AdapterFramework.INPUT_KEY)
            || key.equalsIgnoreCase(AdapterFramework.ACTION_KEY))
        {
          continue;
        }
        Object val = params.get(key);
        if (val instanceof String)
        {
          MethodUtils.setParameter(bean, methodMap, key, (String) val);
        }
      }
    }
  }

  private static Map<?, ?> prepareParameters(Map<?, ?> params)
  {

    // Collectors.toMap rejects null values, so every entry kept must have a non-null value.
    return (params == null) ? new HashMap<>()
        : params.entrySet().stream().filter(Configurator::filterInternalParamters).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  private static boolean filterInternalParamters(Map.Entry<?, ?> entry)
  {
    String key = String.valueOf(entry.getKey());
    return !key.equalsIgnoreCase(AdapterFramework.ADAPTER_KEY) && !key.equalsIgnoreCase(AdapterFramework.INPUT_KEY)
           && !key.equalsIgnoreCase(AdapterFramework.ACTION_KEY);
  }
}
