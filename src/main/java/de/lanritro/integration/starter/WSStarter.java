/*
 * Servlet that turns a SOAP call into a synchronous workflow run and writes the result back.
 * service splits the path into user ID and service name, reads the SOAP body (inlining MTOM
 * attachments through decodeMTOM), and derives the workflow path from the first Body child. A GET
 * or ?wsdl request runs the WSDL workflow instead. printResult answers with a redirect, a plain
 * document, or an MTOM message built by encodeMTOM.
 */
package de.lanritro.integration.starter;

import com.Ostermiller.util.Base64;

import de.lanritro.Copyright;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
@Deprecated
public class WSStarter extends HttpServlet
{
	private static final long serialVersionUID = 7419026149856245201L;
	private static final Logger LOGGER = LoggerFactory.getLogger(WSStarter.class);

	@Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		boolean useMTOM = false;
		Document soap = null;
        // Path info such as /u1/orders yields user u1 and service orders. If no slash follows the
        // user, or the user is empty, the request ends with 404.
        String service = request.getPathInfo().substring(1);
        int start = service.indexOf('/');
        if (start < 1)
        {
        	response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        	return;
        }
        String userID = service.substring(0, start);
        service = service.substring(start + 1);

        String callpath;
        // For WSDL requests soap stays null, so the workflow starts with no input document.
        if ("wsdl".equals(request.getQueryString()) || "get".equalsIgnoreCase(request.getMethod()))
        	callpath = "/wsdl.wrf";
        else
        {
        	try
        	{
				// A content type mentioning xop marks an MTOM multipart request. A plain XML
				// request can still ask for an MTOM reply through a useMTOM processing
				// instruction.
				if (request.getContentType().contains("xop"))
				{
					soap = decodeMTOM(request);
					useMTOM = true;
				} else
				{
					try (InputStream is = request.getInputStream())
					{
						soap = DOM4jUtils.readDocument(is);
					}
					if (soap.processingInstruction("useMTOM") != null) useMTOM = true;
				}
			} catch (Exception e)
        	{
				throw new ServletException(e);
			}

        	if (LOGGER.isDebugEnabled()) LOGGER.debug("Body: "+soap.asXML());

        	XPath xpath = soap.createXPath("//soap:Body[1]/*");
        	Map< String, String > nsMap = new HashMap<>();
        	nsMap.put("soap", "http://schemas.xmlsoap.org/soap/envelope/");
        	xpath.setNamespaceURIs(nsMap);
        	// The local name of the first element in the first SOAP Body names the operation. For
        	// example, getOrder with service orders gives the process
        	// orders/getOrder/serviceMethod.wrf.
        	String method = xpath.selectSingleNode(soap).getName();
        	callpath = "/"+method+"/serviceMethod.wrf";
        }
        
		final Document input = soap;
        String process = (service + callpath).trim();
        if (LOGGER.isDebugEnabled()) LOGGER.debug("process: " + process);
        if (process.isEmpty())
        {
        	response.getWriter().println("Missing argument: 'process'");
        	return;
        }

        if (LOGGER.isDebugEnabled()) LOGGER.debug("Check result (userID): " + userID);

