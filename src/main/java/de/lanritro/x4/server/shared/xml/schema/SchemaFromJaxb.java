/*
 * Turns a JAXBContext into a javax.xml.validation.Schema without writing files. The context's
 * schema generator writes each namespace's schema into a StringWriter, and those texts become the
 * sources of a W3C XML Schema factory. A resource resolver answers the imports between the schemas
 * from the same in-memory map, and InMemoryInput is the LSInput it hands back for each one. The
 * resulting Schema can then validate documents of the JAXB classes.
 */
package de.lanritro.x4.server.shared.xml.schema;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.ls.LSInput;
import org.xml.sax.SAXException;

/**
 * Builds a validating schema from the XML schemas a JAXB context describes (one per namespace).
 */
public class SchemaFromJaxb {

  /**
   * Base URI of every generated source, so a relative import such as "schema2.xsd" resolves to
   * BASE plus that name, whose last segment the resolver then looks up.
   */
  private static final String BASE = "file:/x4-jaxb-schema/";

  public Schema generateSchema(JAXBContext jaxbContext) throws SAXException {
    // Keyed by suggested file name, in the order JAXB asked for outputs; a second output under the
    // same name would replace the first writer.
    Map<String, StringWriter> documents = new LinkedHashMap<>();
    try {
      jaxbContext.generateSchema(new SchemaOutputResolver() {
        @Override
        public Result createOutput(String namespaceUri, String suggestedFileName) {
          StringWriter writer = new StringWriter();
          documents.put(suggestedFileName, writer);
          StreamResult result = new StreamResult(writer);
          result.setSystemId(suggestedFileName);
          return result;
        }
      });
    } catch (IOException e) {
      throw new SAXException("Could not generate schema from JAXB context.", e);
    }

    List<Source> sources = new ArrayList<>();
    // The writers are read only after generation has finished, when every schema text is complete.
    documents.forEach((name, writer) -> sources.add(new StreamSource(new StringReader(writer.toString()), BASE + name)));

    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    // imports between the generated schemas ("schema2.xsd") are served from memory
    factory.setResourceResolver((type, namespaceUri, publicId, systemId, baseUri) -> {
      // Only the part after the last "/" is matched, so the import
      // "file:/x4-jaxb-schema/schema2.xsd" looks up "schema2.xsd". With no system id, or for an
      // unknown name, returning null leaves the factory to resolve the reference itself.
      String name = systemId == null ? null : systemId.substring(systemId.lastIndexOf('/') + 1);
      StringWriter writer = name == null ? null : documents.get(name);
      return writer == null ? null : new InMemoryInput(publicId, systemId, baseUri, writer.toString());
    });
    // All generated schemas are compiled together into one Schema; errors in them surface as
    // SAXException.
    return factory.newSchema(sources.toArray(new Source[0]));
  }

  /**
   * Read-only LSInput over one schema text. The content is offered both as UTF-8 bytes and as
   * string data. The setters for content, encoding and certification ignore their argument; only
   * the three id fields can change.
   */
  private static final class InMemoryInput implements LSInput {
    private String publicId;
    private String systemId;
    private String baseUri;
    private final String content;

    InMemoryInput(String publicId, String systemId, String baseUri, String content) {
      this.publicId = publicId;
      this.systemId = systemId;
      this.baseUri = baseUri;
      this.content = content;
    }

    @Override
    public Reader getCharacterStream() {
      // No character stream, so by the LSInput order the parser takes the byte stream next.
      return null;
    }

    @Override
    public void setCharacterStream(Reader characterStream) {
    }

    @Override
    public InputStream getByteStream() {
      // A new stream on every call, so each read starts at the beginning; getEncoding returns
      // null, which leaves the parser to detect the encoding of these UTF-8 bytes.
      return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void setByteStream(InputStream byteStream) {
    }

    @Override
    public String getStringData() {
      return content;
    }

    @Override
    public void setStringData(String stringData) {
    }

    @Override
    public String getSystemId() {
      return systemId;
    }

    @Override
    public void setSystemId(String systemId) {
      this.systemId = systemId;
    }

    @Override
    public String getPublicId() {
      return publicId;
    }

    @Override
    public void setPublicId(String publicId) {
      this.publicId = publicId;
    }

    @Override
    public String getBaseURI() {
      return baseUri;
    }

    @Override
    public void setBaseURI(String baseURI) {
      this.baseUri = baseURI;
    }

    @Override
    public String getEncoding() {
      return null;
    }

    @Override
    public void setEncoding(String encoding) {
    }

    @Override
    public boolean getCertifiedText() {
      return false;
    }

    @Override
    public void setCertifiedText(boolean certifiedText) {
    }
  }
}
