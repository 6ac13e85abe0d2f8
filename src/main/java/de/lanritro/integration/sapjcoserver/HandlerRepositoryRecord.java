/*
 * A mutable bean describing one method definition. The shared definitions leave the handler unset;
 * RequestHandlerRepository copies each one into a new record that also holds the handler it
 * created.
 */
package de.lanritro.integration.sapjcoserver;

import java.util.Map;

/**
 * One method of the method definitions: the handler class, whether the caller waits for the
 * result, and the method's properties (null when the method has none).
 */
public class HandlerRepositoryRecord {

	private String className;
	private boolean wait_for_result;
	private Map<String, String> settings;
	private IRequestHandler handler;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isWait_for_result() {
		return wait_for_result;
	}

	public void setWait_for_result(boolean wait_for_result) {
		this.wait_for_result = wait_for_result;
	}

	public Map<String, String> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, String> settings) {
		this.settings = settings;
	}

	/** The handler instance; set by the RequestHandlerRepository of a server. */
	public IRequestHandler getHandler() {
		return handler;
	}

	/**
	 * Package-private, so only code in this package, such as RequestHandlerRepository, can attach
	 * a handler.
	 */
	void setHandler(IRequestHandler handler) {
		this.handler = handler;
	}
}
