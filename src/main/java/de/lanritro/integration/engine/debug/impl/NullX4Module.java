/*
 * Implements X4Module with no behaviour: setters, lifecycle and execute methods have empty bodies,
 * and queries return false, null, zero or fixed strings. Its action id 999 is also the fallback id
 * Session uses when no current action exists, and the id Session's getNextAction treats as the end
 * of a process.
 */
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.X4Module;
import de.lanritro.integration.engine.X4ModuleManager;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Hashtable;
import java.util.Map;

/**
 * X4Module that does nothing; its action id 999 marks the end of a process while debugging.
 */
@RequiresLicense(violationReaction = Reaction.Execute)
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class NullX4Module implements X4Module {

    @Override
    public boolean setParameters(Map params) {
        // Always reports false, whatever map is passed, and stores nothing from it.
        return false;
    }

    public void executeAction() throws Exception {

    }

    @Override
    public void cleanUp() {

    }

    @Override
    public X4Document getResult() {
        return null;
    }

    @Override
    public int getActionId() {
        // Fixed id 999; Session's getNextAction reacts to a next action with this id by finishing
        // the real engine and moving to its parent.
        return 999;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public EngineContext getEngineContext() {
        return null;
    }

    @Override
    public void setPorts(Map<Integer, X4ModuleManager> cachedPorts) {

    }

    @Override
    public void execute() throws iXconException {

    }

    @Override
    public Hashtable<String, String> getDynParameters() {
        return null;
    }

    @Override
    public void setResult(X4Document res) {

    }

    @Override
    public void setStatus(int status) {

    }

    @Override
    public void clearStatus() {

    }

    @Override
    public void setSkippedStatus() {

    }

    public void setTransaction(boolean transaction) {

    }

    @Override
    public boolean _activateModule() {
        // Both activation and passivation report false without changing any state.
        return false;
    }

    @Override
    public boolean _passivateModule() {
        return false;
    }

    @Override
    public String getModuleName() {
        return "NullX4Module";
    }

    @Override
    public String getLabel() {
        return "NullX4Module";
    }

    @Override
    public String replacePlaceholders(String tobereplaced) {
        // Returns the argument unchanged, so placeholders stay in the text and null stays null.
        return tobereplaced;
    }

    @Override
    public String getStackPath() {
        // Empty stack path; the module never sits inside a nested stack.
        return "";
    }

    public boolean isBreakpoint() {
        return false;
    }
}
