/*
 * Holds the app's JPUSH_MESSAGE permission name as a compile-time string constant.
 */
package com.jalbebex.scm;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.jalbebex.scm.permission.JPUSH_MESSAGE";
  }
}
