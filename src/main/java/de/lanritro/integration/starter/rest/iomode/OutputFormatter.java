/*
 * Turns an HTTP response into an X4Document in one of two ways chosen by prepareResponse, which
 * first copies the status code into the shared Status. The XML path builds a Response tree holding
 * the request line, the status line, headers with parsed dates and header elements, the cookie
 * store's cookies and the Base64 body, with a newline text node after each child. The simple path
 * wraps the raw body stream along with its content type and an encoding taken from
 * Content-Encoding or from the content type's charset. Cookie attributes are written under the
 * names in cookieAttributes, the same set InputHandler reads back when it rebuilds cookies from
 * XML.
 */
package de.lanritro.integration.starter.rest.iomode;

import com.Ostermiller.util.Base64;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts an HTTP response either into an XML description of the response
 * or into a document holding the plain response body.
 * <h1>XML Structure</h1>
 * <PRE>
   <keyword>&lt;Response&gt;</keyword>
      <keyword>&lt;Request line="..."&gt;</keyword>
         <keyword>&lt;Method&gt;GET&lt;/Method&gt;</keyword>
         <keyword>&lt;URI&gt;/RestService/Echoes?arg1=test&lt;/URI&gt;</keyword>
         <keyword>&lt;Protocol&gt;HTTP/1.1&lt;/Protocol&gt;</keyword>
      <keyword>&lt;/Request&gt;</keyword>
      <keyword>&lt;Status line="HTTP/1.1 200 OK"&gt;</keyword>
         <keyword>&lt;Code&gt;200&lt;/Code&gt;</keyword>
         <keyword>&lt;Reason&gt;OK&lt;/Reason&gt;</keyword>
         <keyword>&lt;Protocol&gt;HTTP/1.1&lt;/Protocol&gt;</keyword>
      <keyword>&lt;/Status&gt;</keyword>
      <keyword>&lt;Headers&gt;</keyword>
         <keyword>&lt;Header&gt;</keyword>
            <keyword>&lt;Name&gt;Expires&lt;/Name&gt;</keyword>
            <keyword>&lt;Value&gt;Thu, 05 Nov 2015 14:00:31 GMT&lt;/Value&gt;</keyword>
            <keyword>&lt;Date&gt;2015-11-05 14:00:31&lt;/Date&gt;</keyword>
            <keyword>&lt;Element&gt;</keyword>
               <keyword>&lt;Name&gt;...&lt;/Name&gt;</keyword>
               <keyword>&lt;Value&gt;...&lt;/Value&gt;</keyword>
            <keyword>&lt;/Element&gt;</keyword>
         <keyword>&lt;/Header&gt;</keyword>
      <keyword>&lt;/Headers&gt;</keyword>
      <keyword>&lt;Cookies&gt;...&lt;/Cookies&gt;</keyword>
      <keyword>&lt;Body&gt;<right_comment>Base64 encoded body</right_comment>&lt;/Body&gt;</keyword>
   <keyword>&lt;/Response&gt;</keyword>
 * </pre>
 * <h1>Structure: cookies</h1>
 *
 * <pre>
 * <keyword>&lt;Cookie type="cookie2" path="..." domain="..." ...&gt;</keyword>
 *     <keyword>&lt;Version&gt;integer&lt;/Version&gt;</keyword>
 *     <keyword>&lt;Secure&gt;boolean&lt;/Secure&gt;</keyword>
 *     <keyword>&lt;Persistent&gt;boolean&lt;/Persistent&gt;</keyword>
 *     <keyword>&lt;Domain&gt;?&lt;/Domain&gt;</keyword>
 *     <keyword>&lt;Port&gt;integer&lt;/Port&gt;</keyword>
 *     <keyword>...</keyword>
 *     <keyword>&lt;Path&gt;?&lt;/Path&gt;</keyword>
 *     <keyword>&lt;Name&gt;?&lt;/Name&gt;</keyword>
 *     <keyword>&lt;Value&gt;?&lt;/Value&gt;</keyword>
 *     <keyword>...</keyword>
 * <keyword>&lt;/Cookie&gt;</keyword>
 * <keyword>...</keyword>
 * </pre>
 */

@Copyright("Copyright by Acme Integration Ltd. All rights reserved.")
public class OutputFormatter
{

