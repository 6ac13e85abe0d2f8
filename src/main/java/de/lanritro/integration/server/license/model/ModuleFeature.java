package de.lanritro.integration.server.license.model;

/**
 * class representing a module-based (or more currently technical part-based) feature
 *
 */
public class ModuleFeature extends AbstractLicenseFeature {

	private static final String DEFAULT = "<default-module-password>";

	private final String moduleName;
	private final String password;
	
	/**
	 * create a new module feature with the default password
	 * @param moduleName - non-null module name
	 */
	public ModuleFeature(String moduleName) {
		this(moduleName, DEFAULT);
	}

	/**
	 * create a new module feature with the consecutive password
	 * @param moduleName - non-null module name
	 * @param password - optional consecutive password
	 * ({@code null} means the default password)
	 */
	public ModuleFeature(String moduleName, String password) {
		super(LicenseFeatureType.MODULE);
		// The name is not checked here; the XML reader trims it and rejects blank names.
		this.moduleName = moduleName;
		// An empty password is kept as given; only null falls back to the default.
		this.password = password==null ? DEFAULT : password;
	}

	/**
	 * module name
	 * @return module name
	 * @see #getPassword()
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * consecutive password
	 * @return password - non-null
	 * @see #getModuleName()
	 */
	public String getPassword() {
		return password;
	}
	
	@Override
	public String toString() {
		// The password is left out, so two features with the same module name compare equal.
		return super.toString()+" "+moduleName;
	}
}
