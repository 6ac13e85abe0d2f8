/*
 * Base for SOAP faults that can be sent back to the client. Each fault carries the SOAP version
 * used to render it. Subclasses build the fault envelope in makeSoapFault. sendFault writes that
 * envelope as an HTTP 500 response using the version's content type.
 */
package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

/**
 * SOAP fault
 */
@Copyright("Copyright by Example Corp. All rights reserved.")
public abstract class SoapException extends Exception {

   protected final SoapVersion version;


   public SoapException(SoapVersion version) {
      super();
      // A null version falls back to SOAP11 through givenOrDefault, so sendFault always has a
      // version for the content type.
      this.version = givenOrDefault(version);
   }

   public SoapException(SoapVersion version, String message) {
      super(message);
      this.version = givenOrDefault(version);;
   }

   public SoapException(SoapVersion version, Throwable cause) {
      super(cause);
      this.version = givenOrDefault(version);;
   }

   public SoapException(SoapVersion version, String message, Throwable cause) {
      super(message, cause);
      this.version = givenOrDefault(version);;
   }


   /**
    * sends the SOAP Fault to the client
    *
    * @param response    HTTP response
    *
    * @throws IOException
    */
   public void sendFault(HttpServletResponse response) throws IOException {
      // Status and content type are set before the output stream is written, because headers
      // cannot change once the body starts.
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      response.setContentType(version.getContentType());

      // try-with-resources closes the response stream after the fault document is written.
      try (OutputStream out = response.getOutputStream()) {
         DOM4jUtils.writeDocument(out, makeSoapFault());
      }
   }


   /**
    * generates the document representing this SOAP fault to be transmitted to the client
    *
    * @return   SOAP fault document
    */
   public abstract Document makeSoapFault();


   private static SoapVersion givenOrDefault(SoapVersion given) {
      if (given != null) {
         return given;
      }

      return SoapVersion.SOAP11;
   }

}
