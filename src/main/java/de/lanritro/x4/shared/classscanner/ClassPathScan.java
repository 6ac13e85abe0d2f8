/*
 * Shares one ClassGraph scan of the classpath, with annotation, method and field info, among all
 * callers. Each doClassPathScan call counts a request and returns a ClassPathScanRequest whose
 * close counts it down; at zero the result is closed unless the caching variant was used. If
 * requests are still open, clearing retries on a background thread.
 */
package de.lanritro.x4.shared.classscanner;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.Resources;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassPathScan {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(ClassPathScan.class);

  public static final ClassPathScan INSTANCE = new ClassPathScan();
  
  private ScanResult scanResult;
  
  /**
   * Number of open requests; clearState clamps it at zero so surplus closes cannot drive it
   * negative.
   */
  private AtomicInteger requests = new AtomicInteger();
  
  /**
   * Set by the caching variant and reset only by a successful clearState, so a cached result
   * survives its request count reaching zero.
   */
  private boolean keepResult;
  
  
  

  
  private ClassPathScan() {
  }
  
    
  public ClassPathScanRequest doClassPathScanAndCacheResult() {
    keepResult = true;
    return doClassPathScan();
  }
  
  public ClassPathScanRequest doClassPathScan() {
    // Counted before the result is read, so a clearState running after this point returns false
    // instead of closing it.
    requests.incrementAndGet();
    
    synchronized(this) {
      if (scanResult == null) {
        scanResult = doScan();
      }      
    }
    
    return new ClassPathScanRequest(scanResult, this);
  }
  
  
  public void clear() {
    if (!clearState()) {
      // Retry in the background until no request holds the scan result anymore
      Thread cleanThread = new Thread(() -> {
        while (!clearState()) {
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
          }
        }
        
      });
      
      // Polls every 100 ms; as a daemon it does not keep the JVM alive.
      cleanThread.setDaemon(true);
      cleanThread.start();
    }
  }
  
  @VisibleForTesting
  protected synchronized boolean clearState() {
    if (requests.updateAndGet(i -> i <= 0? 0: i) == 0) {
      synchronized(this) {
        if (scanResult != null) {
          scanResult.close();
          scanResult = null;
        }

      }
      keepResult = false;
      return true;
    }
    
    return false;
  }
  
  private ScanResult doScan() {  
    LOGGER.debug("do a scan");
    
    return new ClassGraph()
        .enableAnnotationInfo()
        .enableMethodInfo()
        .enableFieldInfo()
        .blacklistJars(blacklistJars().toArray(new String[] {}))
        .scan();
  }
  
  protected synchronized void countDown() {    
    if (requests.decrementAndGet() <= 0) {
      if (!keepResult) {
        clear();
      }
    }
    
  }

  /**
   * Jar names come from the classpath resource /adapter-exclude-jars.txt, one per line; if reading
   * fails the error is logged and no jars are excluded.
   */
  private List<String> blacklistJars() {
    try {
      return Resources.readLines(getClass().getResource("/adapter-exclude-jars.txt"), StandardCharsets.UTF_8);
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      return Collections.emptyList();
    }
  }
  
  
  @VisibleForTesting
  protected ScanResult getScanResult() {
    return scanResult;
  }
  
}
