package com.zallavan.detect.data;

public final class R {
  private R() { }
}
