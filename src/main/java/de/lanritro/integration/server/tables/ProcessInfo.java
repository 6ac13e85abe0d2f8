/*
 * Serializable holder for a workflow's in-service flag and instance limit, filled by
 * ProcessInfoParser or ProcessTable and read by StatusTable.
 */
package de.lanritro.integration.server.tables;

import java.io.Serializable;

public class ProcessInfo implements Serializable {

	private static final long serialVersionUID = 6235203756283983791L;
	private boolean inService = true;
	/**
	 * A limit of 0, the default, or any negative value makes StatusTable skip its instance-limit
	 * check.
	 */
	private int maxInstances = 0;

	public ProcessInfo() {
	}

	public ProcessInfo(boolean inService, int maxInstances) {
		super();
		this.inService = inService;
		this.maxInstances = maxInstances;
	}

	public boolean isInService() {
		return inService;
	}

	public int getInstances() {
		return maxInstances;
	}

	@Override
	public String toString() {
		return "in service: " + inService + ", instances: " + maxInstances;
	}

	public void setInService(boolean inService) {
		this.inService = inService;
	}

	public void setInstances(int instances) {
		this.maxInstances = instances;
	}

}
