/*
 * Reads public fields of one fixed object by name through reflection, looking them up on the given
 * class; every lookup or access failure is logged and rethrown as ReflectionException.
 */
package de.lanritro.integration.util.reflection;

import de.lanritro.integration.logging.LogHelper;

import java.lang.reflect.Field;

public class FieldGetterMethod {

	private Class<?> cl = null;
	private Object obj =null; 
	protected FieldGetterMethod(){
		
	}
	
	public FieldGetterMethod(Object obj, Class<?> cl){
        if (cl == null) throw new NullPointerException("Class is null.");
        if (obj == null) throw new NullPointerException("Object is null.");
	    this.cl = cl;
	    this.obj = obj;
	}
	
	public Object readField(String name) throws ReflectionException{
		Object result = null;
		try{
			Field f = cl.getField(name);
			result = f.get(obj);
		} catch(Exception e){
            LogHelper.generalError(e);
			throw new ReflectionException(e);
		}
		return result;
		
	}

	/**
	 * A primitive int field comes back boxed from readField; a value that is not an Integer throws
	 * ClassCastException here rather than ReflectionException.
	 */
	public int readIntField(String name) throws ReflectionException{
		return ((Integer)readField(name)).intValue();		
	}
	
	public String readStringField(String name) throws ReflectionException{
		return (String)readField(name);		
	}
	
}
