package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.starter.rest.service.soap.SoapFaultException;
import de.lanritro.integration.starter.rest.service.soap.SoapRequest;
import de.lanritro.integration.starter.rest.service.soap.SoapVersion;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Useful output handlers for SOAP messages.
 */

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class SoapOutputHandler
{
    /**
     * Answers an X4Document. The result of the processing is interpreted as a SOAP/XML document
     * and passed on entirely as the HTTP response. Answers '204 (No Content)' if the process
     * step did not produce an X4Document.
     */

    public static void envelope(Result result, HttpServletResponse response)
        throws IOException
    {
        SoapVersion version = SoapRequest.current().getVersionOfRequest();

        // A negative status from the implementation takes precedence. It is answered with a server
        // fault even if a result document exists.
        int status = result.getNumStatus();
        if (status < 0)
        {
            faultProcessError(response, version, status);
            return;
        }

        X4Document x4document = result.getResultAsX4Document();
        // No document gives a 204 with no body and no content type set.
        if (x4document == null)
        {
            // Answer with 'no answer'
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }

        try
        {
            Document doc = x4document.getAsDocument();
            Element rootElement = doc.getRootElement();
            // A root that is not a recognized SOAP envelope yields null and is answered with a
            // server fault.
            SoapVersion versionOfOutDoc = SoapVersion.of(rootElement);
            if (versionOfOutDoc == null)
            {
                faultOutputIsNotSoapXml(response, version);
                return;
            }

            // A SOAP fault in the body is answered with '500 (Internal Server Error)'.

            boolean isFault = Optional.of(rootElement)
                                      .map((e) -> e.element(versionOfOutDoc.getQNameOfBody()))
                                      .map((e) -> e.element(versionOfOutDoc.getQNameOfFault()))
                                      .isPresent();
            if (isFault)
            {
                // Status and content type are set before the output stream is written, because
                // headers cannot change once the response is committed.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

            // The content type follows the SOAP version of the produced document, which may differ
            // from the request's version.
            response.setContentType(versionOfOutDoc.getContentType());

            try (OutputStream outputStream = response.getOutputStream())
            {
                // The document's bytes are sent unchanged, not re-serialized.
                outputStream.write(x4document.getAsByteArray());
            }
        }
        catch (DocumentException e)
        {
            faultOutputIsNotSoapXml(response, version);
        }
    }

    /**
     * Answers an X4Document. The result of the processing is encapsulated as Body of a SOAP
     * Envelope and passed on as the HTTP response. Answers '204 (No Content)' if the process
     * step did not produce an X4Document.
     */

    public static void content(Result result, HttpServletResponse response)
        throws IOException
    {
        SoapVersion version = SoapRequest.current().getVersionOfRequest();

        int status = result.getNumStatus();
        if (status < 0)
        {
            faultProcessError(response, version, status);
            return;
        }

        X4Document x4document = result.getResultAsX4Document();
        if (x4document == null)
        {
            // Answer with 'no answer'
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }

        try
        {
            Document doc = x4document.getAsDocument();
            Element rootElement = doc.getRootElement();
            // A dom4j element must be detached from its document before it can be added under the
            // new Body.
            rootElement.detach();

            // A SOAP fault as result is answered with '500 (Internal Server Error)'.

            if ("Fault".equals(rootElement.getName()))
            {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

            // The wrapping envelope always uses the SOAP version of the request.
            Element envelope = DocumentHelper.createElement(version.getQNameOfEnvelope());
            Element body = envelope.addElement(version.getQNameOfBody());
            body.add(rootElement);

            response.setContentType(version.getContentType());

            try (OutputStream outputStream = response.getOutputStream())
            {
                DOM4jUtils.writeDocument(outputStream, DocumentHelper.createDocument(envelope));
            }
        }
        catch (DocumentException e)
        {
            faultOutputIsNotSoapXml(response, version);
        }
    }

    /**
     * Faults the message according to the SoapVersion that is in use. The embedded implementation
     * did communicate a negative numeric status. The negative code is communicated as a detail
     * text.
     */

    private static void faultProcessError(HttpServletResponse response, SoapVersion version,
                                          int status)
        throws IOException
    {
        // The numeric status is sent as detail text. For example, status -3 gives <code>-3</code>
        // inside the detail.
        SoapFaultException fault = version.makeServerFaultException("Implementation indicated an error.");
        Element detail = fault.addDetail();
        Element code = detail.addElement("code");
        code.addText(Integer.toString(status));
        fault.sendFault(response);
    }

    /**
     * Faults the message according to the SoapVersion that is in use. The embedded implementation
     * did produce an X4Document, but the XML is not usable as SOAP/XML.
     */

    private static void faultOutputIsNotSoapXml(HttpServletResponse response, SoapVersion version)
        throws IOException
    {
        SoapFaultException fault = version.makeServerFaultException("Implementation did not " +
                                                                    "produce a usable answer.");
        // An empty detail element is still added.
        fault.addDetail();
        fault.sendFault(response);
    }
}
