/*
 * Standard MBean interface; the MBean suffix pairs it with X4Management, so JMX exposes these
 * operations to management clients.
 */
package de.lanritro.integration.server.services.jmx;

public interface X4ManagementMBean {
	
	public void resetCache();
	
	public String cacheStatistics();
	
	public void restartSAPJcoServer();
	
	public void reloadChangedSAPJCoServers();
	
	public void stopSAPJcoServer();

	public void setAllOutOfService();
	
	public void setOutOfService(String processname);
	
	public void setAllInService();
	
	public void setInService(String processame);

	/**
	 * Returns -1 when the count cannot be read.
	 */
	public int runningWorkflowCount();
	
	public String listRunningProcesses();
	
	public void resumeProcessBySavepointId(String sid);

	public void markLog();

	public void reloadTraceLogSettings();
	
	public void reloadProjectsOfRepository(String user);

}
