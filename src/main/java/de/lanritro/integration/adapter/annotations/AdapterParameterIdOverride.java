/*
 * Runtime-retained field annotation whose single required string replaces the field name as the
 * parameter's id.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives an adapter parameter another id (property name) than its field name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdapterParameterIdOverride {
	String value();
}
