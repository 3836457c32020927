/*
 * Runs handlers in the order they were first added and reports a match as soon as one returns
 * true, so later handlers are skipped. With no handlers, nothing matches.
 */
package com.estimote.coresdk.recognition.parsers;

import java.util.LinkedHashSet;
import java.util.Set;

public class ScanResultMatcher {
  private Set<ScanResultHandler> handlers;

  public ScanResultMatcher(int maxCount) {
    // maxCount only sets the initial capacity and puts no limit on how many handlers are added. An
    // equal handler added twice is kept once.
    handlers = new LinkedHashSet<ScanResultHandler>(maxCount);
  }

  public void add(ScanResultHandler handler) {
    handlers.add(handler);
  }

  public boolean matches(ScanResult2 scanResult) {
    for (ScanResultHandler handler : handlers) {
      if (handler.onScanResult(scanResult)) {
        return true;
      }
    }
    return false;
  }
}
