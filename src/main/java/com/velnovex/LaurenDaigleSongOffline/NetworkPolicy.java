/*
 * Keeps one process-wide volatile flag, true at start, that any thread may read or change through
 * the two static methods.
 */
package com.velnovex.LaurenDaigleSongOffline;

/**
 * Whether downloads may run. They may, unless setAllowed(false) says otherwise.
 */
public final class NetworkPolicy {

  private static volatile boolean allowed = true;

  private NetworkPolicy() {}

  public static boolean isAllowed()
  {
    return allowed;
  }

  public static void setAllowed(boolean isAllowed)
  {
    allowed = isAllowed;
  }
}
