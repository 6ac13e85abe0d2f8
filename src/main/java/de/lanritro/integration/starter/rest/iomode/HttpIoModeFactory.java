/*
 * Registers the two HTTP I/O modes, HTTP-Content and HTTP-MetaXml, under the same names for input
 * and output, wrapping each static handler method with fixedFactory. The getters resolve a handler
 * from a configuration element against the matching map through the inherited lookup.
 */
package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.service.InputHandler;
import de.lanritro.integration.starter.rest.service.OutputHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.dom4j.Element;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class HttpIoModeFactory extends IoModeBaseFactory {
  public static final HttpIoModeFactory INSTANCE = new HttpIoModeFactory();
  private static final Map<String, Function<Element, InputHandler>> INPUTS = new HashMap<>();
  /**
   * Both maps are filled only in the static initializer and are read afterwards, so every user of
   * INSTANCE sees the same entries.
   */
  private static final Map<String, Function<Element, OutputHandler>> OUTPUTS = new HashMap<>();

  static {
    INPUTS.put("HTTP-Content",  fixedFactory(HttpContent::inputHandler));
    INPUTS.put("HTTP-MetaXml",  fixedFactory(HttpMetaXml::inputHandler));

    OUTPUTS.put("HTTP-Content",  fixedFactory(HttpContent::outputHandler));
    OUTPUTS.put("HTTP-MetaXml",  fixedFactory(HttpMetaXml::outputHandler));
  }

  @Override
  public InputHandler getInputHandler(Element config) {
    return lookup(config, INPUTS, "InputHandler");
  }

  @Override
  public OutputHandler getOutputHandler(Element config) {
    return lookup(config, OUTPUTS, "OutputHandler");
  }
}
