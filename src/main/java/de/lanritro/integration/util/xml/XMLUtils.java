/*
 * Validates or parses an XML stream against a W3C XML Schema read from a second stream. validate
 * runs a javax.xml.validation Validator whose error handler collects the problems, and it fails if
 * the handler reports the document invalid. parse builds a SAX parser with the schema attached,
 * wraps it in a dom4j SAXReader with limited entity expansion, and returns the document tree.
 */
package de.lanritro.integration.util.xml;

import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.config.X4ConfigurationException;
import de.lanritro.integration.util.sax.ValidationErrorHandler;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class XMLUtils {


  public static void validate(InputStream configStream, InputStream schemaStream, Class<Object> loggerClass) {


    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

    ValidationErrorHandler validationHandler = new ValidationErrorHandler(loggerClass);

    try {
      Schema scheduleSchema = factory.newSchema(new StreamSource(schemaStream));
      Validator validator = scheduleSchema.newValidator();
      validator.setErrorHandler(validationHandler);
      InputSource inputSource = new InputSource(configStream);
      validator.validate(new SAXSource(inputSource));

    } catch (Exception e) {
      throw new X4ConfigurationException(e);
    }
    // The handler's result is checked only after validation finished without an exception, so
    // problems it recorded still fail the call here.
    if (!validationHandler.isValid()) throw new X4ConfigurationException("Invalid config xml");
  }

  public static Document parse(InputStream configStream, InputStream schemaStream) throws Exception {

    SAXParserFactory saxFactory = SAXParserFactory.newInstance();

    final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

    final Schema schema = schemaFactory.newSchema(new StreamSource(schemaStream));

    // Attaching the schema to the factory makes every parser it creates validate against that
    // schema while it parses.
    saxFactory.setSchema(schema);

    SAXReader reader = new SAXReader(saxFactory.newSAXParser().getXMLReader());

    // The limit has to be set on the reader before read is called, or it does not apply to this
    // parse.
    X4XMLReaderFactory.limitEntityExpansion(reader);

    return reader.read(configStream);
  }

}
