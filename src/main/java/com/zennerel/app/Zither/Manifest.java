/*
 * Holds the app's two custom permission names as string constants.
 */
package com.zennerel.app.Zither;

public final class Manifest {
  public static final class permission {
    public static final String INCOMING_CALL = "com.zennerel.app.Zither.permission.INCOMING_CALL";
    public static final String RECEIVE_MSG = "com.zennerel.app.Zither.permission.RECEIVE_MSG";
  }
}
