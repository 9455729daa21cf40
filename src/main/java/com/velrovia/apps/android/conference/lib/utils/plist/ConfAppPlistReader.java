/*
 * Reads the app's settings from the raw initialisation plist resource, opening and parsing a fresh
 * stream on nearly every call. Flat settings come through PlistParser.readValue or readInt, which
 * look in the general_initialisation dictionary. The sections conference_selections,
 * advertisements and session_ratings, and the ticket and languages dictionaries, are walked here
 * over the parsed root dictionary. Missing sections and incomplete entries are logged through
 * EventLogger, and the caller gets an empty string, an empty list or null. Only the tint and text
 * colours are cached, in static fields shared by all callers.
 */
package com.velrovia.apps.android.conference.lib.utils.plist;

import android.content.res.Resources;
import android.graphics.Color;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velrovia.apps.android.conference.lib.utils.Language;
import com.velrovia.apps.android.conference.lib.utils.ListEntry;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerController.BannerItem;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.mlc.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads from initialisation plist.
 */
public class ConfAppPlistReader {
    /**
     * Holds the parsed tint colour; -1 means it has not been read yet. Opaque white also parses to
     * -1 (0xFFFFFFFF), so a white colour is read again on every call.
     */
    private static int tintColor =-1;
    /**
     * Cached text colour, with the same -1 convention and the same white case as tintColor.
     */
    private static int textColor =-1;

    /**
     * Each of these getters opens its own stream, because PlistParser.parsePlist consumes the
     * stream and closes it after a successful parse; a missing key comes back as an empty string.
     */
    public static String getConferenceUniqueId(final Resources resources) {
        InputStream is = resources.openRawResource(R.raw.initialisation);
        return PlistParser.readValue(is, "conference_unique_id");
    }

    public static String getJsonUrl(final Resources resources) {
        InputStream is = resources.openRawResource(R.raw.initialisation);
        return PlistParser.readValue(is, "conference_json_url");
    }

    /**
     * The returned suffix is appended to some advertisement links in parseAdBanner.
     */
    public static String getUtm(final Resources resources) {
        InputStream is = resources.openRawResource(R.raw.initialisation);
        return PlistParser.readValue(is, "conference_utm");
    }

    /**
     * readInt returns a primitive -1 when the key is missing, so the boxed result is never null on
     * that path.
     */
    public static Integer getDefaultSelectedIndex(final Resources resources) {
        InputStream is = resources.openRawResource(R.raw.initialisation);
        return PlistParser.readInt(is, "conference_default_selected_index");
    }

    public static String getPetrolUserId(final Resources resources) {
        InputStream is = resources.openRawResource(R.raw.initialisation);
        return PlistParser.readValue(is, "petrol_user_id");
    }

    public static String getPetrolAppToken(final Resources resources) {
        InputStream is = resources.openRawResource(R.raw.initialisation);
        return PlistParser.readValue(is, "petrol_app_token");
    }

    /**
     * Returns true only when the root is a dictionary and conference_selections is a present,
     * non-empty array.
     */
    public static boolean hasConferenceSelections(final Resources resources) {
        InputStream inputStream = resources.openRawResource(R.raw.initialisation);
        PList rootDict = PlistParser.requireRootDict(PlistParser.parsePlist(inputStream));
        if (rootDict != null) {
            // The cast holds because requireRootDict returns the plist only when its root element
            // is a DICT.
            final Array selections = ((Dict) rootDict.getRootElement()).getConfigurationArray("conference_selections");
            return selections != null && !selections.isEmpty();
        }
        return false;
    }

    /**
     * Without a selected conference, or when the file lists no selections, this returns the
     * general apptentive_event_survey value; otherwise it returns the matching selection's
     * conf_sel_event. hasConferenceSelections opens and parses the file separately, so the file is
     * parsed twice here.
     */
    public static String getApptentiveEvent(final Resources resources, String selectedConference) {
        // This one stream is consumed by whichever branch runs below.
        InputStream inputStream = resources.openRawResource(R.raw.initialisation);
        
        if (selectedConference == null || !hasConferenceSelections(resources)) {
            return PlistParser.readValue(inputStream, "apptentive_event_survey");
        } else {
            final Map<String, String> confDict = parseSelection(inputStream, selectedConference);
            // parseSelection puts conf_sel_event into the map whenever a name matched, possibly as
            // an empty string. A matching entry with no event therefore yields "" rather than
            // null.
            if (confDict != null && confDict.containsKey("conf_sel_event")) {
                return confDict.get("conf_sel_event");
            } else {
                EventLogger.logWarning("ConfAppPlistParser", "Apptentive Event not found for conference " + selectedConference);
                return null;
            }
        }
    }

