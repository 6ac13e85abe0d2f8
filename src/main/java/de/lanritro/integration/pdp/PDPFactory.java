/*
 * Builds the single PDP shared by all callers once, when the class is first loaded, from the
 * configuration entries /x4/pdp/class and /x4/pdp/config. A configured class is located as a PDP
 * subtype and instantiated with the optional config element. Without a configured class,
 * URMPermissionPDP is used, and get hands out the instance chosen here.
 */
package de.lanritro.integration.pdp;

import de.lanritro.Copyright;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright(value = "Copyright by Example Corp. All rights reserved.")
public class PDPFactory {  
  
  private final static Logger LOGGER = LoggerFactory.getLogger(PDPFactory.class);
  private static final String ERROR_MESSAGE = "Could not create PDP: ";

  private static PDP pdp;
  static {
    Optional<String> pdpClassElement = X4ConfigFactory.get().get("/x4/pdp/class").map(Element::getTextTrim);
    Optional<Element> pdpConfigElement = X4ConfigFactory.get().get("/x4/pdp/config");
    if (pdpClassElement.isPresent()) {
      PDP tempPDP = null;
      try {
        Class<? extends PDP> clazz = X4ConfigFactory.locateClass(pdpClassElement.get(), PDP.class);
        if (clazz == null) {
          LOGGER.error(ERROR_MESSAGE + pdpClassElement.get());
        } else {
          tempPDP = X4ConfigFactory.createInstanceWithXmlConfiguration(clazz, pdpConfigElement);
        }
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | AssertionError e) {
        LOGGER.error(ERROR_MESSAGE + pdpClassElement.get(), e);
      }
      // If the class cannot be located, construction throws one of the caught errors, or it yields
      // null, a PDP that denies every request is used, so a broken configuration never grants
      // access.
      if (tempPDP == null) {
        pdp = (application, action, context) -> PDP.Response.DENY;
      } else {
        pdp = tempPDP;
      }
    } else {
      pdp = new URMPermissionPDP();
    }
  }
  
  public static PDP get() {
    return pdp;
  }
}
