/*
 * Runs the conference information screen, whose buttons open the privacy page, the floor plan
 * viewer and the venue map, while a banner controller rotates ads. A feedback block drives the
 * conference evaluation survey. Its button state comes from the conference dates, two preference
 * flags (evaluation sent locally, evaluation stored on the server) and whether the survey library
 * says the survey can show. Three chains poll by reposting on a Handler every 1000 ms: survey
 * availability, the server lookup of an existing evaluation, and the retry of a failed server
 * save. Each stops once the activity is finishing. Completing the survey shows a QR code dialog
 * whose red background turns black once the save reaches the server.
 */
package com.velrovia.apps.android.conference.lib.ui.information;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;
import com.google.zxing.WriterException;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.velrovia.apps.android.conference.lib.MyApp;
import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.DatabaseManager;
import com.velrovia.apps.android.conference.lib.sync.InternetHelper;
import com.velrovia.apps.android.conference.lib.sync.ReachabilityTask;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.DeviceUtils;
import com.velrovia.apps.android.conference.lib.utils.TimeUtil;
import com.velrovia.apps.android.conference.lib.utils.ads.AdImageView;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerController;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.qrcode.QrCodeGenerator;
import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.List;

public class InformationActivity extends Activity {

	private Button privacyButton;
	private Button roomPlanButton;
	private Button mapButton;
	private Button feedbackButton;
	private LinearLayout feedbackLayout;
	/**
	 * Null unless more than one ad is configured, in which case onPause and onResume skip it.
	 */
	private BannerController adRotator;
	/**
	 * Created lazily by getDataSource and shared by every read; closed and cleared in onDestroy.
	 */
	private ConferenceDao dataSource;
	/**
	 * Read through the activity reference by the static checkEvaluationInParse; once set it stays
	 * true for the rest of this instance's life.
	 */
	private boolean destroyed;

	// Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		initViews();
		// initViews runs first; it fills feedbackButton and may already start the evaluation
		// lookup before ads are set up.
		initAds();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.logActivityEntered("InformationActivity", getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.logActivityStopped("InformationActivity", getIntent());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adRotator != null) {
			adRotator.hideCurrent();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adRotator != null) {
			adRotator.showCurrent();
		}

		// Privacy Survey
		AppPreferences pref = new AppPreferences(this);
		// The flag can change while the screen is away, so it is checked again on every resume;
		// initViews reads it only once.
		if (pref.isPrivacySurvey()) {
			feedbackLayout.setVisibility(View.GONE);
		}

		// Runs on every resume as well as from initViews, so each resume while no evaluation is
		// marked starts another lookup chain. feedbackButton is null here if the block was hidden
		// at creation.
		checkEvaluationInParse(this, feedbackButton);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the evaluation check's polling chain, also when a rotation destroys the screen
		// without finishing it.
		destroyed = true;
		if (dataSource != null) {
			dataSource.close();
			dataSource = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_title_centered);
			TextView textView = (TextView) findViewById(R.id.actionbar_title);
			textView.setText(R.string.information_title);

