/*
 * Runtime-retained type annotation holding one notice string; it can be read by reflection and,
 * being @Documented, appears in generated Javadoc.
 */
package de.lanritro;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Carries the copyright notice of a class, interface or enum, nested types included.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Copyright {
	String value();
}