    private static final Logger LOGGER = LoggerFactory.getLogger(OutputFormatter.class);

    /**
     * Raw cookie attribute names that move between ClientCookie attributes and the XML attributes
     * of a Cookie element: written here, and read back in InputHandler.addCookie.
     */
    public static final Set<String> cookieAttributes;

    static
    {
        Set<String> temp = new HashSet<>();
        temp.add("comment");
        temp.add("comment");
        temp.add("commenturl");
        temp.add("discard");
        temp.add("domain");
        temp.add("expires");
        temp.add("max-age");
        temp.add("path");
        temp.add("port");
        temp.add("secure");
        temp.add("version");
        // Published only as an unmodifiable view, so other classes cannot change the shared set;
        // the HashSet behind it has no fixed iteration order.
        cookieAttributes = Collections.unmodifiableSet(temp);
    }

    public static X4Document prepareResponse(HttpUriRequest request, HttpResponse response, CookieStore cookies, Status status, boolean asXml, boolean hideCookieHeader)
    {
        // The code is recorded before either branch, so it is kept even when the body later fails;
        // those failure paths call setError on the same Status afterwards.
        setStatus(status, response);
        if (asXml)
            return produceXmlResult(request, response, cookies, status, hideCookieHeader);
        else
            return produceSimpleResult(response, status);
    }

    /**
     * Creates a {@link X4Document} describing request line, status line, headers,
     * cookies and the Base64 encoded body of the response as XML.
     * @param request the request description
     * @param response the initial request response
     * @param cookies the accumulated cookies
     * @param status the status to be updated
     * @param hideCookieHeader passed on to the header processing
     * @return the XML document
     */
    public static X4Document produceXmlResult(HttpUriRequest request, HttpResponse response, CookieStore cookies, Status status, boolean hideCookieHeader)
    {
        // SimpleDateFormat is not thread-safe, so each call makes its own instance and shares it
        // only between this document's header and cookie dates; it formats in the JVM's default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Document doc = DocumentFactory.getInstance().createDocument();
        Element root = doc.addElement("Response");
        // A newline text node after each child puts one element per line in the serialized XML; it
        // carries no data.
        lineBreak(root);
        addRequestLine(root.addElement("Request"), request.getRequestLine());
        lineBreak(root);
        addStatusLine(root.addElement("Status"), response.getStatusLine());
        lineBreak(root);
        addHeaders(root.addElement("Headers"), response.getAllHeaders(), sdf, hideCookieHeader);
        lineBreak(root);
        addCookies(root.addElement("Cookies"), cookies, sdf);
        lineBreak(root);
        // The body comes last; a read failure leaves Body empty and marks status as an error
        // instead of throwing, so the document is still returned.
        addBody(root.addElement("Body"), response.getEntity(), status);
        lineBreak(root);
        return X4DocumentFactory.createX4Document(doc);
    }

    private static void lineBreak(Element container)
    {
        container.addText("\n");
    }

    /**
     * Writes every cookie the store currently returns, which is the accumulated set and not only
     * cookies set by this response.
     */
    private static void addCookies(Element container, CookieStore cookies, SimpleDateFormat sdf)
    {
        for (Cookie cookie : cookies.getCookies())
        {
            addCookie(container.addElement("Cookie"), cookie, sdf);
            lineBreak(container);
        }
    }

