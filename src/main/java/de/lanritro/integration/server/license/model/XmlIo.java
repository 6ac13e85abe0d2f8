/*
 * Converts licenses between License objects and dom4j documents. Reading checks the root's id and
 * version attributes and, for version "1" only, fills a License from child elements, rejecting
 * malformed values with InvalidLicenseException where the code catches them. Single mandatory
 * values must appear exactly once, while optional ones become null or empty. Writing always emits
 * version 1 and adds annotations for people reading the output: an exceeded flag on the process
 * limit, asMilliseconds and expired attributes on contract dates, and notMatching on the server
 * version. Dates are read back only as millisecond numbers.
 */
package de.lanritro.integration.server.license.model;

import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.server.license.ProcessCounter;
import de.lanritro.integration.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * class for reading and writing licenses from xml documents in a format depending on the version of the license
 *
 */
public class XmlIo {

	// general names
	private static final String CLASSNAME = "ClassName";
	/**
	 * Child element names of a MODULE feature; the class-based feature types use CLASSNAME
	 * instead.
	 */
	private static final String NAME = "Name";
	private static final String PASSWORD = "Password";
	
	// license element
	private static final String CREATED_ON = "CreatedOn";
	/**
	 * Names used by the version 1 format. ID, VERSION, KEY and TYPE are attributes, the rest are
	 * elements, and reader and writer share these constants, so renaming one changes which
	 * existing documents can be read.
	 */
	private static final String FEATURE = "Feature";
	private static final String FEATURES = "Features";
	private static final String ID = "id";
	private static final String KEY = "key";
	private static final String LICENSE = "License";
	private static final String LICENSE_TYPE = "LicenseType";
	private static final String PROCESS_COUNT_LIMIT = "ProcessCountLimit";
	private static final String PROPERTIES = "Properties";
	private static final String PROPERTY = "Property";
	private static final String SERVER_COUNTS = "ServerCounts";
	private static final String SERVER_VERSION = "ServerVersion";
	private static final String SUPPORT_UNTIL = "SupportContractUntil";
	private static final String TYPE = "type";
	private static final String UPDATE_UNTIL = "UpdateContractUntil";
	private static final String VALID_UNTIL = "ValidUntil";
	private static final String VERSION = "version";
	private static final String ADK_KEY = "ADKkey";
	
	/**
	 * convert an xml document to a {@link License}
	 * @param doc - non-null xml document defining a license
	 * @return read {@link License}
	 * @throws InvalidLicenseException if an error occurred during parsing
	 */
	public static License fromXml(Document doc) throws InvalidLicenseException {
		return Read.fromXml(doc);
	}
	
	/**
	 * convert a {@link License} to an xml document
	 * @param license - which should be represented as an xml document - must not be {@code null} or incomplete
	 * @param format - used {@link DateFormatter}
	 * @param count - recently counted process limits we can place on the license
	 * @return xml document representing the {@link License} and the used {@link DateFormatter}
	 */
	public static Document toXml(License license,
			DateFormatter format,
			ProcessCounter count) {
		// count must be non-null because its inUse value is read when the process limit is
		// written.
		return Write.toXml(license, format, count);
	}
	
	/**
	 * class for reading a {@link License} from an xml document
	 *
	 */
	private static class Read {
		
		public static License fromXml(Document doc) throws InvalidLicenseException {
			// The root element's own name is not checked; only its id and version attributes
			// decide how the document is read.
			Element root = doc.getRootElement();
			String idValue = root.attributeValue(ID);
			String versionValue = root.attributeValue(VERSION);
			if(idValue==null || versionValue==null)
				throw new InvalidLicenseException();
			// A string that Version rejects fails here without a message; a string it accepts but
			// which is not exactly "1" (for example "1.0", if Version accepts that) reaches the
			// default branch, whose message names the version.
			try {
				// check if versionValue is a well-defined version
				new Version(versionValue);
			} catch (Exception e) {
				throw new InvalidLicenseException();
			}
			switch (versionValue) {
			case "1":
				return parseVersion1(root, idValue);
			default:
				throw new InvalidLicenseException("unsupported license version: "+versionValue);
			}
		}

