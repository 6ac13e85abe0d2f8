package de.lanritro.integration.server.license.model;

/**
 * adapter class representing an adapter feature
 *
 */
public class AdapterFeature extends AbstractClassBasedLicenseFeature {

	/**
	 * create a new adapter
	 * @param classname - fully-qualified java classname
	 * @throws NullPointerException if {@code classname} is {@code null}
	 * @throws IllegalArgumentException if {@code classname} is empty after trim()
	 */
	public AdapterFeature(String classname) {
		// The superclass rejects a null or blank classname before any field is set.
		super(LicenseFeatureType.ADAPTER, classname);
	}
}
