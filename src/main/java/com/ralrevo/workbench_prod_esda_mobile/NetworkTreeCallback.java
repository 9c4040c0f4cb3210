/*
 * Splits a network tree returned for a job into one row per circuit in network_tree. Points are
 * grouped by their circuit field, then each group is stored as a JSON array keyed by the circuit
 * and the job id.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTreeCallback extends Callback {
    public final JoblistActivity activity;
    public final String jobId;

    public NetworkTreeCallback(JoblistActivity activity, String jobId) {
        this.activity = activity;
        this.jobId = jobId;
    }

    public void success(Object result) {
        if (result != null) {
            try {
                JSONArray tree = new JSONArray(result.toString());
                JSONObject circuits = new JSONObject();
                for (int i = 0; i < tree.length(); i++) {
                    JSONObject point = tree.getJSONObject(i);
                    // A point without a circuit gets "" from optString and is grouped under that
                    // key.
                    String circ = point.optString("circuit");
                    JSONArray circuit = circuits.optJSONArray(circ);
                    if (circuit == null) {
                        circuit = new JSONArray();
                        circuits.put(circ, circuit);
                    }
                    // Example: points p0 and p2 on circuit A and p1 on circuit B give A: [p0, p2]
                    // and B: [p1].
                    circuit.put(point);
                }
                // All grouping ends before the first insert, so an element that is not an object
                // aborts without writing any row.
                Iterator<String> circuitIterator = circuits.keys();
                while (circuitIterator.hasNext()) {
                    String datakey = circuitIterator.next();
                    ContentValues values = new ContentValues();
                    values.put("datakey", datakey);
                    values.put("tree", circuits.getJSONArray(datakey).toString());
                    values.put("jobid", this.jobId);
                    EsdaDbHelper.getDatabase(this.activity, MainActivity.CUST).insertWithOnConflict("network_tree", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