		/**
		 * parse method for version 1 licenses
		 * @param root - containing license document
		 * @param idValue - our already extracted unique id as String
		 * @return read {@link License}
		 * @throws InvalidLicenseException if an error occurred during parsing
		 */
		private static License parseVersion1(Element root,
				String idValue) throws InvalidLicenseException {
			// The random id from the constructor is replaced right away; a malformed id string
			// makes UUID.fromString throw IllegalArgumentException rather than
			// InvalidLicenseException.
			License license = new License();
			license.id = UUID.fromString(idValue);
			license.type = getOneLicenseType(root, LICENSE_TYPE);
			license.createdOn = getOneDate(root, CREATED_ON);
			license.validUntil = getOneDate(root, VALID_UNTIL);
			// Optional dates use root.element, which yields the first matching child or null, so a
			// missing contract date leaves the field null and a repeated one is not rejected.
			license.supportUntil = getDateFromElement(root.element(SUPPORT_UNTIL));
			license.updateUntil = getDateFromElement(root.element(UPDATE_UNTIL));
			// getOneLong never returns null here because exactly one element is required, so
			// unboxing into the primitive field is done only after a successful parse.
			license.processCountLimit = getOneLong(root, PROCESS_COUNT_LIMIT);
			license.serverVersion = getOneVersion(root, SERVER_VERSION);
			license.servercounts = getServerCounts(root.element(SERVER_COUNTS));
			license.properties = getProperties(root.element(PROPERTIES));
			license.features = getFeatures(root.element(FEATURES));
			// The ADK key is optional: absent gives null, present gives the trimmed text.
			license.adkKey = getStringFromElement(root.element(ADK_KEY));
			return license;
		}

		/**
		 * Zero or several LicenseType elements are rejected; the single one is decoded by its
		 * trimmed text.
		 */
		private static LicenseType getOneLicenseType(Element base, String name) throws InvalidLicenseException {
			List<Element> elements = base.elements(name);
			if(elements.size()!=1)
				throw new InvalidLicenseException();
			return decodeEnumFromElement(LicenseType.class, elements.get(0));
		}

		/**
		 * Each child's element name must be a ServerType constant and its text a long, e.g.
		 * <Production>2</Production> maps Production to 2. The text is not trimmed, so " 2" is
		 * rejected; a repeated server type overwrites the earlier count.
		 */
		private static EnumMap<ServerType,Long> getServerCounts(Element container) throws InvalidLicenseException {
			EnumMap<ServerType, Long> map = new EnumMap<ServerType, Long>(ServerType.class);
			List<Element> elements = container.elements();
			for(Element element : elements) {
				String name = element.getName();
				String value = element.getText();
				try {
					ServerType type = ServerType.valueOf(name);
					try {
						Long count = Long.parseLong(value);
						map.put(type, count);
					} catch(Exception e) {
						throw new InvalidLicenseException();
					} 
				} catch(Exception e) {
					throw new InvalidLicenseException();
				}
			}
			return map;
		}

		/**
		 * Requires exactly one element with this name; zero or duplicates are rejected.
		 */
		private static Date getOneDate(Element base, String name) throws InvalidLicenseException {
			List<Element> elements = base.elements(name);
			if(elements.size()!=1)
				throw new InvalidLicenseException();
			return getDateFromElement(elements.get(0));
		}
		
		/**
		 * Only a millisecond count is accepted after trimming, e.g. "1000" gives one second after
		 * the epoch.
		 */
		private static Date getDateFromElement(Element element) throws InvalidLicenseException {
			if(element==null) return null; // because we have optional elements like update and support contract
			try {
				String value = element.getTextTrim();
				long time = Long.parseLong(value);
				return new Date(time);
			} catch (Exception e) {
				throw new InvalidLicenseException();
			}
		}

		private static Long getOneLong(Element base, String name) throws InvalidLicenseException {
			List<Element> elements = base.elements(name);
			if(elements.size()!=1)
				throw new InvalidLicenseException();
			return getLongFromElement(elements.get(0));
		}

		/**
		 * Parses the trimmed text with Long.valueOf; a missing element gives null.
		 */
		private static Long getLongFromElement(Element element) throws InvalidLicenseException {
			if(element==null) return null;
			try {
				String value = element.getTextTrim();
				return Long.valueOf(value);
			} catch (Exception e) {
				throw new InvalidLicenseException();
			}
		}

