package com.velrovia.apps.android.conference.lib.utils.plist;

import android.content.res.Resources;
import android.util.Log;

import com.c.a.b.a.a.d_2;
import com.c.a.b.a.a.f;
import com.c.a.b.a.a.g;
import com.c.a.b.a.a.h;
import com.c.a.b.a.a.i;
import com.c.a.b.a.a.k;
import com.c.a.b.a.c_2;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.mlc.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads a plist file from an {@link InputStream}
 */
public class PlistParser {

  public static String getConferenceKey(final Resources resources) {
    InputStream is = resources.openRawResource(R.raw.initialisation);
    return readValue(is, "conference_key");
  }

  /**
   * Looks only inside "general_initialisation", never at top-level keys.
   */
  public static String readValue(final InputStream inputStream, final String value) {
    return findValue(requireRootDict(parsePlist(inputStream)), value, "general_initialisation");
  }

  /**
   * Never returns null: a missing root, section, key or empty value all give "", with a log
   * message.
   */
  private static String findValue(final g parsedRootDict, final String key,
                                 final String rootEntryName) {
    g rootDict = parsedRootDict;

    if (rootDict != null) {
      final Map<String, h> rootDictMap = ((d_2) rootDict.a()).a();
      if (rootDictMap.containsKey(rootEntryName)) {
        final String fetchedEntry = getDictString(rootDictMap.get(rootEntryName), key);
        if (fetchedEntry != null && !fetchedEntry.isEmpty()) {
          return fetchedEntry;
        }
      }
    }
    EventLogger.logMessage("PlistParser", "No element found for " + key + " in " + rootEntryName);
    return "";
  }

  /**
   * Parse and IO errors are logged, not thrown, and the handler's result is returned anyway. The
   * stream is closed only when parsing finishes without an exception.
   */
  public static g parsePlist(final InputStream inputStream) {
    final c_2 parser = new c_2();
    parser.a(new com.c.a.b.a.b_2());
    try {
      parser.a(inputStream);
      if (null != inputStream) { inputStream.close(); }
    } catch (IllegalStateException e) {
      EventLogger.logSevereException("PlistParser", e);
    } catch (IOException e) {
      EventLogger.logSevereException("PlistParser", e);
    }
    return ((com.c.a.b.a.b_2) parser.a()).a();
  }

  /**
   * Returns the parsed value only when its top level is a dictionary, otherwise null, so callers
   * check for null instead of casting.
   */
  public static g requireRootDict(final g parsedPlist) {
    g rootDict = null;

    if (parsedPlist != null) {
      if (parsedPlist.a().b() == i.DICT) {
        rootDict = parsedPlist;
      }
    }
    return rootDict;
  }

  /**
   * Returns "" for a non-dictionary input or a missing or empty key. Unlike asString, it does not
   * trim.
   */
  public static String getDictString(final h dict, final String key) {
    String valueString = "";

    if (dict.b().equals(i.DICT)) {

      final k value = ((d_2) dict).b(key);

      if (value != null) {
        valueString = value.a();
        if (valueString == null || valueString.isEmpty()) {
          valueString = "";
        }
      }
    }
    return valueString;
  }

  public static String asString(final h string) {

    // Missing entries and entries of another type count as empty.
    if (string == null || !string.b().equals(i.STRING)) {
      return "";
    }

    final String valueString = ((k) string).a();

    // The value is trimmed, for example "  Berlin " becomes "Berlin".
    if (valueString != null && !valueString.isEmpty()) {
      return valueString.trim();
    } else {
      return "";
    }
  }

  /**
   * A null or non-boolean entry yields false and is logged, so callers cannot tell missing from
   * false.
   */
  public static boolean asBoolean(final h booleanType) {
    boolean result = false;
    if (booleanType == null) {
      Log.e("PlistParser", "pListObject is null");
    } else {
      final boolean valueTrue = booleanType.b().equals(i.TRUE);
      final boolean valueFalse = booleanType.b().equals(i.FALSE);
      if (!(valueTrue || valueFalse)) {
        Log.e("PlistParser", booleanType + " is neither TRUE nor FALSE.");
      } else {
        result = valueTrue;
      }
    }
    return result;
  }

  public static int asInteger(final h integerType) {
    Integer value = ((f) integerType).a();
    if (value != null) { return value; }
    return 0;
  }

  /**
   * Returns -1 when the root is not a dictionary, the "general_initialisation" section is absent,
   * or the key is missing.
   */
  public static int readInt(final InputStream inputStream, final String key) {
    g rootDict = requireRootDict(parsePlist(inputStream));

    if (rootDict != null) {
      final Map<String, h> rootDictMap = ((d_2) rootDict.a()).a();
      if (rootDictMap.containsKey("general_initialisation")) {
        final h value = ((d_2) rootDictMap.get("general_initialisation"))
            .c(key);
        if (value != null) {
          return ((f) value).a();
        }
      }
    }
    return -1;
  }


}