        if (userID == "") // Check userID
        {
			response.getWriter().println("Access denied. Login or password is incorrect.");
			return;
		}
        try 
        {
			LOGGER.info("Synchronously starting process: " + process);
        	Result result = iXserv.INSTANCE.executeWorkflow(userID, process, null, input);
        	printResult(result,response,useMTOM);
		} catch (Exception e)
		{
			// A failed run does not set an error status; the message is written into the body as
			// plain text.
			try
			{
				response.getWriter().println("Error: "+e.getMessage());
			}
			catch (IOException e1)
			{
				LOGGER.warn("Problems writing Errormessage to output.",e);
			}
		}

    }
    private final void printResult(Result result, HttpServletResponse response, boolean useMTOM) {
		try {
			if (result != null)
			{
				response.addHeader("X-X4-Pid", String.valueOf(result.getPid()));
				response.addIntHeader("X-X4-Status", result.getNumStatus());
				X4Document x4doc = result.getResultAsX4Document();
				if (x4doc != null) {
					String encoding = (x4doc.getEncoding() != "" ? x4doc.getEncoding() : "UTF-8");
					String content = x4doc.getAsString();
					// Content that is just a URL with one of these schemes is taken as a redirect
					// target rather than as a document.
					if (content.startsWith("http:") || content.startsWith("https:") || content.startsWith("file:") || content.startsWith("ftp:"))
					{
						response.sendRedirect(content);
					}
					else
					{
						Document doc = x4doc.getAsDocument();
						ProcessingInstruction pi = doc.processingInstruction("useMTOM");

						// An MTOM reply is used when the result carries useMTOM or the request
						// came in as MTOM. The random root ID and boundary must match between the
						// Content-Type header and the body that encodeMTOM builds.
						if (pi != null || useMTOM)
						{
							String rootID = "root:" + UUID.randomUUID();
							String boundary = "uuid:" + UUID.randomUUID();
							String contentType = "multipart/related; start=\"<" + rootID
									+ ">\";type=\"application/xop+xml\";boundary=\"" + boundary + "\";start-info=\"text/xml\"";
							response.setContentType(contentType);
							// The marker instruction is dropped so that it does not appear in the
							// returned XML.
							doc.remove(pi);
							byte[] mtomResult = encodeMTOM(doc, rootID, boundary);
							response.setContentLength(mtomResult.length);
							response.getOutputStream().write(mtomResult);
						}
						else
						{
							response.setContentType(x4doc.getMimeType() + ";charset=" + encoding);
							try (InputStream is = x4doc.getAsInputStream())
							{
								StreamUtil.streamCopy(is,response.getOutputStream());
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			try
			{
				response.getWriter().println("Error: "+e.getMessage());
			}
			catch (IOException e1)
			{
				LOGGER.warn("Error while writing out an Errormessage to HTTP:",e1);
				LOGGER.warn("Original errors was:",e);
			}
		}
	}
	/**
	 * Reads the whole request into memory as a MIME multipart and takes the first body part as the
	 * SOAP XML.
	 */
	private static final Document decodeMTOM(HttpServletRequest request) throws Exception {
		try (InputStream requestStream = request.getInputStream())
		{
			ByteArrayDataSource bds = new ByteArrayDataSource(requestStream, request.getContentType());
			MimeMultipart mm = new MimeMultipart(bds);
			final Document doc;
			try (InputStream is = mm.getBodyPart(0).getInputStream())
			{
				doc = DOM4jUtils.readDocument(is);
			}
			
			XPath xpath = doc.createXPath("//xop:Include[@href != '']");
			Map< String, String > nsMap = new HashMap<>();
			nsMap.put("xop", "http://www.w3.org/2004/08/xop/include");
			xpath.setNamespaceURIs(nsMap);
			List< ? > nodes = xpath.selectNodes(doc);
			
			for (Iterator< ? > it=nodes.iterator(); it.hasNext(); )
			{
				Element e=(Element)it.next();
				// substring(4) strips the cid: prefix, so href cid:abc looks up the part with
				// Content-ID <abc>.
				String cid = e.attributeValue("href").substring(4);
				try (InputStream s = mm.getBodyPart("<"+cid+">").getInputStream())
				{
					byte[] ba = StreamUtil.readToArray(s);
					// The Include element is replaced in its parent by the attachment bytes as
					// Base64 text, so the workflow sees an ordinary inline payload.
					Element p=e.getParent();
					p.remove(e);
					p.setText(Base64.encodeToString(ba));
				}
			}
			return doc;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Builds the complete multipart/related body: the root XML part first, then one binary part
	 * per attachment, and the closing boundary last.
	 */
	private static final byte[] encodeMTOM(Document doc, String rootID, String boundary) throws Exception {
		try (ByteArrayOutputStream dataos = new ByteArrayOutputStream())
		{
			// Payloads of at least this many decoded bytes become attachments. An MTOM-size
			// processing instruction overrides the default of 1024.
			int mtomSize = 1024;
			
			ProcessingInstruction ms = doc.processingInstruction("MTOM-size");
			if (ms != null)
				if (ms.getText() != null) 
					if (ms.getText().length() > 0) mtomSize = Integer.parseInt(ms.getText());
			doc.remove(ms);
			
			// Each MTOM-xpath instruction is removed before its XPath runs, so asking for the next
			// one again walks through all of them until none are left.
			for (ProcessingInstruction pi = doc.processingInstruction("MTOM-xpath"); pi != null; pi = doc.processingInstruction("MTOM-xpath"))
			{
				String xpath = pi.getText();
				doc.remove(pi);
				List< Element > elements = (List) doc.selectNodes(xpath);
				if (elements != null)
					for ( Element e : elements )
					{
						byte[] data = Base64.decodeToBytes(e.getText());
						// With the default threshold, a 2000-byte payload moves out as an
						// attachment, while a 500-byte one stays inline as Base64.
						if (data.length >= mtomSize)
						{
							e.setText(""); // Remove BASE64 data from XML-File
				
							String cid = java.util.UUID.randomUUID().toString();
				
							String mimeType = e.attributeValue("mimeType");
							Namespace ns = new Namespace("xop", "http://www.w3.org/2004/08/xop/include");
							QName qname = new QName("Include", ns);
							// The Include child points at the new part by cid, matching the
							// Content-Id header written below it.
							Element incl = e.addElement(qname);
							incl.addAttribute("href", "cid:" + cid);
				
							if (mimeType == null || mimeType.length() == 0)
								mimeType = "application/octet-stream";
				
							String meta = "--" + boundary + "\r\n";
							meta += "Content-Id: <" + cid + ">\r\n";
							meta += "Content-Type: " + mimeType + "\r\n";
							meta += "Content-Transfer-Encoding: binary\r\n\r\n";
				
				
							// Attachments are buffered separately because the root XML can only be
							// serialized after every Include element has been added.
							dataos.write(meta.getBytes(StandardCharsets.US_ASCII));
							dataos.write(data);
							dataos.write("\r\n".getBytes(StandardCharsets.US_ASCII));
						}
					}
			}
			String meta = "--" + boundary + "\r\n";
			meta += "Content-Id: <" + rootID + ">\r\n";
			// Without an XML declaration encoding, UTF-8 is used both in the part header and for
			// the bytes of the XML.
			String xmlEncoding = doc.getXMLEncoding() != null ? doc.getXMLEncoding() : "UTF-8";
			meta += "Content-Type: application/xop+xml;charset=" + xmlEncoding + ";type=\"text/xml\"\r\n";
			meta += "Content-Transfer-Encoding: binary\r\n\r\n";
			// build up the multipart/related message
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream())
			{
				bos.write(meta.getBytes(StandardCharsets.US_ASCII));
				bos.write(doc.asXML().getBytes(xmlEncoding));
				bos.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				
				bos.write(dataos.toByteArray());
				
				meta = "--" + boundary + "--";
				bos.write(meta.getBytes(StandardCharsets.US_ASCII));
				return bos.toByteArray();
			}
		}
	}
}
