/*
 * Packs an XML document into a multipart/related XOP package and unpacks it again, working on the
 * XOM tree. makeXopPackage finds candidate elements, cleans every one, turns the worthwhile ones
 * into attachment parts and then serializes the changed document as the root part. resolve goes
 * the other way: it reads the start part chosen by getStartPart and gives replaceXopIncludes a
 * lookup from content id to part body. makeXopPackage, makeCleanLeafpart and cleanupXml change the
 * given document in place, so a caller needing the original must copy it first.
 */
package de.lanritro.integration.adapter.xop;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.mimemultipart.ByteString;
import de.lanritro.integration.adapter.mimemultipart.ContentIdHeader;
import de.lanritro.integration.adapter.mimemultipart.ContentTypeHeader;
import de.lanritro.integration.adapter.mimemultipart.Header;
import de.lanritro.integration.adapter.mimemultipart.LeafPart;
import de.lanritro.integration.adapter.mimemultipart.MimePart;
import de.lanritro.integration.adapter.mimemultipart.MultiPart;
import de.lanritro.integration.util.xml.XomUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.Text;
import nu.xom.XPathContext;

/**
 * XML-binary Optimized Packaging (W3C XOP 1.0, as used by MTOM): moves base64 content of an XML
 * document into MIME parts referenced by xop:Include elements, and back.
 * <p>
 * An element is a candidate for extraction when it has a processing instruction child
 * &lt;?xop-candidate media/type?&gt; (see {@link Candidate}).
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class Xop {

	public static final String XOP_NAMESPACE = "http://www.w3.org/2004/08/xop/include";
	private static final String SOAP11_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope";
	private static final String XOP_MEDIA_TYPE = "application/xop+xml";
	/**
	 * Binds the prefix xop for XPath only; includes are matched by namespace URI, so the prefix
	 * the document itself uses does not matter.
	 */
	private static final XPathContext XOP_CONTEXT = new XPathContext("xop", XOP_NAMESPACE);

	private Xop() {
	}

	/**
	 * Builds a multipart/related XOP package: the root part holds the document, each candidate
	 * that saves at least requiredMinimumPartSavings bytes becomes an attachment part, provided
	 * these together save at least requiredMinimumTotalSavings bytes. Otherwise the package holds
	 * only the root part. The document is changed in place.
	 */
	public static MimePart makeXopPackage(Document doc, String mediaType, int requiredMinimumPartSavings,
			int requiredMinimumTotalSavings) {
		Element root = doc.getRootElement();
		String rootMediaType = getMimeTypeForNamespace(root, mediaType);

		List<Candidate> selected = new ArrayList<>();
		long totalSavings = 0;
		for (Candidate candidate : findCandidates(root)) {
			// Every candidate is cleaned, including those that will not be extracted, so no
			// xop-candidate marker stays in the output.
			candidate.normalizeContent();
			int savings = candidate.calculateSavings();
			if (savings >= requiredMinimumPartSavings) {
				selected.add(candidate);
				// A long, so the sum of many int savings cannot overflow.
				totalSavings += savings;
			}
		}

		List<MimePart> parts = new ArrayList<>();
		String rootId = makeContentId();
		// placeholder for the root part, which needs the document after the transformations
		parts.add(null);
		// All or nothing: with a part minimum of 100 and a total minimum of 1000, savings of 600,
		// 50 and 500 select two candidates worth 1100, so both are extracted, but with only the
		// 600 selected no candidate is transformed and the package holds just the root part.
		if (totalSavings >= requiredMinimumTotalSavings) {
			for (Candidate candidate : selected) {
				parts.add(candidate.transform(makeContentId()));
			}
		}

		List<Header> rootHeaders = new ArrayList<>(3);
		rootHeaders.add(ContentTypeHeader.of(XOP_MEDIA_TYPE, Arrays.asList(
				param("charset", "UTF-8"),
				param("type", rootMediaType))));
		rootHeaders.add(Header.from("content-transfer-encoding", "binary"));
		// The same bracketed id is used as the start parameter of the package, so readers find the
		// root part by it.
		rootHeaders.add(Header.from("content-id", "<" + rootId + ">"));
		// Serialized only now, after the transforms, so the root part holds the document as the
		// transforms left it.
		parts.set(0, new LeafPart(rootHeaders, serialize(doc)));

		List<Header> packageHeaders = new ArrayList<>(1);
		// The boundary takes a random UUID without dashes, so it differs for every package.
		packageHeaders.add(ContentTypeHeader.of("multipart/related", Arrays.asList(
				param("type", XOP_MEDIA_TYPE),
				param("start", "<" + rootId + ">"),
				param("start-info", rootMediaType),
				param("boundary", "MIMEBoundary_" + UUID.randomUUID().toString().replace("-", "")))));
		return new MultiPart(packageHeaders, parts);
	}

	/**
	 * The document without XOP markers as a single part, labelled with the media type for its
	 * root namespace and charset UTF-8.
	 */
	public static LeafPart makeCleanLeafpart(Document doc, String mediaType) {
		cleanupXml(doc.getRootElement());
		List<Header> headers = new ArrayList<>(1);
		headers.add(ContentTypeHeader.of(getMimeTypeForNamespace(doc.getRootElement(), mediaType),
				Arrays.asList(param("charset", "UTF-8"))));
		return new LeafPart(headers, serialize(doc));
	}

	/**
	 * Removes the xop-candidate processing instructions and reduces each candidate's content to
	 * its base64 characters.
	 */
	public static void cleanupXml(Element root) {
		for (Candidate candidate : findCandidates(root)) {
			candidate.normalizeContent();
		}
	}

	/**
	 * application/soap+xml for a SOAP 1.2 envelope, text/xml for a SOAP 1.1 envelope, else the
	 * given media type without parameters, or text/xml when none is given.
	 */
	public static String getMimeTypeForNamespace(Element root, String mediaType) {
		String namespace = root.getNamespaceURI();
		if (SOAP12_NAMESPACE.equals(namespace)) {
			return "application/soap+xml";
		}
		if (SOAP11_NAMESPACE.equals(namespace)) {
			return "text/xml";
		}
		if (mediaType == null || mediaType.trim().isEmpty()) {
			return "text/xml";
		}
		// The value is parsed as a content-type header to drop its parameters, so
		// "application/xml; charset=ISO-8859-1" gives "application/xml".
		return ((ContentTypeHeader) Header.from("content-type", mediaType)).getMediaType();
	}

	/**
	 * Replaces each xop:Include below root (root included) whose href "cid:..." the lookup
	 * resolves by the text the lookup returns, i.e. the base64 content. The lookup gets the
	 * content id without "cid:" and %-decoded (RFC 2392), e.g. "a@b" for "cid:a%40b", and returns
	 * null for unknown ids.
	 *
	 * @return the xop:Include elements that could not be resolved; they stay in place.
	 */
	public static Set<Element> replaceXopIncludes(Element root, Function<String, String> lookup) {
		Set<Element> unresolved = new LinkedHashSet<>();
		// The query returns a fixed list of nodes, so replacing elements inside the loop does not
		// disturb the iteration.
		Nodes includes = root.query("descendant-or-self::xop:Include", XOP_CONTEXT);
		for (int i = 0; i < includes.size(); i++) {
			Element include = (Element) includes.get(i);
			String href = include.getAttributeValue("href");
			String content = null;
			// The scheme check ignores case, so "CID:" works too, and an include without href or
			// with another scheme is reported as unresolved without calling the lookup.
			if (href != null && href.regionMatches(true, 0, "cid:", 0, 4)) {
				// '+' is escaped before decoding because URLDecoder would turn it into a space,
				// while content ids keep it literally: "cid:a+b%40c" gives "a+b@c". A broken %
				// sequence makes URLDecoder throw IllegalArgumentException.
				content = lookup.apply(URLDecoder.decode(href.substring(4).replace("+", "%2B"), StandardCharsets.UTF_8));
			}
			if (content == null) {
				unresolved.add(include);
			} else {
				// The element is swapped for a single text node, so the base64 text sits exactly
				// where the include was.
				include.getParent().replaceChild(include, new Text(content));
			}
		}
		return unresolved;
	}

	/**
	 * Reads the start part of the package as XML and puts the content of the referenced parts, as
	 * base64, in place of its xop:Include elements. A single part is read as it is.
	 *
	 * @throws UnresolvedReferencesException with the hrefs of the includes that name no part
	 */
	public static Document resolve(MimePart part) throws UnresolvedReferencesException {
		LeafPart startPart = getStartPart(part);
		if (startPart == null) {
			throw new IllegalArgumentException("the XOP package has no start part");
		}
		Document doc;
		// try-with-resources closes the body stream even when parsing fails.
		try (InputStream is = startPart.getBody().toInputStream()) {
			doc = XomUtils.readDocument(is);
		} catch (ParsingException e) {
			throw new IllegalArgumentException("the start part of the XOP package is not well-formed XML", e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		Map<String, LeafPart> partsById = new HashMap<>();
		// For a single part the map stays empty, so every include in it ends up unresolved.
		if (part instanceof MultiPart) {
			for (MimePart child : ((MultiPart) part).getChildren()) {
				Optional<String> id = child.getHeader(ContentIdHeader.class).map(ContentIdHeader::getId);
				// Parts without a content id and nested multiparts cannot be referenced, and for a
				// duplicate id putIfAbsent keeps the first part in order.
				if (id.isPresent() && child instanceof LeafPart) {
					partsById.putIfAbsent(id.get(), (LeafPart) child);
				}
			}
		}

		// The lookup returns null for an unknown id, which replaceXopIncludes records as
		// unresolved.
		Set<Element> unresolved = replaceXopIncludes(doc.getRootElement(),
				id -> Optional.ofNullable(partsById.get(id)).map(p -> p.getBody().toBase64()).orElse(null));
		if (!unresolved.isEmpty()) {
			// An include without href is reported as the text "null".
			throw new UnresolvedReferencesException(unresolved.stream()
					.map(e -> String.valueOf(e.getAttributeValue("href")))
					.collect(Collectors.toSet()));
		}
		return doc;
	}

	/**
	 * The root part: a single part itself; for a multipart the part whose content id the "start"
	 * parameter of the content type names, or the first part without that parameter. Null when
	 * there is no such part or it is itself a multipart.
	 */
	public static LeafPart getStartPart(MimePart part) {
		if (part instanceof LeafPart) {
			return (LeafPart) part;
		}
		List<MimePart> children = ((MultiPart) part).getChildren();
		Optional<String> start = part.getHeader(ContentTypeHeader.class)
				.flatMap(ct -> ct.getParameters().stream().filter(p -> "start".equals(p.getKey())).findFirst())
				.map(Map.Entry::getValue)
				.map(String::trim);
		MimePart found;
		if (start.isPresent()) {
			// Surrounding angle brackets are stripped, so start="<r1@x>" is compared with
			// ContentIdHeader.getId as "r1@x".
			String id = start.get().startsWith("<") && start.get().endsWith(">")
					? start.get().substring(1, start.get().length() - 1)
					: start.get();
			found = children.stream()
					.filter(c -> c.getHeader(ContentIdHeader.class).map(ContentIdHeader::getId).filter(id::equals).isPresent())
					.findFirst()
					.orElse(null);
		} else {
			found = children.isEmpty() ? null : children.get(0);
		}
		// A multipart that is found, or no match at all, gives null, which resolve turns into
		// IllegalArgumentException.
		return found instanceof LeafPart ? (LeafPart) found : null;
	}

	private static List<Candidate> findCandidates(Element root) {
		// Matches elements, root included, that have a processing-instruction child with target
		// xop-candidate, in document order.
		Nodes elements = root.query("descendant-or-self::*[processing-instruction('xop-candidate')]");
		List<Candidate> candidates = new ArrayList<>(elements.size());
		for (int i = 0; i < elements.size(); i++) {
			candidates.add(new Candidate((Element) elements.get(i)));
		}
		return candidates;
	}

	private static String makeContentId() {
		// A random UUID with a fixed local domain gives a different content id on every call.
		return UUID.randomUUID() + "@x4.local";
	}

	private static Map.Entry<String, String> param(String name, String value) {
		return new AbstractMap.SimpleImmutableEntry<>(name, value);
	}

	private static ByteString serialize(Document doc) {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			XomUtils.writeDocument(doc, out);
			return ByteString.of(out.toByteArray());
		} catch (IOException e) {
			throw new AssertionError("ByteArrayOutputStream does not throw IOExceptions", e);
		}
	}
}
