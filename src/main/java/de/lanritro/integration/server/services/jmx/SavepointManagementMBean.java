/*
 * Management interface for savepoints; the MBean suffix pairs it with SavepointManagement, so the
 * platform MBean server exposes these methods to JMX clients.
 */
package de.lanritro.integration.server.services.jmx;

import java.util.List;

import javax.management.openmbean.CompositeData;

public interface SavepointManagementMBean {

	public List<CompositeData> listAll();

	public List<CompositeData> listByPid(long pid);

	public List<CompositeData> listByStartProcess(String userId, String process);

	public List<CompositeData> listByCurrentProcess(String userId, String process);

	public void removeBySavepointId(String sid);

	public void removeAllByPid(long pid);

	/**
	 * Returns null when no savepoint info exists for the id.
	 */
	public CompositeData showInfoBySavepointId(String sid);

	public CompositeData showResumeInfoByPid(long pid);

}
