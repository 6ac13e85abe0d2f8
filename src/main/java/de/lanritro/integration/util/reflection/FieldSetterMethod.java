/*
 * Writes public fields of one fixed object by name through reflection: raw objects, ints, strings
 * converted to the field's declared type, and entries added to a Map-typed field. Every failure
 * inside these methods is logged and rethrown as ReflectionException.
 */
package de.lanritro.integration.util.reflection;

import de.lanritro.integration.logging.LogHelper;

import java.lang.reflect.Field;
import java.util.Map;

public class FieldSetterMethod {

	private Class<?> cl = null;
	private Object obj =null; 
	protected FieldSetterMethod(){
		
	}
	
	public FieldSetterMethod(Object obj, Class<?> cl){
		
		if(cl == null) throw new NullPointerException("Class is null.");
		if(obj == null) throw new NullPointerException("Object is null.");
		this.cl = cl;
		this.obj = obj;
	}
	
	public void setField(String name, Object value) throws ReflectionException{
		
		try{
			Field f = cl.getField(name);
			f.set(obj, value);
		} catch(Exception e){
            LogHelper.generalError(e);
			throw new ReflectionException(e);
		}
		
	}
	
	
	public void setIntField(String name, int value) throws ReflectionException{
		setField(name, Integer.valueOf(value));
	}
	
	/**
	 * A String argument picks this overload over setField(String, Object). Example: "42" on an int
	 * field stores 42, while a blank string leaves the int untouched. A primitive char field does
	 * not match the Character branch.
	 */
	public void setField(String name, String value) throws ReflectionException{
		
		try{
			Field f = cl.getField(name);
			
			if(f.getType().equals(int.class)){
				if(value != null && value.trim().length() > 0){
					f.set(obj, Integer.valueOf(value));
				}
			}
			else if(f.getType().equals(String.class)){
				f.set(obj, value);
			} else if(f.getType().equals(byte[].class)){
				f.set(obj, value.getBytes());
			} else if(f.getType().equals(Character.class)){
				f.set(obj, Character.valueOf(value.toCharArray()[0]));
			} else {
			    // The catch below also handles this exception, so it ends up wrapped inside a
			    // second ReflectionException.
			    throw new ReflectionException("Unsupported type ["+name+","+f.getType()+"].");
			}

		} catch(Exception e){
            LogHelper.generalError(e);
			throw new ReflectionException(e);
		}
		
	}
	
	/**
	 * Adds the entry to the map already held in the field instead of replacing that map.
	 */
	public void putToMap(String name, String key, String value) 
		throws ReflectionException{
		try{
			Field f = cl.getField(name);
			if(Map.class.isAssignableFrom(f.getType())){
				Map<Object, Object> map = (Map)f.get(obj);
				map.put(key, value);
			} else {
			    throw new ReflectionException("Unsupported type ["+name+","+f.getType()+"].");
			} 
		} catch(Exception e){
            LogHelper.generalError(e);
			throw new ReflectionException(e);
		}
	}
}
