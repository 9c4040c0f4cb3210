package com.ralrevo.workbench_prod_esda_mobile;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTWriter;
import org.locationtech.jts.io.geojson.GeoJsonReader;

/**
 * Class for running a background request to download new completed reports
 * from the service and display features on the map.
 * Ensures existing reports are marked repaired.
 */
public class GetCompletedReports {

	/**
	 * Shared by every instance: execute adds the job id here and removes it on failure or after
	 * success handling. ArrayList.remove(Object) drops only one occurrence, so each add needs
	 * exactly one matching remove.
	 */
	public static ArrayList<String> GET_COMPLETED_REPORTS_IN_PROGRESS = new ArrayList<>();


	public final WebView _webView;
	public final Job _job;
	/**
	 * Defaults to true when the property is absent. When false, doRepairs and isNewReport only act
	 * on reports whose synced flag is set.
	 */
	public final boolean onDemandProcessing;

	public GetCompletedReports(Job job, WebView webView) {
		_job = job;
		_webView = webView;
		onDemandProcessing = S6Properties.getBoolean("esda.damagesync.ondemand",true);
	}

	/**
	 * Function for saving a completed report to the db.
	 * Also displays a completed report to the map.
	 *
	 * @param user - Description of user
	 * @param time - Time of report
	 * @param fid - Feature ID of feature
	 * @param puuid - PUUID of report
	 * @param uuid - UUID of report
	 * @param type - Type of report
	 * @param damage - Damage report JSON
	 * @param synced - Has report been synced? (1/0)
	 * @param context - ActivityContext
	 */
	private void saveCompletedReport(String user, String time, String fid, String puuid, String uuid, String type, final JSONObject damage, Integer synced, Context context) {
		// Without a job there is no datakey or job type, so nothing is shown or saved.
		if (_job == null) {
			return;
		}

		//see if we should process damage
		java.util.List<String> damagetypes = new ArrayList<>(Arrays.asList(S6Properties.getArray("ESDA.jobtype." + _job._jobtype + ".damagetypes")));
		// Related damage types are also accepted. The match below ignores case, and a null entry
		// matches a null type through the == test.
		damagetypes.addAll(Arrays.asList(S6Properties.getArray("ESDA.jobtype." + _job._jobtype + ".relateddamagetypes")));
		boolean inArray = false;
		for (String d : damagetypes) {
			if (d == type || (d != null && d.equalsIgnoreCase(type))) {
				inArray = true;
				break;
			}
		}

		//ensure damage type valid, and damage info is not null
		if (!inArray || damage==null) {
			return;
		}

		//get SQL db
		SQLiteDatabase db = EsdaDbHelper.getDatabase(context, MainActivity.CUST);

		String damageKey = "DamageType." + type + ".";
		boolean inspectionsEnabled = S6Properties.getBoolean(damageKey+"Inspections.Enabled", false);
		//an attribute set to something other than its default counts as damage
		boolean hasAttributeValue = false;
		// With inspections disabled every report counts as damage (see damaged below), so
		// attributes are only checked when inspections are enabled.
		if (inspectionsEnabled) {
			for (String attribute : S6Properties.getArray(damageKey + "Attributes")) {
				String defaultValue = S6Properties.get(damageKey + "Attribute." + attribute + ".Default");
				if (!CollectionUtils.isNullOrEmpty(damage.optString(attribute)) && !damage.optString(attribute).equals(defaultValue)) {
					hasAttributeValue = true;
					break;
				}
			}
		}
		// A report is damage if inspections are off, an attribute differs from its default, notes
		// are non-empty, or an image array is present. Otherwise the feature is only shown as
		// inspected.
		final boolean damaged = !inspectionsEnabled || hasAttributeValue
				|| (!CollectionUtils.isNullOrEmpty(damage.optString("notes")) || damage.optJSONArray("image")!=null);
		if (damaged) {
			if (_webView != null) {
				_webView.post(new Runnable() {
					@SuppressLint("DefaultLocale")
					@Override
					public void run() {
						// The fid is quoted as a JS string, while the damage JSON is passed inline
						// as an object literal.
						_webView.loadUrl("javascript:updateFeature(" + JSONObject.quote(fid) + ", \"false\", " + damage.toString() + ")");
					}
				});
			}
		} else {
			if (_webView != null) {
				_webView.post(new Runnable() {
					@SuppressLint("DefaultLocale")
					@Override
					public void run() {
						_webView.loadUrl("javascript:inspectFeature(" + JSONObject.quote(fid) + ")");
					}
				});
			}
		}

		//set fields and save data
		ContentValues values = new ContentValues();
		values.put("user", user);
		values.put("time", time);
		values.put("reportjson", damage.toString());
		values.put("fid", fid);
		values.put("datakey", _job._key);
		values.put("puuid", puuid);
		values.put("uuid", uuid);
		values.put("type", type);
		values.put("synced", synced);
		// REPLACE lets a report that arrives again overwrite its row instead of failing on a
		// conflict.
		db.insertWithOnConflict("completed_reports", null, values, SQLiteDatabase.CONFLICT_REPLACE);

		if (damaged) {
			//after mapping, edit the map_features attr field to show that it is damaged
			Cursor dbCursor = db.rawQuery("SELECT attr FROM map_features WHERE fid LIKE ? AND datakey LIKE ?",
					new String[]{fid, _job._key});
			dbCursor.moveToFirst();
			// Without a map_features row there is nothing to flag. The report row above is still
			// saved.
			if (dbCursor.getCount() > 0) {
				ContentValues featureValues = new ContentValues();
				featureValues.put("damaged", true); //Set feature as damaged
				featureValues.put("inspected", false); //Remove inspected status if the feature was inspected
				try {
					// The existing attr JSON is kept and the whole damage object is placed under
					// "damaged". If attr does not parse, only the flag columns are updated.
					JSONObject attrJson = new JSONObject(dbCursor.getString(dbCursor.getColumnIndex("attr")));
					attrJson.put("damaged", damage);
					featureValues.put("attr", attrJson.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				db.update("map_features", featureValues, "fid LIKE ? AND datakey LIKE ?", new String[]{fid, _job._key});
			}
			dbCursor.close();
		}
	}

	/**
	 * Compares current reports with the json from the request.
	 * If a report is still in there, don't repair it, otherwise repair it.
	 * @param reports Reports from DB
	 * @param damages JSON from request, for comparisons
	 * @param context ActivityContext
	 */
	public final void doRepairs(Cursor reports, JSONObject damages, Context context) throws JSONException{
		if (reports.moveToFirst()) {
			do {
				// A sent value of "0" means the request has not gone out, and such reports are
				// never repaired. A null sent from the LEFT JOIN does not count as "0".
				boolean unsent = "0".equals(reports.getString(reports.getColumnIndex("sent")));
				if (!unsent && (onDemandProcessing || reports.getInt(reports.getColumnIndex("synced"))!=0)) {
					String uuid = reports.getString(reports.getColumnIndex("uuid"));

					// Loop through each array of reports in the returned reports
					//is this report still in the returned reports?
					Iterator<String> keys = damages.keys();
					JSONObject report = null;
					Cursor featureCursor = null;

					// Searches every type array in the response and stops at the first uuid match.
					while (keys.hasNext()) {
						JSONArray reportList = damages.getJSONArray(keys.next());

						// Loop through each report in the array
						for (int i = 0; i < reportList.length(); i++) {
							if (uuid.equals(reportList.optJSONObject(i).optString("uuid"))) {
								report = reportList.optJSONObject(i);
								break;
							}
						}

						if (report != null) {
							break;
						}
					}

					// A local report missing from the server response is treated as repaired.
					if (report == null) { //it's repaired
						//mark as repaired
						int fid = reports.getInt(reports.getColumnIndex("fid"));
						if (_job != null) {
							final SQLiteDatabase db = EsdaDbHelper.getDatabase(context, MainActivity.CUST);

							try {
								ContentValues values = new ContentValues();
								values.put("repaired", 1);
								db.update("completed_reports", values, "uuid = ?", new String[]{uuid});

								// As in the sync, fid "null", "0" or "-1", or a type configured
								// as not feature based, marks a report that has no map feature
								// and lives in map_nonfeaturebased.
								if (fid <= 0 || !S6Properties.getBoolean("DamageType." + reports.getString(reports.getColumnIndex("type")) + ".FeatureBased", true)) {
									//since this is a non-feature based report, remove the feature from map
									db.delete("map_nonfeaturebased", "uuid = ?", new String[]{uuid});
									if (_webView != null) {
										_webView.post(new Runnable() {
											@Override
											@SuppressLint("DefaultLocale")
											public void run() {
												_webView.loadUrl("javascript:removeFeatureByUuid(" + JSONObject.quote(uuid) + ")");
											}
										});
									}
								} else {
									if (_webView != null) {
										//remove 'damage' status from map feature
										_webView.post(new Runnable() {
											@SuppressLint("DefaultLocale")
											@Override
											public void run() {
												// The fid is numeric, so plain quoting is enough.
												// "null" clears the damage data on the JS side.
												_webView.loadUrl("javascript:updateFeature(\"" + fid + "\", \"true\", \"null\")");
											}
										});
									}

									//remove from map_features
									String[] selectionArgs = new String[]{Integer.toString(fid), _job._key};
									featureCursor = db.rawQuery("SELECT attr FROM map_features WHERE fid LIKE ? " +
											"AND datakey LIKE ?", selectionArgs);
									featureCursor.moveToFirst();

									JSONObject attrJson;
									if (featureCursor.getCount() > 0) {
										do {
											attrJson = new JSONObject(featureCursor.getString(featureCursor.getColumnIndex("attr")));
											attrJson.remove("damaged");
											ContentValues featureValues = new ContentValues();
											featureValues.put("attr", attrJson.toString());
											featureValues.put("damaged", 0);
											db.update("map_features", featureValues, "fid LIKE ? AND datakey LIKE ?", new String[]{Integer.toString(fid), _job._key});
										} while (featureCursor.moveToNext());
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								if (featureCursor != null) {
									featureCursor.close();
								}
							}
						}
					}
				}
			} while (reports.moveToNext());
		}
	}

	/**
	 * Downloads completed reports from service.
	 */
	public void execute(final Context context, final boolean setAssignedFeatures) {

		// _job is dereferenced here, so execute needs a non-null job, unlike the other methods.
		GET_COMPLETED_REPORTS_IN_PROGRESS.add(_job._id);

		//do request to get new completed reports
		new Request.GET(context, S6URL.feederDamageReports(_job._datakey, _job._id), new Callback() {

			public void failure() {

				GET_COMPLETED_REPORTS_IN_PROGRESS.remove(_job._id);
			}

			public void success(Object json) {

				Cursor dbc = null;
				try {
					String content = json.toString();
					// keep escaped newlines escaped through parsing
					content = content.replace("\\n", "\\\\n");

					//load JSON
					JSONObject damages = new JSONObject(content);

					//latest symbolinfo
					String siJsonString = context.getSharedPreferences(context.getString(R.string.app_name),
							Context.MODE_PRIVATE).getString(
							context.getString(R.string.pref_symbol_info, MainActivity.CUST), "{}");
					// Falls back to "{}" when no symbol info is stored, so getSymbolName throws
					// internally and uses the default name.
					JSONObject symbolConfig = new JSONObject(siJsonString);

					SQLiteDatabase db = EsdaDbHelper.getDatabase(context, MainActivity.CUST);
					// DO Database work as a transaction
					db.beginTransaction();
					// All repairs and inserts for this response commit together. An exception
					// before setTransactionSuccessful rolls back every change.
					try {
						// This cursor is taken before any inserts and is reused by doRepairs and
						// isNewReport, which both rewind it. New reports are therefore compared
						// only against rows that existed before this response.
						dbc = db.rawQuery("SELECT c.user, c.time, c.uuid, c.puuid, c.fid, c.type, i.sent, c.synced FROM completed_reports c LEFT JOIN report_info i ON i.puuid = c.puuid WHERE datakey = ?",
								new String[]{_job._key});

						//ensure we repair any repaired reports
						doRepairs(dbc, damages, context);

						//LOOP through each damage type
						Iterator<String> keys = damages.keys();
						while (keys.hasNext()) {

							//get type
							String key = keys.next();

							//reports of a given type
							JSONArray reports = damages.getJSONArray(key);

							//loop through all reports of a given type
							for (int i = 0; i < reports.length(); i++) {

								JSONObject row = reports.getJSONObject(i);

								String user = row.optString("assessor");

								String reportDate = row.optString("reportdate");
								try {
									// A numeric reportdate is formatted with timeStamp. Any other
									// text is stored unchanged.
									reportDate = CollectionUtils.timeStamp(Long.parseLong(reportDate), true);
								} catch (NumberFormatException nfe) {
									//do nothing
								}

								String fid = row.optString("fid", "0");
								String puuid = row.optString("puuid");
								String uuid = row.optString("uuid");
								String type = row.optString("type");

								// The metadata is stripped so that the remaining fields are
								// exactly the damage attributes stored as reportjson.
								row.remove("assessor");
								row.remove("reportdate");
								row.remove("fid");
								row.remove("type");
								row.remove("puuid");
								row.remove("uuid");
								row.remove("feederid");
								row.remove("labeltext");

								// The check runs after stripping and uses the saved copies. A row
								// missing type, puuid or uuid is skipped.
								if (CollectionUtils.isNullOrEmpty(type) || CollectionUtils.isNullOrEmpty(puuid) || CollectionUtils.isNullOrEmpty(uuid)) {
									continue;
								}

								// fid "null", "0" or "-1", or a type configured as not feature
								// based, sends the report down the non-feature path.
								boolean nonFeature = ("null".equals(fid) || "0".equals(fid) || "-1".equals(fid));
								nonFeature = nonFeature || !S6Properties.getBoolean("DamageType." + type + ".FeatureBased", true);

								if ("trans".equals(type) &&
										"soco".equals(MainActivity.CUST)) {
									type = "transformer";
								}

								if (isNewReport(db, dbc, uuid, puuid)) {

									if (!nonFeature) {
										// Reports from the server are stored with synced = 1.
										saveCompletedReport(user, reportDate, fid, puuid, uuid, type, row, 1, context);
									} else {
										if(_webView != null) {
											final String damage = row.toString();
											final String finalType = type;
											final String finalUser = user;
											final String finalReportDate = reportDate;
											final String finalPuuid = puuid;
											final String finalUuid = uuid;

											_webView.post(new Runnable() {
												@SuppressLint("DefaultLocale")
												@Override
												public void run() {
													_webView.loadUrl("javascript:miscDamageSync(" + JSONObject.quote(damage) + ", " +
															JSONObject.quote(finalUser) + ", " + JSONObject.quote(finalReportDate) + ", " +
															JSONObject.quote(finalPuuid) + ", " +
															JSONObject.quote(finalUuid) + ", " +
															JSONObject.quote(finalType) + ")");
												}
											});
										}

										//check non-feature based report
										String symbolName = null;
										String symbolNameLower = null;
										String damageType = type;

										GeoJsonReader fromGeo = new GeoJsonReader();
										Geometry geometry;
										//make geom
										try {
											geometry = fromGeo.read(getGeoJSONFromObj(row.optJSONObject("geom")).toString());
										} catch (ParseException e) {
											continue; //geometry is invalid
										}
										// geom is removed so it is not duplicated in attr or
										// reportjson. It is stored as WKT instead.
										row.remove("geom");

										//figure out symbol name
										if ("Point".equals(geometry.getGeometryType())) {
											symbolName = getSymbolName(type, row, "din_misc", symbolConfig);
											if (symbolName != null) {
												symbolNameLower = symbolName.toLowerCase();
											}
										}

										//make this one row
										JSONObject rowQuery = new JSONObject();
										// Wrapped under "damaged" to match the attr layout of
										// map_features.
										rowQuery.put("damaged", row);

										// insert row
										ContentValues values = new ContentValues();
										values.put("datakey", _job._key);
										values.put("uuid", uuid);
										values.put("description", damageType);
										values.put("attr", rowQuery.toString());
										values.put("symbolname", symbolNameLower);
										values.put("geom", new WKTWriter().write(geometry));
										db.insertWithOnConflict("map_nonfeaturebased", null, values, SQLiteDatabase.CONFLICT_REPLACE);

										ContentValues reportValues = new ContentValues();
										reportValues.put("user", user);
										reportValues.put("time", reportDate);
										reportValues.put("fid", fid);
										reportValues.put("datakey", _job._key);
										reportValues.put("puuid", puuid);
										reportValues.put("uuid", uuid);
										reportValues.put("reportjson", row.toString());
										reportValues.put("type", damageType);
										reportValues.put("synced", 1);

										//save to completed_reports too
										db.insertWithOnConflict("completed_reports", null, reportValues, SQLiteDatabase.CONFLICT_REPLACE);
									}
								}
							}
						}
						// Commit the transaction
						db.setTransactionSuccessful();
					} finally {
						// Ends the transaction whether or not it was marked successful.
						if (db.inTransaction()) {
							db.endTransaction();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// close the cursor
					if (dbc != null) {
						dbc.close();
					}
				}

				// Runs after the database work even when that work threw.
				if (_webView != null && setAssignedFeatures) {
					_webView.post(() -> _webView.loadUrl("javascript:window.mapPanel.setAssignedFeatures(window.job.id)"));
				}

				GET_COMPLETED_REPORTS_IN_PROGRESS.remove(_job._id);
			}
		}, null).execute();
	}

	//CONVERTS AN ESDA FEEDER SERVICE OBJ TO GEOJSON THAT WE CAN USE
	public final JSONObject getGeoJSONFromObj(JSONObject serviceGeometry) throws JSONException {
		// Converts service geometry to GeoJSON, with longitude first. Example:
		// {"type":"Point","point":{"longitude":-84.3,"latitude":33.7}} becomes
		// {"type":"Point","coordinates":[-84.3,33.7]}.
		String type = serviceGeometry.optString("type");
		JSONObject geom = new JSONObject();
		geom.putOpt("type", type);
		JSONArray coords = new JSONArray();
		geom.putOpt("coordinates", coords);

		JSONArray points = serviceGeometry.optJSONArray("points");
		JSONObject point = serviceGeometry.optJSONObject("point");

		if (points != null) {
			//polygon
			JSONArray coordMain = coords;
			// A Polygon nests its points in a single ring array. Other types with points use a
			// flat coordinate list.
			if ("Polygon".equalsIgnoreCase(type)) {
				coordMain = new JSONArray();
				coords.put(coordMain);
				coordMain = coords.optJSONArray(0);
			}
			for (int i = 0; i < points.length(); i++) {
				JSONArray coordinate = new JSONArray();
				JSONObject ll = points.optJSONObject(i);
				coordinate.put(ll.optDouble("longitude"));
				coordinate.put(ll.optDouble("latitude"));
				coordMain.put(coordinate);
			}
			if ("Polygon".equalsIgnoreCase(type) && !coordMain.optJSONArray(coordMain.length() - 1).toString().equals(coordMain.optJSONArray(0).toString())) {
				//close the ring with the first point
				JSONArray coordinate = new JSONArray();
				JSONObject ll = points.optJSONObject(0);
				coordinate.put(ll.optDouble("longitude"));
				coordinate.put(ll.optDouble("latitude"));
				coordMain.put(coordinate);
			}
		} else if (point != null) {
			//point
			coords.put(point.optDouble("longitude"));
			coords.put(point.optDouble("latitude"));
		}

		return geom;
	}

	/**
	 * Annotation damage types get no symbol. Otherwise the damageSymbol of the type is used, or
	 * defaultName when it is null or missing, and a damageSymbolLookup entry may override it. If
	 * the type is missing from the config, defaultName is used.
	 */
	public final String getSymbolName(String curDescription, JSONObject properties, String defaultName, JSONObject symbolConfig) {
		if (S6Properties.getBoolean("DamageType."+curDescription+".IsAnnotation")) {
			return null;
		}
		try {
			JSONObject typenames = symbolConfig.optJSONObject("typenames");
			if (typenames == null) typenames = new JSONObject();
			JSONObject configTypeName = typenames.optJSONObject(curDescription);
			if (configTypeName == null) {
				throw new JSONException("Could not find typename for "+curDescription+" in configuration.json");
			}

			String name = configTypeName.isNull("damageSymbol") ? defaultName : configTypeName.optString("damageSymbol", defaultName);
			JSONObject lookups = configTypeName.optJSONObject("damageSymbolLookup");
			if (lookups == null) lookups = new JSONObject();
			String propValue;

			// The first lookup key whose property value maps to a name wins. The key order of a
			// JSONObject is not defined.
			for (Iterator<String> it = lookups.keys(); it.hasNext();) {
				String key = it.next();
				propValue = CollectionUtils.optString(properties, key);
				if (propValue == null) {
					continue;
				}
				JSONObject lookupObj = CollectionUtils.optJSONObject(lookups, key);
				JSONObject mapping = lookupObj.optJSONObject("lookups");
				if (mapping == null) mapping = new JSONObject();
				JSONObject flags = lookupObj.optJSONObject("settings");
				if (flags == null) flags = new JSONObject();

				if (flags.optBoolean("lowercase")) {
					propValue = propValue.toLowerCase();
				}
				String mappedName = CollectionUtils.optString(mapping, propValue);
				if (mappedName != null) {
					name = mappedName;
					break;
				}
			}
			return replaceVars(name, properties, curDescription);
		} catch (JSONException e) {
			return replaceVars(defaultName, properties, curDescription);
		}
	}

	/**
	 * Returns true only when the uuid is unknown locally, or when the puuid differs, the request
	 * was sent, and on-demand processing is on or the local row is synced. A known uuid with a
	 * matching puuid is never new, though an unsynced row is marked synced on the way.
	 */
	public final boolean isNewReport(SQLiteDatabase db, Cursor dbCursor, String uuid, String puuid) {
		if (dbCursor.moveToFirst()) {
			do {
				String localUuid = dbCursor.getString(dbCursor.getColumnIndex("uuid"));
				if (localUuid.equals(uuid)) {
					String localPuuid = dbCursor.getString(dbCursor.getColumnIndex("puuid"));
					String sent = dbCursor.getString(dbCursor.getColumnIndex("sent"));
					boolean isSynced = dbCursor.getInt(dbCursor.getColumnIndex("synced"))==1;
					if (localPuuid.equals(puuid)) {
						//if we have the puuid, and do not have this report as "synced" then we update the db
						if(!isSynced) {
							db.execSQL("UPDATE completed_reports SET synced = 1 WHERE uuid = ?", new String[]{uuid});
						}
						return false;
					} else {

						if("0".equals(sent)) {
							return false;//only accept reports tied to requests that have been sent
						} else {
							//only accept a new UUID if on demand processing is enabled or the damage is SYNCED!
							return onDemandProcessing || isSynced;
						}
					}
				}
			} while (dbCursor.moveToNext());

			return true;
		} else {
			return true;
		}
	}

	/**
	 * ${name} becomes the property value, and $[name] becomes the configured Label of that
	 * attribute. Either becomes "" when the value is "false". Example: "pole_${color}" with color
	 * "red" gives "pole_red", and with color "false" gives "pole_".
	 */
	public final String replaceVars(String description, JSONObject properties, String damageType) {
		//regex replace for ${} and $[] vars
		if(description==null || properties==null)return description;

		Matcher m = Pattern.compile("\\$\\{(.*?)\\}").matcher(description);
		String name,value;
		boolean hasValue;
		while (m.find()) {
			name = m.group(1);
			value = properties.optString(name);
			hasValue = value!=null && !"false".equals(value); //NO ${false}
			// String.replace swaps every copy of the token. The matcher keeps scanning the
			// original text, so a repeated token finds nothing left to replace.
			description = description.replace(m.group(0), (hasValue ? value : ""));
		}

		m = Pattern.compile("\\$\\[(.*?)\\]").matcher(description);
		while (m.find()) {
			name = m.group(1);
			value = properties.optString(name);
			String label = S6Properties.get("DamageType."+damageType+".Attribute."+m.group(1)+".Label", "");
			hasValue = value!=null && !"false".equals(value); //NO $[false]
			description = description.replace(m.group(0), (hasValue ? label : ""));
		}
		return description;
	}

}
