/*
 * Holds the constant lever length that RHScope reports as its base length.
 */
package com.esri.handles.rotate;

public class RHUtils {

  public static final float HANDLE_LENGTH = 10000;
}
