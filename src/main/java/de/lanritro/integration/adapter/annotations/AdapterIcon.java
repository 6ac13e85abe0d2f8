/*
 * Runtime-retained class annotation with four class path resource names, one per icon size. Every
 * element defaults to an empty string, so the compiler does not enforce the rule that at least one
 * is given.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The adapter's own icon: class path resources of the PNG in 16, 24, 32 and 48 pixels. At least one must be given;
 * missing sizes are scaled from the others (IconScaler).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterIcon {
	String icon16() default "";

	String icon24() default "";

	String icon32() default "";

	String icon48() default "";
}
