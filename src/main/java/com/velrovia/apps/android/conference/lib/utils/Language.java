/*
 * An immutable value holding a language's display name and two icon drawable names, all set once
 * in the constructor and only read afterwards.
 */
package com.velrovia.apps.android.conference.lib.utils;

/**
 * A language entry of the plist: its display name and the names of its two icon drawables.
 */
public class Language {

  private final String name;
  private final String icon1;
  private final String icon2;

  public Language(String name, String icon1, String icon2) {
    this.name = name;
    this.icon1 = icon1;
    this.icon2 = icon2;
  }

  public String getName() {
    return name;
  }

  public String getIcon1() {
    return icon1;
  }

  public String getIcon2() {
    return icon2;
  }
}
