/*
 * Starts the app as the task's root activity, checks Play for an immediate update, derives a
 * device id, and then opens the login screen. While the user is logged in, a timer resends work
 * stored offline in the customer database every five minutes: completed jobs, unsent reports and
 * cached requests. Cached requests that share a queue name are chained, so each is posted only
 * after the previous one succeeds.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * launches the login screen.
 */
public class MainActivity extends Activity {

	public static enum Environment {
		ALPHA, DEV, QA, PROD
	}

	/**
	 * CUST is passed to every EsdaDbHelper.getDatabase call in this file, so it picks which
	 * customer database the cached work is read from and deleted in.
	 */
	public static String CUST = "";
	public static final Environment environment = Environment.PROD;
	public static String UDID;
	public static final Boolean debug = false;
	/**
	 * loggedIn gates the whole timer task; while it is false, each five-minute run does nothing.
	 */
	public static boolean loggedIn = false;
	public static String mUsername = "";
	public static JSONObject mEditables = new JSONObject();
	public static JSONObject mMessages = new JSONObject();
	// appupdate
	public AppUpdateManager appUpdateManager;

	/**
	 * Timer runs its tasks on its own background thread, so the upload work below never runs on
	 * the UI thread; onDestroy cancels it.
	 */
	public final Timer cacheTimer = new Timer();

	/**
	 * Starts one SubmitReport task per report_info row with sent = 0, passing each the total
	 * pending count. With no pending rows it calls success(null, 0) directly, so a caller still
	 * gets a callback. Each task receives strings already read from the cursor, so closing the
	 * cursor afterwards does not affect them.
	 */
	public static void checkReportCache(Context context, Callback callback) {
		SQLiteDatabase db = EsdaDbHelper.getDatabase(context, CUST);
		Cursor cursor = db.rawQuery("SELECT * FROM report_info WHERE sent = 0", null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			do {
				String reportxml = cursor.getString(cursor.getColumnIndex("reportxml"));
				String reportinfo = cursor.getString(cursor.getColumnIndex("reportinfo"));
				String puuid = cursor.getString(cursor.getColumnIndex("puuid"));
				new SubmitReport(context, cursor.getCount(), reportxml, reportinfo, puuid, callback).execute();
			} while (cursor.moveToNext());
		} else if (callback != null) {// incase there is no report found.
			callback.success(null, 0);
		}
		cursor.close();
	}

