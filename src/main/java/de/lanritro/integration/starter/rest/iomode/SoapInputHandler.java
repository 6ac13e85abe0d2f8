package de.lanritro.integration.starter.rest.iomode;

import com.predic8.wsdl.Definitions;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.mimemultipart.MimePart;
import de.lanritro.integration.adapter.xop.UnresolvedReferencesException;
import de.lanritro.integration.adapter.xop.Xop;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.service.soap.SoapFaultException;
import de.lanritro.integration.starter.rest.service.soap.SoapRequest;
import de.lanritro.integration.starter.rest.service.soap.SoapService;
import de.lanritro.integration.starter.rest.service.soap.SoapVersion;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.xml.XomUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import org.dom4j.DocumentHelper;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Realizes the input behavior for SOAP-style invocations.
 */

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class SoapInputHandler
{
    /**
     * Input mode "SOAP-Envelope". This input mode retains the SOAP shell around the body that was
     * received with the HTTP request. The request body itself is not modified nor validated.
     * In particular it may be invalid SOAP XML. This also holds when the body of the envelope
     * is empty.
     *
     * @param request  the HTTP request to handle
     * @param pathParts  the path parts -- unused
     * @param realm  the realm -- unused
     * @param subject  the authenticated principal -- unused
     *
     * @return  the entire received envelope as X4Document
     *
     * @throws SoapFaultException  when an unresolvable xop:Include element is found.
     */

    public static X4Document envelope(HttpServletRequest request, List<PathPart> pathParts,
                                      String realm, Subject subject)
        throws SoapFaultException
    {
        // Any xop:Include that cannot be resolved ends in a client fault through
        // handleUnresolvedReferences. No envelope is returned in that case.
        try
        {
            MimePart requestBody = SoapRequest.current().getRequestBody();
            Document input = Xop.resolve(requestBody);

            // The resolved envelope is returned as a whole. Header, Body and any non-SOAP content
            // are not checked.
            return XomUtils.writeAsX4Document(input);
        }
        catch (UnresolvedReferencesException e)
        {
            return handleUnresolvedReferences(e);
        }
    }

    /**
     * Input mode "SOAP-Envelope-Validated". This input mode retains the SOAP shell around the body
     * that was received with the HTTP request. The request body itself is validated as a stack of
     * XML documents against the schemas declared in the WSDL. It is acceptable for the body to
     * contain no XML elements at all, i.e. to be empty.
     *
     * @param request  the HTTP request to handle
     * @param pathParts  the path parts -- unused
     * @param realm  the realm -- unused
     * @param subject  the authenticated principal -- unused
     *
     * @return  the entire received envelope as X4Document
     *
     * @throws SoapFaultException  when an unresolvable xop:Include element is found or the body
     *                             contains XML that is not valid relative to the schemas declared
     *                             in the WSDL. The "detail" element of the SoapFaultException will
     *                             then contain for each detected schema issue a child element
     *                             named "error". The content of each is a single line stating the
     *                             issue.
     */

    public static X4Document envelopeWithValidation(HttpServletRequest request,
                                                    List<PathPart> pathParts, String realm,
                                                    Subject subject)
        throws SoapFaultException
    {
        try
        {
            // Validation must succeed before anything is returned. It throws a SoapFaultException
            // on schema issues, so the envelope below is built only for valid input.
            validate();
        }
        catch (UnresolvedReferencesException e)
        {
            return handleUnresolvedReferences(e);
        }

        // The request body is resolved again here. The Document parsed inside validate() is not
        // passed on.
        return envelope(request, pathParts, realm, subject);
    }

    /**
     * Input mode "SOAP-Content". This input mode removes the SOAP shell around the body that was
     * received with the HTTP request. The request body itself is not modified nor validated.
     *
     * @param request  the HTTP request to handle
     * @param pathParts  the path parts -- unused
     * @param realm  the realm -- unused
     * @param subject  the authenticated principal -- unused
     *
     * @return  the received body content as X4Document
     *
     * @throws SoapFaultException  when an unresolvable xop:Include element is found or the body
     *                             does not contain XML or contains more than one element.
     */

    public static X4Document content(HttpServletRequest request, List<PathPart> pathParts,
                                     String realm, Subject subject)
        throws SoapFaultException
    {
        try
        {
            SoapVersion version = SoapRequest.current().getVersionOfRequest();
            MimePart requestBody = SoapRequest.current().getRequestBody();
            Document input = Xop.resolve(requestBody);
            Element envelope = input.getRootElement();
            // Only a Body in the namespace of the request's SOAP version is looked up. A Body in
            // the other version's namespace is not found.
            Element body = envelope.getFirstChildElement("Body",
                                                         version.getNamespaceUrl());
            Elements children = body.getChildElements();
            // An empty Body is a client fault here, although the envelope modes accept it.
            if (children.size() == 0)
            {
                throw version.makeClientFaultException("Expected a non-empty soap:Body");
            }
            else if (children.size() > 1)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("soap:Body contains more than one element:");
                // The fault lists every entry on its own line as "\n - {ns}local", e.g. "\n -
                // {urn:a}order". Entries without a namespace show only the local name.
                for (int i = 0; i < children.size(); i++)
                {
                    Element child = children.get(i);
                    builder.append("\n - ");
                    String ns = child.getNamespaceURI();
                    if (ns != null && !ns.isEmpty())
                    {
                        builder.append("{");
                        builder.append(ns);
                        builder.append("}");
                    }
                    builder.append(child.getLocalName());
                }
                builder.append("\n");
                throw version.makeClientFaultException(builder.toString());
            }
            else
            {
                // Only one element is present, exactly as we wanted.

                Element root = children.get(0);
                // A XOM element can have only one parent. It must be detached from the Body before
                // it can become the root of a new Document.
                root.detach();
                return XomUtils.writeAsX4Document(new Document(root));
            }
        }
        catch (UnresolvedReferencesException e)
        {
            return handleUnresolvedReferences(e);
        }
    }

    /**
     * Input mode "SOAP-Content-Validated". This input mode removes the SOAP shell around the body
     * that was received with the HTTP request. The request body itself is validated as XML
     * against the schemas declared in the WSDL.
     *
     * @param request  the HTTP request to handle
     * @param pathParts  the path parts -- unused
     * @param realm  the realm -- unused
     * @param subject  the authenticated principal -- unused
     *
     * @return  the received body content as X4Document
     *
     * @throws SoapFaultException  when an unresolvable xop:Include element is found or the body
     *                             does not contain XML, contains more than one element, or when
     *                             the XML is not valid relative to the schemas declared in the
     *                             WSDL. The "detail" element of the SoapFaultException will then
     *                             contain for each detected schema issue a child element named
     *                             "error". The content of each is a single line stating the issue.
     */

    public static X4Document contentWithValidation(HttpServletRequest request,
                                                   List<PathPart> pathParts, String realm,
                                                   Subject subject)
        throws SoapFaultException
    {
        try
        {
            validate();
        }
        catch (UnresolvedReferencesException e)
        {
            return handleUnresolvedReferences(e);
        }

        return content(request, pathParts, realm, subject);
    }

    /**
     * Fault the message according to the SoapVersion that is in use.
     */

    private static <T> T handleUnresolvedReferences(UnresolvedReferencesException e)
        throws SoapFaultException
    {
        // This method never returns normally. The generic return type lets callers write "return
        // handleUnresolvedReferences(e)" in a method of any return type.
        SoapVersion version = SoapRequest.current().getVersionOfRequest();
        StringJoiner joiner = new StringJoiner("\n",
                                               "Message contains unresolvable xop:Include elements:\n",
                                               "\n");
        // Example: references "cid:a" and "cid:b" give "Message contains unresolvable xop:Include
        // elements:\ncid:a\ncid:b\n".
        e.getUnresolvedRefernces().forEach(joiner::add);
        throw version.makeClientFaultException(joiner.toString());
    }

    /**
     * Validate the content of the Body of the SOAP envelope in the SOAP request message.
     * Each entry of the body is validated as an XML document relative to the schemas in the
     * WSDL of the invoked service.
     */

    private static void validate()
        throws SoapFaultException, UnresolvedReferencesException
    {
        SoapVersion version = SoapRequest.current().getVersionOfRequest();
        MimePart requestBody = SoapRequest.current().getRequestBody();
        Document input = Xop.resolve(requestBody);
        Element envelope = input.getRootElement();
        Element body = envelope.getFirstChildElement("Body",
                                                     version.getNamespaceUrl());
        Elements bodyEntries = body.getChildElements();

        // This assumes the service of the last path part is a SoapService. Any other type fails
        // with a ClassCastException.
        SoapService service = (SoapService) SoapRequest.current().getLastPathPart().getService();
        Definitions wsdl;
        try
        {
            // Any failure to load the WSDL becomes a server fault. The client sees only the random
            // ID, and the cause is logged under that ID.
            wsdl = service.getWsdl();
        }
        catch (Exception e)
        {
            // Log the cause under a unique ID and refer to that ID in the fault.

            String uuid = UUID.randomUUID().toString();
            LoggerFactory.getLogger(SoapInputHandler.class)
                .error("An unexpected error has occurred during your request. ID: " + uuid, e);
            throw version.makeServerFaultException("An unexpected error has occurred during your " +
                                                   "request. Please see the server log for more " +
                                                   "details. The error message has the ID: " +
                                                   uuid);
        }
        // A null WSDL is treated as unreachable and answered with a server fault rather than a
        // client fault.
        if (wsdl == null)
        {
            throw version.makeServerFaultException("Could not access the WSDL. Check if the WSDL " +
                                                   "URL is correct and if the WSDL is accessible " +
                                                   "from your location.");
        }

        try
        {
            // Every schema declared in the WSDL is serialized with the WSDL's namespace context.
            // All of them are combined into one Schema, so each body entry is checked against all
            // of them together.
            Source[] schemaSources =
                wsdl.getSchemas().stream()
                    .map((s) -> s.asXml(wsdl.getNamespaceContext()))
                    .map(String::valueOf)
                    .map(StringReader::new)
                    .map(StreamSource::new)
                    .toArray(StreamSource[]::new);
            javax.xml.validation.Schema xmlSchema =
                SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema")
                             .newSchema(schemaSources);
            CollectingErrorHandler errorHandler = new CollectingErrorHandler();
            Validator val = xmlSchema.newValidator();
            val.setErrorHandler(errorHandler);

            // Each body entry is validated as its own document with the same Validator. The
            // handler collects issues across all entries, so one fault reports them all. An empty
            // Body skips the loop and passes.
            for (int i = 0; i < bodyEntries.size(); i++)
            {
                Element bodyEntry = (Element) bodyEntries.get(i).copy();
                StreamSource inputSource = new StreamSource(new StringReader(bodyEntry.toXML()));
                val.validate(inputSource);
            }

            // Warnings are collected like errors. A warning alone therefore also fails validation.
            if (errorHandler.getErrors().size() > 0)
            {
                SoapFaultException soapFault =
                    version.makeClientFaultException("Schema validation failed");

                org.dom4j.Element detailElement = soapFault.addDetail();
                for (SAXParseException exception : errorHandler.getErrors())
                {
                    org.dom4j.Element errorElement =
                        DocumentHelper.createElement("error");
                    // Each collected issue becomes one "error" element in the fault detail.
                    errorElement.setText(exception.toString());
                    detailElement.add(errorElement);
                }

                throw soapFault;
            }
        }
        catch (SAXException e)
        {
            // A fatal error rethrown by the handler arrives here. It becomes a client fault that
            // carries only its message, with no detail entries.
            throw version.makeClientFaultException(e.getMessage());
        }
        catch (IOException e)
        {
            // All inputs are StreamSources over in-memory strings.
            throw new AssertionError("Validator.validate() should not throw an IOException. " +
                                     "IOExceptions can only happen when SAXSources are used.",
                                     e);
        }
    }

    /**
     * Collects non-fatal validation issues so that all of them can be reported together instead of
     * stopping at the first.
     */
    private static final class CollectingErrorHandler implements ErrorHandler
    {
        List<SAXParseException> errors = new ArrayList<>();
        public List<SAXParseException> getErrors()
        {
            return errors;
        }

        @Override
        public void warning(SAXParseException exception)
            throws SAXException
        {
            errors.add(exception);
        }

        @Override
        public void fatalError(SAXParseException exception)
            throws SAXException
        {
            // Fatal errors abort the validation immediately.
            throw exception;
        }

        @Override
        public void error(SAXParseException exception)
            throws SAXException
        {
            errors.add(exception);
        }
    }
}
