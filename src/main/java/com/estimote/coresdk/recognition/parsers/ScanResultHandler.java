/*
 * Contract for handlers that return true when they accept a scan result.
 */
package com.estimote.coresdk.recognition.parsers;

public interface ScanResultHandler {
  public boolean onScanResult(ScanResult2 result);
}
