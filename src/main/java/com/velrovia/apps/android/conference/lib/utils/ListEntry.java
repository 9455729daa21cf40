package com.velrovia.apps.android.conference.lib.utils;

/**
 * Simple class holding a title and a flag.
 */
public class ListEntry {

  private String title;
  private Boolean flagged;

  public ListEntry(String title, boolean flag) {
    this.title = title;
    this.flagged = flag;
  }

  public String getTitle() {
    return this.title;
  }

  public Boolean getFlagged() {
    return this.flagged;
  }
}
