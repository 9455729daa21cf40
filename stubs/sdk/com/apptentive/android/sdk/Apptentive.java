/*
 * Stand-in for the in-app survey SDK (no registry serves it). Once registered it can show a
 * survey for each event named in the system property apptentive.surveys (comma-separated), which
 * stands for the surveys set up on the survey service. A survey is a dialog whose Submit and
 * Cancel buttons finish it as completed or not. Answers go nowhere.
 */
package com.apptentive.android.sdk;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;

import java.util.Arrays;

public class Apptentive {

    public interface BooleanCallback {
        void onFinish(boolean result);
    }

    private static boolean registered;
    private static OnSurveyFinishedListener surveyFinishedListener;

    public static void register(Application application, String apiKey, String signature) {
        registered = true;
    }

    /**
     * Answers on the main thread, after the caller has returned.
     */
    public static void queryCanShowInteraction(final String event, final BooleanCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(canShowInteraction(event));
            }
        });
    }

    public static void engage(Context context, String event) {
        engage(context, event, null);
    }

    public static void engage(Context context, String event, BooleanCallback callback) {
        boolean shown = canShowInteraction(event);
        if (shown) {
            showSurvey(context, event);
        }
        if (callback != null) {
            callback.onFinish(shown);
        }
    }

    public static void setOnSurveyFinishedListener(OnSurveyFinishedListener listener) {
        surveyFinishedListener = listener;
    }

    private static boolean canShowInteraction(String event) {
        String surveys = System.getProperty("apptentive.surveys", "");
        return registered && event != null && Arrays.asList(surveys.split(",")).contains(event);
    }

    private static void showSurvey(Context context, String event) {
        new AlertDialog.Builder(context)
                .setTitle(event)
                .setCancelable(false)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishSurvey(true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishSurvey(false);
                    }
                })
                .show();
    }

    private static void finishSurvey(boolean completed) {
        if (surveyFinishedListener != null) {
            surveyFinishedListener.onSurveyFinished(completed);
        }
    }
}
