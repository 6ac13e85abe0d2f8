/*
 * Answers JNDI lookups from a static map for tests. getInitialContext returns a dynamic proxy of
 * Context whose lookup gives the bound object or throws NameNotFoundException and whose close does
 * nothing. Every other Context method throws UnsupportedOperationException.
 */
package de.lanritro.integration.server.support;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * A JNDI provider for tests (java.naming.factory.initial): lookup(String) answers from {@link #BOUND}.
 */
public class TestNamingFactory implements InitialContextFactory {

	/**
	 * Shared by every context the factory creates; tests fill it before use and clear it
	 * afterwards.
	 */
	static final Map<String, Object> BOUND = new ConcurrentHashMap<>();

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "lookup":
				// String.valueOf keys both lookup(String) and lookup(Name) by the text form of the
				// name.
				Object bound = BOUND.get(String.valueOf(a[0]));
				if (bound == null) {
					throw new NameNotFoundException(String.valueOf(a[0]));
				}
				return bound;
			case "close":
				return null;
			default:
				throw new UnsupportedOperationException(m.getName());
			}
		});
	}
}
