package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.impl.cookie.DateUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enhances a generic request with the information from the XML input if necessary
 * and attaches the body to the request.
 * <h1>XML Structure</h1>
 * <pre>
 *  <Headers>
 *  <Header>             ....... add to header list
 *      <Name>...</Name> ....... full header name
 *      <Value>...</Value> ..... and value
 *      </Header>
 *    ...
 *  </Headers>
 *  <Cookies>
 *      <Cookie>         ....... add to cookie list
 *          <Name>...</Name> ....... cookie name
 *          <Value>...</Value> ..... and value
 *      </Cookie>
 *      ...
 *  </Cookies>
 *  <Body>...</Body>....... the body's BASE64 value
 * </pre>
 */

@Copyright("Copyright by Acme Integration Ltd. All rights reserved.")
public class InputHandler
{

    private static final Logger LOGGER = LoggerFactory.getLogger(InputHandler.class);

    /**
     * Given the request description and the input, transcodes the input and
     * attaches it to the request.
     * In XML mode the input is expected to be XML and is merged with given
     * {@link HttpRequestBase} request definition.
     * In raw mode the input is attached as body bytes.
     * @param request the {@link HttpRequestBase} that was put together yet from the
     * URL and possibly additional configuration parts
     * @param input the output of the transcoding step
     * @param cookies the cookie store that receives the cookies given in XML mode
     * @param xml whether the input is to be processed as XML
     * @param status the status to be updated on errors
     * @return an error document if the input cannot be processed, otherwise null; the given request
     * may contain additional headers, cookies and a body that is to be used in the session.
     */
    public static X4Document processInput(HttpRequestBase request, X4Document input, CookieStore cookies, boolean xml, Status status)
    {
        // A null input leaves the request unchanged and counts as success in both modes; no error
        // document is returned and the status is not touched.
        if (input == null)
            return null;
        // XML input format
        if (xml)
            try
            {
                // Parsing happens here, so input that is not well-formed XML ends in the
                // DocumentException branch below: the status is set to error and an error document
                // is returned.
                Document doc = input.getAsDocument();
                Element root = doc.getRootElement();
                bodyFromXml(request, cookies, root);
                return null;
            } catch (DocumentException e)
            {
                return error("input is not an XML", e, status);
            }
        else
            // RAW input
            return rawBody(request, input);
    }

    /**
     * Applies the Cookies, Headers and Body children of the root in that order. A missing Cookies
     * or Headers element is skipped.
     */
    public static void bodyFromXml(HttpRequestBase request, CookieStore cookies, Element root)
    {
        // Header Date elements are read with this pattern, for example "2015-11-05 14:00:31", the
        // same pattern OutputFormatter writes. A new instance is made per call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        addCookies(cookies, root.element("Cookies"));
        addHeaders(request, root.element("Headers"), sdf);
        addBody(request, root.element("Body"));
    }

    private static void addCookies(CookieStore cookies, Element element)
    {
        if (element == null)
            return;
        for (Element cookie : DOM4jUtils.elements(element, "Cookie"))
            addCookie(cookies, cookie);
    }

    private static void addCookie(CookieStore cookies, Element element)
    {
        if (element == null)
            return;
        String version = DOM4jUtils.getText(element, "Version");
        String secure = DOM4jUtils.getText(element, "Secure");
        String name = DOM4jUtils.getText(element, "Name");
        String value = DOM4jUtils.getText(element, "Value");
        String domain = DOM4jUtils.getText(element, "Domain");
        String path = DOM4jUtils.getText(element, "Path");
        String comment = DOM4jUtils.getText(element, "Comment");
        // The type="cookie2" attribute written by OutputFormatter selects BasicClientCookie2, so
        // such cookies keep their class when read back.
        Cookie clientCookie = "cookie2".equals(element.attributeValue("type")) ?
                new BasicClientCookie2(name, value)
                :
                new BasicClientCookie(name, value);
        ((BasicClientCookie)clientCookie).setDomain(domain);
        ((BasicClientCookie)clientCookie).setPath(path);
        // A missing or non-numeric Version is only logged. Integer.parseInt also throws
        // NumberFormatException on null, and the cookie keeps its default version.
        try
        {
            ((BasicClientCookie)clientCookie).setVersion(Integer.parseInt(version));
        } catch (NumberFormatException e)
        {
           LOGGER.warn("cannot parse version ", e);
        }
        ((BasicClientCookie)clientCookie).setSecure(Boolean.parseBoolean(secure));
        ((BasicClientCookie)clientCookie).setComment(comment);
        // Only attribute names listed in OutputFormatter.cookieAttributes are copied, so raw
        // attributes written by OutputFormatter come back the same way.
        for (String attr : OutputFormatter.cookieAttributes)
        {
            String attrValue = element.attributeValue(attr);
            if (attrValue != null)
                ((BasicClientCookie)clientCookie).setAttribute(attr, attrValue);
        }
        cookies.addCookie(clientCookie);
    }

