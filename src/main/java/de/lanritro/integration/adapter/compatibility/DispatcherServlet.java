/*
 * Routes each request to a servlet class chosen by path. init turns the init parameters into a
 * path-to-class map. service strips the context path from the request URI, looks the remainder up,
 * builds the mapped class reflectively and hands it the request. Unknown paths and missing classes
 * answer 404, and reflection failures answer 500.
 */
package de.lanritro.integration.adapter.compatibility;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * servlet dispatching requests to the adapter endpoint servlets
 */
public class DispatcherServlet extends HttpServlet
{

  /**
   * serial id
   */
  private static final long serialVersionUID = -216236803090527764L;

  /**
   * logger
   */
  private static final Logger logger = LoggerFactory.getLogger(DispatcherServlet.class);

  /**
   * map to translate the url to the className of the adapter
   */
  private final Map<String, String> urlClassMap = new HashMap<>();

  /**
   * parses the init params into the map from url to adapter class
   */
  @Override
  public void init(ServletConfig config) throws ServletException
  {
    // Calling super first keeps the config available through getServletConfig.
    super.init(config);

    // Each init parameter name is taken as a path relative to the context and its value as a class
    // name; Enumeration.asIterator needs Java 9 or later.
    Enumeration<String> initParams = config.getInitParameterNames();
    Iterator<String> paramIt = initParams.asIterator();

    while (paramIt.hasNext())
    {
      String name = paramIt.next();
      String value = config.getInitParameter(name);
      urlClassMap.put(name, value);
    }
  }

  @SuppressWarnings("unchecked")
  public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
  {
    // StringUtils.difference returns the URI from the first position where it differs from the
    // context path: context "/app" and URI "/app/orders" give "/orders", which must equal a
    // parameter name exactly.
    String url = StringUtils.difference(req.getContextPath(), req.getRequestURI());
    String classToLoad = urlClassMap.get(url);

    // Unmapped paths answer 404 without loading any class.
    if (classToLoad == null)
    {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested endpoint does not exist. Please check your request url.");
      return;
    }

    try
    {
      @SuppressWarnings("rawtypes")
      Class servlet = Class.forName(classToLoad);
      // A fresh instance is built with the public no-argument constructor on every request, and
      // service is called on it without init; a class that is not an HttpServlet raises
      // ClassCastException out of this method.
      HttpServlet servletInstance = (HttpServlet) servlet.getConstructor().newInstance();
      servletInstance.service(req, resp);
    }
    catch (ClassNotFoundException e)
    {
      // A mapped class that cannot be found answers 404 and is logged only as a warning.
      String errorMessage = "Class " + classToLoad + " was not found. Have you deployed the adapter?";
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, errorMessage);
      logger.warn(errorMessage);
    }
    catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException | NoSuchMethodException
        | SecurityException e)
    {
      // Reflection failures answer 500 without a message; only the exception message is logged,
      // without stack trace.
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.error(e.getMessage());
    }
  }
}
