/*
 * Turns XML documents into XOP (MTOM) packages described as XML MIME parts, and unpacks such
 * descriptions back into documents. MakeMultipart, MakeSimplepart and CleanupXml parse the input,
 * delegate to Xop and serialize the result through makeOutput. UnpackMultipart reads a Part or
 * Multipart description, picks the start part, base64-decodes it and replaces its xop:Include
 * references with the Content of the referenced parts. The Status holder stored by init is written
 * by the operations, so init must run before any of them. On rejected input they call setError and
 * return the input unchanged.
 */
package de.lanritro.integration.adapter.xop;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.mimemultipart.ByteString;
import de.lanritro.integration.adapter.mimemultipart.LeafPart;
import de.lanritro.integration.adapter.mimemultipart.MimePart;
import de.lanritro.integration.adapter.mimemultipart.MultiPart;
import de.lanritro.integration.adapter.mimemultipart.XmlIo;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.integration.util.xml.XomUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by Example Vendor. All rights reserved.")
@AdapterDescription(displayName = "XOP (MTOM)", category = "Web Services", description = "Handles XOP (MTOM)", 
configurationBeanClass = Adapter.Configuration.class, version = "1.0.0")
@ConverterIcon

public class Adapter implements de.lanritro.integration.adapter.core.Adapter {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(Adapter.class);
	
	/**
	 * The same instance is handed out by getConfigurationBean, so values set on that bean are the
	 * thresholds the operations read.
	 */
	private final Configuration config = new Configuration();
	/**
	 * Null until init runs; every operation that touches it depends on init having been called
	 * first.
	 */
	private Status status;
	
	@AdapterOperation(name = "MakeMultipart")
	public X4Document doMakeMultipart(X4Document input) throws ValidityException, ParsingException, IOException  {
		String mediaType = input.getMimeType();
		Document doc = XomUtils.readDocument(input);
		// The part threshold is passed before the total threshold; both default to 0 in
		// Configuration.
		MimePart rootPackage = Xop.makeXopPackage(doc, mediaType, config.requiredMinimumPartSavings, config.requiredMinimumTotalSavings);
		// Status 0 is set when the package is not a MultiPart, or is a MultiPart with exactly one
		// child, meaning no second part was produced; the package is serialized in either case.
		if(rootPackage instanceof MultiPart) {
			MultiPart multi = (MultiPart) rootPackage;
			if(multi.getChildren().size() == 1) {
				status.setStatus(0);
			}
		} else {
			status.setStatus(0);
		}
		return makeOutput(rootPackage);
	}
	
	@AdapterOperation(name = "MakeSimplepart")
	public X4Document doMakeSimplepart(X4Document input) throws ValidityException, ParsingException, IOException  {
		String mediaType = input.getMimeType();
		Document doc = XomUtils.readDocument(input);
		LeafPart result = Xop.makeCleanLeafpart(doc, mediaType);
		return makeOutput(result);
	}
	
	@AdapterOperation(name = "CleanupXml")
	public X4Document doCleanupXml(X4Document input) throws ValidityException, ParsingException, IOException  {
		String mediaType = input.getMimeType();
		Document doc = XomUtils.readDocument(input);
		Xop.cleanupXml(doc.getRootElement());
		// The output media type comes from Xop, given the cleaned root element and the input's
		// media type.
		return makeOutput(doc, Xop.getMimeTypeForNamespace(doc.getRootElement(), mediaType));
	}

