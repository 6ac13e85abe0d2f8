/*
 * Checked exception from the reflection helpers, either wrapping the underlying cause or carrying
 * a message.
 */
package de.lanritro.integration.util.reflection;

public class ReflectionException extends Exception {

    
	private static final long serialVersionUID = 2956886894186881846L;

	public ReflectionException(Exception ex){
	    super(ex);
	}

	public ReflectionException(String msg){
	    super(msg);
	}
	
}
