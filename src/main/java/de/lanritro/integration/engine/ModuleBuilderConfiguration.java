/*
 * Serializable holder for one workflow action's id, module name, label and parameter table, filled
 * through setters; getClassName resolves the module name on every call.
 */
package de.lanritro.integration.engine;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * What the engine reads from one Action element of a workflow: id, module name, label and
 * parameters. The module name is turned into the module class by ClassNameTranslator.
 */
public class ModuleBuilderConfiguration implements Serializable {

	private static final long serialVersionUID = -3263573398236018563L;

	/**
	 * Stays -1 until setActionID is called, and the other fields stay null until they are set.
	 */
	private int actionID = -1;
	private String moduleName = null;
	private String label = null;
	private Hashtable<String, String> parameters = null;

	public int getActionID() {
		return actionID;
	}

	public void setActionID(int actionID) {
		this.actionID = actionID;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Hashtable<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Hashtable<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return the class name oldnames.prop maps the module name to, or the module name itself
	 */
	public String getClassName() {
		// Resolved through the shared translator instance each time and not cached here.
		return ClassNameTranslator.getInstance().getClassName(moduleName);
	}
}
