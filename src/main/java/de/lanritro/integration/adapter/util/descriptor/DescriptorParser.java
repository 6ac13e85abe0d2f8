package de.lanritro.integration.adapter.util.descriptor;

import de.lanritro.integration.util.X4XMLReaderFactory;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Descriptor Parser.
 */
public class DescriptorParser
{
  /**
   * parse returns whatever was last passed to setDescriptor; null if nothing was.
   */
  private Descriptor descr;

  /**
   * <b>parse</b> Parses source and returns corresponding descriptor.
   *
   * @param source to be parsed to a Descriptor.
   * @return Descriptor parsed from source.
   */
  public Descriptor parse(InputSource source) throws IOException, SAXException
  {
    // A new reader for each call. The last descriptor stays in the field between calls.
    XMLReader reader = X4XMLReaderFactory.createXMLReader();
    reader.setContentHandler(new DescriptorParserHandler(this));
    reader.parse(source);
    return descr;
  }

  public void setDescriptor(Descriptor descr)
  {
    this.descr = descr;
  }
}
