/*
 * An immutable, serializable snapshot of one process table entry. Its values are fixed at
 * construction and do not follow later changes to the table.
 */
package de.lanritro.integration.server.api;

import de.lanritro.Copyright;

import java.io.Serializable;

/**
 * A process of the process table: its URL (user/path), whether it is in service, and how many
 * instances of it are running.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ProcessStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String url;
	private final boolean inService;
	private final int count;

	public ProcessStatus(String url, boolean inService, int count) {
		this.url = url;
		this.inService = inService;
		this.count = count;
	}

	public String getUrl() {
		return url;
	}

	public boolean isInService() {
		return inService;
	}

	public int getCount() {
		return count;
	}
}
