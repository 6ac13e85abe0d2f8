/*
 * Gives DummyModule's behaviour under a class without the licence annotation, for tests of how the
 * licence gate treats unannotated modules.
 */
package de.lanritro.integration.server;

import de.lanritro.integration.engine.module.DummyModule;

/**
 * Test module: the built-in Dummy in a class without a RequiresLicense annotation, so the licence
 * gate decides on it by the ADK feature.
 */
public class UnlicensedModule extends DummyModule {

	private static final long serialVersionUID = 1L;
}
