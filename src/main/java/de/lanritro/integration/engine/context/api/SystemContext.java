/*
 * Computes, once per JVM, the placeholders that stay the same between runs, plus the relative and
 * absolute repository paths that EngineContext uses. getInstance calls lazyInit every time, but
 * the synchronized method returns early once the volatile flag is set, so the work runs once and
 * the fields are filled before the flag. Values come from the configuration (repository path, web
 * container URL, instance name), the file system, the network host and system properties with the
 * custom prefix. The finished map is unmodifiable.
 */
package de.lanritro.integration.engine.context.api;

import de.lanritro.integration.util.config.X4ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemContext {
  private static final Logger LOGGER = LoggerFactory.getLogger(SystemContext.class);

  /**
   * A property x4.placeholder.FOO=bar yields placeholder FOO with value bar; the bare prefix alone
   * is ignored.
   */
  private static final String CUSTOM_PLACEHOLDER_PREFIX = "x4.placeholder.";

  private static final SystemContext INSTANCE = new SystemContext();
  
  /**
   * Set only after every field is filled, so a reader that sees true also sees the map and paths.
   */
  private volatile boolean initialized = false;
  
  private Map<String, String> constantPlaceholders;

  private String repositoryPath;

  private String absoluteRepositoryPath;

  private SystemContext() {
  }

  public String getRepositoryPath() {
    return repositoryPath;
  }

  public String getAbsoluteRepositoryPath() {
    return absoluteRepositoryPath;
  }

  public Map<String, String> getPlaceholders() {
    return constantPlaceholders;
  }

  public static SystemContext getInstance() {
    INSTANCE.lazyInit();
    return INSTANCE;    
  }
  
  private synchronized void lazyInit() {
    if (initialized) {
      return;
    }
      
    Map<String, String> temp = new HashMap<>();

    // determine repository paths
    // repository path
    String repositoryPathValue = X4ConfigFactory.get().getValue("x4.xstore.repositoryPath");

    // Without a configured path both repository paths become empty strings.
    if (repositoryPathValue != null) {
      File repositoryDir = new File(repositoryPathValue);

      String absolute;
      try {
        // The canonical form resolves relative parts and links; the absolute path is the fallback
        // if that fails, and both end with the platform separator.
        absolute = repositoryDir.getCanonicalPath() + File.separator;
      } catch (IOException e) {
        absolute = repositoryDir.getAbsolutePath() + File.separator;
        LOGGER.warn("Could not get canonical path for the repository path, using the absolute path as a fallback.", e);
      }

      absoluteRepositoryPath = absolute;

      // if repositoryPath does not end with a slash we have to add it
      if (!repositoryPathValue.endsWith("/") && !repositoryPathValue.endsWith("\\")) {
        // e.g. data/repo becomes data/repo/, so EngineContext can append a user id directly.
        repositoryPathValue += "/";
      }

      repositoryPath = repositoryPathValue;
    } else {
      repositoryPath = "";
      absoluteRepositoryPath = "";
    }

    // add non vary placeholder for file separator
    temp.put("FILE_SEPARATOR", File.separator);

    // add non vary placeholder for working dir
    try {
      temp.put("WORKING_DIR_ABSOLUTE", new File("").getCanonicalPath());
    } catch (IOException e) {
      temp.put("WORKING_DIR_ABSOLUTE", new File("").getAbsolutePath());
      LOGGER.warn("Could not get canonical path for the working dir, using the absolute path as a fallback.", e);
    }

    String wildflyBindAddress = System.getProperty("jboss.bind.address");

    // add non vary placeholder for ip
    try {
      String ipaddress;
      // An unset or wildcard bind address falls back to a local host lookup; any other bind
      // address serves as both IP and host name.
      if (wildflyBindAddress == null || "0.0.0.0".equals(wildflyBindAddress)) {
        ipaddress = InetAddress.getLocalHost().getHostAddress();
      } else {
        ipaddress = wildflyBindAddress;
      }

      temp.put("IPADRESS", ipaddress);
    } catch (UnknownHostException e) {
      // A failed host lookup leaves the placeholder empty instead of aborting initialization.
      temp.put("IPADRESS", "");
    }

    // add non vary placeholder for hostname
    try {
      String hostname;
      if (wildflyBindAddress == null || "0.0.0.0".equals(wildflyBindAddress)) {
        hostname = InetAddress.getLocalHost().getCanonicalHostName();
      } else {
        hostname = wildflyBindAddress;
      }

      temp.put("HOSTNAME", hostname);
    } catch (UnknownHostException e) {
      temp.put("HOSTNAME", "");
    }

    String containerUrl = X4ConfigFactory.get().getValue("x4.webContainerURL");

    String port;
    try {
      URL url = new URL(containerUrl);
      port = String.valueOf(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    } catch (MalformedURLException e) {
      // An unparseable URL falls back to the text after its last colon.
      port = containerUrl.substring(containerUrl.lastIndexOf(':') + 1);
    }
    temp.put("HTTP_PORT", port);
    
    String protocol = "http";
    if (containerUrl.indexOf(':') != -1) {
      String configProtocol = containerUrl.substring(0, containerUrl.indexOf(':'));
      // Only https, in any letter case, is kept; any other scheme, or a URL without a colon,
      // yields http.
      if ("https".equalsIgnoreCase(configProtocol)) {
        protocol = configProtocol;
      }
    }
    temp.put("HTTP_PROTOCOL", protocol);

    temp.put("INSTANCE", X4ConfigFactory.get().getValue("x4.instanceName"));

    // Added last, so a custom placeholder overrides a built-in one of the same name, e.g.
    // x4.placeholder.HOSTNAME replaces HOSTNAME.
    temp.putAll(customPlaceholders());
    
    constantPlaceholders = Collections.unmodifiableMap(temp);
    initialized = true;
  }

  private Map<String, String> customPlaceholders() {
    Properties props = System.getProperties();

    Map<String, String> result = new HashMap<>();

    for (String key : props.stringPropertyNames()) {
      if (key.startsWith(CUSTOM_PLACEHOLDER_PREFIX) && key.length() > CUSTOM_PLACEHOLDER_PREFIX.length()) {
        String value = props.getProperty(key, "");
        result.put(key.substring(CUSTOM_PLACEHOLDER_PREFIX.length()), value);
      }
    }

    return result;
  }
}