    /**
     * There is no general fallback here: a null or unknown conference name matches no selection,
     * and the method logs and returns null.
     */
    public static String getConferenceId(final Resources resources, final String selectedConference) {
        InputStream inputStream = resources.openRawResource(R.raw.initialisation);
        final Map<String, String> confDict = parseSelection(inputStream, selectedConference);
        if (confDict != null && confDict.containsKey("conf_sel_id")) {
            return confDict.get("conf_sel_id");
        } else {
            EventLogger.logWarning("ConfAppPlistParser", "Conf Id not found for conference " + selectedConference);
            return null;
        }
    }

      public static String getTimeZone(final Resources resources) {
        InputStream is = resources.openRawResource(R.raw.initialisation);
        return PlistParser.readValue(is, "time_zone");
    }

    /**
     * Returns the matching selection's name, id and event under their plist keys, or an empty map,
     * never null, when nothing matches. Non-dictionary entries are skipped. If several entries
     * share the name, the last one wins, because later puts overwrite earlier ones.
     */
    private static Map<String, String> parseSelection(final InputStream inputStream, final String conferenceName){
        PList confRootDict = PlistParser.requireRootDict(PlistParser.parsePlist(inputStream));
        final Map<String, String> confSelection = new HashMap<String, String>();
        if (confRootDict != null && ((Dict) confRootDict.getRootElement()).getConfigurationArray("conference_selections") != null) {
            // for each element of selections list...
            for (PListObject selection_entry : ((Dict) confRootDict.getRootElement()).getConfigurationArray(
                "conference_selections")) {
                if (selection_entry.getType() == PListObjectType.DICT) {
                    // ... check if the conference name matches the selected conference...
                    final Map<String, PListObject> matters_pList = ((Dict) selection_entry).getConfigMap();
                    // asString turns a missing or non-string name into "" and trims the stored
                    // value, so a plist name " Main " matches the argument "Main". The argument
                    // itself is not trimmed.
                    final String conference_name_PlistSelection = PlistParser.asString(matters_pList.get("conf_sel_name"));
                    if (conference_name_PlistSelection != null && conference_name_PlistSelection.equals(conferenceName)) {
                        confSelection.put("conf_sel_name", conference_name_PlistSelection);
                        // ... if so read the conf_sel_id and conf_sel_event values.
                        confSelection.put("conf_sel_id", PlistParser.asString(matters_pList.get("conf_sel_id")));
                        confSelection.put("conf_sel_event", PlistParser.asString(matters_pList.get("conf_sel_event")));
                    }
                }
            }
        }
        if (confSelection.isEmpty()) {
            EventLogger.logDebug("ConfAppPlistParser", "pListConferences list is empty");
        }
        return confSelection;
    }

    /**
     * Returns a list with ad items read out from App Plist.
     */
    public static List<BannerItem> getAdvertisements(final Resources resources) {
        // getUtm reopens and reparses the resource, so the file is parsed twice for one call.
        final InputStream inputStream = resources.openRawResource(R.raw.initialisation);
        PList rootDict = PlistParser.requireRootDict(PlistParser.parsePlist(inputStream));
        return parseBanners(rootDict, "advertisements", getUtm(resources));

    }

    /**
     * Keeps the order of the array under listKey. It skips non-dictionary entries and any banner
     * that parseAdBanner rejects, and returns an empty list when the array is missing.
     */
    private static List<BannerItem> parseBanners(final PList rootDict, final String listKey, final String utm){
        final List<BannerItem> result = new ArrayList<BannerItem>();
        if (rootDict != null && ((Dict) rootDict.getRootElement()).getConfigurationArray(listKey) != null) {
            // for each element of ad list...
            for (PListObject ad_entry : ((Dict) rootDict.getRootElement()).getConfigurationArray(listKey)) {
                if (ad_entry.getType() == PListObjectType.DICT) {
                    // ... add an entry in list.
                    final Map<String, PListObject> matters_pList = ((Dict) ad_entry).getConfigMap();
                    final BannerItem adBanner = parseAdBanner(matters_pList, utm);
                    if (adBanner != null) {
                        result.add(adBanner);
                    }
                }
            }
        }

        if (result.isEmpty()) {
            EventLogger.logDebug("ConfAppPlistParser", "PlistBanners list is empty");
        }
        return result;
    }

