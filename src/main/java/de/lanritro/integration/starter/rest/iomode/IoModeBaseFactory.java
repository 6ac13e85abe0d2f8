/*
 * Abstract base for factories that choose an input handler and an output handler from a
 * configuration element; subclasses implement the two getters, and lookup maps an element's type
 * attribute to a registered factory function.
 */
package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.service.OutputHandler;

import java.util.Map;
import java.util.function.Function;

import org.dom4j.Element;

@Copyright("Copyright by Acme Integration Ltd. All rights reserved.")
public abstract class IoModeBaseFactory
{
    /**
     * Applies the function registered under config's type attribute to config; a null element or
     * missing attribute throws NullPointerException, and an unknown type or a null result throws
     * IllegalArgumentException, each naming typeName.
     */
    protected static <T> T lookup(Element config, Map<String, Function<Element, T>> factoryMap, String typeName)
    {
        if (config == null)
            throw new NullPointerException("a configuration element must be provided for " + typeName);
        String name = config.attributeValue("type");
        if (name == null)
            throw new NullPointerException("a non-empty type attribute must be provided for " + typeName);
        Function<Element, T> factory = factoryMap.get(name);
        if (factory == null)
            throw new IllegalArgumentException("Unsupported " + typeName + " type : " + name);

        T result = factory.apply(config);
        if (result == null)
            throw new IllegalArgumentException("Unsupported " + typeName + " type : " + name);

        return result;
    }

    /**
     * Wraps one ready instance as a factory that ignores its element, so every configuration of
     * that type gets the same value.
     */
    protected static <T> Function<Element, T> fixedFactory(T value)
    {
        return $ -> value;
    }

    public abstract de.lanritro.integration.starter.rest.service.InputHandler getInputHandler(Element config);

    public abstract OutputHandler getOutputHandler(Element config);
}
