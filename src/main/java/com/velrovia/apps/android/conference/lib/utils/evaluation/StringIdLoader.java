/*
 * Resolves the evaluation question keys to string resource ids once and caches them in one static
 * list returned to every caller.
 */
package com.velrovia.apps.android.conference.lib.utils.evaluation;

import android.content.res.Resources;

import com.velrovia.apps.android.conference.lib.utils.analytics.LogReporter;
import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;

import java.util.ArrayList;
import java.util.List;

public class StringIdLoader {

    private static List<Integer> resourceIds = new ArrayList<Integer>();

    public static List<Integer> getStringIds(Resources res, String packageName) {
        // Loads only while the cache is empty, so the first call's package name is used. If no key
        // resolves, loading runs again on every call.
        if (resourceIds.isEmpty()) loadStringIds(res, packageName);
        return resourceIds;
    }

    private static void loadStringIds(Resources res, String packageName) {
        for (String questionKey : ConfAppPlistReader.getQuestions(res)) {
            int id = getStringId(questionKey, res, packageName);
            // Unknown keys are reported and skipped, so the list can be shorter than the list of
            // questions.
            if (id != 0) {
                resourceIds.add(id);
            } else {
                String message = "No string found for " + questionKey;
                LogReporter.logReportError("EvaluationHelper", new LogReporter.ReportException(message));
            }
        }
    }

    private static int getStringId(String name, Resources resources, String packageName) {
        return resources.getIdentifier(name, "string", packageName);
    }

}
