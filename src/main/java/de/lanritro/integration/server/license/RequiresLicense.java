/*
 * Runtime-retained annotation on types only, so code that inspects a module or adapter class while
 * the server runs can read which Reaction applies.
 */
package de.lanritro.integration.server.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module or adapter class as licensed by name: the licence feature for the class lets it
 * run freely, otherwise violationReaction applies.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresLicense {
	/**
	 * Has no default, so every use of the annotation must name a Reaction.
	 */
	Reaction violationReaction();
}