    /**
     * Collects the question strings of the session_ratings entries in array order; entries without
     * a usable question are dropped.
     */
    public static List<String> getQuestions(final Resources resources) {
        final InputStream inputStream = resources.openRawResource(R.raw.initialisation);
        final List<String> result = new ArrayList<String>();
        PList rootDict = PlistParser.requireRootDict(PlistParser.parsePlist(inputStream));
        if (rootDict != null && ((Dict) rootDict.getRootElement()).getConfigurationArray("session_ratings") != null) {
            // for each element of session rating list...
            for (PListObject session_rating_entry : ((Dict) rootDict.getRootElement()).getConfigurationArray("session_ratings")) {
                if (session_rating_entry.getType() == PListObjectType.DICT) {
                    // ... add an entry in list.
                    final Map<String, PListObject> matters_pList = ((Dict) session_rating_entry).getConfigMap();
                    final String question = parseQuestion(matters_pList);
                    if (question != null) {
                        result.add(question);
                    }
                }
            }
        }

        if (result.isEmpty()) {
            EventLogger.logDebug("ConfAppPlistParser", "PlistQuestions list is empty");
        }
        return result;
    }

    /**
     * Builds a banner from one advertisement dictionary, or returns null when the entry is
     * incomplete.
     */
    private static BannerItem parseAdBanner(final Map<String, PListObject> matters_pList, final String utm){
        final String adBannerImage = PlistParser.asString(matters_pList.get("adBannerImage"));
        final String adFullImage = PlistParser.asString(matters_pList.get("adFullImage"));
        final Integer index = PlistParser.asInteger(matters_pList.get("index"));
        String adLink = PlistParser.asString(matters_pList.get("adLink"));
        if(index == 1 || index > 10 ){
            adLink = adLink + utm;
        }
        // The disappearOnConferenceStart flag becomes the banner's visibleInTabsSelection value; a
        // missing or non-boolean entry gives false.
        boolean visibleInTabsSelection = PlistParser.asBoolean(matters_pList.get("disappearOnConferenceStart"));
        // All three keys must be present and the banner image non-empty. adFullImage and adLink
        // may still be empty strings. The UTM suffix is applied before this check, so the logged
        // link may already carry it.
        if (matters_pList.containsKey("adBannerImage")
            && matters_pList.containsKey("adFullImage")
            && matters_pList.containsKey("adLink")
            && !adBannerImage.isEmpty()) {

            return new BannerItem(adBannerImage, adLink, adFullImage, visibleInTabsSelection);

        } else {
            EventLogger.logMessage("ConfAppPlistParser", "PlistBanner is incomplete in Plist: "
                                                         + adBannerImage + "-" + adFullImage + "-" + adLink);
            return null;
        }
    }

    /**
     * asString trims the value, so a question of only spaces becomes "" and is rejected, just like
     * a missing or non-string entry.
     */
    private static String parseQuestion(final Map<String, PListObject> matters_pList){

        if (matters_pList.containsKey("question")) {

            final String question = PlistParser.asString(matters_pList.get("question"));
            if (!question.isEmpty()) {
                return question;
            }
        }
        EventLogger.logMessage("ConfAppPlistParser", "PlistQuestion is incomplete in Plist.");
        return null;
    }

    /**
     * Requires a non-empty ticket_button_url; the disappear flag defaults to false when missing or
     * not a boolean.
     */
    private static ListEntry parseTicketButton(final Map<String, PListObject> matters_pList){

        final String ticket_button_url = PlistParser.asString(matters_pList.get("ticket_button_url"));
        boolean disappearOnStart = PlistParser.asBoolean(matters_pList.get("ticket_button_disappear_on_conference_start"));

        if (matters_pList.containsKey("ticket_button_url")
            && !ticket_button_url.isEmpty()) {

            return new ListEntry(ticket_button_url, disappearOnStart);

        } else {
            EventLogger.logMessage("ConfAppPlistParser", "PlistTicket is incomplete in Plist: "
                                                        + ticket_button_url );
            return null;
        }
    }

    /**
     * Adds "#" to the hex value from the plist, so "3F51B5" becomes "#3F51B5". If the key is
     * missing, readValue gives "" and Color.parseColor receives "#", which it rejects with an
     * IllegalArgumentException.
     */
    public static int getTintColor(final Resources resources){

        if(tintColor==-1) {
            InputStream is = resources.openRawResource(R.raw.initialisation);
            tintColor = Color.parseColor("#" +
                PlistParser.readValue(is, "conference_tint_color"));
        }
        return tintColor;
    }

