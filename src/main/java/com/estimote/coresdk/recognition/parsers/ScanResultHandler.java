package com.estimote.coresdk.recognition.parsers;

public interface ScanResultHandler {
  public boolean accept(ScanResult2 result);
}
