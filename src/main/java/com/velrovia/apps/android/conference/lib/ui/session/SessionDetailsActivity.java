/*
 * Shows one conference session's details, its speakers and a rating form, with the session id
 * taken from the launching intent's "sessionid" extra. Each onResume starts two AsyncTasks that
 * load the session and its speakers off the UI thread and fill the header, description and speaker
 * list when done. It also wires the favourite toggle and rebuilds the evaluation form from the
 * questions and any answers stored in AppPreferences. Submitting joins the answers with SEPARATOR,
 * sends them to analytics, stores them and redraws the form as read-only. The shared ConferenceDao
 * is opened lazily through getDao and closed in onDestroy.
 */
package com.velrovia.apps.android.conference.lib.ui.session;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.DatabaseManager;
import com.velrovia.apps.android.conference.lib.model.ScheduleEntry;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.ui.information.InformationActivity;
import com.velrovia.apps.android.conference.lib.ui.schedule.ScheduleListAdapter;
import com.velrovia.apps.android.conference.lib.ui.speakers.SpeakerDetailsActivity;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.DeviceUtil;
import com.velrovia.apps.android.conference.lib.utils.KeyboardUtils;
import com.velrovia.apps.android.conference.lib.utils.StringUtil;
import com.velrovia.apps.android.conference.lib.utils.TimeUtil;
import com.velrovia.apps.android.conference.lib.utils.evaluation.StringIdLoader;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerAnimations;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;
import com.velrovia.apps.android.conference.lib.constants.Letters;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SessionDetailsActivity extends Activity {

	private SessionLoadTask sessionTask;
	private SpeakersLoadTask speakersTask;
	private ConferenceDao dao;
	private ToggleButton favoriteButton;
	private Button submitButton;
	/**
	 * Joins the evaluation answers into one stored string; splitComments passes it to
	 * String.split, which reads it as a regular expression, so the same constant is used both to
	 * write and to read.
	 */
	private static final String SEPARATOR = ",&.…-" + Letters.ALPHABET + "÷≥";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sessiondetails);
		// Keeps the soft keyboard in whatever state it had when the screen opened, so it does not
		// pop up just because the form holds an EditText.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
	}

	/**
	 * Fill in the form if possible.
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Null when the intent has no "sessionid" extra, and then the screen is left unfilled.
		final String sessionId = getSessionId(getIntent());
		if (StringUtil.isPresent(sessionId)) {
			// Runs on every resume, so returning to the screen or arriving through onNewIntent
			// reloads the session, favourite state and evaluation for the current intent.
			startLoaders(sessionId);
			setupFavorite(sessionId);
			loadEvaluation(sessionId);
		}
	}

	/**
	 * If we end up here, make sure we refresh the screen.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so the onResume that follows reads the new session id rather
		// than the one the activity was first started with.
		this.setIntent(intent);
		((ScrollView) findViewById(R.id.sessiondetails_scrollview)).scrollTo(0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.logActivityEntered("SessionDetailsActivity", getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.logActivityStopped("SessionDetailsActivity", getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(false) lets a running doInBackground finish, but AsyncTask then skips
		// onPostExecute, so no views are touched after destruction.
		if (this.sessionTask != null) {
			this.sessionTask.cancel(false);
			this.sessionTask = null;
		}
		if (this.speakersTask != null) {
			this.speakersTask.cancel(false);
			this.speakersTask = null;
		}
		// Closed last because the cancelled tasks may still be using it; a later getDao call opens
		// a fresh one.
		if (this.dao != null) {
			this.dao.close();
			this.dao = null;
		}
	}

	/**
	 * Opens the DAO on first use and reuses it for every query on this screen until onDestroy
	 * closes it.
	 */
	protected ConferenceDao getDao() {
		if (this.dao == null) {
			this.dao = new ConferenceDao(this);
		}
		return this.dao;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an ActionBar no custom bar is built and returning false shows no options menu.
		if (getActionBar() != null) {
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.actionbar_session_details);
			((TextView) this.findViewById(R.id.actionbar_title)).setText(R.string.sessionDetail_title);
			ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final Intent i = new Intent(SessionDetailsActivity.this, DashboardActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing dashboard forward and drops the
				// screens above it instead of stacking a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				SessionDetailsActivity.this.startActivity(i);
				AnalyticsTracker.trackHomeButton("SessionDetailsActivity");
			}
			});
			ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_share_button), new View.OnClickListener() {
			
				@Override
				public void onClick(final View v) {
					final String sessionId = getSessionId(getIntent());
					// The session is read again here rather than reused from SessionLoadTask,
					// because that task closes its cursor once the views are filled.
					final Cursor session = getDao().getSession(sessionId);
					if (session != null) {
						// build the share text
						final String url = session.getString(session.getColumnIndex("url"));
						final String shareText = buildShareText(session, sessionId, url);
						// Closed only after buildShareText, which still reads the "name" column
						// from this cursor.
						session.close();
						// set up the intent
						Intent sharingIntent = new Intent();
						sharingIntent.setAction(Intent.ACTION_SEND);
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						sharingIntent.setType("text/plain");
						// display the share options box
						SessionDetailsActivity.this.startActivity(sharingIntent);
						AnalyticsTracker.trackShareButtonClick("SessionDetailsActivity", url);
					}
				}
			});
			
			ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_back_button), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SessionDetailsActivity.this.onBackPressed();
				}
			});
			
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the evaluation section from scratch; also called after a submit so the form redraws
	 * in its read-only, submitted state.
	 */
	private void loadEvaluation(final String sessionId) {
		final Cursor session = getDao().getSession(sessionId);

		if (session != null) {
			final String sessionDate = session.getString(session.getColumnIndex("startDate"));
			final String sessionName = session.getString(session.getColumnIndex("name"));

			// Load section title
			TextView evaluationTitle = (TextView) this.findViewById(R.id.sessionDetail_section_title_evaluation);
			evaluationTitle.setText(this.getString(R.string.sessionDetail_sectionTitle_evaluation));
			// The cursor is closed as soon as the start date and name are copied out.
			session.close();

			Conference conference = DatabaseManager.getInstance().getConference(getDao(), getResources());
			
			// The conference counts as ended here when TimeUtil.isTomorrow reports true for its
			// end date.
			boolean conferenceEnded = TimeUtil.isTomorrow(conference.getEndDate());
			boolean sessionToday =  TimeUtil.isToday(sessionDate);

			AppPreferences prefs = new AppPreferences(this);
			String saved = prefs.getSessionEvaluation(this, sessionId);
			boolean shouldPopulate = false;

			List<String> items = new ArrayList<String>();

			// Any non-empty stored value means this session was already evaluated on this device;
			// the stored string is expected to be non-null.
			if (!saved.isEmpty()) {
				shouldPopulate = true;

				List<String> splitedItems = splitComments(saved);
				for (String s : splitedItems) {
					items.add(s);
				}
			}

			// Branch order sets precedence: a session that is today always shows the before-active
			// heading and stays locked, even if answers were saved; saved answers come next and
			// show the submitted marker; an ended conference locks the form with no heading. Only
			// when none apply may the user rate.
			int state = EvaluationState.ALLOW_USER_EVALUATION;
			String headerText = getString(R.string.sessionRating_heading_active);
			// Hidden by default so the marker appears only in the saved-answers branch below.
			findViewById(R.id.sessionDetailEvaluationSubmitted).setVisibility(View.GONE);
			if (sessionToday) {
				headerText = getString(R.string.sessionRating_heading_beforeActive);
				state = EvaluationState.DISABLE_USER_EVALUATION;
			} else if (shouldPopulate) {
				state = EvaluationState.DISABLE_USER_EVALUATION;
				headerText = "";
				findViewById(R.id.sessionDetailEvaluationSubmitted).setVisibility(View.VISIBLE);
			} else if (conferenceEnded) {
				state = EvaluationState.DISABLE_USER_EVALUATION;
				headerText = "";
			}

			LinearLayout layout = (LinearLayout) this.findViewById(R.id.sessionDetailEvaluationListLayout);
			TextView headerTextView = ((TextView) findViewById(R.id.sessionDetailEvaluationHeader));
			headerTextView.setText(headerText);
			// An empty heading hides its view so no blank gap is left above the questions.
			if (headerText.isEmpty()) {
				headerTextView.setVisibility(View.GONE);
			} else {
				headerTextView.setVisibility(View.VISIBLE);
			}
			// Questions are rebuilt before the submit button is wired, because setupSubmit and
			// updateSubmitState read the rows from this layout.
			populateEvaluation(shouldPopulate, items, layout);

			this.submitButton = (Button) findViewById(R.id.sessionDetail_submit);

			if (state == EvaluationState.ALLOW_USER_EVALUATION) {
				((View) this.submitButton.getParent()).setVisibility(View.VISIBLE);
				this.submitButton.setEnabled(true);
				// Speakers are flattened into one string by AnalyticsTracker.buildQueryString and
				// captured by the submit listener for the rating record.
				setupSubmit(sessionId, sessionName, AnalyticsTracker.buildQueryString(getDao().getSessionSpeakers(sessionId)), prefs, layout);
				// Starts disabled until every star question has a rating, so a fresh form cannot
				// be submitted empty.
				updateSubmitState(layout, this.submitButton);
			} else {
				// Locks every row: question text is greyed, star bars are disabled, and comment
				// rows, which have no rating bar, get a disabled grey EditText. Divider views have
				// no question view and are skipped.
				for (int i = 0; i < layout.getChildCount(); i++) {
					View ll = layout.getChildAt(i);
					TextView q = (TextView) ll.findViewById(R.id.evaluation_question);
					RatingBar r = (RatingBar) ll.findViewById(R.id.evaluation_rating);
					if (q != null) {
						q.setTextColor(getResources().getColor(R.color.gray));
						q.setEnabled(false);
						if (r != null) {
							r.setEnabled(false);
						} else {
							EditText ed = (EditText) ll.findViewById(R.id.evaluation_comment);
							if (ed != null) {
								ed.setEnabled(false);
								ed.setTextColor(getResources().getColor(R.color.gray));
							}
						}
					}
				}

				((View) this.submitButton.getParent()).setVisibility(View.GONE);
				this.submitButton.setEnabled(false);
			}
		}
	}

	/**
	 * Enables the button only when every row with a RatingBar has a non-zero score; comment rows
	 * and dividers are ignored. For ratings 4 and 0 the loop stops at the second and disables the
	 * button.
	 */
	private static void updateSubmitState(LinearLayout layout, Button button) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View ll = layout.getChildAt(i);
			RatingBar r = (RatingBar) ll.findViewById(R.id.evaluation_rating);
			if (r != null) {
				// if the user has not set a score for this question then we cannot allow them to submit the evaluation
				if (r.getRating() == 0) {
					button.setEnabled(false);
					return;
				}
			}
		}
		button.setEnabled(true);
	}

	private void setupSubmit(final String sessionId,
							 final String sessionName,
							 final String speaker,
							 final AppPreferences prefs,
							 final LinearLayout layout) {

		this.submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Answers keyed 0..n-1 in on-screen order: j advances only on question rows, so
				// dividers leave no gaps in the keys.
				HashMap<Integer, String> map = new HashMap<Integer, String>();
				int j = 0;
				for (int i = 0; i < layout.getChildCount(); i++) {
					View ll = layout.getChildAt(i);
					TextView q = (TextView) ll.findViewById(R.id.evaluation_question);
					RatingBar r = (RatingBar) ll.findViewById(R.id.evaluation_rating);
					if (q != null) {
						if (r != null) {
							// Ratings are stored as whole numbers; a 3.5 rating becomes "3".
							map.put(j, String.valueOf(((int) r.getRating())));
							j++;
						} else {
							EditText ed = (EditText) ll.findViewById(R.id.evaluation_comment);
							if (ed != null) {
								map.put(j, ed.getText().toString());
								// The Enter-key listener that hides the keyboard is attached to
								// the comment box only when submit is pressed.
								ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {

									@Override
									public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
										if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
											KeyboardUtils.hideKeyboard((Activity) v.getContext());
											return true;
										}
										return false;
									}
								});
								j++;
							}
						}
					}
				}

				List<String> questions = ConfAppPlistReader.getQuestions(getResources());
				// The question texts from the plist are sent alongside the answers so analytics
				// can pair each answer with its question.
				AnalyticsTracker.saveSessionRating("SessionDetailsActivity", sessionId, sessionName, speaker, map, questions);

				String toStore = "";
				// Keys are contiguous from 0, so map.get(k) walks them in order. Answers "4", "5"
				// and "" store as "4" + SEPARATOR + "5" + SEPARATOR, with a trailing separator
				// that splitComments turns back into an empty comment.
				for (int k = 0; k < map.size();) {
					toStore += map.get(k);
					k++;
					if (k < map.size()) {
						toStore += SEPARATOR;
					}
				}
				prefs.saveSessionEvaluation(v.getContext(), sessionId, toStore);
				// prompt for the conference survey
				if (!prefs.isEvaluationSubmittedLocally()) {
					if (TimeUtil.isAfterFourteen()) {
						if (! (new AppPreferences(SessionDetailsActivity.this)).isPrivacySurvey()) {
							showEvaluationPopup(v);
						}
					}
				}
				// The stored answers now make loadEvaluation take the saved branch, so the form
				// redraws locked with the submitted marker.
				loadEvaluation(sessionId);
				KeyboardUtils.hideKeyboard((Activity) v.getContext());
			}
		});
	}

	/**
	 * Creates one row per question id from StringIdLoader, in that order, with a divider between
	 * rows. The comments question uses the text layout and every other one uses stars. When
	 * populate is true, items is read by the question's position in that list, so stored answers
	 * are expected in the same order.
	 */
	private void populateEvaluation(final boolean populate, final List<String> items, final LinearLayout layout) {

		// Cleared first because this runs again after each submit and on each resume.
		layout.removeAllViews();

		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<Integer> q = StringIdLoader.getStringIds(this.getResources(), this.getPackageName());

		// One shared listener serves every star row, since each change rechecks the whole form.
		RatingBar.OnRatingBarChangeListener rb = createRatingListener();

		for (final Integer id : q) {

			int layoutId = R.layout.evaluation_item_stars;

			if (id.equals(R.string.sessionRatingComments)) {
				layoutId = R.layout.evaluation_item_text;
			}

			View item = inflater.inflate(layoutId, null);

			TextView qTV = ((TextView) item.findViewById(R.id.evaluation_question));
			qTV.setText(this.getString(id));

			if (populate) {

				String answer = items.get(q.indexOf(id));
				if (answer != null) {
					if (id.equals(R.string.sessionRatingComments)) {
						((EditText) item.findViewById(R.id.evaluation_comment)).setText(answer);
					} else {
						RatingBar ratingBar = (RatingBar) item.findViewById(R.id.evaluation_rating);
						int s = 0;
						try {
							// A stored value that is not a number is logged and the bar stays at
							// zero.
							s = Integer.valueOf(answer);
							ratingBar.setRating(s);
						} catch (NumberFormatException e) {
							// Error while parsing the rating bar value
							EventLogger.logSevereException("SessionDetailsActivity", e);
						}
					}
				}
			}

			if (!id.equals(R.string.sessionRatingComments)) {
				((RatingBar) item.findViewById(R.id.evaluation_rating)).setOnRatingBarChangeListener(rb);

			}
			layout.addView(item);
			// Adds a divider after every row except the last.
			if (q.indexOf(id) != q.size() - 1) {
				layout.addView(createDivider(layout.getContext()));
			}
		}
		layout.invalidate();
	}

	private RatingBar.OnRatingBarChangeListener createRatingListener() {

		return new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The layout is looked up on each change rather than captured, so the current
				// evaluation list is always checked.
				LinearLayout layout = (LinearLayout) SessionDetailsActivity.this.findViewById(R.id.sessionDetailEvaluationListLayout);
				updateSubmitState(layout, SessionDetailsActivity.this.submitButton);
			}
		};
	}

	private static ArrayList<String> splitComments(final String saved) {

		// String.split drops trailing empty strings, so a stored value ending in the separator
		// loses the empty last answer.
		final ArrayList<String> split = new ArrayList<String>(Arrays.asList(saved.split(SEPARATOR)));

		// When a comment is empty then there is no split
		if (saved.endsWith(SEPARATOR)) {
			split.add("");
		}

		return split;
	}

	/**
	 * Builds the share text and, if it runs over 140 characters, shortens only the session title.
	 * Example: a 160-character message with a 50-character title is 20 over, so the title is cut
	 * to 30 characters whose last becomes "…", giving 140. When 1 or fewer title characters would
	 * remain, the quoted title is dropped entirely.
	 */
	private String buildShareText(final Cursor session, final String sessionId, final String url) {

		// get the first speaker of the session
		String speakerText = "";
		List<Speaker> speakers = getDao().getSessionSpeakers(sessionId);
		if (! speakers.isEmpty()) {
			// Only the first speaker is named in the message.
			speakerText = speakers.get(0).getFullName();
		}
		
		// get the name of the session
		String title = session.getString(session.getColumnIndex("name")).trim(); 
		String sessionShareText = ": '" + title + "'";
			
		// fill in the rest of the text
		Conference conf = DatabaseManager.getInstance().getConference(getDao(), getResources());
		String conferenceText = conf.getName();
		final List<String> hashtags = conf.getHashtags();
		final String twitterHandle = conf.getTwitterHandle();		
		String commonPostfix= conf.getShareTag();

        String shareText = composeShareMessage(commonPostfix, url, speakerText, sessionShareText, conferenceText, twitterHandle, hashtags);

        // check length if shareText
        if (shareText.length() > 140) {
            int lengthExceeded = shareText.length()-140;
            int maxAllowedLength = title.length() - lengthExceeded;

            if (maxAllowedLength > 1) {
                title = title.substring(0, maxAllowedLength);
                title = title.substring(0, (title.length() - 1)) + "…";
                sessionShareText = ": '" + title + "'";
            } else {
                sessionShareText = "";
            }

            shareText = composeShareMessage(commonPostfix, url, speakerText, sessionShareText, conferenceText, twitterHandle, hashtags);
        }

		return shareText;
	}


    /**
     * Builds "Check out <speaker>'s session: '<title>' <conference> in <handle>", then the url if
     * present or else the share tag, then " #tag" for each non-empty hashtag. With no speaker it
     * reads "Check out session".
     */
    private static String composeShareMessage(final String sharePostfix, final String url, final String speakerText, final String sessionShareText,
                                       final String conferenceText, final String twitterHandle, final List<String> hashtags) {

        String metToShare = "";
        if (!speakerText.isEmpty()) {
            metToShare += "Check out " + speakerText + "'s ";
        } else {
            metToShare += "Check out ";
        }
        metToShare += "session";
        metToShare += sessionShareText;
        metToShare += " " + conferenceText;
        metToShare += " in ";
        metToShare += twitterHandle;
        if (StringUtil.isPresent(url)) {
            metToShare += " " + url;
        }
        else if (StringUtil.isPresent(sharePostfix)) {
            metToShare += " " + sharePostfix;
        }
        // if the hashtag is given then use it
        for (String aHashtag : hashtags) {
            if (StringUtil.isPresent(aHashtag)) {
                metToShare += " #" + aHashtag;
            }
        }

        return metToShare;
    }

	/**
	 * Returns null when the extra is absent, which callers check with StringUtil.isPresent.
	 */
	private  static String getSessionId(final Intent intent) {
		String sessionId = null;
		if (intent.hasExtra("sessionid")) {
			sessionId = intent.getStringExtra("sessionid");
		}
		return sessionId;
	}

	private void setupFavorite(final String sessionId) {
		this.favoriteButton = (ToggleButton) this.findViewById(R.id.sessionDetailFavorite);

		this.favoriteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {
				// Only presses by the user write to the DAO; the setChecked call in showSession
				// also fires this listener but is not pressed, so loading the state does not store
				// it back.
				if (v.isPressed()) {
					getDao().setFavorite("SessionDetailsActivity", sessionId, isChecked);
				}
			}
		});
		this.favoriteButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				// Long press only plays a rotation whose argument depends on whether the session
				// is currently a favourite.
				v.startAnimation(BannerAnimations.createRotation(((ToggleButton) v).isChecked() ? 2 : 1));
				return true;
			}
		});
	}

	/**
	 * Each call makes new tasks and overwrites the fields, so onDestroy can cancel only the most
	 * recent pair.
	 */
	private void startLoaders(String sessionId) {
		this.sessionTask = new SessionLoadTask();
		this.sessionTask.execute(new String[] { sessionId });
		this.speakersTask = new SpeakersLoadTask();
		this.speakersTask.execute(new String[] { sessionId });
	}

	/**
	 * Loads the session specified by the intent and shows its details.
	 */
	private class SessionLoadTask extends AsyncTask<String, Void, Cursor> {

		/**
		 * Kept from the parameters so the background lookup and the task share the same id.
		 */
		private String sessionId;

		/**
		 * Hide the layout views until loading completes.
		 */
		@Override
		protected void onPreExecute() {
			// Header and description stay hidden until showSession fills them, and remain hidden
			// if the session is not found.
			findViewById(R.id.sessionDetailHeader).setVisibility(View.GONE);
			findViewById(R.id.sessionDetailDesc).setVisibility(View.GONE);
		}

		@Override
		protected Cursor doInBackground(String... params) {
			return loadSession(params);
		}

		/**
		 * Populate the form entries.
		 */
		@Override
		protected void onPostExecute(Cursor cursor) {
			showSession(cursor);
		}

		/**
		 * Looks up the session whose id is the first parameter.
		 * 
		 * @param params the session id.
		 * @return cursor of the session.
		 */
		protected Cursor loadSession(final String... params) {
			// Only the first parameter is read; startLoaders always passes one id.
			this.sessionId = params[0];

			// now look it up
			return getDao().getSession(this.sessionId);
		}

		/**
		 * Runs on the UI thread, fills every header field from the cursor, then closes it and
		 * reveals the hidden views. A null cursor leaves the screen as onPreExecute left it.
		 */
		protected void showSession(final Cursor session) {
			if (session != null) {
				// Location text
				String locationText = ScheduleListAdapter.buildRoomLabel(SessionDetailsActivity.this, session);

				TextView location = ((TextView) SessionDetailsActivity.this.findViewById(R.id.sessionDetailLocation));
				WebView description = ((WebView) SessionDetailsActivity.this.findViewById(R.id.sessionDetailDesc));
				TextView type = ((TextView) SessionDetailsActivity.this.findViewById(R.id.sessionDetailTrack));
				TextView title = ((TextView) SessionDetailsActivity.this.findViewById(R.id.sessionDetailTitle));
				// hide the location if it is absent
				if (StringUtil.isPresent(locationText)) {
					location.setVisibility(View.VISIBLE);
				} else {
					location.setVisibility(View.GONE);
				}
				// set the type text
				String sessionType = session.getString(session.getColumnIndex("type"));
				// The session type name and icon come from a separate type record looked up by the
				// cursor's "type" value.
				ScheduleEntry sType = getDao().getSessionType(sessionType);
				type.setText(sType.getName());
				location.setText(locationText);
				// Sets the toggle without a press, so the favourite listener ignores it.
				SessionDetailsActivity.this.favoriteButton.setChecked(ConferenceDao.isFavorite(session));
				// Full title
				title.setText(session.getString(session.getColumnIndex("name")).trim());
				// Full description
				DeviceUtil.loadHtmlInto(description, session.getString(session.getColumnIndex("details")));

				// Draw icon
				ImageView sessionImage = (ImageView) SessionDetailsActivity.this.findViewById(R.id.sessionDetailImg);
				DrawableManager.getInstance().displaySessionIcon(sessionImage, sType, sessionType);

				// Date and time
				final String formatDateLine = TimeUtil.formatDateLine(SessionDetailsActivity.this, session.getString(session.getColumnIndex("startDate")), session
						.getString(session.getColumnIndex("endDate")));
				final TextView timeView = (TextView) SessionDetailsActivity.this.findViewById(R.id.sessionDetailTime);

				timeView.setText(formatDateLine);
				// Only show time if all conferences have ended.
				if (SessionDetailsActivity.this.allConferencesEnded()) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.GONE);
				}

				SessionDetailsActivity.this.favoriteButton.setVisibility(View.VISIBLE);
				session.close();
				SessionDetailsActivity.this.findViewById(R.id.sessionDetailHeader).setVisibility(View.VISIBLE);
				SessionDetailsActivity.this.findViewById(R.id.sessionDetailDesc).setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Loads speakers associated with the session.
	 */
	private class SpeakersLoadTask extends AsyncTask<String, Void, List<Speaker>> {

		/**
		 * Hide the speakers layout until loading completes.
		 */
		@Override
		protected void onPreExecute() {
			// Hidden until showSpeakers decides whether there are speakers to list.
			SessionDetailsActivity.this.findViewById(R.id.sessionDetailSpeakersLayout).setVisibility(View.GONE);
		}

		@Override
		protected List<Speaker> doInBackground(String... params) {
			return loadSpeakers(params);
		}

		/**
		 * Populate the speaker entries.
		 */
		@Override
		protected void onPostExecute(List<Speaker> speakers) {
			showSpeakers(speakers);
		}

		/**
		 * Like loadSession, loads the speakers of the session.
		 * 
		 * @param params the session id.
		 * @return the speakers of the session.
		 */
		protected List<Speaker> loadSpeakers(final String... params) {
			final String sessionId = params[0];
			return getDao().getSessionSpeakers(sessionId);
		}

		/**
		 * With no speakers both the section title and the list are hidden; otherwise the list is
		 * rebuilt.
		 */
		protected void showSpeakers(final List<Speaker> speakers) {
			if (speakers.isEmpty()) {
				TextView speakerTitle = ((TextView) SessionDetailsActivity.this.findViewById(R.id.sessionDetailSpeakersTitle));
				LinearLayout speakerLayout = (LinearLayout) SessionDetailsActivity.this.findViewById(R.id.sessionDetailSpeakersLayout);

				speakerTitle.setVisibility(View.GONE);
				speakerLayout.setVisibility(View.GONE);
			} else {
				renderSpeakers(speakers);
			}
		}

		/**
		 * Picks the singular or plural section title from the count, then rebuilds the list with a
		 * divider between speakers.
		 */
		private void renderSpeakers(List<Speaker> speakers) {
			// Speakers
			final TextView speakerTitle = ((TextView) SessionDetailsActivity.this.findViewById(R.id.sessionDetailSpeakersTitle));
			final LinearLayout list = (LinearLayout) SessionDetailsActivity.this.findViewById(R.id.sessionDetailSpeakersLayout);

			// Speaker header
			if (speakers.size() < 1) {
				speakerTitle.setVisibility(View.GONE);
				list.setVisibility(View.GONE);
			} else {
				if (speakers.size() == 1) {
					speakerTitle.setText(SessionDetailsActivity.this.getString(R.string.sessionDetail_sectionTitle_speaker));
					speakerTitle.setVisibility(View.VISIBLE);
					list.setVisibility(View.VISIBLE);
				} else {
					speakerTitle.setText(SessionDetailsActivity.this.getString(R.string.sessionDetail_sectionTitle_speakers));
					speakerTitle.setVisibility(View.VISIBLE);
					list.setVisibility(View.VISIBLE);
				}
			}
			list.removeAllViews();

			// rebuild from current
			final LayoutInflater inflater = (LayoutInflater) SessionDetailsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			for (Speaker speaker : speakers) {
				list.addView(createSpeakerView(speaker, inflater));
				// add a horizontal separator
				if (speakers.indexOf(speaker) < (speakers.size() - 1)) {
					list.addView(createDivider(list.getContext()));
				}
			}

			list.invalidate();
		}

		/**
		 * Fill out an view to show the speaker.
		 * 
		 * @param speaker the speaker to show.
		 * @param inflator a convenience argument for creating the view for the speaker.
		 * @return a view ready for display.
		 */
		private View createSpeakerView(final Speaker speaker, final LayoutInflater inflator) {
			// Name and id are copied to finals so the click listener opens the speaker that was
			// drawn.
			final View row = inflator.inflate(R.layout.speaker_item, null);
			final String speakerId = speaker.getUniqueId();
			final String speakerName = speaker.getFullName();
			// Get references to TextView objs
			final TextView fullNameText = (TextView) row.findViewById(R.id.sessionSpeakerName);
			final TextView companyText = (TextView) row.findViewById(R.id.sessionSpeakerCompany);
			final ImageView image = (ImageView) row.findViewById(R.id.sessionSpeakerImg);

			fullNameText.setText(speakerName.trim());
			companyText.setText(speaker.getCompany());
			DrawableManager.getInstance().displaySpeakerImage(speaker.getImageUrl(), image);
			// set up the callback
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final Intent i = new Intent(SessionDetailsActivity.this, SpeakerDetailsActivity.class);
					i.putExtra("speakerID", speakerId);
					// REORDER_TO_FRONT reuses an already open speaker screen instead of stacking a
					// second copy.
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					SessionDetailsActivity.this.startActivity(i);
					AnalyticsTracker.trackSpeakerView("SessionDetailsActivity", speakerName);
				}
			});
			return row;
		}
	}

	/**
	 * Whether all of the conferences that the user is attending have ended.
	 */
	private Boolean allConferencesEnded() {
		Boolean allEnded = Boolean.TRUE;
		final List<Conference> confs = getDao().getConferences();
		for (Conference conference : confs) {
			if (!conference.isEnded()) {
				allEnded = Boolean.FALSE;
			}
		}
		return allEnded;
	}

	/**
	 * Create a separator for session items.
	 * 
	 * @param context a convenience context in which to build the separator.
	 */
	private static View createDivider(final Context context) {
		final View divider = new View(context);
		divider.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
		// Full width and 1 pixel high, giving a thin light-grey line.
		divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		return divider;
	}

	/**
	 * Offers to open the conference information screen after an evaluation. Both buttons report
	 * the choice to analytics, and dismiss and show are skipped while the activity is finishing.
	 */
	private void showEvaluationPopup(final View anchor) {

		AlertDialog.Builder builder = new AlertDialog.Builder(anchor.getContext());
		String msg = getString(R.string.conferenceEvalutionPopUp_message);
		builder.setMessage(msg).setPositiveButton(R.string.conferenceEvalutionPopUp_okButtonTitle, new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// User chose to open the conference information
			SessionDetailsActivity.this.startActivity(new Intent(anchor.getContext(), InformationActivity.class));
			AnalyticsTracker.trackSurveyPrompt("Clicked OK");
		}
		}).setNegativeButton(R.string.conferenceEvalutionPopUp_cancelButtonTitle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (!SessionDetailsActivity.this.isFinishing()) {
					dialog.dismiss();
				}
				AnalyticsTracker.trackSurveyPrompt("Clicked Later");
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (!SessionDetailsActivity.this.isFinishing()) {
					dialog.dismiss();
				}
			}
		});

		// Showing a dialog for a window that is gone throws BadTokenException, which is logged
		// instead of crashing.
		if (!SessionDetailsActivity.this.isFinishing()) {
			try {
				AlertDialog dlg = builder.create();
				dlg.show();
				EventLogger.logDialogShown("SessionDetailsActivity", "", msg);
				AnalyticsTracker.trackSurveyPrompt("Showed popup");
			} catch (WindowManager.BadTokenException e) {
				EventLogger.logSevereException("SessionDetailsActivity", e);
			}
		}
	}

	/**
	 * The two states loadEvaluation chooses between: the form is locked read-only or open for a
	 * new rating.
	 */
	private class EvaluationState {

		private static final int DISABLE_USER_EVALUATION = 0;

		private static final int ALLOW_USER_EVALUATION = 1;
	}
}
