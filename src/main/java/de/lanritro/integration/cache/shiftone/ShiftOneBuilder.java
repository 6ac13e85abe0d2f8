/*
 * Builds ShiftOne caches from string-valued settings. A static initializer copies every key of a
 * resource bundle into Properties and creates one CacheConfiguration that all builders share,
 * while System.out is redirected so the library's console output is discarded. buildCache reads
 * the fields on each call, parses timeout and size, asks the shared configuration for the factory
 * named by factoryName, and wraps the library cache in a ShiftOneCache. Setters therefore take
 * effect only for caches built after they are called.
 */
package de.lanritro.integration.cache.shiftone;

import de.lanritro.integration.cache.api.Cache;
import de.lanritro.integration.cache.api.CacheBuilder;
import de.lanritro.integration.logging.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import org.shiftone.cache.CacheConfiguration;
import org.shiftone.cache.CacheFactory;

public class ShiftOneBuilder implements CacheBuilder {

  private String wrappers;
  /**
   * Timeout in minutes as text; buildCache multiplies it by 60000, so the default 15 becomes
   * 900000 milliseconds.
   */
  private String timeout ="15";
  private String size = "1000";
  /**
   * Key passed to CacheConfiguration.getCacheFactory when a cache is built.
   */
  private String factoryName = "lfu";

  /**
   * Shared by all instances; if the static block fails it stays null, and buildCache then logs the
   * resulting exception and returns null.
   */
  private static CacheConfiguration config;
  static{
    try{
      ResourceBundle bun = ResourceBundle.getBundle("de/lanritro/integration/cache/shiftone/cache");
      Properties props = new Properties();
      final Enumeration<String> keys = bun.getKeys();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        props.put(key, bun.getString(key));
      }
      // suppress the console output while the configuration is created
      final PrintStream ss = System.out;
      // Output printed while the configuration is constructed goes to a throwaway buffer until the
      // original stream is put back.
      System.setOut(new PrintStream(new ByteArrayOutputStream()));
      config = new CacheConfiguration(props);
      System.setOut(ss);
    }catch(Exception e){
      LogHelper.generalError(e);
    }
  }

  public Cache buildCache(String name) {
    if(timeout == null)
      throw new IllegalArgumentException("Parameter Timeout not set");
    if(size == null)
      throw new IllegalArgumentException("Parameter Size not set");
    int timeout_int; 
    try{
      // trim tolerates surrounding whitespace, so " 30 " parses to 30; any text that does not
      // parse becomes an IllegalArgumentException.
      timeout_int = Integer.parseInt(timeout.trim());
    }catch(Exception e){
      throw new IllegalArgumentException("Incorrect parameter Timeout");
    }

    int size_int;
    try{
      size_int = Integer.parseInt(size.trim());
    }catch(Exception e){
      throw new IllegalArgumentException("Incorrect parameter Size");
    }
    try{
      final CacheFactory factory = config.getCacheFactory(factoryName);
      // Minutes become milliseconds here, e.g. timeout "2" gives 120000; size_int is passed
      // unchanged as the size argument.
      org.shiftone.cache.Cache cache = factory.newInstance(name, 60000 * timeout_int, size_int);
      return new ShiftOneCache(cache);
    }catch(Exception e){
      LogHelper.generalError(e);
    }
    // Reached only when factory lookup or cache creation threw, so callers receive null instead of
    // an exception.
    return null;
  }


  public String getSize() {
    return size;
  }

  public void setSize(String size) {
    this.size = size;
  }

  public String getTimeout() {
    return timeout;
  }

  public void setTimeout(String timeout) {
    this.timeout = timeout;
  }

  public String getWrappers() {
    return wrappers;
  }

  public void setWrappers(String wrappers) {
    this.wrappers = wrappers;
  }

  public String getFactoryName() {
    return factoryName;
  }

  public void setFactoryName(String factoryName) {
    this.factoryName = factoryName;
  }

}
