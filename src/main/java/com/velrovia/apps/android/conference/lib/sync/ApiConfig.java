package com.velrovia.apps.android.conference.lib.sync;

/**
 * API Config
 */
public class ApiConfig {

    /**
     * Ends with a slash so the endpoint name can be appended directly. The system property
     * conference.api.url points the app at another server.
     */
    public static String getBaseUrl() {
        return System.getProperty("conference.api.url", "https://conference-api.example/api/");
    }

    public static String getVersionEndpoint() {
        return "getVersion";
    }
    
    public static String getAppToken() {
        return "YOUR_APP_TOKEN";
    }
}
