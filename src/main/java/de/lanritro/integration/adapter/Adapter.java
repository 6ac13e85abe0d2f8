/*
 * Deprecated adapter variant that XadMan hands the engine context before init.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.engine.context.api.EngineContext;

@Deprecated
public interface Adapter extends XadManInterface{

    void setProcessContext(EngineContext ctx);

}
