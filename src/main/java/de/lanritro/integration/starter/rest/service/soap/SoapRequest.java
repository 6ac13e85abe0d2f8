package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.mimemultipart.ByteString;
import de.lanritro.integration.adapter.mimemultipart.ContentTypeHeader;
import de.lanritro.integration.adapter.mimemultipart.Header;
import de.lanritro.integration.adapter.mimemultipart.LeafPart;
import de.lanritro.integration.adapter.mimemultipart.MimeParser;
import de.lanritro.integration.adapter.mimemultipart.MimePart;
import de.lanritro.integration.adapter.xop.Xop;
import de.lanritro.integration.starter.rest.AccessCheck;
import de.lanritro.integration.starter.rest.AccessDeniedException;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.logging.HttpLog;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestFailureCause;
import de.lanritro.integration.starter.rest.service.Operation;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Executes a request to a SOAP service
 */
@Copyright("Copyright by Example Corp. All rights reserved.")
public class SoapRequest {

   /// own thread local to find back the current request
   private static final ThreadLocal<SoapRequest> currentRequest = new ThreadLocal<>();


   /// HTTP request to handle
   private final HttpServletRequest request;

   /// HTTP response to fill
   private final HttpServletResponse response;

   /// parts of the resource path addressing this operation
   private final List<PathPart> pathParts;

   /// access manager of the service this request belongs to
   private final AccessCheck serviceAccess;

   /// reference to the map with event handlers
   private final Map<SpacedName, Operation> operationMap;

   /// List of SOAP versions accepted by the service
   private final List<SoapVersion> acceptedVersions;

   /// if the request could be recognized as SOAP request the SOAP version is kept here
   private SoapVersion foundVersion;

   /// name of the SOAP operation which was requested
   private SpacedName operationName;

   /// the MIME body content of the request
   private MimePart requestBody;


   /**
    * creates a new instance for handling the given HTTP request to SOAP
    *
    * @param request             HTTP request which is targeted at a SOAP service
    * @param response            HTTP response
    * @param pathParts           parts of the resource path addressing this operation
    * @param serviceAccess       access manager of the service this request belongs to
    * @param operationMap        reference to the map with event handlers
    *
    * @throws IOException
    */
   public SoapRequest(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts, AccessCheck serviceAccess, Map<SpacedName, Operation> operationMap, List<SoapVersion> acceptedVersions) throws IOException {
      // The lists and the map are read-only views. This class cannot change the caller's
      // collections, but later changes made by the caller stay visible.
      this.request = new WrappedRequest(request);
      this.response = response;
      this.pathParts = Collections.unmodifiableList(pathParts);
      this.serviceAccess = serviceAccess;
      this.operationMap = Collections.unmodifiableMap(operationMap);;
      this.acceptedVersions = Collections.unmodifiableList(acceptedVersions);
   }


   /**
    * executes the request on one of the {@link Operation} to be found in {@link #operationMap}
    *
    * @param info     HTTP request log
    *
    * @throws AccessDeniedException
    * @throws IOException
    */
   public void execute(HttpLogInfo info) throws AccessDeniedException, IOException {
      // The thread local lets code running inside the operation reach this request through
      // current(). It is cleared in finally, so a pooled thread never carries a stale request into
      // its next request.
      currentRequest.set(this);
      try {
         // search for service to route request to
         findOperationName();
         // findOperationName throws SoapException for unreadable, wrongly versioned or malformed
         // envelopes. Reaching this lookup means foundVersion and operationName are both set.
         Operation op = findOperation();

         // unsupportedOperation checks access first. A caller without access gets
         // AccessDeniedException instead of learning that the operation is unknown; otherwise it
         // throws a client fault, which is handled below.
         if (op == null) {
            // no such service exists --> error
            unsupportedOperation(info);
            return;
         }
         setSoapRequestLogInfo(info);
         op.executeHttpRequest(request, response, pathParts, info);
      }
      catch (SoapException e) {
         // Every SoapException, including unparsable input and version mismatches, is logged as
         // OPERATION_UNSUPPORTED and answered with a fault.
         info.cause = RequestFailureCause.OPERATION_UNSUPPORTED;
         HttpLog.requestRoutingUnsuccessful(info);
         e.sendFault(response);
      }
      finally {
         currentRequest.set(null);
      }

   }


