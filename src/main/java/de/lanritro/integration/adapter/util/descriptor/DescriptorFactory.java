/*
 * Loads a descriptor's XML from the repository at the path userId + "/" + descriptorId and parses
 * it into a Descriptor. The stream is closed by try-with-resources, even when parsing throws.
 */
package de.lanritro.integration.adapter.util.descriptor;

import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Descriptor Factory.
 */
public class DescriptorFactory
{
  private final String userId;

  public DescriptorFactory(String userId)
  {
    this.userId = userId;
  }

  /**
   * @param descriptorId
   *          Id of descriptor to be create.
   * @return Descriptor
   */
  public Descriptor createDescriptor(String descriptorId) throws IOException, SAXException
  {
      // For example, userId "u1" and id "orders.xml" read "u1/orders.xml".
      try (InputStream inputStream = GlobalAccess.INSTANCE.read(
              new X4dbRelativeFilePath(userId + "/" + descriptorId)))
      {
          return new DescriptorParser().parse(new InputSource(inputStream));
      }
  }
}