    /**
     * Works like getTintColor, but reads conference_text_color.
     */
    public static int getTextColor(final Resources resources){

        if(textColor==-1) {
            InputStream is = resources.openRawResource(R.raw.initialisation);
            textColor = Color.parseColor("#" +
                PlistParser.readValue(is, "conference_text_color"));
        }
        return textColor;
    }

    /**
     * Reads the top-level ticket dictionary, not a key inside general_initialisation.
     */
    public static ListEntry getTicketButton(final Resources resources) {
        PList rootDict = PlistParser.requireRootDict(PlistParser.parsePlist(resources.openRawResource(R.raw.initialisation)));
        return parseTicket(rootDict, "ticket");
    }

    /**
     * Returns null, after a debug log, when the root is not a dictionary, listKey is absent, its
     * value is not a dictionary, or the ticket URL is missing or empty.
     */
    private static ListEntry parseTicket(final PList rootDict, final String listKey){

        if (rootDict != null) {

            final Map<String, PListObject> rootDict_pList = ((Dict) rootDict.getRootElement()).getConfigMap();
            if (rootDict_pList.containsKey(listKey)) {
                PListObject ticket_entry = rootDict_pList.get(listKey);
                if (ticket_entry.getType() == PListObjectType.DICT) {
                    final ListEntry ticketButton = parseTicketButton(((Dict) ticket_entry).getConfigMap());
                    if (ticketButton != null){
                        return ticketButton;
                    }
                }
            }
        }
        EventLogger.logDebug("ConfAppPlistParser", "PlistTicket list is empty");
        return null;
    }

    /**
     * Each of these language getters reparses the whole file through findLanguage.
     */
    public static String getLanguageIcon1(final Resources resources, final String lanague) {
        Language language = findLanguage(resources, lanague);
        return language != null ? language.getIcon1() : null;
    }

    public static String getLanguageIcon2(final Resources resources, final String lanague) {
        Language language = findLanguage(resources, lanague);
        return language != null ? language.getIcon2() : null;

    }

    /**
     * Falls back to the key that was passed in, so "de" comes back unchanged when the file has no
     * complete "de" entry.
     */
    public static String getLanguageName(final Resources resources, final String lanague) {
        Language language = findLanguage(resources, lanague);
        return language != null ? language.getName() : lanague;
    }

    /**
     * Looks the key up in the languages dictionary. A Language is built only when name, icon1 and
     * icon2 are all present strings that are non-empty after trimming; otherwise the method logs
     * and returns null.
     */
    private static Language findLanguage(final Resources resources, final String lanague) {
        final Map<String, PListObject> langiages_pList = parseLanguages(PlistParser.requireRootDict(PlistParser.parsePlist(resources.openRawResource(R.raw.initialisation))));
        if (langiages_pList != null && langiages_pList.containsKey(lanague)){

            PListObject language_entry = langiages_pList.get(lanague);

            if (language_entry.getType() == PListObjectType.DICT){
                final Map<String, PListObject> language_entry_pList = ((Dict) language_entry).getConfigMap();

                final String name = PlistParser.asString(language_entry_pList.get("name"));
                final String icon1 = PlistParser.asString(language_entry_pList.get("icon1"));
                final String icon2 = PlistParser.asString(language_entry_pList.get("icon2"));
                if (language_entry_pList.containsKey("name")
                    && language_entry_pList.containsKey("icon1")
                    && language_entry_pList.containsKey("icon2")
                    && !name.isEmpty()
                    && !icon1.isEmpty()
                    && !icon2.isEmpty()
                    ) {

                    return new Language(name, icon1, icon2);
                }
            }
        }

            EventLogger.logDebug("ConfAppPlistParser", "PlistLanguage is empty");
            return null;
    }

    /**
     * Returns the languages dictionary as a map from language key to entry, or null when the root
     * or that section is missing or not a dictionary.
     */
    private static Map<String, PListObject> parseLanguages(final PList rootDict){

        if (rootDict != null){
            final Map<String, PListObject> rootDict_pList = ((Dict) rootDict.getRootElement()).getConfigMap();

            if (rootDict_pList.containsKey("languages")){

                PListObject language_entry = rootDict_pList.get("languages");
                if (language_entry.getType() == PListObjectType.DICT){

                    return ((Dict) language_entry).getConfigMap();
                }
            }
        }
        EventLogger.logDebug("ConfAppPlistParser", "PlistLanguage list is empty");
        return null;
    }
}