   private void setSoapRequestLogInfo(HttpLogInfo info) {
      if (operationName != null) {
         info.requestedSoapOperation = operationName.toString();
      }

      // foundVersion is one of acceptedVersions here, because findOperationName throws otherwise.
      info.requestedSoapVersion = foundVersion.name();
   }


   /**
    * searches for the target operation which has to be called
    *
    * @return   operation to be called - if there is one
    */
   private Operation findOperation() {
      // An exact operation name wins. The null key holds the operation that accepts any name, if
      // one is configured.
      Operation op = operationMap.get(operationName);
      if (op == null) {
         // fall back 1: try wildcard operation which is buried in key == null
         op = operationMap.get(null);
      }
      return op;
   }


   /**
    * finds the name of the SOAP operation which is requested by the client
    *
    * @throws IOException
    * @throws SoapException
    */
   private void findOperationName() throws IOException, SoapException {
      /*
       * first read the body as MIME message:
       */
      List<ByteString> bodyLines;
      // The whole body is read into memory as lines and the stream is closed before any parsing.
      try (ServletInputStream requestStream = request.getInputStream()) {
         bodyLines = MimeParser.STRICT.makeLines(requestStream);
      }
      List<Header> headers = readHeaders();
      // The HTTP request headers are passed in to describe the body to the MIME parser.
      // requestBody is set before XML parsing, so makeInvalidInputMessage can read its headers.
      requestBody = MimeParser.STRICT.parseBody(headers, bodyLines);

      /*
       * from now on always use the start part.
       * It is the SOAP envelope, its namespace has version relevance; i.e. it allows to identify the intended SOAP version
       */

      // find out the start part of an XOP MTOM package
      LeafPart startPart = Xop.getStartPart(requestBody);
      // Faults raised before the envelope is read use SOAP 1.1, because the request's version is
      // not known yet.
      if (startPart == null) {
         throw SoapVersion.SOAP11.makeClientFaultException("Start part of XOP package (MTOM) could not be found");
      }

      // read SOAP envelope to find out the used SOAP version and the name of the SOAP method to be called
      Document input;
      try (InputStream is = startPart.getBody().toInputStream()) {
         input = DOM4jUtils.readDocument(is);
      }
      catch (DocumentException e) {
         // The caller address goes only into the log. The fault sent back holds just the message.
         String message = makeInvalidInputMessage(e, startPart.getBody());
         String caller = "Caller: " + request.getRemoteAddr() + "\n";
         SoapService.LOGGER.info(caller + message);
         throw SoapVersion.SOAP11.makeClientFaultException(message);
      }

      /*
       * read SOAP envelope to find out the used SOAP version and the name of the SOAP method to be called
       */
      Element root = input.getRootElement();

      // The version is checked before the element name. Both failures produce the same mismatch
      // fault, which lists the accepted versions.
      foundVersion = SoapVersion.of(root);
      if (!acceptedVersions.contains(foundVersion)) {
         throw new SoapVersionMismatchException(acceptedVersions);
      }

      if (!"Envelope".equals(root.getName())) {
         throw new SoapVersionMismatchException(acceptedVersions);
      }

      Element body = root.element("Body");
      if (body == null) {
         throw foundVersion.makeClientFaultException("Body element does not exist");
      }

      // -- check if body has same namespace as the envelope
      String bodyNamespace = body.getNamespaceURI();
      // Body is looked up by local name only, so its namespace must be compared with the
      // envelope's separately.
      if (!root.getNamespaceURI().equals(bodyNamespace)) {
         throw foundVersion.makeClientFaultException("Body element is not from the same namespace as the envelope: " + bodyNamespace);
      }

      // -- find the method which will be called
      List<Element> bodyContent = body.elements();

      if ((bodyContent != null) && !bodyContent.isEmpty()) {
         // Only the first child element of Body names the operation; any further children play no
         // part in routing.
         Element operationDefiningElement = bodyContent.get(0);
         operationName = new SpacedName(operationDefiningElement);
         return;
      }

      throw foundVersion.makeClientFaultException("No soap operation in body.");
   }


