package de.lanritro.integration.server.license.model;

/**
 * standard interface we need to implement to include license as feature
 *
 */
public interface LicenseFeature  extends Comparable<LicenseFeature> { 
	
	/**
	 * get the type of license feature
	 * @return {@link LicenseFeatureType}
	 */
	LicenseFeatureType getType();
}