			ClickFeedback.setClickWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent dashboardIntent = new Intent(v.getContext(), DashboardActivity.class);
					dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(dashboardIntent);
					AnalyticsTracker.trackHomeButton("InformationActivity");
				}
			});

			// INVISIBLE rather than GONE keeps the back button's space in the custom bar layout.
			findViewById(R.id.actionbar_back_button).setVisibility(View.INVISIBLE);

			return true;
		}
		return false;
	}

	/**
	 * The DAO is opened on first use and reused until onDestroy closes it.
	 */
	private ConferenceDao getDataSource() {
		if (dataSource == null) {
			dataSource = new ConferenceDao(this);
		}
		return dataSource;
	}

	private void initViews() {

		privacyButton = (Button) findViewById(R.id.locationPrivacy);
		privacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacy(v);
			}
		});

		roomPlanButton = (Button) findViewById(R.id.locationRoomPlan);
		roomPlanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRoomPlan(v);
			}
		});

		mapButton = (Button) findViewById(R.id.location_map);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
			}
		});

		// Privacy Survey
		feedbackLayout = (LinearLayout) findViewById(R.id.information_feedback_layout);
		AppPreferences pref = new AppPreferences(this);
		boolean isPrivacySurvey = pref.isPrivacySurvey();
		// feedbackButton is assigned only when the flag is unset; otherwise it stays null, and
		// later callers must allow for that.
		if (!isPrivacySurvey) {
			feedbackLayout.setVisibility(View.VISIBLE);
			feedbackButton = (Button) findViewById(R.id.information_feedback);
			updateFeedbackButton(feedbackButton);

			// Drop the margins of top_information_block on tablets.
			if (DeviceUtils.isTablet(this)) {
				LinearLayout feedbackBlock = (LinearLayout) findViewById(R.id.top_information_block);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) feedbackBlock.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				feedbackBlock.setLayoutParams(params);
			}

			checkEvaluationInParse(this, feedbackButton);
		} else {
			feedbackLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Reads the conference afresh on each call, so the date checks reflect the current day, then
	 * hands all state to configureFeedbackButton.
	 */
	private void updateFeedbackButton(Button button) {
		final TextView header = (TextView) findViewById(R.id.information_feedback_header);
		ConferenceDao dataSource = getDataSource();
		Conference conferenceData = DatabaseManager.getInstance().getConference(dataSource, getResources());
		// Without conference data the evaluation counts as not active yet.
		boolean currentConferenceFinished = conferenceData == null || TimeUtil.isToday(conferenceData.getEndDate());
		boolean currentConferenceTomorrow = conferenceData != null && TimeUtil.isTomorrow(conferenceData.getStartDate());
		AppPreferences prefs = new AppPreferences(this);
		configureFeedbackButton(button, header, currentConferenceFinished, currentConferenceTomorrow, prefs);

	}

	/**
	 * Picks one of four states, and an earlier condition wins. An end date of today disables the
	 * button under the before-active heading. A start date of tomorrow hides the whole block. A
	 * local submission enables the button to show the QR code. Otherwise the button starts the
	 * survey but stays disabled until the survey library reports that it can show. The parent
	 * view's enabled state is kept in step with the button.
	 */
	private void configureFeedbackButton(final Button button, final TextView header, final boolean currentConferenceFinished,
										 final boolean currentConferenceTomorrow, final AppPreferences prefs) {

		boolean evaluationSentLocally = prefs.isEvaluationSubmittedLocally();
		final boolean enabled;
		if (currentConferenceFinished) {
			header.setText(R.string.conferenceEvaluation_heading_beforeActive);
			enabled = false;
		} else if (currentConferenceTomorrow) {
			header.setText("");
			header.setVisibility(View.GONE);
			enabled = false;
			((View) button.getParent().getParent()).setVisibility(View.GONE);
		} else if (evaluationSentLocally) {
			header.setText(R.string.conferenceEvaluation_heading_sent);
			enabled = true;

			button.setText(R.string.information_surveyButton_completedTitle);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showQrCode(view.getContext());
				}
			});
		} else {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSurvey();
				}
			});
			// The survey event name depends on the selected conference and is read from the
			// bundled plist.
			final String surveyName = ConfAppPlistReader.getApptentiveEvent(getResources(), new AppPreferences(this).getConferenceSelected());
			Apptentive.queryCanShowInteraction(surveyName, new Apptentive.BooleanCallback() {
				@Override
				public void onFinish(boolean success) {
					EventLogger.logDebug("InformationActivity", surveyName + " survey will show: " + success);
					if (success) {
						header.setText(R.string.conferenceEvaluation_heading_active);
						((View) button.getParent()).setEnabled(true);
						button.setEnabled(true);
					} else {
						header.setText("");
						((View) button.getParent()).setEnabled(false);
						button.setEnabled(false);

						// If the survey cannot show yet, it asks once more after 1000 ms. A second
						// refusal rebuilds the whole state through configureFeedbackButton, which
						// queries and schedules again, so the check repeats roughly once a second
						// until the survey is available or the activity finishes.
						final Handler handler = new Handler();
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								Apptentive.queryCanShowInteraction(surveyName, new Apptentive.BooleanCallback() {
									@Override
									public void onFinish(boolean success) {
										if (success) {
											header.setText(R.string.conferenceEvaluation_heading_active);
											((View) button.getParent()).setEnabled(true);
											button.setEnabled(true);
										} else {
											if (!((Activity) button.getContext()).isFinishing()) {
												configureFeedbackButton(button, header, currentConferenceFinished, currentConferenceTomorrow, prefs);
												// The reachability result is only logged, to tell a
												// network problem apart from the survey simply not
												// being available.
												ReachabilityTask reachTask = new ReachabilityTask(button.getContext(), InternetHelper.getBaseApiUrl(),
														new ReachabilityTask.ReachabilityListener() {
															@Override
															public void onReachable() {
																EventLogger.logWarning("InformationActivity", "Survey will not show. Device is connected to the network.");
															}

															@Override
															public void onUnreachable() {
																EventLogger.logWarning("InformationActivity", "Survey will not show. Device is not connected to the network.");
															}
														});
												reachTask.execute();
											}
										}

									}
								});
							}
						};
						handler.postDelayed(runnable, 1000);
					}
				}
			});
			// The button starts disabled here; only the availability callbacks enable it.
			enabled = false;

		}
		((View) button.getParent()).setEnabled(enabled);
		button.setEnabled(enabled);
	}

	private void initAds() {
		List<BannerController.BannerItem> ads = ConfAppPlistReader.getAdvertisements(getResources());
		// With zero or one ad no rotator is built, so nothing rotates and adRotator stays null.
		if (ads.size() > 1) {
			AdImageView adView = (AdImageView) findViewById(R.id.location_ads);
			adRotator = new BannerController(adView, ads, this, getPackageName());
		}
	}

	protected void openPrivacy(View v) {
		startActivity(new Intent(v.getContext(), PrivacyActivity.class));
		AnalyticsTracker.trackMenuItem("Privacy");
		AnalyticsTracker.trackPrivacyViewed();
	}

	protected void openMap() {
		// Without a conference record nothing opens and nothing is tracked.
		Conference confData = DatabaseManager.getInstance().getConference(getDataSource(), getResources());
		if (confData != null) {
			String lat = confData.getLatitude();
			String lon = confData.getLongitude();
			String title = confData.getVenue();
			String name = confData.getStreet();
			String subname = confData.getCity();
			String home = confData.getState();
			Uri mapUri = buildGeoUri(title, name, subname, home, lat, lon);
			Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
			// Prefers any installed app that handles geo: URIs. Without one it falls back to a web
			// map URL in the browser; for example, title Hall at 48.1, 11.5 ends that URL with
			// place/Hall/@48.1,11.5.
			try {
				startActivity(intent);

			} catch (ActivityNotFoundException e) {
				String url = "https://www.google.com/maps/place/" + title + "/@" + lat + "," + lon;
				Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserintent);

			}

			AnalyticsTracker.trackMenuItem("Location");
			AnalyticsTracker.trackMapViewed();
		}
	}

	protected void openRoomPlan(View v) {
		startActivity(new Intent(v.getContext(), ImageViewerActivity.class));
		AnalyticsTracker.trackMenuItem("FloorPlan");
		AnalyticsTracker.trackFloorplanViewed();
	}

	/**
	 * Puts lat before lon in the geo: part and escapes only commas and spaces in the query.
	 * Example: lat "48.1", lon "11.5", title "Hall", name "Main St", location "Munich", home "BY"
	 * gives geo:48.1,11.5?q=Hall%2CMain%20St%2CMunich%20BY.
	 */
	private static Uri buildGeoUri(String title, String name, String location, String home, String lat, String lon) {
		StringBuilder query = new StringBuilder().append(title);
		query.append(",").append(name).append(",").append(location).append(" ").append(home);
		StringBuilder correctLatLon = new StringBuilder().append(lat).append(",").append(lon);
		return Uri.parse("geo:" + correctLatLon.toString() + "?q=" + query.toString().replace(",", "%2C").replace(" ", "%20"));
	}

	/**
	 * Registered with the survey library in startSurvey. A completed survey sets the local flag
	 * before the QR dialog opens, so showQrDialog sees it, and the reconfigured button lands in
	 * the sent state unless a date branch wins.
	 */
	public OnSurveyFinishedListener surveyListener = new OnSurveyFinishedListener() {

		@Override
		public void onSurveyFinished(boolean completed) {
			if (completed) {
				EventLogger.logDebug("InformationActivity", "Survey completed, saving in settings.");
				AppPreferences prefs = new AppPreferences(InformationActivity.this);
				prefs.markEvaluationSubmittedLocally();
				showQrCode(InformationActivity.this);
			} else {
				EventLogger.logDebug("InformationActivity", "Survey was not completed");
			}
			if (!isFinishing()) {
				final TextView header = (TextView) findViewById(R.id.information_feedback_header);
				ConferenceDao dataSource = getDataSource();
				Conference conferenceData = DatabaseManager.getInstance().getConference(dataSource, getResources());
				boolean currentConferenceFinished = TimeUtil.isToday(conferenceData.getEndDate());
				boolean currentConferenceTomorrow = TimeUtil.isTomorrow(conferenceData.getStartDate());
				AppPreferences prefs = new AppPreferences(InformationActivity.this);
				configureFeedbackButton(feedbackButton, header, currentConferenceFinished, currentConferenceTomorrow, prefs);
			}
		}
	};

	/**
	 * The listener is set before engaging, so the finish callback reaches this activity.
	 */
	private void startSurvey() {
		Apptentive.setOnSurveyFinishedListener(surveyListener);
		final AppPreferences prefs = new AppPreferences(InformationActivity.this);
		final String surveyName = ConfAppPlistReader.getApptentiveEvent(getResources(), prefs.getConferenceSelected());
		Apptentive.engage(this, surveyName, new Apptentive.BooleanCallback() {
			@Override
			public void onFinish(boolean success) {

				EventLogger.logDebug("InformationActivity", surveyName + " survey was shown: " + success);
				// Once the survey was shown, the button is disabled and then refreshed from stored
				// state after 3000 ms, unless the activity is finishing by then.
				if (success) {
					((View) feedbackButton.getParent()).setEnabled(false);
					feedbackButton.setEnabled(false);
					final Handler handler = new Handler();
					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								updateFeedbackButton(feedbackButton);
							}
						}
					};
					handler.postDelayed(runnable, 3000);
				}

			}
		});
	}

	/**
	 * The QR side is the screen width minus 50, so a width of 1080 gives 1030, and the code
	 * encodes the app id. Encoding errors, running out of memory and showing a dialog on a window
	 * that is no longer valid are logged, not thrown; a null bitmap shows nothing. The context
	 * must be an Activity, because the retry chain casts it.
	 */
	private static void showQrCode(final Context context) {
		final int screenWidth = DeviceUtils.getScreenWidth(context);

		final int qrLength = screenWidth - 50;
		try {
			final String appId = MyApp.getInstance().getAppId();
			final QrCodeGenerator qrGenerator = new QrCodeGenerator(qrLength, appId);
			final Bitmap qrBitmap = qrGenerator.toBitmap();
			if (qrBitmap != null) {
				showQrDialog(context, qrBitmap);
			}

		} catch (WriterException ex) {
			EventLogger.logSevereException("InformationActivity", ex);
		} catch (OutOfMemoryError ex) {
			EventLogger.logOutOfMemory("InformationActivity", ex, Thread.currentThread().getStackTrace()[2]);
		} catch (WindowManager.BadTokenException ex) {
			EventLogger.logSevereException("InformationActivity", ex);
		}
	}

	private static void showQrDialog(final Context context, final Bitmap qrBitmap) throws OutOfMemoryError, WindowManager.BadTokenException {
		final AppPreferences prefs = new AppPreferences(context);

		ImageView qrView = new ImageView(context);
		qrView.setImageBitmap(qrBitmap);
		// The same params object, full width and wrap height, is used for both the image and the
		// caption.
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		qrView.setLayoutParams(tvParams);

		TextView tv = new TextView(context);
		tv.setText(R.string.conferenceEvaluation_QRText_heading);
		tv.setTextColor(context.getResources().getColor(android.R.color.white));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_medium));
		tv.setLayoutParams(tvParams);

		// Linear layout as container for qr image
		final LinearLayout qrContainer = new LinearLayout(context);
		LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		qrContainer.setLayoutParams(linParams);
		qrContainer.setOrientation(LinearLayout.VERTICAL);

		// Make red if server not updated
		if (!prefs.isEvaluationSubmittedInServer()) {
			qrContainer.setBackgroundColor(context.getResources().getColor(android.R.color.holo_red_dark));
			retrySubmitEvaluation(context, prefs, qrContainer);
		}

		qrContainer.addView(qrView);
		qrContainer.addView(tv);
		qrContainer.setPadding(10, 10, 10, 10);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(qrContainer);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

	/**
	 * Checks the API host, then saves the evaluation. A failed save or an unreachable host retries
	 * after 1000 ms, with no limit on attempts, until the activity finishes. The context is cast
	 * to Activity for the isFinishing check.
	 */
	private static void retrySubmitEvaluation(final Context context, final AppPreferences prefs, final LinearLayout container) {
		ReachabilityTask changeTask = new ReachabilityTask(context, InternetHelper.getBaseApiUrl(), new ReachabilityTask.ReachabilityListener() {
			@Override
			public void onReachable() {
				AnalyticsTracker.saveEvaluation(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e == null) {
							EventLogger.logDebug("InformationActivity", "Successfully submitted to parse.");
							// With the server flag set, later QR dialogs skip the red background
							// and this chain, since showQrDialog starts it only while the flag is
							// unset.
							prefs.markEvaluationSubmittedInServer();
							container.setBackgroundColor(context.getResources().getColor(android.R.color.black));

						} else {
							// Error
							EventLogger.logDebug("InformationActivity", "Failed to submit to parse: " + e.getMessage());
							final Handler handler = new Handler();
							final Runnable runnable = new Runnable() {
								@Override
								public void run() {
									if (!((Activity) context).isFinishing()) {
										retrySubmitEvaluation(context, prefs, container);
									}
								}
							};
							handler.postDelayed(runnable, 1000);
						}

					}
				});
			}

			@Override
			public void onUnreachable() {
				final Handler handler = new Handler();
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (!((Activity) context).isFinishing()) {
							retrySubmitEvaluation(context, prefs, container);

						}

					}
				};
				handler.postDelayed(runnable, 1000);
			}
		});
		changeTask.execute();
	}

	/**
	 * Runs only while no evaluation is marked locally. A found evaluation sets both flags and
	 * refreshes the button. onNoEvaluation and an unreachable host both retry after 1000 ms, until
	 * the activity finishes or is destroyed. A result of false ends the chain without a retry.
	 */
	private static void checkEvaluationInParse(final InformationActivity activity, final Button button) {
		// Once the local flag is set, later calls such as the one from onResume do nothing.
		if (!new AppPreferences(activity).isEvaluationSubmittedLocally()) {
			ReachabilityTask reachTask = new ReachabilityTask(activity, InternetHelper.getBaseApiUrl(), new ReachabilityTask.ReachabilityListener() {
				@Override
				public void onReachable() {
					AnalyticsTracker.fetchEvaluation(new AnalyticsTracker.EvaluationListener() {
						@Override
						public void onEvaluationResult(boolean exists) {
							if (exists) {
								AppPreferences prefs = new AppPreferences(activity);
								EventLogger.logDebug("InformationActivity", "Conference Evaluation Is In Parse.");
								prefs.markEvaluationSubmittedInServer();
								// With both flags set, updateFeedbackButton below lands in the
								// sent state unless a date branch wins, and no later call of this
								// method starts a lookup.
								prefs.markEvaluationSubmittedLocally();
								// The button is null while the privacy survey flag hides the block.
								if (!activity.isFinishing() && !activity.destroyed && button != null) {
									activity.updateFeedbackButton(button);
								}
							}
						}

						@Override
						public void onNoEvaluation() {
							final Handler handler = new Handler();
							final Runnable runnable = new Runnable() {
								@Override
								public void run() {
									if (!activity.isFinishing() && !activity.destroyed) {
										checkEvaluationInParse(activity, button);
									}
								}
							};
							handler.postDelayed(runnable, 1000);
						}
					});
				}

				@Override
				public void onUnreachable() {
					final Handler handler = new Handler();
					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if (!activity.isFinishing() && !activity.destroyed) {
								checkEvaluationInParse(activity, button);
							}
						}
					};
					handler.postDelayed(runnable, 1000);
				}
			});

			reachTask.execute();
		}
	}
}
