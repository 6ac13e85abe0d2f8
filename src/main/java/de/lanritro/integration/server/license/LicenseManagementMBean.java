/*
 * Management interface for the installed license: reading its status, expiry and contents in
 * several formats, reloading or installing it, and reporting limit violations. The MBean suffix
 * follows the JMX standard-MBean naming pattern, under which getStatus and getValidUntil appear as
 * attributes and the other methods as operations.
 */
package de.lanritro.integration.server.license;

import de.lanritro.Copyright;

import java.util.Date;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public interface LicenseManagementMBean{
	
	
	/**
	 * show current status of license
	 */
	public String getStatus();

	/**
	 * retrieve the valid until date of the currently installed license.
	 * @return valid until date
	 */
	public Date getValidUntil();

	/**
	 * show license as FILE
	 */
	public byte[] licenseAsFile();
	
	/**
	 * show license as XML
	 */
	public String licenseAsXml();
	
	
	/**
	 * Show human-readable license details
	 * @return Message about license status
	 */
	public String showLicenseDetails();

	/**
	 * reload license
	 */
	public String reloadLicense();
	
	
	public String installLicense(byte[] licenseData, boolean force);
	
	/**
	 * show report of process/user limit violations
	 */
	public String violationReportAsXml();
	
	
	/**
	 * show license as HTML
	 */
	public String licenseAsHtml(String language);
	
	
	/**
	 * check module count and license level
	 */
	public String recheckProcessCount();

	
	/**
	 * unregister everything registered from the license
	 */
	public void unregister();
	
	
}
