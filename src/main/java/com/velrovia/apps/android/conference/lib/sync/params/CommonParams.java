/*
 * Holds the user id and app token, read through the plist reader, in one static map that is built
 * on the first request and returned as that same map afterwards.
 */
package com.velrovia.apps.android.conference.lib.sync.params;

import android.content.res.Resources;

import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;

import java.util.HashMap;
import java.util.Map;

public class CommonParams {
    private static Map<String, String> cachedParams;

    public static Map<String, String> getParams(Resources resources) {
        if (cachedParams == null) {
            String userId = ConfAppPlistReader.getPetrolUserId(resources);
            String token = ConfAppPlistReader.getPetrolAppToken(resources);
            return buildParams( userId, token );
        } else {
            return cachedParams;
        }
    }

    /**
     * The null check here repeats the caller's, so a map that already exists is never overwritten.
     */
    private static Map<String, String> buildParams(String userId, String appToken) {
        if (cachedParams == null) {
            cachedParams = new HashMap<String, String>();
            cachedParams.put( "userid", userId );
            cachedParams.put( "apptoken", appToken );
        }
        return cachedParams;
    }
}
