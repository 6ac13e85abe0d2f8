/*
 * Runtime-retained field annotation that wraps an array of AllowedPropertyValue entries, one entry
 * per permitted value.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The values an adapter parameter may take.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AllowedPropertiesValue {
	AllowedPropertyValue[] value();
}
