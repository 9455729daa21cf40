/*
 * Turns plist streams into values with the longevitysoft plist library. parsePlist builds the
 * tree, requireRootDict keeps it only when the root is a dictionary, and readValue and readInt
 * look a key up in the general_initialisation sub-dictionary. The as* helpers convert single
 * entries and fall back to defaults for missing or mismatched types. Callers pass in a freshly
 * opened stream, which parsePlist closes once parsing succeeds.
 */
package com.velrovia.apps.android.conference.lib.utils.plist;

import android.content.res.Resources;
import android.util.Log;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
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
   * Returns "" when the key or the general_initialisation section is missing, or when the value is
   * empty.
   */
  public static String readValue(final InputStream inputStream, final String key) {
    return findValue(requireRootDict(parsePlist(inputStream)), key, "general_initialisation");
  }

  /**
   * An entry under rootEntryName that is not a dictionary also ends up as "", because
   * getDictString checks the type.
   */
  private static String findValue(final PList rootDict, final String key,
                                 final String rootEntryName) {
    if (rootDict != null) {
      final Map<String, PListObject> rootDictMap = ((Dict) rootDict.getRootElement()).getConfigMap();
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
   * The stream is closed only when parse returns without throwing. After an IllegalStateException
   * or an IOException, the error is logged and whatever the handler holds is returned.
   */
  public static PList parsePlist(final InputStream inputStream) {
    final PListXMLParser parser = new PListXMLParser();
    parser.setHandler(new PListXMLHandler());
    try {
      parser.parse(inputStream);
      if (null != inputStream) { inputStream.close(); }
    } catch (IllegalStateException e) {
      EventLogger.logSevereException("PlistParser", e);
    } catch (IOException e) {
      EventLogger.logSevereException("PlistParser", e);
    }
    return parser.getHandler().getPlist();
  }

  /**
   * Returns the same object when its root element is a DICT, and null otherwise, including for
   * null input.
   */
  public static PList requireRootDict(final PList parsedPlist) {
    PList rootDict = null;

    if (parsedPlist != null) {
      if (parsedPlist.getRootElement().getType() == PListObjectType.DICT) {
        rootDict = parsedPlist;
      }
    }
    return rootDict;
  }

  /**
   * Gives "" when dict is not a dictionary, the key is absent, or the value is null or empty.
   * Unlike asString, it does not trim.
   */
  public static String getDictString(final PListObject dict, final String key) {
    String valueString = "";

    if (dict.getType().equals(PListObjectType.DICT)) {

      final com.longevitysoft.android.xml.plist.domain.String value = ((Dict) dict).getConfiguration(key);

      if (value != null) {
        valueString = value.getValue();
        if (valueString == null || valueString.isEmpty()) {
          valueString = "";
        }
      }
    }
    return valueString;
  }

  /**
   * Returns the trimmed text, so "  abc " becomes "abc".
   */
  public static String asString(final PListObject string) {

    // Missing entries and entries of another type count as empty.
    if (string == null || !string.getType().equals(PListObjectType.STRING)) {
      return "";
    }

    final String valueString = ((com.longevitysoft.android.xml.plist.domain.String) string).getValue();

    if (valueString != null && !valueString.isEmpty()) {
      return valueString.trim();
    } else {
      return "";
    }
  }

  /**
   * Only the plist TRUE type gives true; null, FALSE and any other type give false, and the null
   * and other-type cases are logged.
   */
  public static boolean asBoolean(final PListObject booleanType) {
    boolean result = false;
    if (booleanType == null) {
      Log.e("PlistParser", "pListObject is null");
    } else {
      final boolean valueTrue = booleanType.getType().equals(PListObjectType.TRUE);
      final boolean valueFalse = booleanType.getType().equals(PListObjectType.FALSE);
      if (!(valueTrue || valueFalse)) {
        Log.e("PlistParser", booleanType + " is neither TRUE nor FALSE.");
      } else {
        result = valueTrue;
      }
    }
    return result;
  }

  /**
   * Treats the entry as a plist Integer and maps a null inner value to 0.
   */
  public static int asInteger(final PListObject integerType) {
    Integer value = ((com.longevitysoft.android.xml.plist.domain.Integer) integerType).getValue();
    if (value != null) { return value; }
    return 0;
  }

  /**
   * Returns -1 when the root is not a dictionary, general_initialisation is missing, or the key is
   * absent from it.
   */
  public static int readInt(final InputStream inputStream, final String key) {
    PList rootDict = requireRootDict(parsePlist(inputStream));

    if (rootDict != null) {
      final Map<String, PListObject> rootDictMap = ((Dict) rootDict.getRootElement()).getConfigMap();
      if (rootDictMap.containsKey("general_initialisation")) {
        final PListObject value = ((Dict) rootDictMap.get("general_initialisation"))
            .getConfigurationObject(key);
        if (value != null) {
          return ((com.longevitysoft.android.xml.plist.domain.Integer) value).getValue();
        }
      }
    }
    return -1;
  }


}
