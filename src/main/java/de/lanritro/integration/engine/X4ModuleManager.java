/*
 * Wraps a ModuleBuilder and runs the module it builds for one workflow action. It keeps copies of
 * the module's result, status and dynamic parameters so that other managers and transitions can
 * read them after the run. Only modules implementing X4StatefullModule are kept and reused; others
 * are rebuilt on each execute. The port table links to upstream managers, and getInput and
 * getParametersOnPipe walk it in ascending port id. Status and result setters update the cached
 * copy and, when one is kept, the module too.
 */
package de.lanritro.integration.engine;

import de.lanritro.integration.engine.documentmanager.DocumentManagerImpl;
import de.lanritro.integration.server.license.InsufficientLicenseException;
import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public class X4ModuleManager implements X4ModuleStates, Serializable
{
	private static final long serialVersionUID = -2740041547556829828L;
	/**
	 * transient, so a kept module is not serialized; after deserialization, buildModule asks the
	 * builder for a new one.
	 */
	private transient X4Module cachedModule = null;
	private Hashtable<Integer, X4ModuleManager> cachedPorts = null;
	/**
	 * Starts at -999, the not-yet-called status, until execute or a status setter changes it.
	 */
	private int cachedStatus = -999;
	private Hashtable<String, String> cachedDynParams = null;
	private ModuleBuilder builder = null;
	private final DocumentManagerImpl docManager = null;

	private final boolean skipBreakpoint = false;
	private int actionID = -1;
	private X4Document result;

	/**
	 * The action id is read from the builder's module config right away, so getActionID works
	 * before any execute.
	 */
	public X4ModuleManager(ModuleBuilder builder) throws NullPointerException {
		if (builder == null) {

			throw new NullPointerException("Builder is null!!!");
		}

		this.builder = builder;
		this.actionID = builder.getModuleConfig().getActionID();

	}

	protected final X4Module buildModule(X4engine engine) throws ReflectiveOperationException {
		X4Module module = null;

		if (cachedModule == null) {
			module = builder.buildModule(engine);
			actionID = builder.getModuleConfig().getActionID();
			if (module instanceof X4StatefullModule) {
				cachedModule = module;
			}
		} else {
			module = cachedModule;
		}
		// The module receives this manager's own port table, not a copy, so
		// X4ModuleImpl.cleanUpModule clearing its ports also empties this table.
		module.setPorts(cachedPorts);

		return module;
	}


	protected final X4Module execute(X4engine engine) throws ReflectiveOperationException {
		X4Module module = buildModule(engine);
		// License failures become status -998 with an error document built from the exception;
		// other runtime exceptions propagate.
		try {
			LicenseManagement.INSTANCE.executeModule(engine.getEngineContext(), module);
		} catch (InsufficientLicenseException | iXconException e) {
			module.setStatus(-998);
			module.setResult(X4DocumentFactory.createX4Document(e));
		} finally {
			// Runs even when an exception escapes, so result, status and dynamic parameters
			// reflect the module's state after the attempt.
			result = module.getResult();
			cachedStatus = module.getStatus();
			cachedDynParams = module.getDynParameters();
		}
		return module;
	}

	public Optional<X4Document> getInput() { //first non-null result of the connected ports, in port order
        // Unlike X4ModuleImpl.execute, this also considers port 0. Example: port 1 with no result
        // and port 3 with a result returns port 3's result.
        if (cachedPorts == null) return Optional.empty();
        return new TreeMap<>(cachedPorts).entrySet().stream()
                .map(Map.Entry<Integer,X4ModuleManager>::getValue).filter(Objects::nonNull)
                .map(X4ModuleManager::getResult).filter(Objects::nonNull).findFirst();
	}

	public final X4Document getResult() {
		if (result == null && docManager != null) {
			return docManager.getDocument(actionID);
		}
		return result;
	}

	protected final void setResult(X4Document res) {
		result = res;
		if (cachedModule != null) {
			cachedModule.setResult(res);
		}
	}

	public final int getStatus() {
		return this.cachedStatus;
	}

	/**
	 * For a module that is not kept, only the cached status changes, and a later execute
	 * overwrites it with the module's own status.
	 */
	protected final void setStatus(int status) {
		this.cachedStatus = status;
		if (cachedModule != null) {
			cachedModule.setStatus(status);
		}
	}

	protected final void clearStatus() {
		cachedStatus = -999;

		if (cachedModule != null) {
			cachedModule.clearStatus();
		}
	}

	protected final void setSkippedStatus() {

		cachedStatus = 999;

		if (cachedModule != null) {
			cachedModule.setSkippedStatus();
		}
	}

	public final void setPorts(Hashtable<Integer, X4ModuleManager> ports) {
		this.cachedPorts = ports;
	}

	public final int getActionID() {
		return this.actionID;
	}

	public final String getModuleName() {
		if (builder != null) {
			return builder.getModuleConfig().getModuleName();
		}

		return null;
	}
 
	protected final Hashtable<String, String> getDynParameters() {
      return cachedDynParams;
   }

	protected final void cleanUpModule() {
		if (cachedModule != null) {
			cachedModule.cleanUp();
		}

	}

	/**
	 * Method for returning the Label of the Item.
	 * 
	 * @return returns the label from the module configuration, or null without a builder
	 */
	public final String getLabel() {
		if (builder != null) {
			return builder.getModuleConfig().getLabel();
		}

		return null;
	}

	protected final boolean activateModule() {
		if (cachedModule != null) {
			return cachedModule._activateModule();
		}

		return true;
	}

	protected final boolean passivateModule() {
		if (cachedModule != null) {
			return cachedModule._passivateModule();
		}

		return true;
	}

	private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}

	private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
	}

	@Override
	public String toString() {
		return this.getClass().toString() + "[" + cachedModule + "]";
	}

	public ModuleBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(ModuleBuilder builder) {
		this.builder = builder;
	}

	public Map<String,String> getParametersOnPipe() {
        // Merges dynamic parameters in ascending port id, so a key set on a higher port wins; with
        // no ports, a new empty map is returned.
        return cachedPorts == null ? new HashMap<String,String>() : new TreeMap<>(cachedPorts).values().stream()
				.filter(Objects::nonNull).map(X4ModuleManager::getDynParameters).filter(Objects::nonNull)
				.reduce(new HashMap<String,String>(), this::collectAllParameters, this::parallelStreamsAreNotSupported);
	}

    private Map<String,String> collectAllParameters(Map<String,String> resultParamters, Map<String,String> parametersToAdd) {
		resultParamters.putAll(parametersToAdd);
		return resultParamters;
	}

	/**
	 * Combiner required by reduce, which calls it only for parallel streams; the stream in
	 * getParametersOnPipe is sequential.
	 */
	private <T> T parallelStreamsAreNotSupported(T first, T second) {
		throw new UnsupportedOperationException("Parallel streams are not supported.");
	}
}