	@AdapterOperation(name = "UnpackMultipart")
	public X4Document doUnpackMultipart(X4Document input) throws ValidityException, ParsingException, IOException  {
		// analyze xml: either this is a simple part, or a multipart.
		Document doc = XomUtils.readDocument(input);
		Element root = doc.getRootElement();
		String rootName = root.getLocalName();
		// A single Part is returned as its decoded raw bytes, labelled with the media type and
		// charset from its content-type header.
		if("Part".equals(rootName)) {
			Optional<Element> cthElement = findContentTypeHeader(root);
			String mediaType = extractMediaType(cthElement).orElse(null);
			// Takes the Value of the first Parameter whose Name is exactly "charset"
			// (case-sensitive). It is null when there is no header or no such parameter.
			String encoding = cthElement
				.map(toChildElements("Parameter"))
				.map(Adapter::stream)
				.orElse(Stream.empty())
				.map(toFirstChildElement("Name"))
				.filter(Objects::nonNull)
				.filter(e -> "charset".equals(e.getValue()))
				.map(Node::getParent)
				.filter(Element.class::isInstance)
				.map(Element.class::cast)
				.map(toFirstChildElement("Value"))
				.map(Element::getValue)
				.findFirst()
				.orElse(null);
			// A missing Content element yields ByteString.EMPTY, so the result is an empty
			// document rather than a failure.
			ByteString content = Optional.of(root)
				.map(toFirstChildElement("Content"))
				.map(Element::getValue)
				.map(ByteString::fromBase64)
				.orElse(ByteString.EMPTY);
			
			return X4DocumentFactory.createX4Document(content.toBytesArray(), encoding, mediaType);
		} else if("Multipart".equals(rootName)) {
			Optional<Element> cthElement = findContentTypeHeader(root);
			Optional<String> mediaType = extractMediaType(cthElement);
			// The media type is compared case-insensitively, so "Multipart/Related" is accepted as
			// well.
			boolean correctMediaType = mediaType
				.filter(s -> "multipart/related".equalsIgnoreCase(s))
				.isPresent();
			if(!correctMediaType) {
				LOGGER.error("the multipart does not have the mediatype 'multipart/related': " + mediaType.orElse("<none provided>"));
				status.setError();
				return input;
			}
			// Collectors.toMap throws IllegalStateException if two parameters share the same Name
			// text, so duplicate parameter names abort the operation.
			Map<String, String> parameters = cthElement
				.map(toChildElements("Parameter"))
				.map(Adapter::stream)
				.orElse(Stream.empty())
				.collect(Collectors.toMap(valueOfFirstChildElement("Name"), valueOfFirstChildElement("Value")));
			// Keys are matched case-insensitively; if both "type" and "Type" are present, HashMap
			// iteration order decides which one wins.
			Optional<String> type = parameters.keySet().stream()
					.filter(s -> "type".equalsIgnoreCase(s))
					.map(parameters::get)
					.findFirst();
			Optional<String> startId = parameters.keySet().stream()
					.filter(s -> "start".equalsIgnoreCase(s))
					.map(parameters::get)
					.findFirst();
			if(!type.isPresent()) {
				LOGGER.error("the content-type parameter 'type' is missing");
				status.setError();
				return input;
			}
			if(!type.filter(s -> "application/xop+xml".equalsIgnoreCase(s)).isPresent()) {
				LOGGER.error("the content-type parameter has the wrong content: " + type.get());
				status.setError();
				return input;
			}
			// Keys are the content-id header values exactly as written, brackets included. Parts
			// without such a header share the key "", and putIfAbsent keeps only the first of
			// them.
			Map<String, Element> indexByContentId = makeIndex(root.getChildElements("Part"), "Header[Name='content-id']/Value");
			Optional<Element> startPart;
			if(startId.isPresent()) {
				// The start parameter must equal the header value character for character: start
				// "<root@x>" finds a part whose content-id Value is "<root@x>".
				startPart = startId.map(indexByContentId::get);
				if(!startPart.isPresent()) {
					LOGGER.error("the part identified by the start parameter does not exist: " + startId.get());
					status.setError();
					return input;
				}
			} else {
				// Without a start parameter, the first Part or Multipart child in document order
				// is used, and it must be a Part.
				Nodes parts = root.query("Part | Multipart");
				startPart = stream(parts)
					.filter(Element.class::isInstance)
					.map(Element.class::cast)
					.findFirst();
				if(!startPart.map(Element::getLocalName).filter(s -> "Part".equals(s)).isPresent()) {
					LOGGER.error("no valid start part found.");
					status.setError();
					return input;
				}
			}
			
			
			Document startDocument;
			startDocument = readAsDocumentFromBase64(startPart
					.map(toFirstChildElement("Content"))
					.map(Element::getValue)
					.orElse(""));

			// Maps the bracket-free content id to that part's still base64-encoded Content text.
			Map<String, String> lookup = new HashMap<>();
			
			for(Map.Entry<String, Element> entry: indexByContentId.entrySet()) {
				String key = entry.getKey();
				// parts without a usable content-id cannot be referenced
				if(key.length() < 2) {
					continue;
				}
				// Drops the first and last characters, for example "<a@b>" becomes "a@b".
				key = key.substring(1, key.length()-1);
				String value = Optional.of(entry.getValue())
					.map(valueOfFirstChildElement("Content"))
					.orElse("");
				lookup.put(key, value);
			}
			
			// lookup::get returns null for ids that are not in the map. The returned set holds the
			// includes that could not be resolved.
			Set<Element> unresolved = Xop.replaceXopIncludes(startDocument.getRootElement(), lookup::get);
			if(!unresolved.isEmpty()) {
				// Unresolved includes only set status 0; the partly resolved document is still
				// returned.
				status.setStatus(0);
			}
					
			// The media type is taken from the start part's own content-type header, falling back
			// to text/xml.
			return makeOutput(startDocument, extractMediaType(findContentTypeHeader(startPart.get())).orElse("text/xml"));

			
			
		} else {
			LOGGER.error("the provided XML does not have an expected root element ('Part' or 'Multipart'). " + rootName);
			status.setError();
			return input;
		}
	}

