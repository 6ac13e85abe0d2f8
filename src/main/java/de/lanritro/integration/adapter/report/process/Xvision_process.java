package de.lanritro.integration.adapter.report.process;

import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Map;

import javax.xml.transform.Source;

/**
 * Interface for all implementations of Formatting Objects Processors. Implement this interface for FO processors.
 */
public interface Xvision_process {

	/**
	 * Implementations are created by reflection from class names in report.properties and need a
	 * no-argument constructor. Returning null counts as a failed report.
	 */
	@SuppressWarnings("rawtypes")
	public X4Document process(Source source, String output_format, Map params) throws Exception;
	
}
