package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

@Copyright("Copyright by Example Corp. All rights reserved.")
public class SoapFaultException extends SoapException {


   /// the value for the faultcode attribute
   public final QName faultcode;

   /// the value of the faultstring attribute
   public final String message;

   /// custom content of the detail element - if needed
   private Element detail;


   public SoapFaultException(SoapVersion version, QName faultcode, String message) {
      super(version, message);

      // A faultcode with a namespace URI but no prefix is rejected. A faultcode with neither, or
      // with a prefix, is accepted.
      boolean hasNamespace = (faultcode.getNamespaceURI() != null) && !faultcode.getNamespaceURI().isEmpty();
      boolean hasPrefix = (faultcode.getNamespacePrefix() != null) && !faultcode.getNamespacePrefix().isEmpty();
      if (!hasPrefix && hasNamespace) {
         // faultcode has a namespace but no prefix
         throw new IllegalArgumentException("faultcode needs a namespace prefix");
      }

      this.faultcode = faultcode;
      this.message = message;
   }


   /**
    * returns the custom detail elements which afterwards can be filled with child nodes.
    *
    * NOTE: This method has to be called before {@link #makeSoapFault()}.
    * It is called again {@link #makeSoapFault()} the detail node will not exist!
    *
    * @return   the detail element which can be filled with content
    */
   public Element addDetail() {
      // The detail element is created once, and later calls return the same element for further
      // filling. makeSoapFault only includes a detail that exists when it runs; if detail is still
      // null, no detail is passed.
      if (detail == null) {
         detail = version.makeFaultDetailElement();
      }
      return detail;
   }


   @Override
   public Document makeSoapFault() {
      // Each call builds a fresh document from the version's envelope and body names, so the fault
      // follows the SOAP version it was created with.
      Document result = DocumentHelper.createDocument();

      Element envelope = result.addElement(version.getQNameOfEnvelope());
      Element body = envelope.addElement(version.getQNameOfBody());

      version.addFaultElementWithOptionalDetail(body, faultcode, message, detail);

      return result;
   }

}
