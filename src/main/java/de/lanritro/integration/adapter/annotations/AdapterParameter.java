/*
 * Runtime-retained field annotation describing one adapter parameter for the framework. Only the
 * field is marked; the value reaches the bean through its setter.
 */
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a configuration bean as an adapter parameter; the bean needs a setter for it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdapterParameter {
	AdapterParameterDataType dataType() default AdapterParameterDataType.STRING;

	/** Empty means the field name. */
	String displayName() default "";

	String description() default "";

	String defaultValue() default "";

	/**
	 * False by default, so a parameter counts as optional only when this is set explicitly.
	 */
	boolean optional() default false;
}
