package de.lanritro.integration.server.license.model;

/**
 * visitor for {@link LicenseFeature}s
 *
 */
public interface FeatureVisitor {

	/**
	 * visit a {@link DesignerFeature}
	 * @param f - feature to visit
	 */
	void handle(DesignerFeature f);

	/**
	 * visit an {@link AdapterFeature}
	 * @param f - feature to visit
	 */
	void handle(AdapterFeature f);

	/**
	 * visit a {@link StarterFeature}
	 * @param f - feature to visit
	 */
	void handle(StarterFeature f);
}
