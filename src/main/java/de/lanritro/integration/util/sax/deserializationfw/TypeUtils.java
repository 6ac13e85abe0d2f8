/*
 * Maps Java types, given either as classes or as type-name strings, to the class that represents
 * their values, and builds such values from text by calling that class's String constructor. Both
 * lookup tables are filled once in the static initializer and only read afterwards. The is-checks
 * tell callers whether a type can be handled as plain text, and the getValue methods turn text
 * back into an object of the mapped class.
 */
package de.lanritro.integration.util.sax.deserializationfw;

import de.lanritro.Copyright;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class TypeUtils {
	
	/**
	 * Keys are String, the eight primitive types and their wrappers; each primitive maps to its
	 * wrapper and every other key maps to itself, so int.class and Integer.class give the same
	 * result.
	 */
	private static Map<Class<?>, Class<?>> primitiveTypesObjects = new HashMap<Class<?>, Class<?>>();
	
	/**
	 * Keyed by the type name as text, such as "int" or "String"; lookups are case-sensitive, so
	 * "string" is not found.
	 */
	private static Map<String, Class<?>> primitiveSOAPTypesObjects = new HashMap<String, Class<?>>();
	

	static {
		primitiveTypesObjects.put(String.class, String.class);
		primitiveTypesObjects.put(Integer.TYPE, Integer.class);
		primitiveTypesObjects.put(Byte.TYPE, Byte.class);
		primitiveTypesObjects.put(Short.TYPE, Short.class);
		primitiveTypesObjects.put(Long.TYPE, Long.class);
		primitiveTypesObjects.put(Float.TYPE, Float.class);
		primitiveTypesObjects.put(Double.TYPE, Double.class);
		primitiveTypesObjects.put(Character.TYPE, Character.class);
		primitiveTypesObjects.put(Boolean.TYPE, Boolean.class);
		primitiveTypesObjects.put(Integer.class, Integer.class);
		primitiveTypesObjects.put(Byte.class, Byte.class);
		primitiveTypesObjects.put(Short.class, Short.class);
		primitiveTypesObjects.put(Long.class, Long.class);
		primitiveTypesObjects.put(Float.class, Float.class);
		primitiveTypesObjects.put(Double.class, Double.class);
		primitiveTypesObjects.put(Character.class, Character.class);
		primitiveTypesObjects.put(Boolean.class, Boolean.class);
		
		primitiveSOAPTypesObjects.put("String", String.class); //$NON-NLS-1$
		primitiveSOAPTypesObjects.put("int", Integer.class); //$NON-NLS-1$
		primitiveSOAPTypesObjects.put("byte", Byte.class); //$NON-NLS-1$
		primitiveSOAPTypesObjects.put("byte[]", Byte.class); //$NON-NLS-1$
		primitiveSOAPTypesObjects.put("short", Short.class); //$NON-NLS-1$
		primitiveSOAPTypesObjects.put("long", Long.class); //$NON-NLS-1$
		primitiveSOAPTypesObjects.put("float", Float.class); //$NON-NLS-1$
		primitiveSOAPTypesObjects.put("double", Double.class); //$NON-NLS-1$
		primitiveSOAPTypesObjects.put("boolean", Boolean.class); //$NON-NLS-1$
		
	}
	
	/**
	 * True for String, primitives and their wrappers; arrays, including byte[], are not keys and
	 * give false.
	 */
	public static boolean isSimpleDataType (final Class<?> cl) {
		return primitiveTypesObjects.containsKey(cl);
	}
	
	public static boolean isSimpleSOAPDataType (final String type) {
		return primitiveSOAPTypesObjects.containsKey(type);
	}
	
	public static boolean isArrayType (final Class<?> cl) {
		return cl.isArray();
	}
	
	public static Class<?> getClassforPrimitiveType (final Class<?> primitiveTypeClass) throws NoSimpleDataTypeException {
		Class<?> cl = primitiveTypesObjects.get(primitiveTypeClass);
		
		if (cl == null)
			throw new NoSimpleDataTypeException(primitiveTypeClass.toString());
		
		return cl;
	}
	
	private static Class<?> getClassforSOAPPrimitiveType (final String type) throws NoSimpleDataTypeException {
		Class<?> cl = primitiveSOAPTypesObjects.get(type);
		
		if (cl == null)
			throw new NoSimpleDataTypeException(type);
		
		return cl;
	}
	
	/**
	 * Example: for int.class and "42" the class is Integer, and its String constructor returns 42.
	 * Text the constructor rejects, such as "abc" for Integer, arrives as
	 * InvocationTargetException; for Boolean any text other than "true" in any case yields false.
	 */
	public static Object getValueforType (final Class<?> cl, final String value) throws NoSimpleDataTypeException,
		NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
		Class<?> implClass = getClassforPrimitiveType(cl);
		Constructor<?> cons = implClass.getConstructor(String.class);
		return cons.newInstance(value);
	}
	
	public static Object getValueforSOAPType (final String type, final String value) throws NoSimpleDataTypeException, 
		NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
		Class<?> implClass = getClassforSOAPPrimitiveType(type);
		Constructor<?> cons = implClass.getConstructor(String.class);
		return cons.newInstance(value);
	}
}
