/*
 * Shows one speaker's name, company, photo and HTML details, followed by the sessions they give,
 * for the id passed in the "speakerID" intent extra. Each onResume reads the intent again, draws
 * the speaker directly on the main thread and starts a LoadSessionsTask. That task queries the
 * sessions in the background and, in onPostExecute, builds one schedule_item row per session.
 * onNewIntent swaps in the new intent so that the following onResume shows the new speaker. The
 * activity and the task share a lazily created ConferenceDao, which onDestroy closes after
 * cancelling the task.
 */
package com.velrovia.apps.android.conference.lib.ui.speakers;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.ui.session.SessionDetailsActivity;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.DeviceUtil;
import com.velrovia.apps.android.conference.lib.utils.StringUtil;
import com.velrovia.apps.android.conference.lib.utils.TimeUtil;
import com.velrovia.apps.android.conference.lib.utils.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.ArrayList;
import java.util.List;

public class SpeakerDetailsActivity extends Activity {

    /**
     * Created on first use by getDataManager, which can happen on the task's background thread,
     * and closed in onDestroy.
     */
    private ConferenceDao dataManager;
    private LoadSessionsTask sessionsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speakerdetails);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen or arriving through onNewIntent
        // reloads both the speaker and the session list.
        String speakerId = getSpeakerId(getIntent());
        if (StringUtil.isPresent(speakerId)){
            loadSessions(speakerId);
            showSpeaker(speakerId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent is what lets the onResume that follows read the new
        // speakerID; the scroll puts the view back at the top for the new speaker.
        setIntent(intent);
        ScrollView scrollView = (ScrollView) findViewById(R.id.speakerdetails_scrollview);
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.logActivityEntered("SpeakerDetailsActivity", getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.logActivityStopped("SpeakerDetailsActivity", getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sessionsTask != null) {
            // cancel(false) lets a running query finish but stops onPostExecute from running, so
            // no rows are bound into a destroyed activity.
            sessionsTask.cancel(false);
            sessionsTask = null;
        }

        if (dataManager != null) {
            dataManager.close();
            dataManager = null;
        }
    }

    protected ConferenceDao getDataManager() {
        if (dataManager == null) {
            dataManager = new ConferenceDao(this);
        }
        return dataManager;
    }

    //==== ACTION BAR =====//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no action bar the method returns false and the menu is not shown; otherwise the
        // custom centered title view replaces the standard one.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_title_centered);
            TextView title = (TextView) findViewById(R.id.actionbar_title);
            title.setText(R.string.sessionDetail_title);

            View homeButton = findViewById(R.id.actionbar_home_button);
            ClickFeedback.setClickWithFeedback(homeButton, new View.OnClickListener() {

                public void onClick (View view) {
                    Intent intent = new Intent(SpeakerDetailsActivity.this, DashboardActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing dashboard instance and
                    // closes the activities above it, rather than stacking a new dashboard.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    AnalyticsTracker.trackHomeButton("SpeakerDetailsActivity");
                }

            });

            View backButton = findViewById(R.id.actionbar_back_button);
            ClickFeedback.setClickWithFeedback(backButton, new View.OnClickListener() {

                public void onClick (View view) {
                    onBackPressed();
                }

            });

            return true;
        } else {
            return false;
        }
    }

    //==== EVENT EXTRACTION ====//

    private static String getSpeakerId(Intent intent) {
        // Stays null when the extra is missing, and onResume then shows nothing.
        String speakerId = null;
        if (intent.hasExtra("speakerID")) {
            speakerId = intent.getStringExtra("speakerID");
        }
        return speakerId;
    }

    //==== DATA HANDLING ====//

    private void showSpeaker(String speakerId) {
        // A null speaker leaves the views as the layout defines them.
        Speaker speaker = getDataManager().getSpeaker(speakerId);
        if (speaker != null) {
            TextView name = (TextView) findViewById(R.id.speakerDetailName);
            TextView company = (TextView) findViewById(R.id.speakerDetailCompany);
            WebView desc = (WebView) findViewById(R.id.speakerDetailDesc);
            ImageView img = (ImageView) findViewById(R.id.speakerDetailImg);

            name.setText(speaker.getFullName());
            company.setText(speaker.getCompany());
            DeviceUtil.loadHtmlInto(desc, speaker.getDetails());
            String imageUrl = speaker.getImageUrl();
            DrawableManager.getInstance().displaySpeakerImage(imageUrl, img);
        }
    }

    private void loadSessions(String speakerId) {
        // Only a task in the RUNNING state is cancelled before the new task replaces the field.
        if ((sessionsTask != null) && (sessionsTask.getStatus() == AsyncTask.Status.RUNNING)) {
            sessionsTask.cancel(false);
        }

        sessionsTask = new LoadSessionsTask();
        sessionsTask.execute(new String[]{speakerId});
    }

    private class LoadSessionsTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            // params[0] carries the speaker id passed to execute in loadSessions.
            return querySessions(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            onSessionsLoaded(result);
        }

        protected Cursor querySessions(String... params) {
            String speakerId = params[0];
            return getDataManager().getSessionsForSpeaker(speakerId);
        }

        protected void onSessionsLoaded(Cursor sessions) {
            // Runs on the main thread. Rows are built from the cursor at once, so the cursor is
            // closed straight after binding; a null cursor hides the title and the container
            // instead.
            if (sessions != null) {
                bindSessions(sessions);
                sessions.close();
            } else {
                // Hide the title and sessions if no cursor is available
                TextView sessionsTitle = (TextView) findViewById(R.id.speakerDetailSessionsTitle);
                LinearLayout sessionLayout = (LinearLayout) findViewById(R.id.speakerDetailSessions);
                sessionsTitle.setVisibility(ViewGroup.GONE);
                sessionLayout.setVisibility(ViewGroup.GONE);
            }
        }

        //==== DATA VIEWS ====//

        private void bindSessions(Cursor sessions) {
            TextView sessionsTitle = (TextView) findViewById(R.id.speakerDetailSessionsTitle);
            LinearLayout sessionLayout = (LinearLayout) findViewById(R.id.speakerDetailSessions);
            // Zero rows hide the title and container, one row uses the
            // speakerDetail_sectionTitle_session wording, and two or more use
            // speakerDetail_sectionTitle_sessions.
            if (sessions.getCount() < 1) {
                // hide the title and sessions if cursor is empty
                sessionsTitle.setVisibility(ViewGroup.GONE);
                sessionLayout.setVisibility(ViewGroup.GONE);
            } else if (sessions.getCount() == 1) {
                // The speaker has a single session, show them
                sessionsTitle.setText(getString(R.string.speakerDetail_sectionTitle_session));
                sessionsTitle.setVisibility(ViewGroup.VISIBLE);
                sessionLayout.setVisibility(ViewGroup.VISIBLE);
            } else {
                // The speaker has multiple sessions, show them
                sessionsTitle.setText(getString(R.string.speakerDetail_sectionTitle_sessions));
                sessionsTitle.setVisibility(ViewGroup.VISIBLE);
                sessionLayout.setVisibility(ViewGroup.VISIBLE);
            }

            // Removes rows left from an earlier resume, so the list is not duplicated when the
            // task runs again.
            sessionLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reads from the cursor's current row to the end, so the cursor must already sit on
            // its first row. An empty cursor reports isAfterLast at once and adds nothing.
            // Dividers go only between rows: three sessions give three rows and two dividers.
            while (!sessions.isAfterLast()) {
                sessionLayout.addView(createSessionView(sessions, inflater));
                if (!sessions.isLast()) {
                    sessionLayout.addView(createDivider(sessionLayout.getContext()));
                }
                sessions.moveToNext();
            }
            sessionLayout.invalidate();
        }

        private View createDivider(final Context context){
            View divider = new View(context);
            divider.setBackgroundColor(getResources().getColor(R.color.lightgray));
            // Full width and 1 pixel high.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            divider.setLayoutParams(params);
            return divider;
        }

        private View createSessionView (Cursor sessions, LayoutInflater inflater) {
            final View view = inflater.inflate(R.layout.schedule_item, null);
            final String sessionId = sessions.getString(sessions.getColumnIndex("uniqueId"));
            final TextView title = (TextView) view.findViewById(R.id.scheduleItemSessionTitle);
            final ToggleButton favorite = (ToggleButton) view.findViewById(R.id.scheduleItemFav);
            final ImageView type = (ImageView) view.findViewById(R.id.scheduleItemSessionImg);
            final TextView dates = (TextView) view.findViewById(R.id.row2text);
            final ImageView lang = (ImageView) view.findViewById(R.id.scheduleItemLanguageImg);
            final TextView speakerName = (TextView) view.findViewById(R.id.row1text);
            final String sessionTitle = sessions.getString(sessions.getColumnIndex("name"));

            title.setText(sessionTitle);
            favorite.setChecked(ConferenceDao.isFavorite(sessions));
            // The session id is stored on the toggle's tag so the listener can read it back from
            // the button it receives.
            favorite.setTag(sessionId);
            favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged (final CompoundButton cb, final boolean isChecked) {
                    // isPressed is true only during a user tap, so checked-state changes made in
                    // code are not written back as favorites.
                    if (cb.isPressed()) {
                        String sessionId = (String) cb.getTag();
                        getDataManager().setFavorite("SpeakerDetailsActivity", sessionId, isChecked);
                    }
                }

            });

            String language = sessions.getString(sessions.getColumnIndex("language"));
            if (language != null) {
                Context context = lang.getContext();
                // The icon name is resolved as a drawable resource by name; when the row has no
                // language or no icon name, the layout's image stays.
                String langImage = ConfAppPlistReader.getLanguageIcon2(context.getResources(), language);
                if (langImage != null) {
                    int resourceId = context.getResources().getIdentifier(langImage, "drawable", context.getPackageName());
                    lang.setImageResource(resourceId);
                }
            }

            //get Speaker names from db
            List<Speaker> speakers = getDataManager().getSessionSpeakers(sessionId);
            List<String> speakerNames = new ArrayList<String>();
            for (Speaker speaker : speakers) {
                speakerNames.add(speaker.getFullName());
            }
            speakerName.setText(TextUtils.join(", ", speakerNames));

            // Sets the right padding of the row that holds the favorite toggle to 40 pixels and
            // keeps the other three sides.
            padRow(favorite.getParent());

            String sessionTypeTitle = sessions.getString(sessions.getColumnIndex("type"));

            DrawableManager.getInstance().displaySessionIcon(type, getDataManager().getSessionType(sessionTypeTitle),
                                                             sessionTypeTitle);

            String ss = sessions.getString(sessions.getColumnIndex("startDate"));
            String es = sessions.getString(sessions.getColumnIndex("endDate"));
            dates.setText(TimeUtil.formatDateLine(SpeakerDetailsActivity.this, ss, es));

            // The date line shows only when every conference reports isFree. A single non-free
            // conference hides it, and with no conferences it shows.
            if (!allSessionsFree()) {
                dates.setVisibility(View.GONE);
            } else {
                dates.setVisibility(View.VISIBLE);
            }

            view.setOnClickListener(new View.OnClickListener() {

                public void onClick (View view) {
                    // Jump to SessionDetailsActivity
                    Intent intent = new Intent(SpeakerDetailsActivity.this, SessionDetailsActivity.class);
                    intent.putExtra("sessionid", sessionId);
                    // REORDER_TO_FRONT brings an existing SessionDetailsActivity forward instead
                    // of starting another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    AnalyticsTracker.trackSessionView("SpeakerDetailsActivity", sessionTitle);
                }

            });

            return view;
        }

        private Boolean allSessionsFree(){
            // Queries every conference on each call, which means once per session row, and checks
            // all of them without stopping at the first non-free one.
            Boolean allSessionFree = true;
            for (Conference conference : getDataManager().getConferences()) {
                if(!conference.isFree()){
                    allSessionFree = false;
                }
            }
            return  allSessionFree;
        }

        private void padRow(ViewParent parent) {
            RelativeLayout row = (RelativeLayout) parent;
            row.setPadding(row.getPaddingLeft(), row.getPaddingTop(), 40, row.getPaddingBottom());
        }

    }

}
