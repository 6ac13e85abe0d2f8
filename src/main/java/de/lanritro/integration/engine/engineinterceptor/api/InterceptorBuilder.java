/*
 * Wraps a given engine and returns an engine to use in its place.
 */
package de.lanritro.integration.engine.engineinterceptor.api;

import de.lanritro.integration.engine.X4engine;

public interface InterceptorBuilder {
	
	public X4engine attachInterceptor(X4engine engine);
	
}
