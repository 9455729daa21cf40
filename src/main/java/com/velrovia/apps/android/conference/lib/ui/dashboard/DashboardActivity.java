/*
 * Runs the dashboard screen of a conference app. On creation it may ask the user to pick a
 * conference, builds the countdown, navigation tiles and ad banner, and then either downloads all
 * conference data or only checks the backend for a newer version. Data goes from an enqueued
 * Retrofit call through ConferenceDownloader into the local database, and after an import the
 * tiles and countdown are rebuilt from that database. Shared state lives in AppPreferences flags
 * (first start, download finished, stored version) and in the lazily opened ConferenceDao, the
 * banner controller and the countdown timer, which onDestroy releases. Dialogs use the legacy
 * showDialog/onCreateDialog ids declared at the top.
 */
package com.velrovia.apps.android.conference.lib.ui.dashboard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatDelegate;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Conference;
import com.velrovia.apps.android.conference.lib.model.DatabaseManager;
import com.velrovia.apps.android.conference.lib.sync.ConferenceDownloader;
import com.velrovia.apps.android.conference.lib.sync.InternetHelper;
import com.velrovia.apps.android.conference.lib.sync.params.CommonParams;
import com.velrovia.apps.android.conference.lib.sync.api.ConferenceApi;
import com.velrovia.apps.android.conference.lib.ui.information.InformationActivity;
import com.velrovia.apps.android.conference.lib.ui.schedule.ScheduleActivity;
import com.velrovia.apps.android.conference.lib.ui.speakers.SpeakersActivity;
import com.velrovia.apps.android.conference.lib.ui.sponsors.SponsorsActivity;
import com.velrovia.apps.android.conference.lib.ui.twitter.TwitterActivity;
import com.velrovia.apps.android.conference.lib.utils.AppPreferences;
import com.velrovia.apps.android.conference.lib.utils.ClickFeedback;
import com.velrovia.apps.android.conference.lib.utils.DeviceUtils;
import com.velrovia.apps.android.conference.lib.utils.ListEntry;
import com.velrovia.apps.android.conference.lib.utils.StringUtil;
import com.velrovia.apps.android.conference.lib.utils.TimeUtil;
import com.velrovia.apps.android.conference.lib.utils.ads.AdImageView;
import com.velrovia.apps.android.conference.lib.utils.ads.BannerController;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DashboardActivity extends Activity {
	/**
	 * Ids passed to showDialog, showDialogSafely and removeDialog and switched on in
	 * onCreateDialog, so each must stay distinct.
	 */
	private static final int DIALOG_INITIAL_SETUP = 1;
	private static final int DIALOG_RETRY_DOWNLOAD_DATA = 2;
	private static final int DIALOG_RETRY_REFRESH_DATA = 3;
	private static final int DIALOG_DATA_REFRESH_ERROR = 4;
	private static final int DIALOG_REFRESHING_DATA = 5;

	/**
	 * Track filter value written when no filter is stored and again whenever a conference is
	 * picked in the selector.
	 */
	private static final String TRACK_FILTER_ALL = "track_filter_all";

	/**
	 * Created on first use by getDatabase; onDestroy closes it and sets it back to null, so code
	 * should go through getDatabase rather than this field.
	 */
	private ConferenceDao database;
	/**
	 * Built in setupAds; onPause hides the current banner and onResume shows the banner at index
	 * 0.
	 */
	private BannerController adRotator;
	/**
	 * Message used as the body of the DIALOG_DATA_REFRESH_ERROR alert; it is read when that dialog
	 * is created.
	 */
	private String errorMessage;
	/**
	 * At most one timer runs: startCountdown cancels the previous one before starting another, and
	 * onDestroy cancels the last.
	 */
	private CountDownTimer countdownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before setContentView so it already applies when the layout is inflated.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		setContentView(R.layout.activity_dashboard);

		// The selector dialog does not block, so initializeScreen runs at once with whatever
		// conference the preferences hold; a later pick only goes through resetConference.
		showConferenceSelector();
		initializeScreen();
	}

	/**
	 * The dialog appears only when the plist offers selections, the name array resolves and no
	 * conference is stored yet; it cannot be cancelled, so the user has to pick an entry.
	 */
	private void showConferenceSelector() {
		final AppPreferences prefs = new AppPreferences(this);
		if ((ConfAppPlistReader.hasConferenceSelections(this.getResources())) &&
			(this.getResources().getStringArray(R.array.conference_selection) != null) &&
				(prefs.getConferenceSelected() == null)) {
			// show some conference selector dialog
			final String[] conferenceNames = this.getResources().getStringArray(R.array.conference_selection);
			AlertDialog.Builder confBuilder = (new AlertDialog.Builder(this))
					.setTitle(getString(R.string.dialog_conf_sel_text))
					.setCancelable(false);

			String title = this.getString(R.string.dialog_conf_sel_title);
			// The builder first gets dialog_conf_sel_text as its title; a non-empty
			// dialog_conf_sel_title replaces it.
			if ((title != null) && (!title.isEmpty())) {
				confBuilder.setTitle(title);
			}

			confBuilder.setItems(conferenceNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row's index into conferenceNames, so the stored value is
					// the displayed name itself.
					prefs.setConferenceSelected(conferenceNames[which]);
					// reset filters for the newly selected conference
					DashboardActivity.this.resetConference();
				}
			});
			AlertDialog confDialog = confBuilder.create();
			confDialog.show();
		}
	}

	/**
	 * Clears the countdown text and builds tiles and ads from whatever the database already holds
	 * before refreshData possibly replaces that data.
	 */
	private void initializeScreen() {
		resetCountdownText();
		setupNavigation();
		setupAds();

		AppPreferences prefs = new AppPreferences(this);
		// When sessions were never cleaned up and duplicate speakers exist, the version, languages
		// and download-finished flag are reset, so the refreshData call below takes the full
		// download path instead of a version check.
		if (!prefs.isCleanedUpSessions() && getDatabase().hasDuplicateSpeakers()) {
			prefs.resetVersion();
			prefs.setLanguages("");
			prefs.setDownloadFinished(false);
		}

		// Runs before refreshData so any screen opened after the download finds a track filter
		// set.
		ensureDefaultTrackFilter(prefs);

		refreshData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adRotator != null) {
			// Paired with showAt(0) in onResume, so returning to the screen restarts the banner
			// rotation from the first banner.
			adRotator.hideCurrent();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adRotator != null) {
			adRotator.showAt(0);
		}

		AppPreferences prefs = new AppPreferences(this);
		// The countdown is restarted only once data exists. With a finished download, refreshData
		// in onCreate and this call each start their own version request.
		if (prefs.isDownloadFinished()) {
			refreshCountdown();
		}

		checkForUpdates();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.logActivityEntered("DashboardActivity", this.getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.logActivityStopped("DashboardActivity", this.getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is cancelled so its ticks no longer write to this screen's views. The database
		// is set to null after closing so a later getDatabase would open a new one.
		DrawableManager.getInstance().clearCache();
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}

		if (database != null) {
			database.close();
			database = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// The action bar is hidden, and returning false keeps any options menu from being
			// shown.
			actionBar.hide();
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The two progress cases build a ProgressDialog and return it for showDialog to manage.
		// The three alert cases build and show their own AlertDialog here, outside that
		// management, and return what the base Activity gives for the id.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_INITIAL_SETUP: {
				dialog = new ProgressDialog(this);
				// Not cancellable, so back cannot dismiss it while the first download runs;
				// downloadData's callbacks remove it.
				dialog.setCancelable(false);
				((ProgressDialog) dialog).setTitle(R.string.initialSetupAlert_title);
				((ProgressDialog) dialog).setMessage(getString(R.string.initialSetupAlert_message));
				break;
			}

			case DIALOG_RETRY_DOWNLOAD_DATA: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.initialSetupAlert_title);
				builder.setMessage(R.string.retryDataError_message)
						.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// A failed first import leaves download-finished false, so
								// refreshData again takes the download path with the initial setup
								// dialog.
								engageFeedback();
								refreshData();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling this alert, for example with back, closes the whole
								// dashboard.
								finish();
							}
						});
				AlertDialog dialogRetryDownload = builder.create();
				// Touches outside the alert are ignored, leaving only retry or back.
				dialogRetryDownload.setCanceledOnTouchOutside(false);
				// Nothing is shown once the activity is finishing, and a BadTokenException from a
				// window that is gone is logged rather than thrown.
				if (isFinishing() == false) {
					try {
						dialogRetryDownload.show();
						EventLogger.logDialogShown("DashboardActivity", getString(R.string.initialSetupAlert_title), getString(R.string.retryDataError_message));
					} catch (WindowManager.BadTokenException e) {
						EventLogger.logSevereException("DashboardActivity", e);
					}
				}
				dialog = super.onCreateDialog(id);
				break;
			}

			case DIALOG_RETRY_REFRESH_DATA: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.initialSetupAlert_title);
				builder.setMessage(R.string.refreshingDataError_message)
						.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Unlike the initial retry, this does not call engageFeedback;
								// with a finished download refreshData only checks the version,
								// which downloads again only for a newer or missing version.
								refreshData();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
				AlertDialog dialogRetryRefresh = builder.create();
				dialogRetryRefresh.setCanceledOnTouchOutside(false);
				if (isFinishing() == false) {
					try {
						dialogRetryRefresh.show();
						EventLogger.logDialogShown("DashboardActivity", getString(R.string.initialSetupAlert_title), getString(R.string.refreshingDataError_message));
					} catch (WindowManager.BadTokenException e) {
						EventLogger.logSevereException("DashboardActivity", e);
					}
				}
				dialog = super.onCreateDialog(id);
				break;
			}

			case DIALOG_DATA_REFRESH_ERROR: {
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
				// The message body is whatever errorMessage holds when the dialog is built.
				errorBuilder.setMessage(errorMessage)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						});
				AlertDialog errorDialog = errorBuilder.create();
				errorDialog.setCanceledOnTouchOutside(false);
				if (isFinishing() == false) {
					try {
						errorDialog.show();
						EventLogger.logDialogShown("DashboardActivity", "", errorMessage);
					} catch (WindowManager.BadTokenException e) {
						EventLogger.logSevereException("DashboardActivity", e);
					}
				}

				dialog = super.onCreateDialog(id);
				break;
			}

			case DIALOG_REFRESHING_DATA: {
				dialog = new ProgressDialog(this);
				// Not cancellable; downloadData's callbacks remove it when the request ends.
				dialog.setCancelable(false);
				((ProgressDialog) dialog).setMessage(getString(R.string.dashboard_dialog_updating_data));
				String message = getString(R.string.dashboard_dialog_updating_data);
				// Logged when the dialog is created. downloadData removes it after every request,
				// so each later show creates it, and logs it, again.
				EventLogger.logDialogShown("DashboardActivity", "", message);

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Retrofit delivers Android callbacks on the main thread, so this lazy creation and the UI
	 * work in those callbacks stay on one thread.
	 */
	protected ConferenceDao getDatabase() {
		if (database == null) {
			database = new ConferenceDao(this);
		}
		return database;
	}

	protected void refreshData() {
		AppPreferences prefs = new AppPreferences(this);
		AnalyticsTracker.recordInstallState("DashboardActivity", prefs, getIntent());

		// On first start or after an unfinished download the full data set is fetched under the
		// initial setup dialog; otherwise only the backend version is compared.
		boolean doDownload = prefs.isFirstStart() || !prefs.isDownloadFinished();
		if (!doDownload) {
			checkForUpdates();
		}
		else {
			downloadData(false); //DIALOG_INITIAL_SETUP
		}
	}

	private void ensureDefaultTrackFilter(AppPreferences prefs) {
		// Only an empty stored filter is replaced; a non-empty one is left as it is.
		if (prefs.getTrackFilter().isEmpty()) {
			prefs.setTrackFilter(TRACK_FILTER_ALL);
		}
	}

	private void checkForUpdates() {
		// Runs on every version check, including those started by onResume.
		engageFeedback();

		// Its result is discarded; it runs before the service is created, in the same order
		// downloadData uses.
		CommonParams.getParams(this.getResources());
		ConferenceApi conApi = ConferenceApi.retrofit.create(ConferenceApi.class);
		Call<Object> call = conApi.getVersion();
		call.enqueue(new Callback<Object>() {
			@Override
			public void onResponse(Call<Object> call, Response<Object> response) {
				JSONObject json;
				try {
					// The body arrives as a Gson map; a null body makes the JSONObject constructor
					// throw NullPointerException, which is logged and ends the check without a
					// download.
					json = new JSONObject((LinkedTreeMap) response.body());
				} catch (NullPointerException e) {
					EventLogger.reportErrorMessage("DashboardActivity", "Got a null object response from the <getVersion> call to the backend");
					return;
				}

				int newVersion;
				try {
					newVersion = ConferenceDownloader.getVersionCode(json.toString());
				} catch (JSONException e) {
					Log.e("DashboardActivity", "Could not parse JSON version");
					// With an unparseable version, -1 is used, so the comparison below only
					// triggers for a stored version below -1; a missing stored version still
					// triggers a download.
					newVersion = -1;
				}
				boolean downloadData = false;
				AppPreferences prefs = new AppPreferences(DashboardActivity.this);

				// Runs before the stored version is read, so whatever it changes in the
				// preferences is seen by the comparison.
				InternetHelper.checkConferenceChange(DashboardActivity.this, prefs);

				// Example: stored version 12 and backend version 13 give true and a download under
				// the refresh dialog; 13 and 13 give false and nothing happens.
				boolean versionChanged = prefs.getVersion() < newVersion;
				if (prefs.isVersionMissing() || versionChanged) {
					EventLogger.logDebug("DashboardActivity", "Local version " + prefs.getVersion() + ", JSON version " + newVersion + ". Downloading data...");
					downloadData = true;
				}

				if (downloadData) {
					downloadData(true);//DIALOG_REFRESHING_DATA
				}
			}

			@Override
			public void onFailure(Call<Object> call, Throwable t) {
				// A failed check only logs; no dialog or toast is shown, and the next resume tries
				// again.
				EventLogger.logDebug("DashboardActivity", "Not checking for an update, no connection.");
			}
		});

	} // end checkForUpdates

	/**
	 * true is the update path started by checkForUpdates: it shows the refresh dialog and restarts
	 * the countdown from the existing data. false is the first download under the initial setup
	 * dialog.
	 */
	private void downloadData(final boolean showProgress) {
		if (showProgress) {
			showDialogSafely(DIALOG_REFRESHING_DATA);
			refreshCountdown();
		}
		else {
			showDialogSafely(DIALOG_INITIAL_SETUP);
		}

		CommonParams.getParams(this.getResources());
		ConferenceApi conApi = ConferenceApi.retrofit.create(ConferenceApi.class);
		// The all-conferences request is the default; a plist URL value of "all" keeps it,
		// "allMultiConference" switches to the multi-conference request, and any other value also
		// keeps the default.
		Call<Object> call = conApi.getAllConferences();
		String jsonUrl = ConfAppPlistReader.getJsonUrl(this.getResources());

        if (jsonUrl.equals("all")) {
            call = conApi.getAllConferences();
		}
        else if (jsonUrl.equals("allMultiConference")) {
            call = conApi.getMultiConferences();
        }

		call.enqueue(new Callback<Object>() {
			@Override
			public void onResponse(Call<Object> call, Response<Object> response) {
				// convert the response body back to a JSON string
				String json;
				try {
					// The map body is turned back into a JSON string because importJson and
					// getVersionCode both take a string.
					json = new Gson().toJson(response.body(), LinkedTreeMap.class);
				} catch (NullPointerException e) {
					EventLogger.reportErrorMessage("DashboardActivity", "Got a null object response from the <callAllConferences> call to the backend");
					// Only the dialog this call opened is removed; the first-start and download
					// flags stay as they were, so a later refreshData tries again.
					removeDialog(showProgress ? DIALOG_REFRESHING_DATA : DIALOG_INITIAL_SETUP);
					return;
				}

				// The whole payload goes to the debug log.
				EventLogger.logDebug("DashboardActivity", "JSON: " + json);
				AppPreferences prefs = new AppPreferences(DashboardActivity.this);
				try {
					// The version is stored only after a successful import. Download-finished is
					// written only while it is still false, so once true a later failed refresh
					// cannot clear it.
					boolean result = new ConferenceDownloader(DashboardActivity.this).importJson(json);
					if (result) {
						prefs.setVersion(ConferenceDownloader.getVersionCode(json));
					}
					if (!prefs.isDownloadFinished()) {
						prefs.setDownloadFinished(result);
					}

					// Example: a failed refresh after an earlier successful download still
					// rebuilds tiles and countdown from the older data, then shows the refresh
					// retry dialog.
					if (result || prefs.isDownloadFinished()) {
						refreshCountdown();
						setupNavigation();
					}
					// A failed import offers to try again.
					if (!result) {
						// The retry dialog matches the path: refresh retry for an update, download
						// retry for the first setup.
						showDialogSafely(showProgress ? DIALOG_RETRY_REFRESH_DATA : DIALOG_RETRY_DOWNLOAD_DATA);
					}
				} catch (NullPointerException e) {
					// An exception from the import or from reading the version skips the rest of
					// the try block but still reaches the dialog removal below.
					Toast.makeText(DashboardActivity.this, DashboardActivity.this.getResources().getString(R.string.retryDataError_message), Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					Log.e("DashboardActivity", "Unable to get version from JSON: " + e.toString());
				}

				if (showProgress) {
					// DIALOG_REFRESHING_DATA
					removeDialog(DIALOG_REFRESHING_DATA);
				} else {
					// The initial dialog this call showed is always removed. The first-start flag is
					// cleared only while first start or an unfinished download is still recorded.
					removeDialog(DIALOG_INITIAL_SETUP);
					// Example: a first start whose import failed clears first-start here but
					// leaves download-finished false, so the next refreshData still downloads.
					if (prefs.isFirstStart() || !prefs.isDownloadFinished()) {
						prefs.setFirstStart(false);
					}
				}
			}

			@Override
			public void onFailure(Call<Object> call, Throwable t) {
				// No retry dialog is offered here; the flags stay unchanged, so the next
				// refreshData repeats the same path.
				Toast.makeText(DashboardActivity.this, DashboardActivity.this.getResources().getString(R.string.noInternetConnectionError_message), Toast.LENGTH_LONG).show();

				int dialog = showProgress ? DIALOG_REFRESHING_DATA : DIALOG_INITIAL_SETUP;
				removeDialog(dialog);
			}
		});

	} // end downloadData

	/**
	 * The text stays empty until startCountdown fills it, which happens only when a conference is
	 * found.
	 */
	protected void resetCountdownText() {
		((TextView) findViewById(R.id.countdown_textView)).setText("");
	}

	private void setupAds() {
		AdImageView ads = (AdImageView) findViewById(R.id.dashboard_ads);
		List<BannerController.BannerItem> banners = ConfAppPlistReader.getAdvertisements(this.getResources());
		// Banners come from the plist resources; the controller keeps the ad view and the list for
		// the rotation driven by onPause and onResume.
		adRotator = new BannerController(ads, banners, this, getPackageName());
	}

	/**
	 * Called from initializeScreen and again after an import, so every tile's visibility and
	 * listener are recomputed from the current database each time.
	 */
	private void setupNavigation() {
		//check for existing conference
		View logo_imageView = findViewById(R.id.logo);
		Conference conference = DatabaseManager.getInstance().getConference(getDatabase(),this.getResources());
		String urlVal = null;
		String twitterHandle = null;
		if (conference != null) {
			urlVal = conference.getWebsiteUrl();
			twitterHandle = conference.getTwitterHandle();
		}

		// The logo opens the conference website only when a URL is present; otherwise no listener
		// is attached in this call.
		if (StringUtil.isPresent(urlVal)) {
			final String logoLink = urlVal;
			ClickFeedback.setClickWithFeedback(logo_imageView, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(logoLink));
					startActivity(browserIntent);
					AnalyticsTracker.trackConferenceLogoClick("DashboardActivity", logoLink);
				}
			});
		}

		//find sessions - if do not exist -> hide schedule and information
		Cursor sessionsCursor = getDatabase().getNonBreakSessions();
		// Only a null cursor hides the schedule and information tiles. The cursor is closed at
		// once because only its presence is used.
		if (sessionsCursor != null) {
			sessionsCursor.close();

			findViewById(R.id.schedule_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.information_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.schedule_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(view.getContext(), ScheduleActivity.class);
					startActivity(intent);
					AnalyticsTracker.trackMenuItem("Schedule");
				}
			});

			findViewById(R.id.information_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(view.getContext(), InformationActivity.class);
					startActivity(intent);
					AnalyticsTracker.trackMenuItem("Info");
				}
			});
		} else {
			findViewById(R.id.schedule_layout).setVisibility(View.GONE);
			findViewById(R.id.information_layout).setVisibility(View.GONE);
		}

		// hide speakers if there are none
		View speakers_imageView = findViewById(R.id.speakers_layout);
		Cursor speakersCursor = getDatabase().getSpeakersCursor();
		// As with sessions, only a null cursor hides the speakers tile, and the cursor is closed
		// immediately.
		if (speakersCursor != null) {
			speakersCursor.close();
			speakers_imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(view.getContext(), SpeakersActivity.class);
					startActivity(intent);
					AnalyticsTracker.trackMenuItem("Speakers");
				}
			});
			speakers_imageView.setVisibility(View.VISIBLE);
		} else {
			speakers_imageView.setVisibility(View.GONE);
		}

		// hide sponsors if there are none
		View sponsorsImageView = findViewById(R.id.sponsors_layout);
		// The sponsors tile depends on a non-empty sponsor list rather than on a cursor.
		if (!getDatabase().getSponsors().isEmpty()) {
			sponsorsImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(view.getContext(), SponsorsActivity.class);
					startActivity(intent);
					AnalyticsTracker.trackMenuItem("Sponsors");
				}
			});
			sponsorsImageView.setVisibility(View.VISIBLE);
		} else {
			sponsorsImageView.setVisibility(View.GONE);
		}

		View twitterImageView = findViewById(R.id.twitter_layout);
		// The Twitter tile shows only when the stored conference has a handle; with no conference
		// the handle stays null and the tile is hidden.
		if(StringUtil.isPresent(twitterHandle)) {
			twitterImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(view.getContext(), TwitterActivity.class);
					startActivity(intent);
					AnalyticsTracker.trackMenuItem("Twitter");
				}
			});
			twitterImageView.setVisibility(View.VISIBLE);
		} else {
			twitterImageView.setVisibility(View.GONE);
		}

		View ticketsImageView = findViewById(R.id.tickets_layout);
		final ListEntry ticketsLink = ConfAppPlistReader.getTicketButton( this.getResources() );
		// The entry's title holds the URL that is opened. An unflagged entry always shows the
		// tile; a flagged one shows it only when the conference start date is today. Example: a
		// flagged entry with a start date next week hides the tile.
		if(( ticketsLink != null )
		&& ( ticketsLink.getTitle() != null )
			&& (!ticketsLink.getFlagged() || (conference != null && TimeUtil.isToday(conference.getStartDate())))
		){
			ticketsImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(ticketsLink.getTitle()));
					startActivity(browserIntent);
					AnalyticsTracker.trackMenuItem("Tickets");
				}
			});
			ticketsImageView.setVisibility(View.VISIBLE);
		} else {
			ticketsImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Without a stored conference no timer starts, and the countdown text stays as it was.
	 */
	private void refreshCountdown() {
		Conference conference = DatabaseManager.getInstance().getConference(getDatabase(), this.getResources());
		if (conference != null) {
			startCountdown(conference.getStartDate(), conference.getEndDate());
		}
	}

	protected void startCountdown(final String startDate, final String endDate) {
		// Example: a start ten days and five hours away gives about 882,000,000 ms as the timer
		// duration.
		long initialCountdown = TimeUtil.parseMillis(startDate) - System.currentTimeMillis();
		final String dateRange = TimeUtil.formatDateRange(this.getResources(), startDate, endDate);
		final TextView countdownView = (TextView) findViewById(R.id.countdown_textView);

		// Tablets get one marquee line; setSelected(true) is needed for the marquee to scroll.
		final boolean singleLine = DeviceUtils.isTablet(this);
		if (singleLine) {
			countdownView.setSingleLine();
			countdownView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			countdownView.setSelected(true);
		}

		// The timer ticks once a minute, although the text only changes hourly. A start date in
		// the past gives a non-positive duration, so the timer goes straight to onFinish and the
		// welcome text. It replaces the one an earlier call started, and onDestroy cancels it.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		// The tick interval is 60,000 ms.
		countdownTimer = new CountDownTimer(initialCountdown, 1000 * 60) {
			public void onTick(long millisUntilFinished) {
				String countdown = formatRemaining(millisUntilFinished);

				SpannableString result = null;

				// An empty result means less than an hour remains.
				if (countdown.isEmpty()) {
					result = welcomeText();
				} else {
					result = styleText(dateRange, countdown);
				}

				countdownView.setText(result);
			}

			public void onFinish() {
				countdownView.setText(welcomeText());
			}

			private SpannableString welcomeText() {
				String appLabel = DashboardActivity.this.getString(R.string.app_label);
				String year = String.valueOf(TimeUtil.parseYear(startDate));
				String message = String.format(DashboardActivity.this.getString(R.string.dashboard_counter_welcome), appLabel, year);
				return styleText(dateRange, message);
			}

			private SpannableString styleText(String dateRange,
					String countdown) {
				SpannableString result;

				// Phones get the date range and countdown on two lines; tablets replace the line
				// break with a tab and drop the date range to the small size.
				result = new SpannableString(dateRange + "\n" + countdown);
				int largeTextPx = DashboardActivity.this.getResources()
						.getDimensionPixelSize(R.dimen.text_size_medium);
				int smallTextPx = DashboardActivity.this.getResources()
						.getDimensionPixelSize(R.dimen.text_size_small);

				if (singleLine) {
					result = new SpannableString(dateRange + "\t" + countdown);
					largeTextPx = DashboardActivity.this.getResources()
							.getDimensionPixelSize(R.dimen.text_size_small);
				}

				// The date range gets color, size and bold over characters 0 to its length; the
				// separator and countdown after it get the small size and gray.
				result.setSpan(
						new ForegroundColorSpan(
								DashboardActivity.this.getResources().
										getColor(R.color.conference_text_color)), 0,
						dateRange.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				result.setSpan(new AbsoluteSizeSpan(largeTextPx), 0,
						dateRange.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				result.setSpan(new StyleSpan(Typeface.BOLD), 0,
						dateRange.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				result.setSpan(
						new AbsoluteSizeSpan(smallTextPx),
						dateRange.length(), result.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				result.setSpan(
						new ForegroundColorSpan(
								getResources().getColor(R.color.gray)),
						dateRange.length(), result.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				return result;
			}

			private String formatRemaining(long millisUntilFinished) {
				String countdown = "";
				Resources resources = DashboardActivity.this.getResources();
				// Example: 10 days, 5 hours and 30 minutes left gives hours 5, days 10 % 7 = 3 and
				// weeks 1, so the text reads 1 week, 3 days, and, 5 hours, with each word from the
				// string resources, before being inserted into dashboard_counter_text.
				long remainingHours = (millisUntilFinished / (1000 * 60 * 60)) % 24;
				long remainingDays = (millisUntilFinished / (1000 * 60 * 60 * 24)) % 7;
				long remainingWeeks = (millisUntilFinished / (1000 * 60 * 60 * 24 * 7));
				// The text is built while weeks, days or hours remain. When all are 0 (less than an
				// hour left), the result is empty and onTick shows the welcome text instead.
				if (remainingWeeks > 0 || remainingDays > 0 || remainingHours > 0) {
					StringBuilder countdownPartialBuilder = new StringBuilder();
					if(remainingWeeks > 0) {
						countdownPartialBuilder.append(remainingWeeks).append(" ");
						if (remainingWeeks == 1) {
							countdownPartialBuilder.append(DashboardActivity.this.getString(R.string.dashboard_counter_week));
						} else {
							countdownPartialBuilder.append(DashboardActivity.this.getString(R.string.dashboard_counter_weeks));
						}
						countdownPartialBuilder.append(" ");
					}
					if (remainingDays > 0) {
						countdownPartialBuilder.append(remainingDays).append(" ");
						if (remainingDays == 1) {
							countdownPartialBuilder.append(DashboardActivity.this.getString(R.string.dashboard_counter_day));
						} else {
							countdownPartialBuilder.append(DashboardActivity.this.getString(R.string.dashboard_counter_days));
						}
						countdownPartialBuilder.append(" ");
					}
					// The joining word appears only after a week or day part, and the hour part is
					// always appended; exactly two weeks left gives two weeks and 0 hours.
					if (remainingDays > 0 || remainingWeeks > 0) {
						countdownPartialBuilder.append(DashboardActivity.this.getString(R.string.dashboard_counter_and)).append(" ");
					}
					countdownPartialBuilder.append(remainingHours + " ");
					if (remainingHours == 1) {
						countdownPartialBuilder.append(DashboardActivity.this.getString(R.string.dashboard_counter_hour));
					} else {
						countdownPartialBuilder.append(DashboardActivity.this.getString(R.string.dashboard_counter_hours));
					}

					countdown = String.format(resources.getString(R.string.dashboard_counter_text),
							countdownPartialBuilder.toString());
				}
				return countdown;
			}
		}.start();
	}

	/**
	 * Does nothing until a conference is selected; the event name is looked up in the plist by the
	 * selected conference.
	 */
	private void engageFeedback() {
		AppPreferences prefs = new AppPreferences(this);
		String conferenceId = prefs.getConferenceSelected();
		if (null != conferenceId) {
			String eventIdName = ConfAppPlistReader.getApptentiveEvent(getResources(), conferenceId);

			Apptentive.queryCanShowInteraction(eventIdName, new Apptentive.BooleanCallback() {
				@Override
				public void onFinish(boolean canShowInteraction) {
					// When the interaction cannot be shown, a fixed event name is engaged instead.
					if (!canShowInteraction) {
						String dummyEvent = "this_event_doesnt_trigger_anything";
						EventLogger.logDebug("DashboardActivity", "Calling Apptentive.engage on dummyEvent: " + dummyEvent);
						Apptentive.engage(DashboardActivity.this, dummyEvent);
					}
				}
			});
		}
	}

	/**
	 * Shows a managed dialog unless the activity is finishing, and logs a BadTokenException
	 * instead of letting it crash the callback that asked for the dialog.
	 */
	private void showDialogSafely(int dialogId) {
		if (isFinishing() == false) {
			try {
				showDialog(dialogId);
			} catch (WindowManager.BadTokenException e) {
				EventLogger.logSevereException("DashboardActivity", e);
			}
		}
	}

	/**
	 * Only preferences change here: the conference filter becomes the plist id for the selected
	 * name and the track filter goes back to the default. Data, tiles and countdown are not
	 * reloaded.
	 */
	private void resetConference() {
		engageFeedback();

		AppPreferences prefs = new AppPreferences(this);

		prefs.setConferenceFilter(
				ConfAppPlistReader.getConferenceId(this.getResources(), prefs.getConferenceSelected())
		);

		// reset track filter to the "all" filter
		prefs.setTrackFilter(TRACK_FILTER_ALL);
	}


}
