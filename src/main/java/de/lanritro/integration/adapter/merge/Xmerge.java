/*
 * Joins the documents supplied to the module into one result, reported through the inherited
 * result and status fields (1 success, -1 failure). Inputs are taken in the sorted order of their
 * keys. If every input parses as XML, they are copied under a new root element. Otherwise their
 * bytes are concatenated, with the encoding and MIME type chosen from what the inputs share. With
 * no inputs map, the single input passes through unchanged.
 */
package de.lanritro.integration.adapter.merge;

import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.MimeTypeUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentException;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges two or more input documents into one document, as XML if possible, otherwise as a byte stream
 */
@RequiresLicense(violationReaction = Reaction.Execute)
public class Xmerge extends X4ModuleImpl {

	private static final long serialVersionUID = 3273103553954711208L;
	private static final Logger LOGGER = LoggerFactory.getLogger(Xmerge.class);

	private static final String GENERAL_INPUT_NOT_X4DOC = "general_input_not_x4doc";

	private static final String ROOT_ELEMENT_NAME_PARAM = "rootElementName";

	private static final String DEFAULT_MERGE_NODE_NAME = "Merge";
	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	private String rootElementName = "";

	@Override
	public boolean setParameters(Map params) {
		super.setParameters(params);

		return true;
	}

	@Override
	public void executeAction() throws iXconException {
		addDynParams();

		// Without an inputs map there is nothing to merge: a lone input becomes the result as is,
		// and having neither is a failure.
		if (inputs == null) {
			if (input != null) {
				result = input;
				status = 1;
			} else {
				LOGGER.error(BUNDLE.getString("general_no_input"));
				result = null;
				status = -1;
			}
		} else {
			try {
				// Runs before any merging, so a root name that breaks the naming rule throws here.
				// The generic catch below then sets status -1, with the exception text as the
				// result.
				parseParameters();

				LinkedList<X4Document> sortedInputs = new LinkedList<>();

				// Natural key order fixes the output order. For string keys that order is
				// lexicographic, so "in10" comes before "in2".
				inputs.keySet().stream()
					.sorted()
					.map(inputs::get)
					.map(value -> X4DocumentFactory.createX4Document(value, (String) null, (String) null))
					.forEach(sortedInputs::add);

				// allMatch is true for an empty list, so an empty inputs map yields a document
				// holding only the root element.
				if (sortedInputs.stream().allMatch(this::isXmlDocument)) {
					mergeDocuments(sortedInputs);
				} else {
					mergeInputStreams(sortedInputs);
				}
			} catch (X4DocumentException e) {
				result = X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
				status = -1;
				LOGGER.error(BUNDLE.getString(GENERAL_INPUT_NOT_X4DOC), e);
			} catch (Exception e) {
				result = X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
				status = -1;
				LogHelper.generalError(e);
			}
		}
	}

	/**
	 * Parses the document only to test it. A DocumentException sends all inputs to the byte merge
	 * instead.
	 */
	private boolean isXmlDocument(X4Document document) {
		try {
			document.getAsDocument();
			return true;
		} catch (DocumentException ex) {
			return false;
		}
	}

	private void parseParameters() {
		setRootElementName();
	}

	private void mergeDocuments(List<X4Document> inputs) {
		Document resDoc = null;

		try {
			// Uses the configured root name, but addElement still unwraps only inputs whose root
			// is named Merge.
			resDoc = DOM4jUtils.createDocumentWithRootElement(rootElementName);
			resDoc.setXMLEncoding(determineXmlDocumentEncoding(inputs));

			Element root = resDoc.getRootElement();

			for (X4Document doc : inputs) {
				addElement(root, doc.getAsDocument());
			}

			result = X4DocumentFactory.createX4Document(resDoc);
			status = 1;
		} catch (DocumentException e) {
			LOGGER.error(MessageFormat.format(BUNDLE.getString("xmerge_document_exception"), e.getMessage()), e);
			status = -1;
			result = null;
		} catch (X4DocumentException e) {
			result = null;
			status = -1;
			LOGGER.error(BUNDLE.getString(GENERAL_INPUT_NOT_X4DOC), e);
		} catch (Exception e) {
			LOGGER.error("Unable to create root element: " + e.getMessage(), e);
			status = -1;
		}
	}

	/**
	 * Determine the encoding. We check if all X4documents use the same encoding. If they do so we use this encoding, defaulting to UTF-8 otherwise
	 *
	 * @param inputs The inputs to test
	 * @return the encoding to use for the merged document
	 */
	private String determineXmlDocumentEncoding(List<X4Document> inputs) {
		// Encodings are made distinct and then compared case-insensitively. ISO-8859-1 with UTF-16
		// gives UTF-8. An empty list also gives UTF-8, and a document without an encoding counts as UTF-8.
		return inputs.stream()
				.map(X4Document::getEncoding)
				.map(encoding -> encoding == null ? StandardCharsets.UTF_8.name() : encoding)
				.distinct()
				.reduce((encoding, next) -> !encoding.equalsIgnoreCase(next) ? StandardCharsets.UTF_8.name() : encoding)
				.orElse(StandardCharsets.UTF_8.name());
	}

	private void mergeInputStreams(List<X4Document> inputs) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		String encoding = null;
		String mimeType = null;
		boolean areAllSameEncoding = true;
		boolean areAllSameMimeType = true;
		boolean areAllText = true;
		boolean areAllBinary = true;