		/**
		 * Requires exactly one server version element, parsed from its trimmed text by Version.
		 */
		private static Version getOneVersion(Element base, String name) throws InvalidLicenseException {
			List<Element> elements = base.elements(name);
			if(elements.size()!=1)
				throw new InvalidLicenseException();
			return getVersionFromElement(elements.get(0));
		}
		private static Version getVersionFromElement(Element element) throws InvalidLicenseException {
			if(element == null)
				return null;
			try {
				String value = element.getTextTrim();
				return new Version(value);
			} catch (Exception e) {
				throw new InvalidLicenseException();
			}
		}

		/**
		 * Only Property children are read. Keys must be non-blank and unique: a second property
		 * with the same key is rejected rather than overwriting the first. The TreeMap keeps keys
		 * sorted, which is the order the writer emits them in.
		 */
		private static Map<String,String> getProperties(Element container) throws InvalidLicenseException {
			TreeMap<String, String> map = new TreeMap<String, String>();
			if(container==null) return map; // properties are optional
			List<Element> elements = container.elements(PROPERTY);
			for(Element element : elements) {
				String key = element.attributeValue(KEY);
				if(key==null || key.trim().isEmpty())
					throw new InvalidLicenseException();
				if(map.containsKey(key))
					throw new InvalidLicenseException();
				// The value is kept untrimmed, so surrounding whitespace in the text survives.
				String value = element.getText();
				if(value==null)
					value = "";
				map.put(key, value);
			}
			return map;
		}

		private static String getStringFromElement(Element element) {
			if(element!=null)
				return element.getTextTrim();
			return null;
		}

		/**
		 * The Features container must exist but may be empty; children other than Feature are
		 * ignored.
		 */
		private static List<LicenseFeature> getFeatures(Element container) throws InvalidLicenseException {
			List<LicenseFeature> list = new ArrayList<LicenseFeature>();
			if(container==null) throw new InvalidLicenseException(); // features are mandatory!
			List<Element> elements = container.elements(FEATURE);
			for(Element element : elements) {
				String typeString = element.attributeValue(TYPE);
				if(typeString==null || typeString.trim().isEmpty())
					throw new InvalidLicenseException();
				// The type text is matched exactly, including case and any surrounding whitespace;
				// an unknown name makes valueOf throw IllegalArgumentException.
				LicenseFeatureType type = LicenseFeatureType.valueOf(typeString);
				switch (type) {
				case ADAPTER:
					list.add(getAdapterFeature(element));
					break;
				case STARTER:
					list.add(getStarterFeature(element));
					break;
				case DESIGNER:
					list.add(getDesignerFeature(element));
					break;
				case MODULE:
					list.add(getModuleFeature(element));
					break;
				// Reached only if a constant is added to LicenseFeatureType without a matching
				// case here.
				default:
					throw new InvalidLicenseException();
				}
			}
			return list;
		}

		private static LicenseFeature getDesignerFeature(Element element)
						throws InvalidLicenseException {
			// elementText gives the first ClassName child's text or null. The blank check uses a
			// trimmed copy, but the untrimmed value is stored.
			String classname = element.elementText(CLASSNAME);
			if(classname==null || classname.trim().isEmpty())
				throw new InvalidLicenseException();
			return new DesignerFeature(classname);
		}

		private static LicenseFeature getStarterFeature(Element element)
						throws InvalidLicenseException {
			String classname = element.elementText(CLASSNAME);
			if(classname==null || classname.trim().isEmpty())
				throw new InvalidLicenseException();
			return new StarterFeature(classname);
		}

		private static LicenseFeature getAdapterFeature(Element element)
					throws InvalidLicenseException {
			String classname = element.elementText(CLASSNAME);
			if(classname==null || classname.trim().isEmpty())
				throw new InvalidLicenseException();
			return new AdapterFeature(classname);
		}

		/**
		 * A missing Password element yields null, which ModuleFeature replaces with its default
		 * password; unlike the name, the password is not trimmed.
		 */
		private static LicenseFeature getModuleFeature(Element element)
					throws InvalidLicenseException {
			String moduleName = element.elementText(NAME);
			String password = element.elementText(PASSWORD);
			// whitespace-only names are rejected, leading and trailing whitespace is tolerated
			if(StringUtils.isEmptyTrim(moduleName))
				throw new InvalidLicenseException();
			return new ModuleFeature(moduleName.trim(), password);
		}

