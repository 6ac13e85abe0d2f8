/*
 * The empty @Target lets this annotation sit on no declaration at all, so it can only appear as an
 * element of AllowedPropertiesValue.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One allowed value of an adapter parameter, inside {@link AllowedPropertiesValue}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface AllowedPropertyValue {
	String displayName();

	String value();
}
