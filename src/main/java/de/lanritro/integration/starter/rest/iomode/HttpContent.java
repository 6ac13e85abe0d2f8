/*
 * Passes HTTP bodies through unchanged. The input handler builds a document from the raw request
 * body using its declared encoding and content type. The output handler maps a process result to a
 * response and writes the result document's bytes as the body.
 */
package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class HttpContent {

  public static X4Document inputHandler(HttpServletRequest request, List<PathPart> pathParts, String realm, Subject subject) throws IOException {
    try (InputStream is = request.getInputStream()) {
      return X4DocumentFactory.createX4Document(is, request.getCharacterEncoding(), request.getContentType());
    }
  }

  public static void outputHandler(Result result, HttpServletResponse response) throws IOException {
    int status = result.getNumStatus();
    // A negative process status is reported as HTTP 500 with the status number in the message, and
    // nothing else is written.
    if (status < 0) {
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Process terminated with status " + status);
      return;
    }
    X4Document doc = result.getResultAsX4Document();
    // Both a missing result document and an empty byte array become 204 with no body.
    if (doc == null || doc.getAsByteArray().length == 0) {
      response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    response.setStatus(HttpServletResponse.SC_OK);
    String contentTypeSet = response.getContentType();
    // A content type already set on the response wins. Otherwise the document's mime type is used,
    // with its encoding appended when the type names no charset; for example, text/xml with UTF-8
    // gives "text/xml; charset=UTF-8".
    if (contentTypeSet == null || contentTypeSet.isEmpty()) {
      String mimetype = doc.getMimeType();
      if (!mimetype.contains("charset=") && doc.getEncoding() != null) {
        mimetype = mimetype + "; charset=" + doc.getEncoding();
      }
      response.setContentType(mimetype);
    }
    byte[] content = doc.getAsByteArray();
    // The length is declared from the same byte array that is written, so header and body agree.
    response.setContentLength(content.length);
    try (OutputStream outputStream = response.getOutputStream()) {
      outputStream.write(content);
    }
  }
}