	/**
	 * Keys each part by the value of the first node the XPath selects, or by "" when it selects
	 * nothing. The first part per key wins.
	 */
	private Map<String, Element> makeIndex(Elements parts, String xpath) {
		Map<String, Element> result = new HashMap<>();
		stream(parts).forEach(p -> {
			String id = stream(p.query(xpath))
				.findFirst()
				.map(Node::getValue)
				.orElse("");
			result.putIfAbsent(id, p);
		});
		return result;
	}
	
	/**
	 * Empty when there is no header or the header has no Type child.
	 */
	private Optional<String> extractMediaType(Optional<Element> cthElement) {
		return cthElement
			.map(toFirstChildElement("Type"))
			.map(Element::getValue);
	}
	
	/**
	 * Returns the first Header child whose Name is exactly "content-type"; this match is
	 * case-sensitive, unlike the media type checks.
	 */
	private Optional<Element> findContentTypeHeader(Element base) {
		Elements headers = base.getChildElements("Header");
		return stream(headers)
			.filter(Adapter::isContentTypeHeader)
			.findFirst();
	}
	
	private static Stream<Element> stream(Elements elements){
		return ElementSpliterator.stream(elements);
	}
	
	private static Stream<Node> stream(Nodes nodes){
		return NodeSpliterator.stream(nodes);
	}
	
	private static Function<Element, Element> toFirstChildElement(String name){
		return e -> e.getFirstChildElement(name);
	}
	
	private static Function<Element, Elements> toChildElements(String name){
		return e -> e.getChildElements(name);
	}
	
	/**
	 * Returns null instead of throwing when the named child is missing.
	 */
	private static Function<Element, String> valueOfFirstChildElement(String name){
		return e -> {
			Element child = e.getFirstChildElement(name);
			if(child != null) {
			return e.getFirstChildElement(name).getValue();
				
			}
			return null;
		};
	}
	
	private static boolean isContentTypeHeader(Element element) {
		return Optional.of(element)
			.map(toFirstChildElement("Name"))
			.map(Element::getValue)
			.filter(s -> "content-type".equals(s))
			.isPresent();
	}
	
	/**
	 * Decodes the base64 text and parses the bytes as XML. An IOException is rethrown as
	 * AssertionError on the premise, given in its message, that the in-memory stream never throws
	 * one.
	 */
	private Document readAsDocumentFromBase64(String base64) throws ParsingException, ValidityException {
		try {
			ByteString bytes = ByteString.fromBase64(base64);
			return XomUtils.readDocument(bytes.toInputStream());
		} catch (IOException e) {
			throw new AssertionError("ByteArrayInputStreams do not throw IOExceptions.", e);
		}
	}
	
	/**
	 * Wraps the XML form of the MIME tree in a new document and always labels it text/xml.
	 */
	private X4Document makeOutput(MimePart part) {
		Element mimeElement =  XmlIo.makeXmlFor(part);
		Document outputDoc = new Document(mimeElement);
		return makeOutput(outputDoc, "text/xml");
	}

	private X4Document makeOutput(Document doc, String mediaType) {
		X4Document result = XomUtils.writeAsX4Document(doc);
		result.setMimeType(mediaType);
		return result;
	}
	
	@Override
	public void init(Status statusHolder, long actionId) throws AdapterException {
		// actionId is not kept; only the status holder is stored.
		status = statusHolder;
	}
	
	
	
	@Override
	public void cleanup() throws AdapterException {
		
	}
	
	@Override
	public Object getConfigurationBean() {
		return config;
	}
	
	
	
	/**
	 * Bean that holds the two integer savings thresholds. The field initializers match the
	 * annotated default of 0.
	 */
	public static class Configuration{
		
		@AdapterParameterIdOverride(value = "RequiredMinimumTotalSavings")
		@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "requiredMinimumTotalSavings", description = "Minimum savings required over all parts before an XOP package is created.", optional = false, defaultValue = "0")
		private int requiredMinimumTotalSavings = 0;
		
		@AdapterParameterIdOverride(value = "RequiredMinimumPartSavings")
		@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "requiredMinimumPartSavings", description = "Minimum savings required before a part is considered for extraction.", optional = false, defaultValue = "0")
		private int requiredMinimumPartSavings = 0;
		
		public void setRequiredMinimumTotalSavings(int value) {
			this.requiredMinimumTotalSavings = value;
		}
		public void setRequiredMinimumPartSavings(int value) {
			this.requiredMinimumPartSavings = value;
		}
		public int getRequiredMinimumTotalSavings(){
			return this.requiredMinimumTotalSavings;
		}
		public int getRequiredMinimumPartSavings(){
			return this.requiredMinimumPartSavings;
		}
	}
	
}
