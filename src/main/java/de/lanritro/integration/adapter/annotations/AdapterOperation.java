/*
 * Runtime-retained method annotation, read by reflection, that binds a method to an action name.
 * The name has no default and must always be written.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an adapter method as the operation (action) of the given name. The method takes at most one parameter: an
 * X4Document or a JAXB-bound type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdapterOperation {
	String name();
}
