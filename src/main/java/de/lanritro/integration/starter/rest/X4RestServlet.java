package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.starter.rest.logging.HttpLog;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestFailureCause;
import de.lanritro.integration.starter.rest.service.NothingService;
import de.lanritro.integration.starter.rest.service.WadlService;
import de.lanritro.integration.util.StringUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class X4RestServlet extends HttpServlet implements X4RestServletMBean {

	/*
	 * This class provides the http related functionality which means that it contains
	 * the servlet implementation. The allocation of TargetServices and the restservice
	 * configuration are delegated to the RestConfig. The httpmethods GET, POST, DELETE
	 * and PUT are implemented in the TargetServices.
	 */
	private static final long serialVersionUID = -5152424590319003417L;
	/**
	 * The same ThreadLocal as WadlService.REST_CONFIG_CONTEXT, from which the Wadl service reads
	 * the config. Inheritable, so threads started while a request runs see the same config; it is removed in
	 * finally so that pooled container threads do not carry it into the next request.
	 */
	private final static ThreadLocal<RestConfig> currentConfig = WadlService.REST_CONFIG_CONTEXT;

	private final static Logger LOGGER = LoggerFactory.getLogger(X4RestServlet.class);
  private final static Set<String> UNBOUND_SERVICES;
	
	private final static String DEFAULT_RESTCONFIG_URL = "x4db:/0/restconfig.xml";
	private final static String INVALID_SERVLET_CONFIGURATION = "Invalid servlet configuration: ";
	private final static String SUPPRESS_HEADER = "X-Suppress";
	private final static String SUPPRESS_BASIC_WWW_AUTHENTICATE = "Basic-WWW-Authenticate";
  
  /**
   * Fallback used when no configuration is registered for restconfigURL: a single constant node
   * served by NothingService.
   */
  private static final RestConfig EMPTY_REST_CONFIG
    = new RestConfig(new RestConfig.RestNode(RestNodeType.CONSTANT, "", new NothingService(AccessCheck.createInititalRoot())));
	
	private ObjectName oname;
	// This logger was created in init-method (depending on servlet-content). Unless the
	// logger is explicitly named, this field (instanceLogger) is a reference to the
	// static field LOGGER which is a logger uniquely for this class.
	private Logger instanceLogger;
	// Stores the URL of the restconfig.xml. This URL is created from the restconfig given
	// by the web.xml (or the default setting). Depending on this URL the RestConfig can
	// be updated and exchanged by JMX (see X4RestServletMBean).
	private URL restconfigURL;
	// Denotes whether this servlet should be able to react on http requests or not. It's
	// is controllable via JMX (see X4RestServletMBean).
	private final AtomicBoolean active = new AtomicBoolean(true);
  
  static {
		Set<String> temp = new HashSet<>();
		
		// Requests that resolve to this service type are still logged as unsuccessful after they
		// are executed.
		temp.add("Nothing");
		
		UNBOUND_SERVICES = Collections.unmodifiableSet(temp);
	}
  
	@Override
  public void init(ServletConfig servletconfig) throws ServletException {
		// The URL must be set before registerConfiguration, and the logger before the registration
		// below uses it for warnings. A missing name aborts init before anything is registered.
		initRestconfigURL(servletconfig);
		initLogger(servletconfig);
		initObjectName(servletconfig);
		
		RestConfigRepository.INSTANCE.registerConfiguration(restconfigURL, instanceLogger);
		
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// A failed JMX registration is only logged; the servlet still serves requests.
			mbs.registerMBean(this, oname);
		}
		catch (Exception e) {
			instanceLogger.warn("JMX-Bean for ReST-Service could not be registered", e);
		}
	}

	@Override
	public void destroy() {
		unregister();
		super.destroy();
	}

	private void initRestconfigURL(ServletConfig servletconfig) throws ServletException {
		// The restconfig contains the url of the config that this servlet uses. If the
		// init-parameter (in web.xml) is either not set or empty it uses the default path
		// for the restconfig (e.g. x4db:/0/restconfig.xml). If restconfig is set it
		// interprets it as X4DB URL or otherwise as classpath resource.
		String restconfig = servletconfig.getInitParameter("restconfig");
		
		if(StringUtils.isEmptyTrim(restconfig)) {
			try {
				// uses the default restconfig.xml if the init-parameter is not set
				restconfigURL = new URL(DEFAULT_RESTCONFIG_URL);
			}
			catch(MalformedURLException mue) {
				// The constant is fixed, so a malformed default is a programming error, not a
				// configuration error.
				throw new AssertionError(
						"Hardcoded URL has to be valid (" + DEFAULT_RESTCONFIG_URL + ")",
						mue);
			}
		}
		else if(restconfig.startsWith("x4db:/")) {
			try {
				restconfigURL = new URL(restconfig);
			}
			catch(MalformedURLException mue) {
				throw new ServletException(
						INVALID_SERVLET_CONFIGURATION + "X4DB path \""+restconfig+"\" is no valid URL for the servlet "+servletconfig.getServletName(),
						mue);
			}
		}
		else {
			// The resource is looked up with the context class loader; null means it was not
			// found, and init fails.
			restconfigURL = Thread.currentThread().getContextClassLoader().getResource(restconfig);
			
			if(restconfigURL == null) {
				throw new ServletException(INVALID_SERVLET_CONFIGURATION + "Restconfig \""+restconfig+"\" not found for the servlet "+servletconfig.getServletName());
			}
		}
	}

	private void initLogger(ServletConfig servletconfig) {
		// Sets the logger. If the web.xml has a logger init-parameter than a logger
		// with this category will be created, otherwise the (static) LOGGER is used.
		String loggerCategory = servletconfig.getInitParameter("logger");
		
		if(StringUtils.isNotEmptyTrim(loggerCategory)) {
			instanceLogger = LoggerFactory.getLogger(loggerCategory);
		}
		else {
			instanceLogger = LOGGER;
		}
	}

	private void initObjectName(ServletConfig servletconfig) throws ServletException {
		// Sets the name for the JMX-Bean. This name is mandatory so if the init-parameter
		// is empty or missing a ServletException will be thrown.
		String name = servletconfig.getInitParameter("name");
		
		if(StringUtils.isEmptyTrim(name)) {
			throw new ServletException(
					INVALID_SERVLET_CONFIGURATION
					+ "The servlet init parameter \"name\" must be set" 
					+ " for the servlet " + servletconfig.getServletName());
		}
		else {
			try {
				// A name holding characters that ObjectName does not allow unquoted (such as ':'
				// or ',') ends up here as a ServletException.
				oname = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=" + name);
			}
			catch(MalformedObjectNameException mone) {
				throw new ServletException(
						INVALID_SERVLET_CONFIGURATION
						+ "The servlet init parameter \"name\" must be set" 
						+ " for the servlet " + servletconfig.getServletName());
			}
		}
	}

	@Override
	public boolean readConfiguration() {
    // The return value reports the activation state, not whether the reload succeeded.
    RestConfigRepository.INSTANCE.reloadConfiguration(restconfigURL);
		
		return isActive();
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// This method is called for each http call by the servlet-container
		if(!LicenseManagement.INSTANCE.isOk()) {
			response.addHeader("X-X4Reason", "invalid x4 license");
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "invalid x4 license");
			
			return;
		}
		
		if(!isActive()) {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			
			return;
		}
		
    HttpLogInfo info = new HttpLogInfo();
    long startOfRequest = System.currentTimeMillis();
		String uri = request.getRequestURI();
		
		if(instanceLogger.isDebugEnabled()) {
			instanceLogger.debug("Starting Request for {}", uri);
		}
    
    // Collect information for standard logging
    info.startTime = startOfRequest;
    info.requestMethod = request.getMethod();
    info.requestUri = uri;
		
    // Rejections for licence or inactivity return earlier and never reach HttpLog.
    HttpLog.requestReceived(info);
    
		// Check if the URI contains blacklist characters. This must be an explicit
		// check since a lot of app servers silently decode the URI before passing
		// it to the servlet.
		if(containsUnwantedCharacters(request, response)) {
			info.cause = RequestFailureCause.BAD_REQUEST;
      HttpLog.requestRoutingUnsuccessful(info);
			return;
		}
		
		try {
			// The config is fetched for each request, so a reload takes effect with the next
			// request.
			RestConfig config = getRestConfig();
			currentConfig.set(config);
			
			// allocates the targetservice which is responsible for the request
			TargetService target = config.resolveService(request.getPathInfo(), info);
      info.serviceType = target.getServiceHandleTypeId();
			
			target.execute(request, response, info);
      
      if(UNBOUND_SERVICES.contains(target.getServiceHandleTypeId())) {
        // Not really unsuccessful, but as errors should be logged, otherwise it might not be
        // obvious that the wrong name is used.
        info.cause = RequestFailureCause.SERVICE_UNBOUND;
        HttpLog.requestRoutingUnsuccessful(info);
      }
		}
		catch(AccessForbiddenException afe) {
			info.cause = RequestFailureCause.ACCESS_FORBIDDEN;
      HttpLog.requestRoutingUnsuccessful(info);
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		catch(AccessDeniedException ade) {
			info.cause = RequestFailureCause.AUTHENTICATION_FAILED;
      HttpLog.requestRoutingUnsuccessful(info);
			
			// A client that sends "X-Suppress: Basic-WWW-Authenticate" (any case) gets a 401
			// without the challenge header, which keeps browsers from showing their login prompt.
			if(!SUPPRESS_BASIC_WWW_AUTHENTICATE.equalsIgnoreCase(request.getHeader(SUPPRESS_HEADER))) {
				response.setHeader("WWW-Authenticate", "Basic realm=\""+ade.getAccessCheck().getRealm()+"\"");
			}
			
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		catch(MethodNotAllowedException m) {
			info.cause = RequestFailureCause.HTTP_METHOD_UNSUPPORTED;
      HttpLog.requestRoutingUnsuccessful(info);
			instanceLogger.warn(m.getMessage());

			m.makeResponse(response);
			
			return;
		}
		catch(DoesNotMatchException dnme) {
			String message = "A problem occured during request processing.";
			
			info.cause = RequestFailureCause.SERVICE_UNBOUND;
			HttpLog.requestRoutingUnsuccessful(info);
			instanceLogger.error(message, dnme);
			
			sendServerError(response, message);
			
			return;
		}
		catch (Exception e) {
			String message = "A problem occured during request processing.";
			instanceLogger.error(message, e);
			
			sendServerError(response, message);
			
			return;
		}
		finally {
			// finally also runs for the returns in the catch blocks, so every request that reached
			// the try is logged with the status already set on the response.
			long stopOfRequest = System.currentTimeMillis();
			long duration = stopOfRequest - startOfRequest;
			
			currentConfig.remove();
			
      info.stopTime = stopOfRequest;
      info.httpStatus = response.getStatus();
      HttpLog.requestFinished(info);
			
			if(instanceLogger.isInfoEnabled()) {
				instanceLogger.info("Request finished after {} ms :: {}", duration, uri);
			}			
		}
	}
	
	protected RestConfig getRestConfig() {
    return RestConfigRepository.INSTANCE.getRestconfig(restconfigURL)
      .orElse(EMPTY_REST_CONFIG);
		}
	
	private boolean containsUnwantedCharacters(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Explicitly check a restrictive blacklist for backslash, slash, and percent to prevent
		// path traversal attacks
		// This must be a substring match in the raw URI as the request URI is already decoded by most
		// app servers -- and the decoded %25 would look like a regular % than
		String rawUri = request.getRequestURI();
		// Upper-casing makes the check case-insensitive, so "/a%2fb" and "/a%2Fb" are both
		// rejected with 400.
		String upperUri = rawUri.toUpperCase();
		
		if(upperUri.contains("%2F") || upperUri.contains("%5C") || upperUri.contains("%25")) {
			response.sendError(
					HttpServletResponse.SC_BAD_REQUEST,
					"The encodings %2F (/), %5C (\\) and %25 (%) are not supported inside the URL path for security reasons.");
			
			return true;
		}
		else {
			return false;
		}
	}

	private static void sendServerError(HttpServletResponse response, String message) {
		try {
			// With a null message the container sends its default 500 error page.
			if(message == null) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			else {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
			}
	} catch (IOException e) {
			LOGGER.warn("Problems while sending Error.", e);
		}
	}

	@Override
	public boolean isActive() {
		return active.get();
	}

	@Override
	public void activate() {
		active.set(true);
	}

	@Override
	public void deactivate() {
		active.set(false);
	}
	
	public void unregister() {
		try {
			final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			mbs.unregisterMBean(oname);
		}
		catch (Exception e) {
			instanceLogger.warn("JMX-Bean for ReST-Service could not be unregistered", e);
		}
	}
	
	@Override
	public long getTimeOfCreation() {
		return getRestConfig().getTimeOfCreation();
	}

	@Override
	public String getTimeOfCreationAsString() {
		// Converted in the server's default time zone; the ISO local format carries no offset.
		LocalDateTime creation = LocalDateTime.ofInstant(Instant.ofEpochMilli(getRestConfig().getTimeOfCreation()), ZoneId.systemDefault());
		return creation.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}

	@Override
	public String generateCurrentConfiguration() {
		RestConfig restconfig = RestConfigRepository.INSTANCE.getRestconfig(restconfigURL)
		  .orElse(EMPTY_REST_CONFIG);
		// Services from WsincRegistry are merged into the stored config, so the XML can list
		// entries absent from restconfig.xml.
		RestConfig merged = WsincRegistry.INSTANCE.merge(restconfig);
		
		return merged.toXml().asXML();
	}
			
	@Override
	public String generateWADL(String path) {
		// A null base becomes Optional.empty() in the two-argument overload.
		return generateWADL(null, path);
	}

	@Override
	public String generateWADL(String base, String path) {
		// Uses the stored config without the EMPTY_REST_CONFIG fallback; when no WADL can be
		// produced, an empty WADL application element is returned.
		return WadlService.generateWADL(
		    RestConfigRepository.INSTANCE.getRestconfig(restconfigURL),
		    Optional.ofNullable(base),
		    path
		  ).orElse(
		    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><application xmlns=\"http://wadl.dev.java.net/2009/02\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xsi:schemaLocation=\"http://wadl.dev.java.net/2009/02 wadl.xsd\"/>"
      );
	}
	
  /**
   * Returns null on threads that are neither serving a request nor were started from one.
   */
  public static RestConfig getCurrentRestConfig() {
    return currentConfig.get();
  }
}
