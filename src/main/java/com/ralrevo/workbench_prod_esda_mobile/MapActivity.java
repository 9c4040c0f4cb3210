/*
 * Hosts a WebView that loads a bundled HTML page and exposes a JavaScript bridge named "Android"
 * to it. The page calls the bridge to read the current job, user, locale and configuration
 * properties. It also queries and writes the customer's local SQLite database and fetches server
 * data, some of which falls back to local caches. Camera, photo picker and code scanner activities
 * are launched from the bridge, and their results come back through onActivityResult as calls into
 * page functions. onCreate records the job, starts a periodic assignment check and waits for
 * in-flight completed-report fetches for the job before loading the page; onDestroy cancels the
 * timers and clears the shared job.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.common.util.CollectionUtils;
import com.ralrevo.workbench_prod_esda_mobile.authentication.Logout;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

public class MapActivity extends Activity
{
	/**
	 * Read from the launching intent; returned to the page, used by the assignment check, and set
	 * to null by logout and onDestroy.
	 */
	public String username;
	public WebView mWebView;
	/**
	 * The one bridge object registered in onCreate; onRequestPermissionsResult reuses it to retry
	 * a photo download with the values it remembered.
	 */
	public JavaScriptInterface mJavaScriptInterface = new JavaScriptInterface();

	/**
	 * Set to true in onCreate only when no job arrives in the intent; the page reads it through
	 * isMapBasedJoblist.
	 */
	public boolean mapbasedJoblist = false;
	/**
	 * Static, so the bridge, the timer callback and every instance share it; each onCreate
	 * overwrites it and any onDestroy sets it to null.
	 */
	public static Job job;

	private class JavaScriptInterface
	{

		/**
		 * Kept so the download can be repeated once the storage permission request with code 4 is
		 * answered.
		 */
		public String lastReportPhotoUrl;
		public String lastReportPhotoSelector;
		
		@JavascriptInterface
		public void startNavigation(String lat, String lon)
		{
			// Without a fix, the origin is the text placeholder "My Location" and is left to the
			// maps app to resolve. For example, a fix at 52.0,1.0 with lat "51.5" and lon "-0.1"
			// builds saddr=52.0,1.0&daddr=51.5,-0.1 after the base URL.
			Location location = LocationManager.Instantiator.INSTANCE.instance.getLastKnownLocation();
			String url = "https://maps.google.com/maps?";
			if(location != null)
			{
				url += "saddr=" + location.getLatitude() + "," + location.getLongitude();
			}
			else
			{
				url += "saddr=My+Location";
			}

			url += "&daddr=" + lat + "," + lon;

			url += "&dirflg=d";

			// ACTION_VIEW on the URL lets the system choose the app that opens it.
			mWebView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}

		@JavascriptInterface
		public String getJob()
		{
			// Returns "{}" when there is no job, so the page still receives a parseable object.
			return job == null ? "{}" : job.toJSON().toString();
		}

		@JavascriptInterface
		public String getUsername()
		{
			return username;
		}
		
		@JavascriptInterface
		public String getLocale()
		{
			// Gives only the language part of the locale, such as "en".
			return getResources().getConfiguration().locale.getLanguage();
		}

		@JavascriptInterface
		public String getVersion()
		{
			// Fallback returned when the package lookup fails.
			String version = "1.1.0";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return version;
		}
		
		@JavascriptInterface
		public String getCust()
		{
			return MainActivity.CUST;
		}
		
		@JavascriptInterface
		public String getResource(String resourceName, String params)
		{
			// When params is not a JSON array, the string is formatted with no arguments.
			String[] formatArgs = new String[0];
			try {
				formatArgs = CollectionUtils.jsonArrayToStringArray(new JSONArray(params));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				Resources res = getResources();
				// getIdentifier yields 0 for an unknown name; getString(0) then throws
				// NotFoundException, which the catch turns into "".
				int id = res.getIdentifier(resourceName, "string", getPackageName());
				
				// For example, a resource "%1$s items" with params ["3"] returns "3 items".
				return getString(id, (Object[])formatArgs);
				
			} catch (Resources.NotFoundException e) {
				return "";
			}
		}

		@JavascriptInterface
		public String getResource(String resourceName)
		{
			try {
				Resources res = getResources();
				int id = res.getIdentifier(resourceName, "string", getPackageName());
				return getString(id);
			} catch (Resources.NotFoundException e) {
				return "";
			}
		}

		@JavascriptInterface
		public void getMapTiles()
		{
			// The download and store steps run on the calling thread; without a network connection
			// only a toast is shown.
			boolean isConnected = S6Network.isConnected(MapActivity.this);
			
			if (!isConnected)
			{
				this.toast(MapActivity.this.getString(R.string.cannot_download_tiles));
			} 
			else
			{
				MapData mapData = new MapData(MapActivity.this, job, null);
				// The status message goes through the handler as message 0.
				new MapData.ToastHandler(mapData._context)
						.obtainMessage(0, "Downloading map tiles [" + mapData._job._datakey + "]").sendToTarget();

				// The result is a Boolean that may be null, so it is null-checked before unboxing;
				// tiles are stored only on a true result, while progress advances either way.
				mapData._tilesLoaded = mapData.downloadMapTiles();

				if (mapData._tilesLoaded != null && mapData._tilesLoaded) {
					mapData.storeMapTilesInDB();
				}
				mapData.incrementProgress();
			}
		}

		@JavascriptInterface
		public void getMapFeatures()
		{
			boolean isConnected = S6Network.isConnected(MapActivity.this);
			if (!isConnected) {
				this.toast(MapActivity.this.getString(R.string.cannot_download_features));
			} else {
				MapData mapData = new MapData(MapActivity.this, job, null);
				new MapData.ToastHandler(mapData._context)
						.obtainMessage(0, "Downloading map features [" + mapData._job._key + "]").sendToTarget();

				// Same flow as getMapTiles, except the message uses the job's _key and not its
				// _datakey.
				mapData._featuresLoaded = mapData.downloadMapFeatures();

				if (mapData._featuresLoaded != null && mapData._featuresLoaded) {
					mapData.storeMapFeaturesInDB();
				}
				mapData.incrementProgress();
			}
		}

		@JavascriptInterface
		public void getCompletedReports(boolean reverse)
		{
			// Runs as a task with the application context and the reverse flag; the task is also
			// handed the web view.
			new GetCompletedReports(job, mWebView).execute(getApplicationContext(), reverse);
		}

		@JavascriptInterface
		public void capturePhoto()
		{
			// The active flag stops a second camera activity from opening. Request codes 1 and 3
			// share the photo branch of onActivityResult.
			if(!PhotoActivity.active)
				startActivityForResult(new Intent(MapActivity.this, PhotoActivity.class), 1);
			else
				this.toast(MapActivity.this.getString(R.string.fail_open_camera));
		}

		@JavascriptInterface
		public void pickPhoto()
		{
			if(!PhotoPickerActivity.active)
				startActivityForResult(new Intent(MapActivity.this, PhotoPickerActivity.class), 3);
			else
				this.toast(MapActivity.this.getString(R.string.fail_open_camera));
		}

		@JavascriptInterface
		public void scanBarcode(String damageType)
		{
			// Both scanners use request code 2. damage_type and code_type are read back from the
			// result intent so onActivityResult can pick parseBarcode or parseQrCode.
			Intent intent = new Intent(MapActivity.this, CodeScannerActivity.class)
					.putExtra("damage_type", damageType)
					.putExtra("code_type", "bar")
					.putExtra("supported_formats", 3);
			startActivityForResult(intent, 2);
		}

		@JavascriptInterface
		public void scanQrCode(String damageType)
		{
			Intent intent = new Intent(MapActivity.this, CodeScannerActivity.class)
					.putExtra("damage_type", damageType)
					.putExtra("code_type", "qr")
					.putExtra("supported_formats", 256);
			startActivityForResult(intent, 2);
		}

		@JavascriptInterface
		public int getIntProperty(String key, int def)
		{
			return S6Properties.getInteger(key, def);
		}

		@JavascriptInterface
		public int getIntProperty(String key)
		{
			// Defaults to -1 when the property is absent.
			return S6Properties.getInteger(key, -1);
		}

		@JavascriptInterface
		public String getSymbolsDir()
		{
			String path = MapActivity.this.getFilesDir().getPath();
			// For a customer code "x", this yields <files dir>/symbols/x/.
			return path + "/symbols/" + MainActivity.CUST + "/";
		}

		@JavascriptInterface
		public String getSymbolInfo()
		{
			SharedPreferences sp = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
			// The preference key is formatted with the customer code, so each customer keeps its
			// own symbol info; "{}" is returned when none is stored.
			return sp.getString(getString(R.string.pref_symbol_info, MainActivity.CUST), "{}");
		}

		@JavascriptInterface
		public String getTileCacheDir()
		{
			String path = MapActivity.this.getFilesDir().toString();
			return path + "/tilecache/";
		}

		@JavascriptInterface
		public String getPhotosDir()
		{
			// Subfolder of the shared Pictures directory; downloadReportPhoto creates it before
			// saving.
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/EsdaMobile/";
		}

		@JavascriptInterface
		public String getPatrollerLocations()
		{
			SQLiteDatabase db = EsdaDbHelper.getDatabase(MapActivity.this, MainActivity.CUST);
			JSONArray patrollerArray = null;
			// Fetches the job's patrollers from the server and replaces this job's cached rows. If
			// anything throws (network, parsing, or a patroller without "geom"), the cached rows
			// are returned instead.
			InputStream is = new Request.GET(MapActivity.this, S6URL.getPatrollers(job._id), null, null).executeSync();
			
			try
			{

				
				patrollerArray = new JSONArray(CollectionUtils.getStringFromStream(is));

				// The delete and the inserts share one transaction, so the cache is either fully
				// replaced or left as it was.
				db.beginTransaction();
				db.delete("patroller_locations", "jobid = ?", new String[]{job._id});
				
				for(int i = 0; i < patrollerArray.length(); ++i)
				{
	        		JSONObject patroller = patrollerArray.getJSONObject(i);
	        		
	        		// If "geom" is missing, optJSONObject returns null and the chained call
	        		// throws, which sends control to the cache fallback.
	        		JSONObject patrollerGeometry = patroller.optJSONObject("geom").optJSONObject("point");
	
	        		ContentValues cv = new ContentValues();
	        		cv.put("login", patroller.optString("login"));
	        		cv.put("signaltime", patroller.optString("signaltime"));
	        		cv.put("lat", patrollerGeometry.optDouble("latitude"));
	        		cv.put("lon", patrollerGeometry.optDouble("longitude"));
	        		cv.put("jobid", job._id);
	        		
	        		// CONFLICT_REPLACE overwrites any row that clashes on a unique key instead of
	        		// failing.
	        		db.insertWithOnConflict("patroller_locations", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
				
				db.setTransactionSuccessful();
				db.endTransaction();
				
			}
			
			catch(Exception e)
			{
				// A replace that failed part way is rolled back, keeping the cached locations.
				if (db.inTransaction()) {
					db.endTransaction();
				}
				// fall back to the locations cached for this job
				patrollerArray = new JSONArray();

				// Rebuilds the server's shape {login, signaltime, geom:{point:{latitude,
				// longitude}}} from cached rows; coordinates are read with getString, so they come
				// back as strings.
				Cursor cursor = db.query("patroller_locations", null, "jobid = ?", new String[]{job._id}, null, null, null);	

				if(cursor.moveToFirst())
				{
					do
					{
						JSONObject patroller = new JSONObject();
						JSONObject geom = new JSONObject();
						JSONObject point = new JSONObject();
						try{
							point.put("latitude", cursor.getString(cursor.getColumnIndex("lat")));
							point.put("longitude", cursor.getString(cursor.getColumnIndex("lon")));
							
							geom.put("point", point);
							
							patroller.put("login", cursor.getString(cursor.getColumnIndex("login")));
							patroller.put("signaltime", cursor.getString(cursor.getColumnIndex("signaltime")));
							patroller.put("geom", geom);
						}catch(org.json.JSONException je)
						{
						}

						// A row is appended even if one of its puts failed, leaving it partly
						// filled.
						patrollerArray.put(patroller);
						
					}
					while(cursor.moveToNext());
				}

				cursor.close();
			}

			return patrollerArray.toString();
		}

		@JavascriptInterface
		public String getBreadcrumbHistory()
		{
			String latestBreadcrumbUrl = S6URL.getBreadcrumbHistory(job._datakey);
			// Server data comes first; on any failure the local breadcrumb_history table is read,
			// with columns aliased to the server's names and ordered oldest first.
			InputStream is = new Request.GET(MapActivity.this, latestBreadcrumbUrl, null, null).executeSync();
			try {
				JSONArray breadcrumbHistory = new JSONArray(CollectionUtils.getStringFromStream(is));
				return breadcrumbHistory.toString();
			} catch(Exception e) {
				// sqlEscapeString quotes the datakey. A null datakey becomes LIKE NULL, which
				// matches no row, so the result is "[]".
				return executeSelectSQL(String.format(
						"SELECT lat AS latitude," +
								"long AS longitude," +
								"time AS signaltime," +
								"datakey " +
								"FROM breadcrumb_history " +
								"WHERE datakey LIKE %s " +
								"ORDER BY time ASC",
						job._datakey == null ? "NULL" : DatabaseUtils.sqlEscapeString(job._datakey)));
			}
		}

		@JavascriptInterface
		public boolean getBooleanProperty(String key, boolean def)
		{
			return S6Properties.getBoolean(key, def);
		}

		@JavascriptInterface
		public boolean getBooleanProperty(String key)
		{
			return S6Properties.getBoolean(key);
		}

		@JavascriptInterface
		public String getArrayProperty(String key, String[] def)
		{
			// Each value becomes a JSON string element, for example ["a","b"].
			String[] results = S6Properties.getArray(key, def);
			JSONArray json = new JSONArray();
			for(String result : results)
			{
				json.put(result);
			}
			return json.toString();
		}

		@JavascriptInterface
		public String getArrayProperty(String key)
		{
			return getArrayProperty(key, null);
		}

		@JavascriptInterface
		public String getProperty(String key, String def)
		{
			return S6Properties.get(key, def);
		}

		@JavascriptInterface
		public String getProperty(String key)
		{
			return S6Properties.get(key);
		}

		@JavascriptInterface
		public String getProperties() throws JSONException
		{
			return S6Properties.getProperties().toString();
		}

		@JavascriptInterface
		public String getMessages()
		{
			return MainActivity.mMessages.toString();
		}

		@JavascriptInterface
		public String getEditables()
		{
			return MainActivity.mEditables.toString();
		}

		@JavascriptInterface
		public String getOrientation(boolean isCurrent)
		{
			// Uses the live orientation when isCurrent is set and the last bearing otherwise;
			// gives 0 when the location service is not running.
			float angle = 0;
			if(isCurrent)
			{
				angle = LocationManager.Instantiator.INSTANCE.instance.locationService != null ? LocationManager.Instantiator.INSTANCE.instance.locationService.getOrientation() : 0;
			} else {
				angle = LocationManager.Instantiator.INSTANCE.instance.locationService != null ? LocationManager.Instantiator.INSTANCE.instance.locationService.getLastKnownBearing() : 0;
			}

			// A float such as 90 is returned as "90.0".
			return Double.toString(angle);
		}

		@JavascriptInterface
		public String getCustomerData()
		{
			// Only one customer code gets data here; any other returns null.
			if("ameren".equals(MainActivity.CUST))
			{
				SQLiteDatabase db = EsdaDbHelper.getDatabase(MapActivity.this, MainActivity.CUST);
				String customerData = null;

				// Checks the cache in the data table first, keyed "customerData" plus the job id,
				// so repeat calls skip the network.
				Cursor cursor = db.query("data", new String[]{"value"}, "key = ?", new String[]{"customerData" + job._id}, null, null, null);

				if(cursor.moveToFirst())
				{
					customerData = cursor.getString(cursor.getColumnIndex("value"));
				}

				cursor.close();

				if(customerData == null)
				{
					String url = S6URL.getCustomerData(job._id);
					InputStream is = new Request.GET(MapActivity.this, url, null, null).executeSync();
					customerData = CollectionUtils.getStringFromStream(is);

					ContentValues cv = new ContentValues();
					cv.put("key", "customerData" + job._id);
					cv.put("value", customerData);
					// Caches the fetched text under the same key, replacing any existing row.
					db.insertWithOnConflict("data", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}

				return customerData;
			}

			return null;
		}

		@JavascriptInterface
		public void loading(boolean show)
		{
			View progressView = findViewById(R.id.wv_progress_view);
			// Shows or hides the progress overlay that onPageFinished also hides.
			CollectionUtils.showView(getApplicationContext(), progressView, show);
		}

		@JavascriptInterface
		public void logger(String message)
		{
			Log.i("JavascriptInterface", message == null ? "null" : message);
		}

		@JavascriptInterface
		public void setBreadcrumbsOn(boolean mode)
		{
			// Static flag on LocationManager, so the change is seen outside this activity too.
			LocationManager.mBreadcrumbsOn = mode;
		}

		@JavascriptInterface
		public boolean breadcrumbsOn()
		{
			return LocationManager.mBreadcrumbsOn;
		}

		@JavascriptInterface
		public String getLastKnownCoordinate()
		{
			Location location = LocationManager.Instantiator.INSTANCE.instance.getLastKnownLocation();
			if(location != null)
			{
				// Formatted as "lat,lon," with a trailing comma, such as "51.5,-0.1,"; null when
				// there is no fix.
				return location.getLatitude()+","+location.getLongitude()+",";
			}

			return null;
		}

		@JavascriptInterface
		public boolean geomIntersects(String wkt1, String wkt2)
		{
			// Parses both WKT strings with JTS and returns false if either fails to parse. For
			// example, POINT (1 1) against POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0)) gives true.
			WKTReader reader = new WKTReader();
			Geometry geom1 = null;
			Geometry geom2 = null;
			try{
				StringReader stringReader1 = new StringReader(wkt1);
				try {
					geom1 = reader.read(stringReader1);
				} finally {
					stringReader1.close();
				}
				StringReader stringReader2 = new StringReader(wkt2);
				try {
					geom2 = reader.read(stringReader2);
				} finally {
					stringReader2.close();
				}
			} catch(ParseException e) {
				e.printStackTrace();
			}

			if(geom1 != null && geom2 != null)
			{
				return geom2.intersects(geom1);
			}

			return false;

		}

		@JavascriptInterface
		public boolean isMapBasedJoblist()
		{
			return mapbasedJoblist;
		}

		@JavascriptInterface
		public String getKey(String search, String type)
		{
			// Returns the first key, in key-set iteration order, whose name contains the
			// lowercased type and whose value contains search. Returns null when type is null or
			// nothing matches.
			for(Object key : S6Properties.mInstance.keySet())
			{
				if(type == null) return null;
				String keyValue = (String)key;
				if(keyValue.contains(type.toLowerCase()) && S6Properties.mInstance.getProperty(keyValue).contains(search))
				{
					return keyValue;
				}
			}
			return null;
		}

		@JavascriptInterface
		public void insertOrReplaceSql(String table, String columns) throws JSONException
		{
			ContentValues cv = new ContentValues();
			// columns is a JSON array such as [{"column":"a","value":"1"}]; every value is stored
			// as a string. A JSONException reaches the page caller.
			JSONArray contentValues = new JSONArray(columns);

			for(int i=0; i < contentValues.length(); i++)
			{
				JSONObject value = contentValues.getJSONObject(i);
				cv.put(value.getString("column"), value.getString("value"));
			}

			SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(), MainActivity.CUST);
			db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}

		@JavascriptInterface
		public void updateSql(String table, String columns, String values) throws JSONException
		{
			ContentValues cv = new ContentValues();

			JSONArray contentValues = new JSONArray(columns);

			for(int i=0; i < contentValues.length(); i++)
			{
				JSONObject value = contentValues.getJSONObject(i);
				cv.put(value.getString("column"), value.getString("value"));
			}

			SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(), MainActivity.CUST);
			// values is passed as the whole WHERE clause text with no bound arguments, such as "id
			// = 5".
			db.update(table, cv, values, null);
		}

		@JavascriptInterface
		public String executeSelectSQL(String query)
		{
			SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(), MainActivity.CUST);

			Cursor selectCursor = db.rawQuery(query, null);   
			selectCursor.moveToFirst();

			JSONArray results = new JSONArray();
			int columns = selectCursor.getColumnCount();
			// Each row becomes an object mapping column name to its string value. JSONObject.put
			// with a null value removes the key, so NULL columns are left out. A query with no
			// rows returns "[]".
			if (selectCursor.moveToFirst())
				do
				{
					JSONObject row = new JSONObject();
					for (int i = 0; i < columns; i++)
					{
						try
						{
							row.put(selectCursor.getColumnName(i), selectCursor.getString(i));
						} catch (Exception e) {}
					}

					results.put(row);

				}
				while (selectCursor.moveToNext());
			selectCursor.close();
			return results.toString();
		}

		@JavascriptInterface
		public void executeSQL(String query)
		{
			SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(), MainActivity.CUST);

			// execSQL runs a single statement and returns nothing.
			db.execSQL(query);   
		}

		@JavascriptInterface
		public String getEnvironment()
		{
			return MainActivity.environment.name();
		}

		@JavascriptInterface
		public void showJob(String id, String name, String customer, String servicereq, String description, String jobtype, String key, String datakey, boolean archived)
		{
			// Opens another MapActivity for the given job, passing the username and a Job built
			// from the arguments; the new instance replaces the static job.
			Intent intent = new Intent(MapActivity.this, MapActivity.class);
			intent.putExtra("com.ralrevo.workbench_prod_esda_mobile.USERNAME", username)
					.putExtra("com.ralrevo.workbench_prod_esda_mobile.JOB", new Job(id, description, jobtype, customer, servicereq, name, key, datakey, archived));
			startActivity(intent);
		}

		@JavascriptInterface
		public void toast(String message)
		{
			Toast.makeText(MapActivity.this, message, Toast.LENGTH_LONG).show();
		}

		@JavascriptInterface
		public void submitReport(String type, String id, String extra)
		{
			// Runs asynchronously; the page gets no return value.
			new SubmitReport(MapActivity.this, 0, type, id, extra, null).execute();
		}

		@JavascriptInterface
		public void submitRepair(String uuid, String extra)
		{
			// Posts the repair with the page's extra sent as "type", the global username and the
			// current job id.
			Map<String, String> params = new HashMap<String, String>();
			params.put("uuid", uuid);
			params.put("type", extra);
			params.put("login", MainActivity.mUsername);
			params.put("jobid", job._id);
			new Request.POST(MapActivity.this, S6URL.repairDamage(), params, true).execute();
		}

		@JavascriptInterface
		public void showJobList()
		{
			showJobList(null, true);
		}

		@JavascriptInterface
		public void showJobList(String mapBased)
		{
			showJobList(mapBased, true);
		}

		@JavascriptInterface
		public void showJobList(String mapBased, boolean force)
		{
			// mapBased is passed through as the MAP_BASED extra, null from the no-argument
			// overload; this activity finishes after the job list starts.
			Intent intent = new Intent(MapActivity.this, JoblistActivity.class);
			intent.putExtra("com.ralrevo.workbench_prod_esda_mobile.USERNAME", MainActivity.mUsername)
					.putExtra("com.ralrevo.workbench_prod_esda_mobile.MAP_BASED", mapBased);
			startActivity(intent);
			finish();
		}

		@JavascriptInterface
		public void showTimesheets()
		{
			startActivity(new Intent(MapActivity.this, TimesheetActivity.class));
		}

		@JavascriptInterface
		public void downloadJobData(String jsonString)
		{
			try
			{
				// Expects an array of {id, datakey, key}; entries missing any of these are skipped
				// by the inner catch. Dismissing the download dialog returns to the job list.
				Set<Job> jobs = new HashSet<Job>();
				JSONArray jobsArray = new JSONArray(jsonString);
				for(int i=0; i<jobsArray.length(); i++)
				{
					JSONObject jobObj = jobsArray.getJSONObject(i);
					try
					{
						jobs.add(new Job(jobObj.getString("id"),
								null, null, null, null, null,
								jobObj.getString("datakey"),
								jobObj.getString("key"),
								false));
					} catch (JSONException e){}
				}

				DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						showJobList();
					}
				};

				CollectionUtils.downloadJobData(MapActivity.this, jobs, listener, null);

			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void completeJob(String timesheetString, String jobid)
		{
			// Only the job id is needed to build the Job; a successful completion returns to the
			// job list.
			Job completeJob = new Job(jobid, null, null, null, null, null, null, null, false);
			Callback c = new Callback() {
				@Override
				public void success()
				{
					showJobList();
				}
			};
			new CompleteJob(MapActivity.this, completeJob, timesheetString, false, c ).execute();
		}

		@JavascriptInterface
		public String escapeXml(String dirty)
		{
			// "&" is replaced first so the entities added later are not escaped again. For
			// example, a<b&" becomes a&lt;b&amp;&quot;. Null or empty input is returned unchanged.
			return CollectionUtils.isNullOrEmpty(dirty) ? dirty : dirty.replaceAll("&", "&amp;")
					.replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;")
					.replaceAll("\"", "&quot;")
					.replaceAll("'", "&apos;");
		}

		@JavascriptInterface
		public int hashCode(String password)
		{
			int hashCode = 0;
			for (int i = 0; i < password.length(); i++)
			{
				// Computes h*31 + c with int wraparound, the same formula as JavaScript string
				// hashing. For "ab": 0*31+97 = 97, then 97*31+98 = 3105. The |= 0 leaves the value
				// unchanged in Java.
				hashCode = (hashCode << 5) - hashCode + password.charAt(i);
				hashCode |= 0;
			}

			// Takes our hashcode (int32) and use the absolute value of it.
			return Math.abs(hashCode);
		}

		@JavascriptInterface
		public void logout()
		{
			String login = MapActivity.this.username;
			// Logout runs as a task while the username is cleared at once, the login screen opens
			// and this activity finishes.
			new Logout(MapActivity.this, login, "TMG").execute();
			MapActivity.this.username = null;
			Intent intent = new Intent(MapActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}

		@JavascriptInterface
		public void downloadReportPhoto(String photoUrl, String selector)
		{
			this.lastReportPhotoUrl = photoUrl;
			this.lastReportPhotoSelector = selector;

			String[] urlParts = photoUrl.split("/");
			// The file name is the last path segment; a URL ending in /img/abc.jpg saves to the
			// photos dir plus "abc.jpg".
			final String photoName = urlParts[urlParts.length - 1];
			final String photoPath = getPhotosDir() + photoName;
			final String finalSelector = selector;

			File photoDir = new File(getPhotosDir());
			// mkdir creates only the final directory level, and its result is ignored.
			photoDir.mkdir();

			// With the permission, the photo is saved to photoPath and the page is told the
			// outcome, a third true argument marking failure. Without it, permission is requested
			// with code 4, the page is told of failure at once, and a grant repeats the download.
			if (CollectionUtils.isPermissionGranted(MapActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				new Request.GET(MapActivity.this, photoUrl, new Callback() {
					@Override
					public void success(Object result)
					{
						// JSONObject.quote turns each value into a valid quoted JavaScript string
						// literal.
						mWebView.evaluateJavascript("setReportPhoto(" + JSONObject.quote(photoPath) + ", " + JSONObject.quote(finalSelector) + ")", null);
					}

					@Override
					public void failure()
					{
						mWebView.evaluateJavascript("setReportPhoto(" + JSONObject.quote(photoPath) + ", " + JSONObject.quote(finalSelector) + ", true)", null);
					}
				}, photoPath).execute();
			} else {
				ActivityCompat.requestPermissions(MapActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);

				// Posted to the UI thread, because evaluateJavascript must run there while bridge
				// calls arrive on a background thread.
				mWebView.post(new Runnable() {
					@Override
					public void run() {
						mWebView.evaluateJavascript("setReportPhoto(" + JSONObject.quote(photoPath) + ", " + JSONObject.quote(finalSelector) + ", true)", null);
					}
				});

			}
		}

	}

	@Override
	public void onActivityResult(int request, int resultCode, Intent intent)
	{
		// Ignores cancelled results, missing data, and a web view already cleared by onDestroy.
		if(resultCode == Activity.RESULT_OK && mWebView != null && intent != null)
		{
			switch(request)
			{
				// Camera (1) and picker (3) both pass the chosen photo path to createThumbnail.
				case 1:
				case 3:
					String photoPath = intent.getStringExtra("photo_path");
					if(photoPath != null)
						mWebView.evaluateJavascript("createThumbnail(" + JSONObject.quote(photoPath) + ")", null);
					break;
				case 2:
					String code = intent.getStringExtra("scanned_code_string");
					String damageType = intent.getStringExtra("damage_type");
					String codeType = intent.getStringExtra("code_type");

					// A code_type other than "qr" or "bar" is ignored.
					if(code != null && damageType != null && codeType != null) {
						if (codeType.equals("qr")) {
							mWebView.evaluateJavascript("parseQrCode(" + JSONObject.quote(code) + ", " + JSONObject.quote(damageType) + ")", null);
						} else if (codeType.equals("bar")) {
							mWebView.evaluateJavascript("parseBarcode(" + JSONObject.quote(code) + ", " + JSONObject.quote(damageType) + ")", null);
						}
					}
					break;
			}
		}
	}

	/**
	 * Holds every timer started here so onDestroy can cancel them.
	 */
	public ArrayList<Timer> timers = new ArrayList<>();

	@Override
	@SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remote debugging of the page follows the app's debug flag.
		WebView.setWebContentsDebuggingEnabled(MainActivity.debug);


		// Get the Intent that started this activity and extract the string
		Intent intent = getIntent();
		username = intent.getStringExtra("com.ralrevo.workbench_prod_esda_mobile.USERNAME");
		job = (Job) intent.getSerializableExtra("com.ralrevo.workbench_prod_esda_mobile.JOB");

		setContentView(R.layout.activity_map);

		this.mWebView = this.findViewById(R.id.webView);
		this.mWebView.getSettings().setJavaScriptEnabled(true);
		this.mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		this.mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		// Page script reaches the bridge under this name, for example Android.getJob().
		this.mWebView.addJavascriptInterface(this.mJavaScriptInterface, "Android");

		final View progressBar = this.findViewById(R.id.wv_progress_view);
		// Hides the overlay once the page has loaded; the background thread below shows it first.
		this.mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				CollectionUtils.showView(getApplicationContext(), progressBar, false);
			}
		});

		// With no job, the page runs as a map-based job list. With a job, its id is stored as the
		// user's lastjob in esda_user.
		if (job == null) {
			this.mapbasedJoblist = true;
		} else {
			SQLiteDatabase db = EsdaDbHelper.getDatabase(getApplicationContext(), MainActivity.CUST);
			ContentValues cv = new ContentValues();
			cv.put("lastjob", job._id);
			db.update("esda_user", cv, "login = ?", new String[]{username});
		}

		CollectionUtils.promptLocationEnabled(this);

		// The job-type property overrides the global one, which defaults to true. For job type X:
		// ESDA.jobtype.X.VerifyJobAssignment if set, else ESDA.VerifyJobAssignment, else true.
		if (job != null && S6Properties.getBoolean("ESDA.jobtype." + job._jobtype + ".VerifyJobAssignment",
				S6Properties.getBoolean("ESDA.VerifyJobAssignment", true))) {
			final Timer timer = new Timer();
			this.timers.add(timer);
			// 5 minute interval
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					new Request.GET(MapActivity.this,
							S6URL.getJobs(MapActivity.this.username),
							new Callback() {
								@Override
								public void success(Object result) {
									String xml = result.toString();
									// A response without "xml", such as an error text, is skipped
									// and the timer keeps running.
									if (!xml.contains("xml")) return;
									// notify the page once the job is no longer in the user's job list
									boolean stillAssigned = false;
									for (Job j : JoblistActivity.parseJobsXML(MapActivity.this,
											MapActivity.this.username, xml)) {
										// Objects.equals compares ids that may be null without
										// throwing.
										if (Objects.equals(j._id, MapActivity.job._id)) {
											stillAssigned = true;
											break;
										}
									}
									if (!stillAssigned) {
										// Cancelling stops further checks once the page has been
										// told through jobUnassigned.
										timer.cancel();
										mWebView.loadUrl("javascript:jobUnassigned()");
									}
								}
							}, null).execute();
				}

        }, 300000, 300000);
    }

		// Shows the overlay, then polls every 100 ms until no GetCompletedReports run for this job
		// is in progress. Only then is the page loaded on the UI thread; with no job the loop is
		// skipped.
		new Thread(() -> {
			CollectionUtils.showView(getApplicationContext(), progressBar, true);

			while (job != null && GetCompletedReports.GET_COMPLETED_REPORTS_IN_PROGRESS.contains(job._id)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			MapActivity.this.runOnUiThread(() -> mWebView.loadUrl("file:///android_asset/index.html"));
		}).start();
	}

	@Override
	public void onDestroy() {
		// Cancels the timers, then clears the shared job and blanks the web view.
		super.onDestroy();

		// cancel any active timers (i.e. checking if the user has been unassigned)
		for (Timer timer : this.timers) {
			timer.cancel();
		}

		// cleanup references to memory we probably don't need anymore
		this.username = null;
		// Static, so this clears the job for every instance, including the bridge.
		job = null;
		if (this.mWebView != null) {
			this.mWebView.clearCache(true);
			this.mWebView.loadUrl("about:blank");
			this.mWebView = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Only steps back through page history; with no history nothing happens, and since super
		// is not called, the activity stays open.
		if (mWebView != null && mWebView.canGoBack()) {
			// if the web contains an active history navigate back
			mWebView.goBack();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// A grant for request code 0 starts the location service for this user and customer.
			case 0: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LocationManager.Instantiator.INSTANCE.instance.startService(this, username, MainActivity.CUST);
				}
				return;
			}
			// Code 4 is the storage request from downloadReportPhoto; a grant repeats that
			// download with the URL and selector it saved.
			case 4: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					JavaScriptInterface javascriptInterface = mJavaScriptInterface;
					javascriptInterface.downloadReportPhoto(javascriptInterface.lastReportPhotoUrl, javascriptInterface.lastReportPhotoSelector);
				} else {
					Toast.makeText(this, this.getString(R.string.storage_permission_required), Toast.LENGTH_SHORT).show();
				}
            }
		}
	}
}