		/**
		 * Matches the exact constant name after trimming, e.g. " Trial " gives Trial while "trial"
		 * is rejected.
		 */
		private static <T extends Enum<T>> T decodeEnumFromElement(Class<T> clazz, Element element) throws InvalidLicenseException {
			if(element==null) return null;
			try {
				String value = element.getTextTrim();
				return Enum.valueOf(clazz, value);
			} catch (Exception e) {
				throw new InvalidLicenseException();
			}
		}
	}
	
	/**
	 * class for writing a license xml document from a {@link License}
	 *
	 */
	private static class Write {

		/**
		 * now is taken once so every expired flag compares against the same instant. Elements are
		 * written in a fixed order, and the newline text nodes only lay out the output; the reader
		 * locates elements by name and ignores them.
		 */
		public static Document toXml(License lic, DateFormatter df, ProcessCounter count) {
			Date now = new Date();
			Document doc = DocumentFactory.getInstance().createDocument();
			Element root = doc.addElement(LICENSE);
			root.addAttribute(VERSION, "1");
			root.addAttribute(ID, lic.id.toString());
			addNewLine(root);
			// LicenseType
			addEnum(root, LICENSE_TYPE, lic.type);
			
			addDate(root, CREATED_ON, df, lic.createdOn);
			addDateAndExpired(root, VALID_UNTIL, df, lic.validUntil, now);
			addDateAndExpired(root, SUPPORT_UNTIL, df, lic.supportUntil, now);
			addDateAndExpired(root, UPDATE_UNTIL, df, lic.updateUntil, now);
			addVersion(root, SERVER_VERSION, lic.serverVersion);
			// Autoboxing turns the primitive limit into a Long, so the element is always written
			// and never null here.
			addProcessLimit(root, PROCESS_COUNT_LIMIT, lic.processCountLimit, count.inUse);
			// Containers are added even when their contents are empty, so an empty feature list
			// still produces the Features element the reader requires.
			addCounts(root.addElement(SERVER_COUNTS), lic.servercounts);
			addNewLine(root);
			addString(root, ADK_KEY, lic.adkKey);
			addNewLine(root);
			addProperties(root.addElement(PROPERTIES), lic.properties);
			addNewLine(root);
			addFeatures(root.addElement(FEATURES), lic.features, df);
			addNewLine(root);
			return doc;
		}
		
		/**
		 * Flags the limit when usage is strictly greater, e.g. limit 10 with 11 in use is marked
		 * exceeded, while 10 in use is not.
		 */
		private static void addProcessLimit(Element root, String name, long limit, long current) {
			Element e = addLong(root, name, limit);
			if(current>limit) {
				e.addAttribute("exceeded", "true");
			}
		}

		/**
		 * A null enum writes no element at all, and the reader then rejects the document because
		 * LicenseType must appear exactly once.
		 */
		private static void addEnum(Element base, String name, Enum<?> e) {
			if(e!=null) {
				addText(base, name, e.name());
			}
		}

		/**
		 * Returns null when text is null, so callers that add attributes must check the result.
		 * Each added element is followed by a newline in its parent.
		 */
		private static Element addText(Element base, String name, String text) {
			if(text!=null) {
				Element element = base.addElement(name);
				element.addText(text);
				addNewLine(base);
				return element;
			}
			return null;
		}
		
		private static Element addLong(Element base, String name, Long value) {
			if(value!=null) {
				Element element = base.addElement(name);
				element.addText(value.toString());
				addNewLine(base);
				return element;
			}
			return null;
		}
		
		private static Element addString(Element base, String name, String value) {
			if(value!=null) {
				Element element = base.addElement(name);
				element.addText(value.toString());
				addNewLine(base);
				return element;
			}
			return null;
		}

		/**
		 * Uses the chosen DateFormatter, so the text is a number only with LONG.
		 */
		private static void addDate(Element base, String name, DateFormatter df, Date date) {
			if(date!=null) {
				addText(base, name, df.format(date));
			}
		}
		
