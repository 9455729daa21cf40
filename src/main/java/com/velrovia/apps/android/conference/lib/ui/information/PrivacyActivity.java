/*
 * Shows the privacy settings screen: a button that opens the privacy web page, and four check
 * boxes, each tied to one flag in AppPreferences. setUpViews, called from onCreate after the
 * layout is inflated, sets each box from its stored flag and then attaches a listener. When a box
 * changes, its listener flips that flag in storage and shows an alert. The action bar gets a
 * centered custom title with home and back buttons. Entry to and exit from the screen are logged
 * through AnalyticsTracker in onStart and onStop.
 */
package com.velrovia.apps.android.conference.lib.ui.information;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.mlc.R;

/**
 * Holds references to the button and check boxes found in the layout so the listeners can be wired
 * once in setUpViews.
 */
public class PrivacyActivity extends Activity
{
    private Button privacyUrlButton;
    private CheckBox surveyCheckBox;
    private CheckBox analyticsCheckBox;
    private CheckBox notificationsCheckBox;
    private CheckBox issuesCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        setUpViews();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Analytics
        AnalyticsTracker.logActivityEntered("PrivacyActivity", this.getIntent());
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Analytics
        AnalyticsTracker.logActivityStopped("PrivacyActivity", this.getIntent());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    // Actionbar Methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // getActionBar returns null when the theme has no action bar; returning false then tells
        // the system not to show the options menu.
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            // Only the custom view is shown, so the default title and home icon are hidden. The
            // custom layout must be set before the findViewById lookups below, because the title
            // and both buttons come from it.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_title_centered);
            TextView actionBarTextView = (TextView) findViewById(R.id.actionbar_title);
            actionBarTextView.setText(R.string.privacy_title);

            ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent dashboardIntent = new Intent(view.getContext(), DashboardActivity.class);
                    // CLEAR_TOP with SINGLE_TOP closes every activity stacked above an existing
                    // dashboard and hands this intent to that instance rather than creating a new
                    // one.
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(dashboardIntent);

                    // Analytics
                    AnalyticsTracker.trackHomeButton("PrivacyActivity");
                }
            });
            ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_back_button), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The back button on the action bar behaves exactly like the system back key.
                    onBackPressed();
                }
            });
            return true;
        }
        else
        {
            return false;
        }
    }

    // Private Methods
    private void setUpViews()
    {
        // This instance is only used to read the starting states; each listener builds its own
        // AppPreferences when it fires.
        final AppPreferences preferences = new AppPreferences(this);

        this.privacyUrlButton = (Button) findViewById(R.id.privacy_url_button);
        this.privacyUrlButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The URL comes from a string resource, and ACTION_VIEW lets the system choose an
                // app to open it. startActivity throws ActivityNotFoundException if no installed
                // app can handle it.
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_link_url)));
                startActivity(urlIntent);
            }
        });

        this.surveyCheckBox = (CheckBox) findViewById(R.id.privacy_survey_checkbox);
        // The box is checked before its listener is attached, so setting the stored state here
        // does not fire the listener and flip the flag.
        this.surveyCheckBox.setChecked(preferences.isPrivacySurvey());
        this.surveyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                final AppPreferences preferences = new AppPreferences(PrivacyActivity.this);
                // The listener inverts the stored flag instead of writing isChecked. This keeps
                // them matching only because the box started equal to the flag. For example,
                // stored false, the user checks the box, so the flag is stored as true.
                preferences.setPrivacySurvey(!preferences.isPrivacySurvey());
                showPrivacyAlert();
            }
        });

        this.analyticsCheckBox = (CheckBox) findViewById(R.id.privacy_analytics_checkbox);
        this.analyticsCheckBox.setChecked(preferences.isPrivacyAnalytics());
        this.analyticsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                final AppPreferences preferences = new AppPreferences(PrivacyActivity.this);
                // The same flip as the survey box, applied to the analytics flag.
                preferences.setPrivacyAnalytics(!preferences.isPrivacyAnalytics());
                showPrivacyAlert();
            }
        });

        this.notificationsCheckBox = (CheckBox) findViewById(R.id.privacy_notifications_checkbox);
        this.notificationsCheckBox.setChecked(preferences.isPrivacyNotifications());
        this.notificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                final AppPreferences preferences = new AppPreferences(PrivacyActivity.this);
                // The same flip, applied to the notifications flag.
                preferences.setPrivacyNotifications(!preferences.isPrivacyNotifications());
                showPrivacyAlert();
            }
        });

        this.issuesCheckBox = (CheckBox) findViewById(R.id.privacy_issues_checkbox);
        this.issuesCheckBox.setChecked(preferences.isPrivacyIssues());
        this.issuesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                final AppPreferences preferences = new AppPreferences(PrivacyActivity.this);
                // The same flip, applied to the issues flag.
                preferences.setPrivacyIssues(!preferences.isPrivacyIssues());
                showPrivacyAlert();
            }
        });
    }

    /**
     * Called after every toggle, so each change to any box shows the alert again.
     */
    private void showPrivacyAlert()
    {
        // Builds a message-only dialog whose single OK button uses the negative slot.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.privacyAlert_message))
            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Dismisses only while the activity is still alive, so the dialog is not
                    // dismissed against a window that is being torn down.
                    if (!isFinishing())
                    {
                        dialog.dismiss();
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // The same guard as the OK button, applied when the dialog is cancelled by back or
                // an outside touch.
                if (!isFinishing())
                {
                    dialog.dismiss();
                }
            }
        }).create();

        alertDialog.show();
    }
}
