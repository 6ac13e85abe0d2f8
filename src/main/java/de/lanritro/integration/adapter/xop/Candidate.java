/*
 * Wraps one element whose text holds base64 data that may be moved into a separate binary MIME
 * part. The constructor reads the part's media type from an xop-candidate processing instruction.
 * normalizeContent reduces the element to base64 characters only, and should run before
 * calculateSavings and transform, because both read the element's text. transform then swaps the
 * text for an xop:Include pointing at the returned attachment.
 */
package de.lanritro.integration.adapter.xop;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.mimemultipart.ByteString;
import de.lanritro.integration.adapter.mimemultipart.Header;
import de.lanritro.integration.adapter.mimemultipart.LeafPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.ProcessingInstruction;
import nu.xom.Text;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class Candidate {
	
	// =66 #extra overhead for <xop:Include ... />
	// +45 #part headers, minus content-type
	// +98 #multipart header
	// +10 #base64 overhead
	// +42 #extra delimiters
	private final static int OVERHEAD_PER_PART = 66+45+98+10+42;
	
	private final Element element;
	private final String mediaType;
	
	public Candidate(Element element) {
		this.element = Objects.requireNonNull(element);
		List<Node> children = new ArrayList<>(element.getChildCount());
		for(int i=0; i<element.getChildCount(); i++) {
			children.add(element.getChild(i));
		}
		// Uses the first child processing instruction with target xop-candidate, trimmed. A
		// missing or blank value gives application/octet-stream.
		this.mediaType = children.stream()
			.filter(ProcessingInstruction.class::isInstance)
			.map(ProcessingInstruction.class::cast)
			.filter(pi -> "xop-candidate".equals(pi.getTarget()))
			.findFirst()
			.map(ProcessingInstruction::getValue)
			.map(String::trim)
			.filter(not(String::isEmpty))
			.orElse("application/octet-stream");
	}
	
	public void normalizeContent() {
		StringBuilder content = new StringBuilder();
		// All children are removed, including child elements, comments and the processing
		// instruction. Only the text of direct Text children is kept.
		Nodes children = element.removeChildren();
		for(int i=0; i<children.size(); i++) {
			Node child = children.get(i);
			if(child instanceof Text) {
				content.append(child.getValue());
			}
		}
		if(content.length() > 0) {
			// Deleting from the end keeps the indexes of characters not yet visited valid; for
			// example "QUJD\nRA==" becomes "QUJDRA==".
			for(int i=content.length()-1; i>=0; i--) {
				char current = content.charAt(i);
				if(!isBase64Char(current)) {
					content.deleteCharAt(i);
				}
			}
			// If there was no text, the element is left with no children.
			element.appendChild(content.toString());
		}
	}
	
	private  boolean isBase64Char(char c) {
		// rfc 4648 section 4
		if('a' <= c && c <= 'z') return true;
		if('A' <= c && c <= 'Z') return true;
		if('0' <= c && c <= '9') return true;
		if(c == '+' || c == '/' || c == '=') return true;
		return false;
	}

	/**
	 * Estimates the bytes saved as base64 overhead minus per-part cost. An empty value returns
	 * Integer.MIN_VALUE, the smallest possible result.
	 */
	public int calculateSavings() {
		String base64String = element.getValue();
		int base64Length = base64String.length();
		if(base64Length == 0) return Integer.MIN_VALUE;
		// Example: "QUJDRA==" has length 8, so (8+3)/4 is 2, plus 1 for each of the two '=' gives
		// 4, the 8 characters minus the 4 decoded bytes. With the default media type, the savings
		// are 4-261-24 = -281.
		int overhead = (base64Length+3)/4; // rounded up
		// correct original length for fill characters used at padding
		if(base64String.charAt(base64Length-1) == '=') overhead++;
		if(base64Length > 1 && base64String.charAt(base64Length-2) == '=') overhead++;
		return overhead - OVERHEAD_PER_PART - mediaType.length();
	}

	/**
	 * The content id goes into the header inside angle brackets and into the href without them,
	 * after "cid:". The element keeps its name and afterwards holds only the include.
	 */
	public LeafPart transform(String contentId) {
		Objects.requireNonNull(contentId, "Content-id must not be null");
		List<Header> headers = makeAttachmentHeaders(contentId);
		ByteString content = ByteString.fromBase64(element.getValue());
		
		LeafPart attachment = new LeafPart(headers, content);
		
		Element xopInclude = new Element("Include", "http://www.w3.org/2004/08/xop/include");
		xopInclude.setNamespacePrefix("xop");
		xopInclude.addAttribute(new Attribute("href", "cid:" + contentId));
		element.removeChildren();
		element.appendChild(xopInclude);
		
		return attachment;
	}

	private List<Header> makeAttachmentHeaders(String contentId) {
		List<Header> headers = new ArrayList<>(3);
		headers.add(Header.from("content-type", mediaType));
		// "binary" because the attachment holds decoded bytes, not base64 text.
		headers.add(Header.from("content-transfer-encoding", "binary"));
		headers.add(Header.from("content-id", "<"+contentId+">"));
		return headers;
	}
	
	/**
	 * Negates the given predicate.
	 * 
	 * @param base the predicate which will be negated.
	 * @return a predicate which will return the negated result of the base predicate.
	 */
	private static <T> Predicate<T> not(Predicate<T> base){
		return base.negate();
	}
	
}
