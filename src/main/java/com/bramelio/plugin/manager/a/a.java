/*
 * Loads the native library plugin_phone; any throwable from loading is logged by its message and
 * reported as false instead of propagating.
 */
package com.bramelio.plugin.manager.a;

import android.util.Log;

public final class a {
  private a() {}

  a(byte b) {
    this();
  }

  /**
   * 返回共享实例
   */
  public static a s() {
    return b.aC;
  }

  /**
   * 如果在加载so的过程中，遇到异常就return false
   */
  public static boolean t() {
    try {
      System.loadLibrary("plugin_phone");
    } catch (Throwable e) {
      Log.e("so_error", e.getMessage());
      return false;
    }

    return true;
  }
}
