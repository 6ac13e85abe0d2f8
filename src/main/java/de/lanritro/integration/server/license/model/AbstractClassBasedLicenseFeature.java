package de.lanritro.integration.server.license.model;

/**
 * internal class underlying all class-based license features without further information<br>
 * <br>
 * class-based features are {@link AdapterFeature}, {@link StarterFeature} and {@link DesignerFeature}
 *
 */
public abstract class AbstractClassBasedLicenseFeature extends AbstractLicenseFeature {

	/**
	 * Whitespace-only names are rejected; valid names are stored untrimmed.
	 */
	private final String classname;

	public AbstractClassBasedLicenseFeature(LicenseFeatureType type, String classname) {
		super(type);
		if(classname==null)
			throw new NullPointerException("classname cannot be null");
		if(classname.trim().isEmpty())
			throw new IllegalArgumentException("classname has to be a valid fully-qualified java class name");
		this.classname = classname;
	}

	/**
	 * classname
	 * @return fully-qualified classname - never {@code null} and never empty
	 */
	public String getClassname() {
		return classname;
	}

	@Override
	public String toString() {
		// Type name first, so compareTo orders by type, then class name.
		return super.toString()+" "+classname;
	}
}
