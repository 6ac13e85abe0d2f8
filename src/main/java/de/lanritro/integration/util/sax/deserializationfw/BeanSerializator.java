package de.lanritro.integration.util.sax.deserializationfw;

import de.lanritro.Copyright;
import de.lanritro.integration.util.XML10Support;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Utility class for serializing java beans to xml using the sax interface.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class BeanSerializator {

	private final Object beanObject;

	/**
	 * Create a new instance bound to the provided bean object.
	 * 
	 * This instance may converts the provided java bean object to xml data,
	 * driven by the bean objects methods. The data is written to a Sax content
	 * handler. This is typically an XMLWriter.
	 * 
	 * @param bean
	 *            The bean object to be serialized
	 */
	public BeanSerializator(final Object bean) {
		if (bean == null)
			throw new NullPointerException("BeanSerializator: bean is null."); //$NON-NLS-1$
		beanObject = bean;
	}

	/**
	 * Serializes the underlying java bean object. The data is written to the
	 * content handler provided by the parameter.
	 * 
	 * @param elname
	 *            the name of the elemetn to be used in the xml
	 * @param chandler
	 *            content handler to get the data. This may typically an
	 *            XMLStreamWriter with attached sax capabilities.
	 * @throws IllegalAccessException
	 *             on reflection problems
	 * @throws InvocationTargetException
	 *             onreflection problems
	 * @throws SAXException
	 *             on xml problems
	 */
	public void serialize(final String elname, final ContentHandler chandler)
			throws IllegalAccessException, InvocationTargetException,
			SAXException {

		if (chandler == null)
			throw new NullPointerException(
					"BeanSerializator: ContentHandler is null."); //$NON-NLS-1$

		// The element name is passed as both local and qualified name, with an empty namespace
		// URI.
		chandler.startElement("", elname, elname, new AttributesImpl()); //$NON-NLS-1$

		Class<?> cl = beanObject.getClass();

		// Simple types (primitives, wrappers, String) become text content; anything else is walked
		// through its getters.
		if (TypeUtils.isSimpleDataType(cl)) {
			serializeSimpleDataType(chandler);
		} else {
			// Only methods declared on the bean's own class count, so inherited getters, including
			// getClass, are not serialized. Order follows the reflection result.
			Method[] ms = cl.getDeclaredMethods();

			for (Method element : ms) {

				int modifier = element.getModifiers();

				// Only public, non-static, parameterless get* or is* methods are treated as
				// properties.
				if (Modifier.isPublic(modifier)
						&& !Modifier.isStatic(modifier)
						&& !Modifier.isAbstract(modifier)
						&& !Modifier.isNative(modifier)
						&& element.getParameterTypes().length == 0
						&& (element.getName().startsWith("get") || element //$NON-NLS-1$
								.getName().startsWith("is"))) { //$NON-NLS-1$ 

					if (TypeUtils.isArrayType(element.getReturnType())) {
						serializeArray(element, chandler);
					} else {
						serialize(element, chandler);
					}

				}
			}
		}

		chandler.endElement("", elname, elname); //$NON-NLS-1$
	}

	/**
	 * Writes one child element named after the getter without its prefix, e.g. getCity gives
	 * "City"; a null value emits no element.
	 */
	private void serialize(final Method method, final ContentHandler chandler)
			throws IllegalAccessException, InvocationTargetException,
			SAXException {

		Object o = method.invoke(beanObject);

		if (o != null) {
			BeanSerializator serializator = new BeanSerializator(o);
			serializator.serialize(getmethodName(method), chandler);
		}
	}

	private void serializeSimpleDataType(final ContentHandler chandler)
			throws SAXException {
		char[] tmp = XML10Support.filterToValidXmlString(
				this.beanObject.toString()).toCharArray();
		chandler.characters(tmp, 0, tmp.length);
	}

	private void serializeArray(final Method method,
			final ContentHandler chandler) throws IllegalAccessException,
			InvocationTargetException, SAXException {

		Object o = method.invoke(beanObject);

		if (o != null) {
			int l = Array.getLength(o);

			// Each array item becomes a sibling element with the same name; a byte[] instead
			// becomes Base64 text directly inside the current element.
			if (!(o instanceof byte[])) {
				for (int i = 0; i < l; i++) {
					BeanSerializator serializator = new BeanSerializator(
							Array.get(o, i));
					serializator.serialize(getmethodName(method), chandler);
				}
			} else {
				byte[] buff = (byte[]) o;
				buff = Base64.encodeBase64(buff);
				char[] ch = XML10Support.filterToValidXmlString(new String(buff)).toCharArray();
				chandler.characters(ch, 0, ch.length);
			}
		}
	}

	/**
	 * "is" is tested before "get"; "unknown" is only reached for names with neither prefix, which
	 * the getter filter excludes.
	 */
	private String getmethodName(final Method method) {
		if (method.getName().startsWith("is")) { //$NON-NLS-1$
			return method.getName().substring(2);
		} else if (method.getName().startsWith("get")) { //$NON-NLS-1$
			return method.getName().substring(3);
		} else {
			return "unknown"; //$NON-NLS-1$
		}
	}
}
