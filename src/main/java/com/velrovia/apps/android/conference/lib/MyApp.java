/*
 * An Android Application subclass that, when the process starts, sets up outside services
 * according to the user's privacy preferences. Crash reporting, OneSignal push and Apptentive
 * surveys are each skipped when their preference flag is set. Parse is always set up. Push
 * handlers read a "body" field from the notification data and open AlertActivity with it. The
 * class also stores itself in a static field for global access and offers helpers for the device
 * ID, device model, emulator detection and version label.
 */
package com.velrovia.apps.android.conference.lib;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;
import com.crashlytics.android.Crashlytics;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.velrovia.apps.android.conference.lib.sync.ApiConfig;
import com.velrovia.apps.android.conference.lib.ui.alert.AlertActivity;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.DeviceUtil;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.plist.PlistParser;
import com.velrovia.apps.android.conference.mlc.R;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {

    private static MyApp instance;

    public MyApp() {
        // The Android system creates the Application before any component, so instance is set by
        // the time activities run.
        instance = this;
    }

    // instance singleton
    public static MyApp getInstance() {
        if (instance == null) {
            // The new object's constructor stores itself in instance, so later calls return that
            // same object.
            instance = new MyApp();
        }
        return instance;
    }

    /**
     * App initializer: set-up interface to plugin services
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Parse and initNoop run whatever the preferences say. Only the three services above
        // depend on their flags.
        AppPreferences prefs = new AppPreferences(this);
        if(!prefs.isPrivacyIssues()) {
            initCrashReporting();
        }

        if (!prefs.isPrivacyNotifications()) {
            initOneSignal();
        }

        if (!prefs.isPrivacySurvey()) {
            Apptentive.register(this, "YOUR_APPTENTIVE_KEY", "YOUR_APPTENTIVE_SIGNATURE");
        }

        initParse();
        initNoop();

    }

    private void initCrashReporting() {
        Fabric.with(this, new Crashlytics());
        // Crash reports are keyed by the device ID that getAppId returns.
        Crashlytics.setUserIdentifier(getAppId());
    }

    private void initParse() {
        Log.i("MyApp", "Initializing Parse...");

        getString(R.string.parse_url_dev);
        String urlProd = getString(R.string.parse_url_prod);

        // Parse points at the production server URL unless the system property parse.server.url
        // names another. The local datastore is enabled before the client is built.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .enableLocalDataStore()
                .server(System.getProperty("parse.server.url", urlProd))
                .clientKey("")
                .build()
        );


        // This needs Parse.initialize to have run first. saveInBackground keeps the registration
        // off the onCreate path.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.saveInBackground();

    }

    private void initOneSignal() {
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
                    @Override
                    public void notificationReceived(OSNotification notification) {

                        try {
                            JSONObject data = notification.payload.additionalData;

                            // org.json getString throws JSONException when "body" is absent. The
                            // catch below then skips the alert.
                            String actionBody = data.getString("body");

                            String body = "";
                            if(actionBody != null) body = actionBody;

                            // An empty body opens no alert.
                            if(!body.isEmpty())
                                MyApp.this.showPushAlert(body);

                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                    @Override
                    public void notificationOpened(OSNotificationOpenResult result) {

                        try {
                            JSONObject data = result.notification.payload.additionalData;

                            String actionBody = data.getString("body");

                            String body = "";
                            if(actionBody != null) body = actionBody;

                            if(!body.isEmpty()) {
                                // body is assigned twice, so it is not effectively final. The
                                // anonymous Runnable needs this final copy.
                                final String b = body;
                                // The handler posts to the current thread's looper and shows the
                                // alert one second after the notification is opened.
                                new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                MyApp.this.showPushAlert(b);
                                            }
                                        },
                                        1000L);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();


        JSONObject tags = new JSONObject();
        try {
            // The device is tagged with the conference key read from the app resources. If
            // building the JSON fails, no tags are sent.
            tags.put("conferenceKey", PlistParser.getConferenceKey(getResources()));
            OneSignal.sendTags(tags);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        OneSignal.setLocationShared(false);

    }

    private void initNoop() {
        //do nothing
    }

    public String getAppId() {
        return DeviceUtil.getDeviceId(this);
    }

    public String getAppConfig() {
        return ApiConfig.getAppToken();
    }

    public static String getDeviceModel() {
        // For example, model "X" on API level 30 gives "X-API30", or "Emulator-X-API30" on an
        // emulator.
        String model = Build.MODEL + "-API" + Build.VERSION.SDK_INT;
        if(isEmulator()) {
            model = "Emulator-" + model;
            // Each call on an emulator also records the Emulator flag in crash reporting.
            EventLogger.setCrashlyticsBool("Emulator", true);
        }
        return model;
    }

    public static boolean isEmulator() {
        boolean isEmulator = false;
        // These are substring matches. The fingerprint is checked only when the hardware name does
        // not match.
        if((Build.HARDWARE != null) && (Build.HARDWARE.contains("vbox") || Build.HARDWARE.contains("goldfish"))) {
            isEmulator = true;
        }
        else if(Build.FINGERPRINT != null && Build.FINGERPRINT.contains("generic")) {
            isEmulator = true;
        }
        return isEmulator;
    }

    public String getVersionLabel() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // This yields "label versionName (versionCode)". If the package lookup fails, the
            // error is logged and an empty string is returned.
            version = getString(R.string.app_label) + " " + pInfo.versionName + " (" + pInfo.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException e) {
            EventLogger.logSevereException("MyApp", e);
        }
        return version;
    }

    private void showPushAlert(String body) {
        Intent alertIntent = new Intent(getApplicationContext(), AlertActivity.class);
        // Starting an activity from the application context rather than from an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertIntent.putExtra("push_message_key", body);
        getApplicationContext().startActivity(alertIntent);
    }

}
