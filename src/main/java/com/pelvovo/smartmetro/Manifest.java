/*
 * Holds the app's custom JPUSH_MESSAGE permission name as a constant.
 */
package com.pelvovo.smartmetro;

public final class Manifest
{
  public static final class permission
  {
    public static final String JPUSH_MESSAGE = "com.pelvovo.smartmetro.permission.JPUSH_MESSAGE";
  }
}
