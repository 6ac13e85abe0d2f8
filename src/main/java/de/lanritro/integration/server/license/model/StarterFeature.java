package de.lanritro.integration.server.license.model;

/**
 * starter class representing an starter feature
 *
 */
public class StarterFeature extends AbstractClassBasedLicenseFeature {

	/**
	 * create a new starter feature
	 * @param classname - fully-qualified java classname
	 * @throws NullPointerException if {@code classname} is {@code null}
	 * @throws IllegalArgumentException if {@code classname} is empty after trim()
	 */
	public StarterFeature(String classname) {
		// Null or whitespace-only class names are rejected by the superclass.
		super(LicenseFeatureType.STARTER, classname);
	}
}
