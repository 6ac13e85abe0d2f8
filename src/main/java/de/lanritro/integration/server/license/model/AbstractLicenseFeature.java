/*
 * Keeps the non-null feature type shared by every license feature and orders features by comparing
 * their toString text, which subclasses extend with a name; a null argument compares as greater.
 */
package de.lanritro.integration.server.license.model;

/**
 * abstract class underlying all license features
 *
 */
public abstract class AbstractLicenseFeature implements LicenseFeature {

	private final LicenseFeatureType type;
	
	public AbstractLicenseFeature(LicenseFeatureType type) {
		if(type==null)
			throw new NullPointerException("type cannot be null");
		this.type = type;
	}

	@Override
	public LicenseFeatureType getType() {
		return type;
	}

	@Override
	public String toString() {
		return type.name();
	}

	@Override
	public int compareTo(LicenseFeature o) {
		if(o==null)
			return -1;
		return toString().compareTo(o.toString());
	}
}
