package de.lanritro.integration.adapter.core;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.util.sax.deserializationfw.TypeUtils;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

public class MethodUtils {
	/**
	 * Initializes a methodMap with the methods of a class
	 * 
	 * @param bean
	 * @return map of lowercase method names to methods
	 */
	public static Map<Key, Method> initMethodMap(Object bean){
		// Overloads share one key, so only one method per name is kept; which one wins follows the
		// order of getMethods, which is not specified.
		Map<Key, Method> methodMap = new Hashtable<Key, Method>();
		Method methods[] = bean.getClass().getMethods();
		for (Method method:methods){
			methodMap.put(new Key(method.getName().toLowerCase()), method);
		}
		return methodMap;
	}
	
	/**
	 * Calls a set-Method and puts in value as argument
	 * 
	 * @param bean Object were the method should be called
	 * @param methodMap Methods of this bean
	 * @param name	name of the value, method will be "set"+name
	 * @param val
	 */
	public static void setParameter(Object bean, Map<Key, Method> methodMap, String name, String val){
		// A null name throws here, outside the try, so it reaches the caller instead of being
		// logged.
		String methodId = "set" + name.trim();
		Method method = methodMap.get(new Key(methodId));
		boolean setParameter = true;
		
		// An unknown property name has no setter and is ignored without notice.
		if (method != null){
			Class<?>[] parameters = method.getParameterTypes();
			// Only setters with exactly one parameter are called.
			if (parameters.length == 1){
				
				//Don't set Boolean or boolean if value is empty
				try {
					boolean booleanParameter = Boolean.class.equals(parameters[0]) || boolean.class.equals(parameters[0]);
					boolean integerParameter = Integer.class.equals(parameters[0]) || int.class.equals(parameters[0]);
					if (booleanParameter){
						if (val == null || val.trim().length() == 0)
							setParameter = false;
					}
					// Int setters are only called for text that parses as is, e.g. "42" is set but
					// " 42", "" and null are skipped.
					if(integerParameter){
						setParameter=isInteger(val);
					}
					
					if (setParameter) {
						// the parameter(s) passed to the methods invocation 
						// is/are set with vals of the provided types
						Object[] paramValues = { TypeUtils.getValueforType(parameters[0], val) };
						method.invoke(bean, paramValues);
					}
				} catch (Exception e) {
					// Conversion and invocation errors are logged and not rethrown, so the caller
					// cannot tell a failed set from a successful one.
					LogHelper.generalError(e);
				}
			}
		}
	}
	
	/**
	 * Returns true if param can be converted to integer
	 * 
	 * @param val
	 * @return boolean
	 */
	private static boolean isInteger(String val){
		try{
			Integer.parseInt(val);
		}catch(NumberFormatException e){
			return false;
		}
		return true;
	}
	
}
