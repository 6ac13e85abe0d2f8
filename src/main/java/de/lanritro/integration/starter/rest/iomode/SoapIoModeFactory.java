/*
 * Selects input and output handlers for SOAP invocations by io-mode name. Two static tables,
 * filled once when the class loads, map each mode name to a handler factory. getInputHandler and
 * getOutputHandler pass the configuration element and the matching table to the inherited lookup.
 * The HTTP modes reuse HttpContent and HttpMetaXml, while the SOAP modes delegate to
 * SoapInputHandler and SoapOutputHandler.
 */
package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.service.InputHandler;
import de.lanritro.integration.starter.rest.service.OutputHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.dom4j.Element;

/**
 * An implementation of the &lt;http-processor&gt; relevant methods for SOAP invocations.
 */

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class SoapIoModeFactory
    extends IoModeBaseFactory
{
    public static final SoapIoModeFactory INSTANCE = new SoapIoModeFactory();

    /**
     * Keys are the exact mode names. The two "-Validated" modes exist only here and not in
     * OUTPUTS, so they are usable for input alone.
     */
    private static final Map<String, Function<Element, InputHandler>> INPUTS = new HashMap<>();
    static
    {
        INPUTS.put("HTTP-Content", fixedFactory(HttpContent::inputHandler));
        INPUTS.put("HTTP-MetaXml", fixedFactory(HttpMetaXml::inputHandler));
        INPUTS.put("SOAP-Content", fixedFactory(SoapInputHandler::content));
        INPUTS.put("SOAP-Envelope", fixedFactory(SoapInputHandler::envelope));
        // Each validated mode first checks every soap:Body entry against the WSDL schemas, then
        // calls the plain mode, which resolves the request body again.
        INPUTS.put("SOAP-Envelope-Validated", fixedFactory(SoapInputHandler::envelopeWithValidation));
        INPUTS.put("SOAP-Content-Validated", fixedFactory(SoapInputHandler::contentWithValidation));
    }

    private static final Map<String, Function<Element, OutputHandler>> OUTPUTS = new HashMap<>();
    static
    {
        OUTPUTS.put("HTTP-Content", fixedFactory(HttpContent::outputHandler));
        OUTPUTS.put("HTTP-MetaXml", fixedFactory(HttpMetaXml::outputHandler));
        OUTPUTS.put("SOAP-Content", fixedFactory(SoapOutputHandler::content));
        OUTPUTS.put("SOAP-Envelope", fixedFactory(SoapOutputHandler::envelope));
    }

    @Override
    public InputHandler getInputHandler(Element config)
    {
        return lookup(config, INPUTS, "InputHandler");
    }

    @Override
    public OutputHandler getOutputHandler(Element config)
    {
        return lookup(config, OUTPUTS, "OutputHandler");
    }

}