   /**
    * makes a detailed additional message helping to find out what was wrong with the request
    *
    * @param e        thrown DocumentException while trying to parse the start part
    * @param content  the problematic content
    * @return         the message text
    */
   private String makeInvalidInputMessage(DocumentException e, ByteString content) {
      // The text is both logged and sent back in the fault. The header value and the parser
      // message are filtered to valid XML characters so the fault document stays writable.
      StringBuilder message = new StringBuilder();

      message.append("Input is not a valid XML.");

      Optional<String> ct = requestBody.getHeaders().stream().filter(ContentTypeHeader.class::isInstance).findFirst().map(Header::getValue);;
      if (ct.isPresent()) {
         message.append("\n\nThe request has a content-type header with a value of: ");
         message.append(XML10Support.filterToValidXmlString(ct.get()));
      } else {
         message.append("\n\nThere is no content-type header in the request");
      }

      String detailMessage = e.getMessage();
      if (!(detailMessage == null) && !detailMessage.trim().isEmpty()) {
         message.append("\n\nThe message of the parsing exception is\n    ");
         message.append(XML10Support.filterToValidXmlString(detailMessage));
      }

      if (content.length() == 0) {
         message.append("\n\nThere is no content provided");
      } else {
         // At most 64 bytes are dumped. For example, a 100-byte body reports "first 64 bytes (of
         // 100)" in 8 rows of 8.
         ByteString contentStart = content.substringSafe(0, 64);

         message.append("\n\nThe first ");
         message.append(contentStart.length());
         message.append(" bytes (of ");
         message.append(content.length());
         message.append(") of the provided content are:");

         addDump(message, contentStart, 8);
      }

      return message.toString();
   }


   private void addDump(StringBuilder target, ByteString toDump, int rowSize) {
      // The last row may be short. Each missing byte is padded with three spaces to keep the text
      // column aligned. For example, 20 bytes give rows of 8, 8 and 4, and the last row gets 12
      // padding spaces.
      ByteString[] rows = toDump.splitEvery(rowSize);
      for (ByteString row : rows) {
         // each row in a new line
         target.append("\n");
         // write the bytes of the row in hex
         for (int i = 0; i < rowSize; i++) {
            if (i < row.length()) {
               byte b = row.byteAt(i);
               addHexByte(target, b);
               target.append(" ");
            } else {
               target.append("   ");
            }
         }
         target.append("| ");
         // write the row as ISO-8859-1 to show the content
         String rowAsText = row.toString(StandardCharsets.ISO_8859_1);
         rowAsText = rowAsText.replace('\n', ' ');
         rowAsText = rowAsText.replace('\r', ' ');
         target.append(XML10Support.filterToValidXmlString(rowAsText));
      }
   }


   /**
    * For example, byte -1 gives 255 + 256 = 511, hex "1ff", written as "ff". Byte 10 gives 266,
    * hex "10a", written as "0a".
    */
   private void addHexByte(StringBuilder target, byte b) {
      // use 256+ to always print all digits of the hex value
      // the hex value of 256+ always has 3 digits (i.e. '100')
      int v = Byte.toUnsignedInt(b) + 256;
      String hex = Integer.toHexString(v);
      assert hex.length() == 3;
      assert hex.startsWith("1");
      // remove the leading '1' digit
      hex = hex.substring(1);
      target.append(hex);
   }


   /**
    * Each value of a repeated header becomes its own Header entry, in the order the container
    * returns them.
    */
   private List<Header> readHeaders() {
      List<Header> headers = new ArrayList<>();

      Enumeration<String> headerNames = request.getHeaderNames();
      while (headerNames.hasMoreElements()) {
         String name = headerNames.nextElement();
         Enumeration<String> values = request.getHeaders(name);
         while (values.hasMoreElements()) {
            String value = values.nextElement();
            headers.add(Header.from(name, value));
         }

      }
      return headers;
   }



   /**
    * This returns non-null only on a thread that is currently inside execute().
    */
   public static SoapRequest current() {
      return currentRequest.get();
   }


   /**
    * This is null until the envelope has been read by execute().
    */
   public SoapVersion getVersionOfRequest() {
      return foundVersion;
   }


   public MimePart getRequestBody() {
      return requestBody;
   }



   /**
    * returns the last part of the resource path as {@link PathPart}
    *
    * @return last part
    */
   public  PathPart getLastPathPart() {
      // Throws IndexOutOfBoundsException when the path has no parts.
      return pathParts.get(pathParts.size() - 1);
   }


   /**
    * the name of the operation is not supported by this service
    *
    * @param info
    *
    * @throws AccessDeniedException
    * @throws IOException
    * @throws SoapException
    */
   private void unsupportedOperation(HttpLogInfo info) throws AccessDeniedException, IOException, SoapException {
      serviceAccess.checkAccess(request, response, info);
      throw foundVersion.makeClientFaultException("The provided operation is not supported by this service: " + operationName);
   }

}