	/**
	 * The argument is compared with updateAvailability() and is not used as a request code.
	 * onCreate and onActivityResult pass UPDATE_AVAILABLE to offer a new update, while onResume
	 * passes DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS to bring back an immediate update that was
	 * already started.
	 */
	public final void checkForAppUpdate(int requestCode) {
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			// immediate update only when the availability matches the requested state
			int status = appUpdateInfo.updateAvailability();

			if(status == requestCode) {
				if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
					try {
						// The request code 0 given here is the value onActivityResult checks for.
						appUpdateManager.startUpdateFlowForResult(
								appUpdateInfo,
								AppUpdateType.IMMEDIATE,
								this,
								0);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the update flow was cancelled or failed, ask again
		if (requestCode == 0) {
			if (resultCode != Activity.RESULT_OK) {
				checkForAppUpdate(UpdateAvailability.UPDATE_AVAILABLE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// only the task root instance runs; other instances close immediately
		if ( !isTaskRoot() ) {
			finish();
			return;
		}
		// updates
		appUpdateManager = AppUpdateManagerFactory.create(this);
		checkForAppUpdate(UpdateAvailability.UPDATE_AVAILABLE);

		// device id derived from ANDROID_ID
		String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// nameUUIDFromBytes builds a name-based UUID, so the same ANDROID_ID always yields the
		// same UDID across launches.
		UDID = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();

		final Context context = this;

		// uploads completed jobs if they weren't recieved the first time.
		cacheTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task is scheduled with delay 0 and period 1000 * 60 * 5 = 300000 ms, so it
				// runs at once and then every five minutes. An uncaught exception would end the
				// Timer's thread and with it every later run, which this catch prevents for
				// IllegalStateException.
				try {
					if (loggedIn) {
						SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(), CUST);
						Cursor cursor = db.rawQuery("SELECT * FROM completed_jobs", null);
						cursor.moveToFirst();

						if (cursor.getCount() > 0) {
							do {
								final String username = cursor.getString(cursor.getColumnIndex("user"));
								final String jobid = cursor.getString(cursor.getColumnIndex("jobid"));
								// The integer column is sent as the text "true" when it is above
								// zero, otherwise "false".
								final boolean unassign = cursor.getInt(cursor.getColumnIndex("unassign")) > 0;
								Map<String, String> data = new HashMap<>();
								data.put("username", username);
								data.put("jobid", jobid);
								data.put("unassign", String.valueOf(unassign));
								new Request.POST(MainActivity.this, S6URL.completePatrol(), data,
										new Callback() {
											@Override
											public void success() {
												SQLiteDatabase db = EsdaDbHelper
														.getDatabase(getApplicationContext(), CUST);
												// Only a successful post deletes the row, keyed by
												// user and jobid; otherwise it stays and is posted
												// again on the next run.
												db.delete("completed_jobs", "user = ? and jobid = ?",
														new String[] { username, jobid });
											}
								}).execute();

							} while (cursor.moveToNext());
						}

						cursor.close();
						// Passing null means no one is notified when the pending reports finish.
						checkReportCache(context, null);

						// resend cached requests; requests sharing a queue are sent one after another
						Cursor requestCursor = db.query("cached_request",
								new String[] { "rowid", "url", "data", "sql", "use_queue", "requirereportssent" }, null,
								null, null, null, "time ASC");
						// responseQueues maps each queue name to an array of requests. Because
						// rows are read ordered by time ASC, each array keeps the order in which
						// its requests were cached; for example, rows under queue "a" cached at
						// times 1 and 2 become [first, second].
						JSONObject responseQueues = new JSONObject();
						if (requestCursor.moveToFirst()) {
							do {
								String url = requestCursor.getString(requestCursor.getColumnIndex("url"));
								String dataJson = requestCursor.getString(requestCursor.getColumnIndex("data"));
								String sql = requestCursor.getString(requestCursor.getColumnIndex("sql"));
								String rowid = requestCursor.getString(requestCursor.getColumnIndex("rowid"));

								Map<String, String> data = new HashMap<>();
								if (dataJson != null) {
									try {
										data = CollectionUtils.jsonToMap(new JSONObject(dataJson));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								String queueName = requestCursor.getString(requestCursor.getColumnIndex("use_queue"));
								if (queueName != null) {
									try {
										// isNull is true for a name not yet present, so the first
										// request under a name creates the array and the put below
										// stores it; later requests append to the stored array.
										JSONArray queue = responseQueues.isNull(queueName) ?
												new JSONArray() :
												responseQueues.optJSONArray(queueName);
										JSONObject request = new JSONObject();
										request.put("url", url);
										request.put("sql", sql);
										request.put("params", data);
										request.put("rowid", rowid);
										queue.put(request);
										if (responseQueues.isNull(queueName))
											responseQueues.put(queueName, queue);
									} catch (JSONException e) {

									}
								} else {
									// An unqueued request that names a job in requirereportssent
									// is skipped while jobHasReportsPending returns true for that
									// job. Its row stays in cached_request and is checked again on
									// the next run.
									String jobId = requestCursor.getString(requestCursor.getColumnIndex("requirereportssent"));
									if (jobId == null || !CollectionUtils.jobHasReportsPending(MainActivity.this, jobId))
										submitCachedRequest(url, data, rowid, sql, null);
								}
							}
							while (requestCursor.moveToNext());
						}
						requestCursor.close();
						Iterator<String> keys = responseQueues.keys();
						while (keys.hasNext()) {
							try {
								// Each queue starts at index 0; separate queues run independently
								// of one another.
								MainActivity.this.submitQueuedRequests(responseQueues.getJSONArray(keys.next()), 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			}, 0, 1000 * 60 * 5);

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops any further runs of the cache task.
		cacheTimer.cancel();

		// only the task root stops location tracking
		if (isTaskRoot()) {
			LocationManager.Instantiator.INSTANCE.instance.sendPingData();
			LocationManager.Instantiator.INSTANCE.instance.stopService();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Whenever this activity is restarted after being stopped, it finishes instead of showing
		// again.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		checkForAppUpdate(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS);
	}

	/**
	 * Posts one cached request. On success, CachedRequestCallback deletes its row and runs its
	 * SQL, then calls the given callback, which may be null.
	 */
	public final void submitCachedRequest(String url, Map<String, String> data, String rowid,
									 String sql, final Callback callback) {
		new Request.POST(this, url, data,
				new CachedRequestCallback(this, rowid, sql, callback)).execute();
	}

	/**
	 * Posts queue[i] and moves on to i + 1 only from that request's success callback, so a queue
	 * is sent strictly one at a time and does not advance past a request that fails. It returns
	 * once i reaches the queue length, including at once for an empty queue.
	 */
	public final void submitQueuedRequests(final JSONArray queue, final int i) {
		if (i >= queue.length())
			return;
		JSONObject request = queue.optJSONObject(i);
		String url = request.optString("url");
		// optString returns "" for a missing entry, so a request cached without SQL reaches
		// CachedRequestCallback with an empty string rather than null.
		String sql = request.optString("sql");
		String rowid = request.optString("rowid");
		Map<String, String> data = (Map<String, String>) request.opt("params");
		Callback nextJob = new Callback() {

			@Override
			public void success() {
				submitQueuedRequests(queue, i + 1);
			}
		};
		new Request.POST(this, url, data,
				new CachedRequestCallback(this, rowid, sql, nextJob)).execute();
	}
}
