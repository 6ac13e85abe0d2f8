/*
 * Hands out the shared scan result for one request; closing it, for example through
 * try-with-resources, decrements the scanner's count, after which the result may be closed.
 */
package de.lanritro.x4.shared.classscanner;

import io.github.classgraph.ScanResult;

public class ClassPathScanRequest implements AutoCloseable {

  private ScanResult scanResult;
  private ClassPathScan classPathScan;
  
  
  public ClassPathScanRequest(ScanResult scanResult, ClassPathScan classPathScan) {
    this.scanResult = scanResult;
    this.classPathScan = classPathScan;
  }

  public ScanResult getScanResult() {
    return scanResult;
  }
  
  @Override
  public void close() {
    classPathScan.countDown();
  }

}