		/**
		 * The asMilliseconds attribute keeps a numeric form next to the formatted text. A date
		 * strictly before ref is flagged, e.g. one millisecond before now.
		 */
		private static void addDateAndExpired(Element base, String name, DateFormatter df, Date date, Date ref) {
			if(date!=null) {
				Element e = addText(base, name, df.format(date));
				assert e != null; // cannot be null because the formatted text is not null
				e.addAttribute("asMilliseconds", Long.toString(date.getTime()));
				// mark as expired so that an administrator cannot miss the fact that the date is expired
				if(date.getTime() < ref.getTime())
					e.addAttribute("expired", "true");
			}
		}

		/**
		 * The notMatching attribute carries the value of LicenseManagement.getServerVersion() for
		 * comparison.
		 */
		private static void addVersion(Element base, String name,
				Version version) {
			if(version!=null) {
				Element e = addText(base, name, version.toString());
				assert e != null; // cannot be null because the version text is not null
				// mark as not matching so that an administrator cannot miss the fact that the version is not matching
				if(!LicenseManagement.isMatchingVersion(version))
					e.addAttribute("notMatching", LicenseManagement.getServerVersion());
			}
		}

		/**
		 * EnumMap iterates in declaration order, so Production is written before Backup regardless
		 * of insertion order; each entry becomes an element named after its constant.
		 */
		private static void addCounts(Element base, EnumMap<ServerType, Long> counts) {
			if(!counts.isEmpty()) {
				addNewLine(base);
			}
			for(Map.Entry<ServerType, Long> count : counts.entrySet()) {
				addText(base, count.getKey().name(), count.getValue().toString());
			}
		}

		private static void addProperties(Element base,	Map<String, String> properties) {
			if(!properties.isEmpty())
				addNewLine(base);
			for(Map.Entry<String, String> prop : properties.entrySet()) {
				Element e = base.addElement(PROPERTY);
				e.addAttribute(KEY, prop.getKey());				
				e.addText(prop.getValue());
				addNewLine(base);
			}
		}

		/**
		 * Each Feature gets its type attribute and a newline before its children. The casts depend
		 * on getType matching the concrete class, so a feature reporting another type would throw
		 * ClassCastException.
		 */
		private static void addFeatures(Element base,
				List<LicenseFeature> features, DateFormatter df) {
			if(!features.isEmpty())
				addNewLine(base);
			for(LicenseFeature feature : features) {
				Element e = base.addElement(FEATURE);
				LicenseFeatureType type = feature.getType();
				e.addAttribute(TYPE, type.name());
				addNewLine(e);
				addNewLine(base);
				switch (type) {
				case ADAPTER:
					fillInAdapterFeature(e, (AdapterFeature)feature, df);
					break;
				case STARTER:
					fillInStarterFeature(e, (StarterFeature)feature, df);
					break;
				case DESIGNER:
					fillInDesignerFeature(e, (DesignerFeature)feature, df);
					break;
				case MODULE:
					fillInModuleFeature(e, (ModuleFeature)feature, df);
					break;
				default:
					// Unchecked because the writer declares no checked exceptions.
					throw new RuntimeException("Unsupported FeatureType detected: "+type);
				}
			}
		}

		private static void fillInAdapterFeature(Element base,
				AdapterFeature feature, DateFormatter df) {
			addText(base, CLASSNAME, feature.getClassname());
		}

		private static void fillInStarterFeature(Element base,
				StarterFeature feature, DateFormatter df) {
			addText(base, CLASSNAME, feature.getClassname());
		}

		private static void fillInDesignerFeature(Element base,
				DesignerFeature feature, DateFormatter df) {
			addText(base, CLASSNAME, feature.getClassname());
		}

		/**
		 * getPassword is never null, so a Password element is always written, the default password
		 * included.
		 */
		private static void fillInModuleFeature(Element base,
				ModuleFeature feature, DateFormatter df) {
			addText(base, NAME, feature.getModuleName());
			addText(base, PASSWORD, feature.getPassword());
		}

		/**
		 * Adds a newline as a text node so the written document has one element per line.
		 */
		private static void addNewLine(Element base) {
			base.addText("\n");
		}
	}
}
