/*
 * Runs the process bound to a REST endpoint for one HTTP request and writes its result to the
 * response. The caller's subject, an output-parameter map and repository connection parameters go
 * into holders first. The request is then turned into an input document, the process document's
 * existence is checked, and the process runs. When placeholders are enabled, request data is
 * collected under REQUEST_-prefixed keys and passed to the process, and entries left in
 * OutputParameterHolder become response headers. The finally block clears the holders whatever the
 * outcome.
 */
package de.lanritro.integration.starter.rest.service;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.placeholder.PlaceholderUtils;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.exceptions.ProcessInfoNotFoundException;
import de.lanritro.integration.server.utils.ProcessIdGenerator;
import de.lanritro.integration.starter.OutputParameterHolder;
import de.lanritro.integration.starter.SubjectHolder;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.RestNodeType;
import de.lanritro.integration.starter.rest.logging.HttpLog;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestFailureCause;
import de.lanritro.integration.starter.rest.service.soap.SoapException;
import de.lanritro.integration.urlhandlers.x4db.URLX4dbClient;
import de.lanritro.integration.urlhandlers.xstore.X4RepositoryConnectionParameters;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ProcessViaHttpExecutor {

  /**
   * Every placeholder key gets this prefix in prepareHttpRequestPlaceholderKey, so METHOD becomes
   * REQUEST_METHOD and REMOTE_ plus PORT becomes REQUEST_REMOTE_PORT.
   */
  private static final String HTTP_REQUEST_PLACEHOLDER_PREFIX = "REQUEST_";

  private static final String PARAMETER_PREFIX = "PARAMETER_";
  private static final String HEADER_PREFIX = "HEADER_";
  private static final String REMOTE_PREFIX = "REMOTE_";
  private static final String LOCAL_PREFIX = "LOCAL_";
  private static final String SERVER_PREFIX = "SERVER_";

  private static final String USER = "USER";
  private static final String NAME = "NAME";
  private static final String PORT = "PORT";
  private static final String ADDRESS = "ADDRESS";
  private static final String METHOD = "METHOD";
  private static final String SCHEME = "SCHEME";
  private static final String REALM_PARAM = "REALM";
  private static final String PATH = "PATH";
  private static final String FULL_PATH = "FULL_PATH";
  private static final String USER_LOGIN = "USER_LOGIN";
  private static final String USER_NAME = "USER_NAME";

  /**
   * Matched as a string against each principal's canonical class name, so a principal of any other
   * class, subclasses included, does not match.
   */
  private static final String LOGINPRINCIPAL_CLASS = "de.lanritro.jaas.principal.LoginPrincipal";
  private static final String DISPLAYNAMEPRINCIPAL_CLASS = "de.lanritro.jaas.principal.DisplayNamePrincipal";

  private final InputHandler inputProcessor;
  private final OutputHandler outputProcessor;
  private final ProcessReference process;
  private final String realm;
  /**
   * When false, the process gets a null context map and output parameters are not copied into
   * headers.
   */
  private final boolean placeholdersEnabled;

  public ProcessViaHttpExecutor(
      InputHandler inputProcessor,
      OutputHandler outputProcessor,
      ProcessReference process,
      String realm,
      boolean placeholdersEnabled) {

    this.inputProcessor = inputProcessor;
    this.outputProcessor = outputProcessor;
    this.process = process;
    this.realm = realm;
    this.placeholdersEnabled = placeholdersEnabled;
  }

  public void executeProcess(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts, HttpLogInfo info, Subject subject)
      throws IOException {

    try {
      // Must come before the placeholders are built, because addHttpRequestPlaceholderFromSubject
      // reads the subject back from SubjectHolder.
      SubjectHolder.setSubject(subject);

      info.processUrl = process.getProcessUrl();

      // Set up before the process runs so it has somewhere to put output parameters, which the
      // finally block clears.
      OutputParameterHolder.initialize();
      X4RepositoryConnectionParameters.setURLParameters(process.getX4User());

      // The input is prepared before the existence check, so a failure here lands in a catch block
      // even when the process document is missing.
      X4Document input = inputProcessor.prepareInput(request, pathParts, realm, subject);
      // A process URL that cannot be parsed counts as absent and goes to
      // handleProcessDoesNotExist.
      if (existsDocument(process.getProcessUrl())) {
        // A process id is assigned only on the routed path, before the routing success is logged.
        info.pid = ProcessIdGenerator.generatePID();
        HttpLog.requestRoutedSuccessfully(info);
        // Stays null when placeholders are disabled.
        Map<String, Object> ctxInitParameter = null;
        if (placeholdersEnabled) {
          ctxInitParameter = createCtxInitParameter(request, pathParts, info);
        }
        final Result result = process.executeProcess(input, info, ctxInitParameter);
        if (placeholdersEnabled) {
          // Headers are added before processResult writes the result, because a servlet container
          // ignores headers added after the response is committed.
          OutputParameterHolder.consumeMap(response::addHeader);
        }
        outputProcessor.processResult(result, response);
        info.processReturnstate = result.getNumStatus();
        HttpLog.requestProcessEnded(info);
      } else {
        handleProcessDoesNotExist(request, info);
      }
    } catch (ProcessInfoNotFoundException e) {
      // A missing process reported during execution is handled like a missing document: it is
      // logged, and no error status is sent.
      handleProcessDoesNotExist(request, info);
    } catch (SoapException e) {
      // The SOAP exception writes its own fault into the response.
      e.sendFault(response);
    } catch (Exception e) {
      HttpService.LOGGER.error("A problem occured while trying to execute a process.", e);
      // sendError throws IllegalStateException on a committed response, so a partly written result
      // is left as it is.
      if (!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    } finally {
      SubjectHolder.clearSubject();
      OutputParameterHolder.clearParameter();
      X4RepositoryConnectionParameters.clear();
    }
  }

  /**
   * Decodes the process URL into a repository-relative path and asks GlobalAccess whether that
   * file exists. Malformed URLs return false rather than throwing.
   */
  private boolean existsDocument(String processUrl) {
    try {
      String x4dbPath = URLX4dbClient.decodeX4dbUrlToPath(new URL(processUrl));
      return GlobalAccess.INSTANCE.exists(new X4dbRelativeFilePath(x4dbPath));
    } catch (URISyntaxException | MalformedURLException e) {
      return false;
    }
  }

  /**
   * Only records the failure cause and logs it. The response is not touched, so the status remains
   * whatever the container sends by default.
   */
  private void handleProcessDoesNotExist(HttpServletRequest request, HttpLogInfo info) {
    info.cause = RequestFailureCause.PROCESS_DOES_NOT_EXIST;
    HttpLog.requestRoutingUnsuccessful(info);
    HttpService.LOGGER.error("The process bound to the URL " + request.getRequestURI() + " is not available: " + process.getProcessUrl());
  }

  private Map<String, Object> createCtxInitParameter(HttpServletRequest request, List<PathPart> pathParts, HttpLogInfo info) {
    final Map<String, Object> result = new HashMap<>();
    // The whole placeholder map is the single entry of the context init map.
    result.put("__PROCESS_PLACEHOLDER", createHttpRequestPlaceholders(request, pathParts, info));
    return result;
  }

  /**
   * Collects the placeholders from the request, the path parts and the realm.
   */
  private Map<String, String> createHttpRequestPlaceholders(HttpServletRequest request, List<PathPart> pathParts, HttpLogInfo info) {
    // Request data comes first, then path variables, then the realm. How repeated keys combine is
    // left to PlaceholderUtils.
    final Map<String, String> parameters = new HashMap<>();
    extractRequest(parameters, request);
    extractPathParts(parameters, pathParts);
    addHttpRequestPlaceholder(parameters, REALM_PARAM, info.getRealm());
    return parameters;
  }

  /**
   * Example: parts VARIABLE id=7, REMAINDER rest=a and REMAINDER rest=b give REQUEST_VARIABLE_id=7
   * and REQUEST_REMAINDER_rest=a/b. Node types other than these two are skipped.
   */
  private void extractPathParts(Map<String, String> parameters, List<PathPart> pathParts) {
    String remainderIdentifier = null;
    final StringBuilder remainderValue = new StringBuilder();
    for (PathPart pathPart : pathParts) {
      if (pathPart.getNodeType().equals(RestNodeType.REMAINDER)) {
        if (remainderIdentifier == null) {
          // The key comes from the first remainder part only; identifiers on later remainder parts
          // are ignored.
          remainderIdentifier = pathPart.getNodeType().name() + "_" + pathPart.getIdentifier();
        }
        // A slash goes only between segments, so a single segment "a" stays "a".
        if (remainderValue.length() > 0) {
          remainderValue.append("/");
        }
        remainderValue.append(pathPart.getValue());
      } else if (pathPart.getNodeType().equals(RestNodeType.VARIABLE)) {
        addHttpRequestPlaceholder(parameters, pathPart.getNodeType().name() + "_" + pathPart.getIdentifier(), pathPart.getValue());
      }
    }
    // Added only when at least one remainder part was seen.
    if (remainderIdentifier != null) {
      addHttpRequestPlaceholder(parameters, remainderIdentifier, remainderValue.toString());
    }
  }

  private void extractRequest(final Map<String, String> parameters, HttpServletRequest request) {
    // Each value of a multi-valued parameter is added separately under the same key. Parameter
    // names keep their case.
    request.getParameterMap().forEach((key, values) -> addHttpRequestPlaceholder(parameters, PARAMETER_PREFIX + key, Stream.of(values)));
    Collections.list(request.getHeaderNames())
        .forEach(header -> addHttpRequestPlaceholder(parameters, HEADER_PREFIX + header.toUpperCase(), Collections.list(request.getHeaders(header)).stream()));
    addHttpRequestPlaceholderFromSubject(parameters, LOGINPRINCIPAL_CLASS, USER_LOGIN);
    addHttpRequestPlaceholderFromSubject(parameters, DISPLAYNAMEPRINCIPAL_CLASS, USER_NAME);
    addHttpRequestPlaceholder(parameters, METHOD, request.getMethod());
    addHttpRequestPlaceholder(parameters, SCHEME, request.getScheme());
    addHttpRequestPlaceholder(parameters, PATH, request.getRequestURI());
    addHttpRequestPlaceholder(parameters, FULL_PATH, request.getRequestURL().toString());
    addHttpRequestPlaceholder(parameters, REMOTE_PREFIX + ADDRESS, request.getRemoteAddr());
    // Ports go through the int overload and become decimal text, e.g. 8080 becomes "8080".
    addHttpRequestPlaceholder(parameters, REMOTE_PREFIX + PORT, request.getRemotePort());
    addHttpRequestPlaceholder(parameters, REMOTE_PREFIX + USER, request.getRemoteUser());
    addHttpRequestPlaceholder(parameters, LOCAL_PREFIX + ADDRESS, request.getLocalAddr());
    addHttpRequestPlaceholder(parameters, LOCAL_PREFIX + PORT, request.getLocalPort());
    addHttpRequestPlaceholder(parameters, SERVER_PREFIX + NAME, request.getServerName());
    addHttpRequestPlaceholder(parameters, SERVER_PREFIX + PORT, request.getServerPort());
  }

  private String prepareHttpRequestPlaceholderKey(String key) {
    return HTTP_REQUEST_PLACEHOLDER_PREFIX + key;
  }

  private void addHttpRequestPlaceholderFromSubject(Map<String, String> map, String principalClassName, String placeholderName) {
    // Nothing is added when there is no subject or no principal matches. Only the first match is
    // used.
    if ((SubjectHolder.getSubject() != null)) {
      SubjectHolder.getSubject().getPrincipals().stream()
          .filter(p -> principalClassName.equals(p.getClass().getCanonicalName()))
          .findFirst()
          .map(Principal::getName)
          .ifPresent(value -> addHttpRequestPlaceholder(map, placeholderName, value));
    }
  }

  private void addHttpRequestPlaceholder(final Map<String, String> map, String key, int value) {
    addHttpRequestPlaceholder(map, key, String.valueOf(value));
  }

  private void addHttpRequestPlaceholder(final Map<String, String> map, String key, String value) {
    PlaceholderUtils.addHttpRequestPlaceholder(map, prepareHttpRequestPlaceholderKey(key), value);
  }

  private void addHttpRequestPlaceholder(final Map<String, String> map, String key, Stream<String> values) {
    // The stream is consumed here, so each value is added once under the same key.
    values.forEach(value -> addHttpRequestPlaceholder(map, key, value));
  }

}
