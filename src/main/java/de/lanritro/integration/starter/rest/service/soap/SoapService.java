package de.lanritro.integration.starter.rest.service.soap;

import com.predic8.wsdl.Definitions;
import com.predic8.wsdl.WSDLParser;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.AccessCheck;
import de.lanritro.integration.starter.rest.AccessDeniedException;
import de.lanritro.integration.starter.rest.MethodNotAllowedException;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.Service;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.starter.rest.service.Operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for executing SOAP requests
 */
@Copyright("Copyright by Example Corp. All rights reserved.")
public class SoapService extends Service {

   /**
    * The logger is package-visible so SoapRequest can log parse failures under this service's
    * logger.
    */
   static final Logger LOGGER = LoggerFactory.getLogger(SoapService.class);


   public static final String TYPE_ID = "Soap";


   /// access check of this service
   private AccessCheck serviceAccess;

   /// generates the WSDL from the given service description and the routing information
   private final WsdlGenerator wsdlGenerator;

   /// transforms the service element into a map where each input element (request) is mapped to the matching operation
   private Map<SpacedName, Operation> operationMap;

   /// List of SOAP versions accepted by the service
   private List<SoapVersion> acceptedVersions;

   /**
    * Concurrent first calls may each parse the WSDL. Each call returns its own result, and the
    * last one set stays cached.
    */
   private final AtomicReference<Definitions> wsdlRef = new AtomicReference<>();


   public SoapService(AccessCheck serviceAccess, WsdlGenerator wsdlGenerator, List<SoapVersion> acceptedVersions) {
      this.serviceAccess = serviceAccess;
      this.wsdlGenerator = wsdlGenerator;
      // The operation map is built once here. Every SoapRequest shares it and only receives a
      // read-only view.
      this.operationMap = wsdlGenerator.makeOperationMap(serviceAccess);
      this.acceptedVersions = acceptedVersions;
   }




   /**
    * creates a new instance from the given configuration
    *
    * @param config            XML configuration to create the service from
    * @param defaultAccess     default access control of the application
    *
    * @return     new instance of this service type
    */
   public static SoapService make(Element config, AccessCheck defaultAccess) {
      AccessCheck serviceAccess = new AccessCheck(config, defaultAccess);
      // Without a SoapVersion element, config.element returns null and makeAcceptedVersions returns
      // an empty list.
      List<SoapVersion> acceptedVersions = makeAcceptedVersions(config.element("SoapVersion"));

      // make returns null instead of a service with no versions, so callers must handle null.
      if (acceptedVersions.isEmpty()) {
         LOGGER.error("No supported SOAP versions configured for service. The service will not be created.");
         return null;
      }

      return new SoapService(serviceAccess, new WsdlGenerator(config, serviceAccess), acceptedVersions);
   }


   /**
    * creates the throughout the service supposed soap versions and checks for the correctness of its type
    *
    * @param config   XML configuration to create the acceptable versions from
    *
    * @return         list of all configured versions
    */
   private static List<SoapVersion> makeAcceptedVersions(Element config) {
      List<SoapVersion> versions = new ArrayList<>();
      if (config == null) {
         return versions;
      }

      // Child element names must match enum constant names exactly, with the same case. Unknown
      // names are logged and skipped. A name listed twice is added twice and reported twice.
      for (Element child : config.elements()) {
         String name = child.getName();
         try {
            SoapVersion version = SoapVersion.valueOf(name);
            versions.add(version);
         }
         catch (IllegalArgumentException e) {
            // ignore value
            LOGGER.error("found unknown SOAP version identifier, ignoring value: " + name);
         }

      }

      return versions;
   }


   @Override
   public void execute(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts, HttpLogInfo info) throws AccessDeniedException, MethodNotAllowedException, IOException {
      String httpmethod = request.getMethod();

      // Only POST is routed to SOAP handling and GET returns the WSDL. Any other method is
      // rejected with the methods allowed by the generator.
      if ("POST".equals(httpmethod)) {
         // SOAP request is sent in POST
         SoapRequest soap = new SoapRequest(request, response, pathParts, serviceAccess, operationMap, acceptedVersions);
         soap.execute(info);
         return;
      }

      if ("GET".equals(httpmethod)) {
         // return WSDL if GET was sent
         wsdlGenerator.execute(request, response, pathParts, info);
         return;
      }

      throw new MethodNotAllowedException(request, wsdlGenerator.allowedHttpMethods());
   }


   @Override
   public String getHandleTypeId() {
      return TYPE_ID;
   }


   @Override
   protected void reportConfigurationInto(Element container) {
      wsdlGenerator.reportConfigurationInto(container);

      // - list the accepted SOAP versions and the configured operations
      Element soapVersions = container.addElement("SoapVersion");
      for (SoapVersion version : acceptedVersions) {
         soapVersions.addElement(version.name());
      }

      for (Map.Entry<SpacedName, Operation> operation : operationMap.entrySet()) {
         Element ox = operation.getValue().toXml(operation.getKey().toString());
         container.add(ox);
      }
   }


   /**
    * the content of the WSDL as representation of the SOAP interface of this service
    *
    * @return  WSDL content
    *
    * @throws Exception
    */
   public Definitions getWsdl() throws Exception {
      // The WSDL is parsed from the generator's URL on first use and reused afterwards.
      Definitions wsdl = wsdlRef.get();

      if (wsdl == null) {
         wsdl = new WSDLParser().parse(wsdlGenerator.getWsdlUrl());
         wsdlRef.set(wsdl);
      }
      return wsdl;
   }

}
