// Stand-in for pt.ipb.agentapi.engine.EngineFactory of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi.engine;

public class EngineFactory {

	public static Engine createEngine() {
		return new Engine();
	}
}
