/*
 * Runtime-retained class annotation that the adapter framework reads by reflection. Only
 * displayName must be given; every other element has a default, either an empty string or
 * Object.class.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an adapter class of the adapter framework; JavaAdapters builds its adapter definition from it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterDescription {
	/** The name shown to the user. */
	String displayName();

	String category() default "";

	String description() default "";

	/** The class whose @AdapterParameter fields are the adapter's parameters; Object.class means the adapter class itself. */
	Class<?> configurationBeanClass() default Object.class;

	/**
	 * Like category and description, this defaults to an empty string when the adapter leaves it
	 * out.
	 */
	String version() default "";
}
