/*
 * Loads java.util.Properties from a URL in either the plain key=value format or the XML format.
 * Each enum constant parses an already opened stream in its own format, and the URL overload of
 * load opens and closes that stream around the call. The static initNewProperties helpers create a
 * fresh Properties object and pick the format from a constant or a string. They then either
 * propagate IOException or log it and return the object.
 */
package de.lanritro.integration.util.properties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum PropertiesType {
	TEXT{
		public void load(Properties p, InputStream in) throws IOException {
			p.load(in);
		}
	}, XML{
		public void load(Properties p, InputStream in) throws IOException {
			p.loadFromXML(in);
		}
	};

	private static final Logger logger = LoggerFactory.getLogger(PropertiesType.class);
	
	public abstract void load(Properties p, InputStream in) throws IOException;

	public void load(Properties p, URL url) throws IOException {
		InputStream in = null;
		try {
			in = url.openStream();
			load(p, in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static Properties initNewProperties(URL url, PropertiesType type) throws IOException {
		Properties p = new Properties();
		type.load(p, url);
		return p;
	}

	/**
	 * An IOException is only logged, so the caller always gets a Properties object back, possibly
	 * empty.
	 */
	public static Properties initNewPropertiesNoException(URL url, PropertiesType type) {
		Properties p = new Properties();
		try {
			type.load(p, url);
		} catch (IOException e) {
			logger.warn("Problems while loading properties.", e);
		}
		return p;
	}

	public static Properties initNewProperties(URL url, String typeString) throws IOException {
		PropertiesType type = getTypeFromStringSafe(typeString);
		return initNewProperties(url, type);
	}

	public static Properties initNewPropertiesNoException(URL url, String typeString) {
		PropertiesType type = getTypeFromStringSafe(typeString);
		return initNewPropertiesNoException(url, type);
	}

	/**
	 * Only "xml" in any letter case selects XML, so "XML" gives XML, while null, "" and "props"
	 * all fall back to TEXT.
	 */
	public static PropertiesType getTypeFromStringSafe(String typeString) {
		if (typeString != null && "xml".equals(typeString.toLowerCase())) {
			return XML;
		} else {
			return TEXT;
		}
	}
}