		// The first non-null encoding and MIME type become the reference, and any later value that
		// differs from it, null included, clears the matching flag. Each input also clears
		// areAllText or areAllBinary according to what MimeTypeUtils.isBinary reports for its
		// type.
		for (X4Document doc : inputs) {
			// Prüfe Encoding
			if (encoding == null) {
				encoding = doc.getEncoding();
			} else if (!encoding.equals(doc.getEncoding())) {
				areAllSameEncoding = false;
			}

			// Prüfe MimeType
			if (mimeType == null) {
				mimeType = doc.getMimeType();
			} else if (!mimeType.equals(doc.getMimeType())) {
				areAllSameMimeType = false;
			}

			// Prüfe ob text oder binary
			if (MimeTypeUtils.isBinary(doc.getMimeType()))
				areAllText = false;
			else
				areAllBinary = false;
		}

		try {
			// All binary: raw bytes are joined. The encoding is kept only if all inputs agree, and
			// differing types fall back to octet-stream.
			if (areAllBinary) {
				// Konkateniere
				addAllToStream(out, inputs, null);
				// Wähle das Encoding simpel aus:
				if (!areAllSameEncoding)
					encoding = null;

				if (!areAllSameMimeType)
					mimeType = "application/octet-stream";
			} else if (areAllText) {
				// All text: with differing encodings, each input is converted to UTF-8 before
				// joining. Two inputs in ISO-8859-1 and UTF-8 therefore give one UTF-8 stream.
				if (areAllSameEncoding) {
					// Konkateniere
					addAllToStream(out, inputs, null);
				} else {
					// Alles auf UTF-8 umkodieren und konkateniere
					encoding = "UTF-8";
					addAllToStream(out, inputs, encoding);
				}

				if (!areAllSameMimeType)
					mimeType = "text/plain";
			} else {
				// Binary and text mixed: the bytes are joined only when the encodings agree.
				// Otherwise the merge is refused with a null result and status -1.
				if (!areAllSameEncoding) {
					// Mayday, no merge!
					LOGGER.error(errorMessage(inputs));
					result = null;
					status = -1;
					return;
				}
				// Mischung aus beidem? OK, dann halt als binary!
				addAllToStream(out, inputs, null);
				mimeType = "application/octet-stream";
			}

			result = X4DocumentFactory.createX4Document(out.toByteArray(), encoding, mimeType);
			status = 1;
		} catch (IOException e) {
			LOGGER.error(MessageFormat.format(BUNDLE.getString("xmerge_io_error"), e.getMessage()), e);
			status = -1;
			result = null;
		} catch (X4DocumentException e) {
			result = null;
			status = -1;
			LOGGER.error(BUNDLE.getString(GENERAL_INPUT_NOT_X4DOC), e);
		}
	}

	/**
	 * Writes in list order. A null encoding copies each document's stored bytes, while a charset
	 * name has each document deliver its content in that charset.
	 */
	private void addAllToStream(OutputStream out, List<X4Document> docs, String encoding) throws IOException {
		for (X4Document doc : docs) {
			if (encoding == null) {
				out.write(doc.getAsByteArray());
			} else {
				// Konvertiere das Encoding
				out.write(doc.getAsByteArray(encoding));
			}
 		}
	}

	/**
	 * Lists each input's type and encoding in order, for example "Incompatible input
	 * documents:[(mimeType: a, encoding: x)(mimeType: b, encoding: y)]".
	 */
	private String errorMessage(List<X4Document> docs) {
		String message = "Incompatible input documents:[";

		for (X4Document doc : docs) {
			message  = message.concat("(mimeType: " + doc.getMimeType() + ", encoding: " + doc.getEncoding() + ")");
		}
		message  = message.concat("]");
		return message;
	}

	/**
	 * Copies instead of detaching, so the input documents stay intact. An input root whose local
	 * name is Merge is unwrapped, so only its child elements are added; unlike Mode.addXml, the
	 * namespace is not checked.
	 */
	private void addElement(Element newRoot, Document oldDoc) {
		Element oldRoot = oldDoc.getRootElement();

		if (oldRoot.getName().compareTo(DEFAULT_MERGE_NODE_NAME) != 0) {
			Element newChild = oldRoot.createCopy();
			newRoot.add(newChild);
		} else {
			for (Element child : DOM4jUtils.elements(oldRoot)) {
				newRoot.add(child.createCopy());
			}
		}
	}

	/**
	 * A blank or missing parameter falls back to Merge. Any other value must pass the naming check
	 * before it replaces the field.
	 */
	public void setRootElementName() {
		String rootElementNameParam = (String) params.get(ROOT_ELEMENT_NAME_PARAM);

		if (StringUtils.isNotBlank(rootElementNameParam)) {
			validateRootElementName(rootElementNameParam);
			rootElementName = rootElementNameParam;
		} else {
			rootElementName = DEFAULT_MERGE_NODE_NAME;
		}
	}

	private void validateRootElementName(String rootElementName) {
		if (!matchElementName(rootElementName)) {
			throw new IllegalArgumentException("Parameter \"RootElementName\" with value (" + rootElementName + ") doesn't follow the naming rules.");
		}
	}

	private boolean matchElementName(String rootElementName) {
		// The first character must be a letter, underscore or colon, and the rest may also include
		// digits and dots. "ns:Order_1" passes, while "1Order" and "Order-List" fail, the latter
		// because hyphens are not allowed.
		return rootElementName.matches("[a-zA-Z_:]([a-zA-Z0-9_:.])*");
	}
}
