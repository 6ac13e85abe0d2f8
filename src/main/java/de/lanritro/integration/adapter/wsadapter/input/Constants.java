/*
 * Attribute and element names that InputHandler matches, ignoring case, when it reads a request
 * document, plus the collection value that RequestImpl checks before registering an array type.
 */
package de.lanritro.integration.adapter.wsadapter.input;

import de.lanritro.Copyright;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface Constants {
	
	public static final String REQUESTS =
		"requests";
	
	public static final String REQUEST =
		"request";
	
	public static final String WSDL=
		"wsdl";
	
	public static final String OPERATION =
		"operationName";	
	
	public static final String ARGUMENT =
		"argument";
	
	public static final String NUM =
		"num";
	
	public static final String ID = "id";
	
	public static final String MAP = "map";
	
	public static final String ENUM = "enum";
	
	public static final String NS = "ns";
	
	public static final String NAME = "name";
	
	/**
	 * Names a class to load, either for a map element's type or for deserializing an argument.
	 */
	public static final String CLASS = "class";
	
	public static final String COLLECTION = "collection";
	
	public static final String ELEMENT = "element";
	
	public static final String LOGIN = "login";
	
	public static final String PWD = "pwd";

	/**
	 * In case the WS supports overloaded methods, an additional more detailed
	 * method name must be used, e.g. op:inImpl:outImpl
	 */
	public static final String ESCCHAR = "escchar";
	
	/**
	 * Compared with a map element's collection attribute, ignoring case; a match registers the
	 * array class of the named class instead of the class itself.
	 */
	public static final String ARRAY = "array";
}