    private static void addBody(HttpRequestBase request, Element element)
    {
        // Only entity-enclosing requests such as POST or PUT get a body; for other methods the
        // Body element is ignored.
        if (request instanceof HttpEntityEnclosingRequest)
        {
            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request;
            String body = DOM4jUtils.getSafeText(element);
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so line-wrapped Base64 text decodes. The entity gets no content type.
            byte[] data = Base64.getMimeDecoder().decode(body);
            HttpEntity entity = new ByteArrayEntity(data);
            entityRequest.setEntity(entity);
        }
    }

    private static void addHeaders(HttpRequestBase request, Element headers, SimpleDateFormat sdf)
    {
        if (headers == null)
            return;
        for (Element header : DOM4jUtils.elements(headers, "Header"))
            addHeader(request, header, sdf);
    }

    private static void addHeader(HttpRequestBase request, Element header, SimpleDateFormat sdf)
    {
        if (header == null)
            return;
        String name = DOM4jUtils.getText(header, "Name");
        String dateString = DOM4jUtils.getText(header, "Date");
        String value = DOM4jUtils.getText(header, "Value");
        // A Date element replaces Value. "2015-11-05 14:00:31" is parsed in the JVM default time
        // zone and written as an HTTP date in GMT, for example "Thu, 05 Nov 2015 14:00:31 GMT"
        // when the default zone is UTC. If parsing fails, Value is kept.
        if (dateString != null)
        {
            try
            {
                Date date = sdf.parse(dateString);
                value = DateUtils.formatDate(date);
            }
            catch (ParseException e)
            {
                LOGGER.warn("the date value for header " + name + " does not have the correct format: " + dateString, e);
            }
        }
        // addHeader appends, so repeated names give several headers and headers already on the
        // request are not replaced.
        request.addHeader(name, value);
    }

    /**
     * Marks the status as error and returns a document built from the exception. The message is
     * logged with or without the cause.
     */
    private static X4Document error(String message, DocumentException e, Status status)
    {
        if (e != null)
            LOGGER.error(message, e);
        else
            LOGGER.error(message);
        status.setError();
        return X4DocumentFactory.createX4Document(e);
    }

    /**
     * Attaches the raw input bytes as the request body.
     * @param request the request to receive the body
     * @param input the input document
     * @return null
     */
    private static X4Document rawBody(HttpRequestBase request, X4Document input)
    {
        // A request that cannot carry an entity drops the raw input silently; the result is still
        // null.
        if (request instanceof HttpEntityEnclosingRequest)
        {
            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request;
            // determine CONTENT_TYPE header
            ContentType contentType = determineContentType(input);
            HttpEntity entity;
            // Without a usable MIME type the entity is sent without a Content-Type.
            if (contentType != null)
                entity = new ByteArrayEntity(input.getAsByteArray(), contentType);
            else
                entity = new ByteArrayEntity(input.getAsByteArray());
            entityRequest.setEntity(entity);
        }
        return null;
    }

    /**
     * Returns null when the MIME type is null or blank. An unknown or illegal encoding name is
     * dropped, and the content type is built without a charset.
     */
    private static ContentType determineContentType(X4Document input)
    {
        String mimeType = input.getMimeType();
        String encoding = input.getEncoding();
        ContentType contentType = null;
        if (mimeType != null && !"".equals(mimeType.trim()))
        {
            Charset charset = null;
            if (encoding != null && !"".equals(encoding.trim()))
                try
                {
                    charset = Charset.forName(encoding);
                }
                catch (UnsupportedCharsetException | IllegalCharsetNameException ex)
                {
                    // unknown encoding: the content type is created without charset
                }
            if (charset != null)
                contentType = ContentType.create(mimeType, charset);
            else
                contentType = ContentType.create(mimeType);
        }
        return contentType;
    }

}
