/*
 * Serves descriptors from a shared cache keyed by descriptor id instead of reading them on every
 * call. DescriptorMissHandler loads a missing descriptor through DescriptorFactory, using the user
 * id held in MDC.
 */
package de.lanritro.integration.adapter.util.descriptor;

import de.lanritro.integration.cache.api.Cache;
import de.lanritro.integration.cache.api.CacheRepository;
import de.lanritro.integration.cache.api.MissHandlerBase;
import de.lanritro.integration.logging.MDC;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Descriptor Factory.
 */
public class CacheAwareDescriptorFactory extends DescriptorFactory
{
  private static final String CACHE_ID = "ccbDescriptors";
  /**
   * Looked up once, when the class is initialised, and shared by all instances.
   */
  private static Cache cache = CacheRepository.getCache(CACHE_ID);

  public CacheAwareDescriptorFactory(String userId)
  {
    super(userId);
  }

  
  /**
   * @param descriptorId
   *          Id of descriptor to be create.
   * @return Descriptor
   */
  public Descriptor createDescriptor(String descriptorId) throws IOException, SAXException
  {
      // The key is the descriptor id alone. The user id passed to the constructor plays no part in
      // this lookup.
      return ((Descriptor)cache.getObject(descriptorId));
  }

    public static class DescriptorMissHandler extends MissHandlerBase
    {
        @Override
        public Object loadObject(Object key)
        {
            try
            {
                return new DescriptorFactory(MDC.getUserId()).createDescriptor((String) key);
            }
            catch (Exception ex)
            {
                // loadObject declares no checked exceptions, so IOException and SAXException are
                // wrapped unchecked.
                throw new RuntimeException(ex);
            }
        }
    }
}
