/*
 * Wraps an engine in a dynamic proxy that runs set-up work around every X4engine method call.
 * Before each call it sets the logging instance name, creates a ThreadLocalBackup, and loads the
 * engine context and its internal variable map into the two thread-local facades. It then invokes
 * the real method on the wrapped engine, and calls restoreBackup in finally, whether the call
 * returns or throws.
 */
package de.lanritro.integration.engine.engineinterceptor.impl;

import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.context.api.ThreadLocalFacadeForContext;
import de.lanritro.integration.engine.engineinterceptor.api.InterceptorBuilder;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.urlhandlers.context.ThreadLocalFacade;
import de.lanritro.integration.util.ThreadLocalBackup;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * This class provide an interceptor, to set up the thread local context
 */
public class InitializationInterceptorBuilder implements InterceptorBuilder {

    public static class InitializationInterceptor implements Serializable, InvocationHandler {

	private static final long serialVersionUID = 3799411032891070216L;
	private final X4engine engine;

	protected InitializationInterceptor(X4engine engine) {
	    super();
	    // Null is rejected at construction, so invoke never dereferences a null engine.
	    if (engine == null)
		throw new NullPointerException("can't create aspect over a null engine.");
	    this.engine= engine;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
	    MDC.setInstanceName(Keywords.INSTANCENAME);
	    // Created before the facades are initialised, and restored in finally on success and on
	    // failure.
	    ThreadLocalBackup backup = new ThreadLocalBackup();
	    try {
		// init threadlocals
		ThreadLocalFacade.init(engine.getEngineContext().getInternalVarMap());
		ThreadLocalFacadeForContext.init(engine.getEngineContext());
		// call real method
		return method.invoke(engine, args);
	    } catch (InvocationTargetException e) {
		// Unwraps the reflective wrapper so callers get the engine's own exception rather than
		// InvocationTargetException.
		throw e.getCause();
	    } finally {
		backup.restoreBackup();
	    }
	}

    }

    @Override
    public X4engine attachInterceptor(X4engine engine) {
	InvocationHandler handler= new InitializationInterceptor(engine);
	Class<?>[] interfaces= { X4engine.class };
	// Only the X4engine interface is proxied, so the result can be cast to X4engine but not to the
	// wrapped engine's class.
	return (X4engine) Proxy.newProxyInstance(
		InitializationInterceptorBuilder.class.getClassLoader(), interfaces, handler);
    }

}
