/*
 * Produces, for a CacheKey, a map of adapter parameters. loadObject resolves the key to an x4db
 * URL built from collection id and file name, and reads the XML AdapterDefinition through a StAX
 * factory and JAXB context shared by every load. When the URL cannot be built or read, it falls
 * back to the current user's repository folder. The definition's properties become name/value
 * pairs, and its type is stored under xroute.service; any failure is logged and yields null.
 */
package de.lanritro.integration.adapter.cache;

import de.lanritro.integration.cache.api.MissHandlerBase;
import de.lanritro.integration.engine.context.api.ThreadLocalFacadeForContext;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterDefinition;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterProperty;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constituent memory cache unit, which provides adapter parameters.
 */
@SuppressWarnings("unchecked")
public class AdapterMissHandler extends MissHandlerBase
{
  private static final Logger LOGGER = LoggerFactory.getLogger(AdapterMissHandler.class);

  /**
   * Built once in the static block for AdapterDefinition and shared by every load; each read
   * creates its own Unmarshaller from it.
   */
  private static final JAXBContext JAXB;

  /**
   * Configured once in the static block before any reader is created from it.
   */
  private static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();

  /** ID of the AdapterCache */
  public static final String ADAPTERS_CACHE = "adapters";

  /** XRoute service parameter */
  public static final String XROUTE_SERVICE = "xroute.service";

  /**
   * Runs at class load, so a JAXB context that cannot be built surfaces as
   * ExceptionInInitializerError and the class cannot be used.
   */
  static
  {
    // adapter definitions are plain JAXB documents, DTDs are not needed
    XML_INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    try
    {
      JAXB = JAXBContext.newInstance(AdapterDefinition.class);
    }
    catch (JAXBException e)
    {
      throw new RuntimeException("Could not initialize JAXB context!", e);
    }
  }

  @Override
  @SuppressWarnings("TypeMayBeWeakened")
  public Object loadObject(Object key)
  {
    // The cast is outside the try, so a key that is not a CacheKey throws ClassCastException to
    // the caller instead of yielding null.
    CacheKey cacheKey = (CacheKey) key;

    try
    {
      return loadAdapterConfigurations(cacheKey);
    }
    catch (Exception e)
    {
      LogHelper.generalError(e);
      // Any exception from loading, including a failed user-specific fallback, is logged and
      // reported as null instead of a map.
      return null;
    }
  }

  private Map<String, String> loadAdapterConfigurations(CacheKey cacheKey) throws Exception
  {
    Hashtable<String, String> params = new Hashtable<>();
    AdapterDefinition adapter;
    InputStream input = null;
    try
    {
      URL url = createURL(cacheKey);
      input = url.openStream();
      // When this setting is present the raw stream is replaced by the wrapper, and the finally
      // block then closes the wrapper.
      String streamHandlerClass = X4ConfigFactory.get().getValue("x4.adapterStreamHandlerClass");
      if (streamHandlerClass != null)
      {
        input = X4ConfigFactory.wrapStreamRequired(input, streamHandlerClass);
      }
      // Malformed XML does not throw here: readDefintion logs it and returns empty, which becomes
      // a blank AdapterDefinition, so the fallback below is reached only through URL, open or
      // wrapping failures.
      adapter = readDefintion(input).orElse(new AdapterDefinition());
    }
    catch (Exception e)
    {
      // we first tried to load the file locally and failed
      // now let's try an alternative: user specific
      X4dbRelativeFilePath path = new X4dbRelativeFilePath(
          ThreadLocalFacadeForContext.getContextObject().getUserId() + "/" + cacheKey.getFileName());
      // The fallback path joins the user id and file name, e.g. user "u1" and file "a.xml" give
      // "u1/a.xml"; an exception here leaves this method and loadObject returns null.
      try (InputStream inputStream = GlobalAccess.INSTANCE.read(path))
      {
        adapter = readDefintion(inputStream).orElse(new AdapterDefinition());
      }
    }
    finally
    {
      // input is still null when the URL could not be built or opened; the fallback stream is
      // closed by its own try-with-resources.
      if (input != null)
      {
        input.close();
      }
    }

    for (AdapterProperty parameter : adapter.getProperties())
    {
      // Hashtable rejects null values with NullPointerException, so properties without a value are
      // logged and left out.
      if (parameter.getValue() != null)
      {
        params.put(parameter.getName(), parameter.getValue());
      }
      else
      {
        LOGGER.warn("Parameter: " + parameter.getName() + " has null value");
      }
    }
    // A non-null type overwrites any xroute.service property read above; the error log only
    // records that the configured value was replaced.
    String routeService = adapter.getType();
    if (params.containsKey(XROUTE_SERVICE) && routeService != null)
    {
      LOGGER.error("Parameter xroute.service replaced");
    }
    if (routeService != null)
    {
      params.put(XROUTE_SERVICE, routeService);
    }
    return params;
  }

  private Optional<AdapterDefinition> readDefintion(InputStream input)
  {
    try
    {
      // A new Unmarshaller is created per call, while the JAXBContext is shared.
      Unmarshaller unmarschaller = JAXB.createUnmarshaller();
      XMLStreamReader reader = XML_INPUT_FACTORY.createXMLStreamReader(input);
      return Optional.of(unmarschaller.unmarshal(reader, AdapterDefinition.class).getValue());
    }
    catch (JAXBException | XMLStreamException e)
    {
      // Parse errors are logged and become an empty Optional, which both callers replace with a
      // blank definition.
      LOGGER.error(e.getMessage(), e);
      return Optional.empty();
    }
  }

  private URL createURL(CacheKey cacheKey) throws MalformedURLException
  {
    URL x4dbBaseUrl;
    try
    {
      x4dbBaseUrl = new URL("x4db:/" + cacheKey.getCollectionId() + "/");
    }
    catch (MalformedURLException e)
    {
      // The MalformedURLException becomes an AssertionError, an Error that passes through the
      // catch of Exception in loadObject instead of yielding null.
      throw new AssertionError("\"x4db:/" + cacheKey.getCollectionId() + "/\" has to be a valid URL.", e);
    }
    // The file name is resolved against the base: collection "c1" and file "a.xml" give
    // "x4db:/c1/a.xml"; a failure here is a MalformedURLException and leads to the user-specific
    // fallback.
    return new URL(x4dbBaseUrl, cacheKey.getFileName());
  }
}
