package com.velrovia.apps.android.conference.lib.utils;

import java.net.MalformedURLException;
import java.net.URL;

public class StringUtil {
  public static boolean isPresent(String string) {
    return string != null && !"null".equals(string) && !string.isEmpty();
  }

  /**
   * Splits the given string and returns the last part that is a valid url.
   *
   * @param urlString Url string to extract
   * @return Single, valid url-string, or an empty string if none was found
   */
  public static String lastValidUrl(String urlString) {
    URL url;
    String urlResult = "";
    String[] urls = urlString.split("");
    for (String string : urls) {
      try {
        url = new URL(string);
        urlResult = url.toString();
      } catch (MalformedURLException e) {
        System.out.print(string + " ");
      }
    }
    return urlResult;

  }
}
