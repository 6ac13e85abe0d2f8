/*
 * Wraps a module in the standard chain: instance-id setter outermost, then logging, then the
 * module. Stateful modules get one more outer marker layer.
 */
package de.lanritro.integration.engine.interceptor.impl;

import de.lanritro.integration.engine.X4Module;
import de.lanritro.integration.engine.X4StatefullModule;

public class ChainBuilder {
	private ChainBuilder() {
	}

	public static X4Module buildChain(X4Module module) {
		if (module instanceof X4StatefullModule) {
			// The marker goes outside the chain, so callers that test for X4StatefullModule still
			// see the module as stateful.
			return new StatefullMarkerInterceptor(_buildChain(module));
		}
		return _buildChain(module);
	}

	private static X4Module _buildChain(X4Module module) {
		return new X4InstanceIdSetterInterceptor(new LoggingInterceptor(
				module));
	}
}