    /**
     * Children follow a fixed order; InputHandler.addCookie reads back only Version, Secure, Name,
     * Value, Domain, Path and Comment plus the type and raw attributes, so on that path the other
     * children are informational.
     */
    private static void addCookie(Element container, Cookie cookie, SimpleDateFormat sdf)
    {
        DOM4jUtils.addIntegerElement(container, "Version", cookie.getVersion());
        DOM4jUtils.addBooleanElement(container, "Secure", cookie.isSecure());
        DOM4jUtils.addBooleanElement(container, "Persistent", cookie.isPersistent());
        DOM4jUtils.addTextElement(container, "Domain", cookie.getDomain());
        // getPorts may return null for a cookie without a port list; otherwise each port gets its
        // own Port element, so ports 80 and 443 give two Port children.
        int[] ports = cookie.getPorts();
        if (ports != null)
        {
            for (int port : ports)
                DOM4jUtils.addIntegerElement(container, "Port", port);
        }
        DOM4jUtils.addTextElement(container, "Path", cookie.getPath());
        DOM4jUtils.addTextElement(container, "Name", cookie.getName());
        DOM4jUtils.addTextElement(container, "Value", cookie.getValue());
        DOM4jUtils.addDateElement(container, "ExpiryDate", cookie.getExpiryDate(), sdf);
        // Expired is judged against the clock at formatting time, so the same cookie can be
        // written as live in one call and as expired in a later one.
        DOM4jUtils.addBooleanElement(container, "Expired", cookie.isExpired(new Date()));
        DOM4jUtils.addTextElement(container, "Comment", cookie.getComment());
        DOM4jUtils.addTextElement(container, "CommentURL", cookie.getCommentURL());
        // The cookie2 type marker lets InputHandler rebuild a BasicClientCookie2 instead of a
        // BasicClientCookie.
        if (cookie instanceof BasicClientCookie2)
            container.addAttribute("type", "cookie2");
        if (cookie instanceof ClientCookie)
        {
            // the raw cookie attributes are written as XML attributes
            ClientCookie cc = (ClientCookie)cookie;
            // Only names from cookieAttributes that the cookie actually holds are copied, with
            // their raw string values; their order as XML attributes follows the set's iteration
            // order.
            for (String attr : cookieAttributes)
            {
                if (cc.containsAttribute(attr))
                {
                    String value = cc.getAttribute(attr);
                    container.addAttribute(attr, value);
                }
            }
        }
    }

