/*
 * Builds one shared Apache FOP factory from the server configuration's fopuserconfig.xml, lazily
 * on first request. getOrCreateConfigurationFactory first parses the file as a DOM to read the
 * base URI and strict-validation settings. It then hands a second stream of the same file to
 * FopConfParser and sets those two values on its builder. The finished factory is cached in the
 * singleton, so later calls return it without rereading the file.
 */
package de.lanritro.integration.adapter.report.util;

import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Configuration for Apache FOP.
 *
 * Provides access to the FOP configuration file of the server configuration.
 *
 */
public class FOPUserConfiguration
{
  /**
   * Sole instance; the private constructor keeps every caller on this object and so on its single
   * cached factory.
   */
  public static final FOPUserConfiguration INSTANCE = new FOPUserConfiguration();

  private static final Logger LOGGER = LoggerFactory.getLogger(FOPUserConfiguration.class);

  private final XmlTools xmlTools = new XmlTools();

  private FopFactory fopFactory;

  private FOPUserConfiguration()
  {

  }

  /**
   * Synchronized so concurrent first calls build the factory only once; a failed build leaves the
   * field null, so the next call tries again.
   */
  public synchronized FopFactory getOrCreateConfigurationFactory() throws Exception
  {
    if (fopFactory == null)
    {
      try (InputStream configStream = ServerConfiguration.INSTANCE.read(new RepositoryRelativeFilePath("fopuserconfig.xml")))
      {
        Document fopConfig = readConfiguration();
        // read base uri from configuration and use system dependent absolute URI
        URI baseUri = getBaseUriFromConfig(fopConfig);
        // The stream opened above is still unread here, because readConfiguration opened its own
        // stream to build the DOM.
        FopConfParser fopParser = new FopConfParser(configStream, baseUri);
        fopParser.getFopFactoryBuilder().setBaseURI(baseUri);
        fopParser.getFopFactoryBuilder().setStrictFOValidation(getStrictValidationFromConfig(fopConfig));
        fopFactory = fopParser.getFopFactoryBuilder().build();
      }
      catch (IOException | SAXException e)
      {
        LOGGER.error("Can't apply FOP configuration. See exception for details.", e);
        throw e;
      }

    }

    return fopFactory;
  }

  private Document readConfiguration() throws IOException
  {
    try (InputStream configStream = ServerConfiguration.INSTANCE.read(new RepositoryRelativeFilePath("fopuserconfig.xml")))
    {
      return xmlTools.readFrom(configStream);
    }
  }

  /**
   * Returns null when no /fop/base element exists; a relative value is resolved against the
   * process working directory, so "fonts" under working directory /srv becomes a file URI under
   * /srv.
   */
  private URI getBaseUriFromConfig(Document doc)
  {
    Optional<String> baseUri = xmlTools.selectOneElement("/fop/base", doc).map(Node::getTextContent);
    if (baseUri.isPresent())
    {
      Path path = Paths.get(baseUri.get());
      if (path.isAbsolute())
      {
        return path.toUri();
      }
      else
      {
        return path.toAbsolutePath().toUri();
      }
    }
    return null;
  }

  /**
   * A missing element gives false, and so does any text other than "true" in any letter case.
   */
  private boolean getStrictValidationFromConfig(Document doc)
  {
    Optional<String> strictValidation = xmlTools.selectOneElement("/fop/strict-validation", doc).map(Node::getTextContent);
    if (strictValidation.isPresent())
    {
      return Boolean.parseBoolean(strictValidation.get());
    }
    return false;
  }
}
