/*
 * Defines three ways to combine two documents, each paired with a neutral starting value that
 * leaves the other side unchanged when merged with it. BINARY joins raw bytes, TEXT joins decoded
 * strings and re-encodes them as UTF-8 plain text, and XML gathers both roots under a new Merge
 * element. A null argument to any merge counts as empty. merge and createNeutralElement only
 * dispatch to the functions bound to the constant.
 */
package de.lanritro.integration.adapter.merge;

import de.lanritro.integration.util.EmptyArrays;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Mode {
	/**
	 * Each constant binds its merge function and neutral-element supplier here; the constructor
	 * requires both.
	 */
	BINARY(Mode::binaryMerge, Mode::binaryNeutralElement), TEXT(Mode::textMerge, Mode::textNeutralElement), XML(
			Mode::xmlMerge, Mode::xmlNeutralElement);

	/**
	 * Root name of XML results and of the XML neutral element. addXml unwraps inputs with this
	 * root, which keeps repeated merges one level deep.
	 */
	private static final String MERGE = "Merge";

	private static final Logger LOGGER = LoggerFactory.getLogger(Mode.class);

	private BinaryOperator<X4Document> merger;
	private Supplier<X4Document> neutralElement;

	/**
	 * Some magic to ensure, each Mode has a merge operation and a neutral element
	 * to start with
	 * 
	 * @param merger
	 * @param neutralElement
	 */
	private Mode(final BinaryOperator<X4Document> merger, final Supplier<X4Document> neutralElement) {
		this.merger = merger;
		this.neutralElement = neutralElement;
	}

	public X4Document merge(final X4Document base, final X4Document addition) {
		return merger.apply(base, addition);
	}

	public X4Document createNeutralElement() {
		return neutralElement.get();
	}

	/**
	 * Example: a 3-byte base and a 2-byte addition give 5 bytes, with the addition starting at
	 * index 3. The result carries no encoding and is typed octet-stream, whatever the inputs were.
	 */
	public static X4Document binaryMerge(final X4Document base, final X4Document addition) {
		final byte[] baseArray = asArray(base);
		final byte[] additionArray = asArray(addition);

		final byte[] collected = new byte[baseArray.length + additionArray.length];

		System.arraycopy(baseArray, 0, collected, 0, baseArray.length);
		System.arraycopy(additionArray, 0, collected, baseArray.length, additionArray.length);

		return X4DocumentFactory.createX4Document(collected, null, "application/octet-stream");
	}

	public static X4Document textMerge(final X4Document base, final X4Document addition) {
		final String collected = asString(base).concat(asString(addition));
		return makeDoc(collected);
	}

	/**
	 * Builds a fresh tree on each call. A DocumentException from either input's getAsDocument is
	 * logged and becomes a null return instead of propagating.
	 */
	public static X4Document xmlMerge(final X4Document base, final X4Document addition) {
		try {
			final Document collected = DocumentFactory.getInstance().createDocument();
			final Element collectedRoot = collected.addElement(MERGE);

			addXml(collectedRoot, base);
			addXml(collectedRoot, addition);

			return X4DocumentFactory.createX4Document(collected);
		} catch (final DocumentException e) {
			LOGGER.warn("Merging of XML failed, atleast one document is not an XML.", e);
			return null;
		}
	}

	public static X4Document binaryNeutralElement() {
		return makeDoc(EmptyArrays.BYTE_ARRAY);
	}

	public static X4Document textNeutralElement() {
		return makeDoc("");
	}

	public static X4Document xmlNeutralElement() {
		final Document doc = DocumentHelper.createDocument();
		doc.addElement(MERGE);
		return X4DocumentFactory.createX4Document(doc);
	}

	private static X4Document makeDoc(final byte[] data) {
		return X4DocumentFactory.createX4Document(data, null, "application/octet-stream");
	}

	/**
	 * Copies only the remaining bytes, since the buffer returned by encode may have a longer
	 * backing array than the encoded text.
	 */
	private static X4Document makeDoc(final String data) {
		final ByteBuffer buffer = StandardCharsets.UTF_8.encode(data);
		final byte[] asBytes = new byte[buffer.remaining()];
		buffer.get(asBytes);
		return X4DocumentFactory.createX4Document(asBytes, StandardCharsets.UTF_8.name(), "text/plain");
	}

	private static byte[] asArray(final X4Document input) {
		if (input == null) {
			return EmptyArrays.BYTE_ARRAY;
		}
		return input.getAsByteArray();
	}

	private static String asString(final X4Document input) {
		if (input == null) {
			return "";
		}
		return input.getAsString();
	}

	/**
	 * A root that matches the collector in both name and namespace contributes only its child
	 * elements. Any other root is added whole. So merging <Merge><a/></Merge> with <b/> yields
	 * <Merge><a/><b/></Merge>. Elements are detached first because a dom4j node may have only one
	 * parent.
	 */
	private static void addXml(final Element collector, final X4Document input) throws DocumentException {
		assert collector != null;
		if (input == null) {
			return;
		}

		final Element root = input.getAsDocument().getRootElement();

		final boolean sameName = Objects.equals(collector.getName(), root.getName());
		final boolean sameNamespace = Objects.equals(collector.getNamespaceURI(), root.getNamespaceURI());

		if (sameName && sameNamespace) {
			for (final Element child : DOM4jUtils.elements(root)) {
				collector.add(child.detach());
			}
		} else {
			collector.add(root.detach());
		}
	}
}
