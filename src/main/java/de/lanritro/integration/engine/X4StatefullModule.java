/*
 * X4ModuleManager keeps and reuses modules implementing this instead of rebuilding them.
 */
package de.lanritro.integration.engine;

import java.io.Serializable;

public interface X4StatefullModule extends Serializable {
	
	   boolean activateModule();
	   boolean passivateModule();


}
