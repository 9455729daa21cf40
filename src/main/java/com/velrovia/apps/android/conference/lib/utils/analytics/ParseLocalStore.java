/*
 * Creates Parse records stamped with device and conference fields and stores them locally before
 * they sync. createParseObject gives each new record the device identifier, device model, device
 * type and conference key. pinAndSaveEventually pins the record to the local datastore, queues a
 * save for when a connection is available, and reports failures through EventLogger.
 */
package com.velrovia.apps.android.conference.lib.utils.analytics;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.velrovia.apps.android.conference.lib.MyApp;

public class ParseLocalStore {


    /**
     * Creates a parse object and adds the conference key, unique id and device data to it.
     *
     * @param objectClassName
     * @return the new parse object
     */
    public static ParseObject createParseObject(String objectClassName) {
        ParseObject parseObject = new ParseObject(objectClassName);
        parseObject.put("uniqueDeviceIdentifier", MyApp.getInstance().getAppId());
        parseObject.put("deviceData", MyApp.getDeviceModel());
        // Reporting device Type
        parseObject.put("deviceType", "Android");
        // Taken from AnalyticsTracker's cache, so every record gets the key read from the plist.
        String conferenceKey = AnalyticsTracker.getConferenceKey(MyApp.getInstance().getResources());
        parseObject.put("conferenceKey", conferenceKey);
        return parseObject;
    }

    public static void pinAndSaveEventually(final String source, final ParseObject parseObject) {
        try {
            // The pin is synchronous and comes first; if it throws, the save is never queued and
            // the exception goes to logSevereException.
            parseObject.pin();
            parseObject.saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        // A failed save is sent as an error line naming the Parse class, e.g. "For
                        // class AppUser: <message>".
                        String message = "For class " + parseObject.getClassName()
                                + ": " + e.getMessage();

                        EventLogger.sendErrorToLogentries(source, message);
                    }
                }
            });
        } catch (ParseException e) {
            EventLogger.logSevereException(source, e);
        }


    }

}
