package de.lanritro.integration.server.license.model;

/**
 * designer class representing an designer feature
 *
 */
public class DesignerFeature extends AbstractClassBasedLicenseFeature {

	/**
	 * create a new designer feature
	 * @param classname - fully-qualified java classname
	 * @throws NullPointerException if {@code classname} is {@code null}
	 * @throws IllegalArgumentException if {@code classname} is empty after trim()
	 */
	public DesignerFeature(String classname) {
		// A null or blank classname is rejected by the superclass constructor.
		super(LicenseFeatureType.DESIGNER, classname);
	}
}
