/*
 * Picks a deserializator for one value. The collection attribute, compared ignoring case, takes
 * precedence, so array or enum wins even for a name ending in []; otherwise that suffix, or else a
 * plain bean class, decides.
 */
package de.lanritro.integration.util.sax.deserializationfw;

/**
  * This class provides a factory for deserialization create methods
  **/
public class DeserializatorFactory
{

  public static Deserializator create(String className, String collectionType) throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    if(collectionType != null && collectionType.equalsIgnoreCase(Constants.ARRAY))
      return new ArrayDeserializator(className);
    else if(collectionType != null && collectionType.equalsIgnoreCase(Constants.ENUM))
      return new EnumDeserializator(className);
    else if(className.endsWith("[]"))
      return new ArrayOfBasicTypeDeserializator(className);
    else
      return new BeanDeserializator(className);
  }
}
