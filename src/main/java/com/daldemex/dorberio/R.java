package com.daldemex.dorberio;

public final class R {
  private R() {}
}