    /**
     * Reads the whole entity into memory and stores it as one Base64 string, so a three-byte body
     * becomes four characters; a null entity leaves Body empty.
     */
    private static void addBody(Element container, HttpEntity entity, Status status)
    {
        if (entity == null)
            return;
        InputStream in = null;
        try
        {
            in = entity.getContent();
            byte[] data = StreamUtil.readToArray(in);
            String bas64 = Base64.encodeToString(data);
            container.addText(bas64);
        } catch (Exception e)
        {
            // the run is not stopped: the body is omitted and the error is recorded
            error(status, "Problems while processing body.", e);
        } finally
        {
            // The stream is closed in every case; a failure on close is only logged as a warning,
            // without the exception, and does not change status.
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    LOGGER.warn("Problems while closing body connection.");
                }
            }
        }
    }

    private static void setStatus(Status status, HttpResponse response)
    {
        // Copies only the numeric code, e.g. 404 for a Not Found status line; the XML path writes
        // the reason phrase separately.
        status.setStatus(response.getStatusLine().getStatusCode());
    }

    private static void addHeaders(Element container, Header[] headers, SimpleDateFormat sdf, boolean hideCookieHeader)
    {
        // Headers are written in the order the response returns them, one Header element each, so
        // repeated names stay as separate elements.
        for (Header header : headers)
        {
            // When hideCookieHeader is set, Set-Cookie and Set-Cookie2 headers are left out of
            // Headers; names are compared ignoring case.
            if (hideCookieHeader && ("set-cookie".equalsIgnoreCase(header.getName()) || "set-cookie2".equalsIgnoreCase(header.getName())))
                continue;
            addHeader(container.addElement("Header"), header, sdf);
            lineBreak(container);
        }
    }

    private static void addHeader(Element container, Header header, SimpleDateFormat sdf)
    {
        // Value always holds the raw text; a Date child is added only when that text parses as an
        // HTTP date, and it is rewritten in the yyyy-MM-dd HH:mm:ss pattern.
        String value = header.getValue();
        DOM4jUtils.addTextElement(container, "Name", header.getName());
        DOM4jUtils.addTextElement(container, "Value", value);
        try
        {
            Date date = DateUtils.parseDate(value);
            DOM4jUtils.addDateElement(container, "Date", date, sdf);
        } catch (DateParseException e)
        {
            // not a date value
        }
        // HttpClient also splits the value into elements with parameters, e.g. "text/html;
        // charset=UTF-8" yields one Element named text/html with a Parameter charset of UTF-8;
        // commas separate several elements.
        HeaderElement[] elements = header.getElements();
        if (elements != null && elements.length > 0)
            for (HeaderElement he : elements)
                addHeaderElement(container.addElement("Element"), he);
    }

    private static void addHeaderElement(Element container, HeaderElement he)
    {
        DOM4jUtils.addTextElement(container, "Name", he.getName());
        DOM4jUtils.addTextElement(container, "Value", he.getValue());
        // Each parameter after a semicolon in the element becomes a Parameter child with its own
        // Name and Value.
        for (NameValuePair pair : he.getParameters())
            addPair(container.addElement("Parameter"), pair);
    }

    private static void addPair(Element container, NameValuePair pair)
    {
        DOM4jUtils.addTextElement(container, "Name", pair.getName());
        DOM4jUtils.addTextElement(container, "Value", pair.getValue());
    }

    private static void addRequestLine(Element container, RequestLine request)
    {
        // The line attribute keeps the whole request line as one string, while the child elements
        // split it into method, URI and protocol.
        DOM4jUtils.addTextAtttribute(container, "line", request.toString());
        DOM4jUtils.addTextElement(container, "Method", request.getMethod());
        addUri(container.addElement("URI"), request.getUri());
        DOM4jUtils.addTextElement(container, "Protocol", request.getProtocolVersion());
    }

    private static void addUri(Element container, String uri)
    {
        // The URI is added exactly as the request line gives it, path and query together, with no
        // decoding.
        container.addText(uri);
    }

    private static void addStatusLine(Element container, StatusLine status)
    {
        // Mirrors addRequestLine: the full status line goes in an attribute, then code, reason
        // phrase and protocol become children.
        DOM4jUtils.addTextAtttribute(container, "line", status.toString());
        DOM4jUtils.addTextElement(container, "Code", status.getStatusCode());
        DOM4jUtils.addTextElement(container, "Reason", status.getReasonPhrase());
        DOM4jUtils.addTextElement(container, "Protocol", status.getProtocolVersion());
    }

    /**
     * matches() needs the whole value to match, and the greedy prefix takes the last occurrence;
     * the text must read exactly ";charset=" in lower case with no space, so
     * "text/plain;charset=UTF-8" yields UTF-8 while "text/plain; charset=UTF-8" yields no
     * encoding.
     */
    private static final Pattern mimetypeCharsetPattern = Pattern.compile(".*;charset=(.*)");

    /**
     * Produces non XML X4Document result of a simple HTTP call.
     * @param response the inital response returned by the server
     * @param status status wrapper
     * @return the result body, an error document on failure, or null if there is no body
     */
    public static X4Document produceSimpleResult(HttpResponse response, Status status)
    {
        // InputStream has to be closed
        HttpEntity entity = response.getEntity();
        // Without an entity the method returns null; with one, try-with-resources closes the
        // content stream as soon as createX4Document returns or an exception is thrown, so the
        // document must have read what it needs by then.
        if (entity != null)
            try (InputStream contentStream = entity.getContent())
            {
                String encoding = null;
                // A Content-Encoding header wins; the charset in the content type is consulted
                // only when that header is absent.
                Header encodingHeader = entity.getContentEncoding();
                if (encodingHeader != null)
                    encoding = encodingHeader.getValue();

                String mimetype = null;
                Header mimetypeHeader = entity.getContentType();
                if (mimetypeHeader != null)
                {
                    mimetype = mimetypeHeader.getValue();
                    if (encoding == null)
                    {
                        Matcher matcher = mimetypeCharsetPattern.matcher(mimetype);
                        if (matcher.matches())
                            encoding = matcher.group(1);
                    }
                }

                // The mimetype is passed with any parameters still attached, e.g. the full
                // text/plain;charset=UTF-8 value.
                return X4DocumentFactory.createX4Document(contentStream, encoding, mimetype);
            }
            catch (IllegalStateException e)
            {
                // getContent throws IllegalStateException when the entity cannot supply its
                // content, for instance a streamed entity that was already consumed; an error
                // document is then returned instead of the body.
                return error(status, "Problems while accessing the response body.", e);
            }

            catch (IOException e)
            {
                // thrown by the inputstream on close or reading of a stream
                return error(status, "Problems while processing the response.", e);
            }

        return null;
    }

    private static X4Document error(Status status, String message, Throwable t)
    {
        // Used by addBody, which ignores the returned document, and by produceSimpleResult, which
        // returns it; the status is marked as an error before logging.
        status.setError();
        LOGGER.error(message, t);
        return X4DocumentFactory.createX4Document(t);
    }

}
