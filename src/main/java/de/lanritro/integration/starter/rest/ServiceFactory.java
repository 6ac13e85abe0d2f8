/*
 * Builds a Service from a Service element by looking up its "type" attribute in a static table of
 * constructors. A missing type, an unknown type, a producer that returns null or a producer that
 * throws all lead to a NothingService instead. Because that fallback is built with new,
 * makeService never returns null.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.service.DummyService;
import de.lanritro.integration.starter.rest.service.FileService;
import de.lanritro.integration.starter.rest.service.HttpService;
import de.lanritro.integration.starter.rest.service.NothingService;
import de.lanritro.integration.starter.rest.service.WadlService;
import de.lanritro.integration.starter.rest.service.soap.SoapService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ServiceFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestConfig.class);

    /**
     * Keys are matched case-sensitively against the type attribute. Soap goes through a factory
     * method, whose null result is handled below.
     */
    private static final Map<String, BiFunction<Element, AccessCheck, Service>> SERVICES = new HashMap<>();
    static {
        SERVICES.put("Nothing", NothingService::new);
        SERVICES.put("File", FileService::new);
        SERVICES.put("Dummy", DummyService::new);
        SERVICES.put("Http", HttpService::new);
        SERVICES.put("Soap", SoapService::make);
        SERVICES.put("Wadl", WadlService::new);
    };

    public static Service makeService(Element serviceElement, AccessCheck parentAccess) {

        String type = serviceElement.attributeValue("type");

        if (type == null) {
            LOGGER.warn("type for Service not set, falling back to Nothing service.");
            return makeNothingService(serviceElement, parentAccess);
        }

        try {
            BiFunction<Element, AccessCheck, Service> serviceProducer = SERVICES.get(type);

            if (serviceProducer != null) {
                Service service = serviceProducer.apply(serviceElement, parentAccess);
                if (service != null) {
                    return service;
                }
            }

            // Reached for an unknown type or when the producer returned null.
            LOGGER.error("failed to create service of type " + type + ", falling back to Nothing service.");
        } catch (Exception e) {
            LOGGER.error("failed to create service of type " + type + ", falling back to Nothing service.", e);
        }

        return makeNothingService(serviceElement, parentAccess);
    }

    /**
     * Also serves nodes without any Service element; the node element itself is then passed as
     * configuration.
     */
    public static Service makeNothingService(Element serviceElement, AccessCheck defaultAccess) {
        return new NothingService(serviceElement, defaultAccess);
    }
}
