/*
 * Builds a self-assignment dialog where the user picks a job type, an optional storm and a data
 * key (feeder), then posts the assignment to the server. The constructor starts GET requests that
 * fill mStormIds, mFeeders and mDatakeys whenever their responses arrive, and show() builds its
 * rows from whatever has arrived by the time it runs. Choosing a job type calls patrolTypeChanged,
 * which swaps the data key suggestions; the use-location checkbox calls useLocationChanged, which
 * loads data keys near the device and narrows the job types. The positive button maps the typed
 * display text back to a data key through mDatakeys, validates the fields, and hands the result to
 * PatrolAssignment. show() must run before the other two methods, because they find rows in
 * mLayout by the tags "jobType" and "feeder".
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.CollectionUtils;
import com.ralrevo.workbench_prod_esda_mobile.adapter.AutoCompleteArrayAdapter;
import com.ralrevo.workbench_prod_esda_mobile.adapter.DisabledArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SelfAssign {

    /**
     * Activity used for dialogs, requests and strings; its loadJobList is called after a
     * successful assignment.
     */
    public JoblistActivity mContext;
    public String mUsername;
    public String mJobType;
    /**
     * Data key input created in show(); its text is mapped back to a key when assigning.
     */
    public AutoCompleteTextView mFeeder;
    /**
     * Per job type code, maps an operating area name to the array of display names filed under it;
     * filled by the constructor's data key callbacks.
     */
    public JSONObject mOperatingAreas = new JSONObject();
    public LinearLayout mLayout;
    /**
     * Entries look like "<stormid> : <storm>"; empty until the storm request answers.
     */
    public String[] mStormIds = {};
    public ArrayList<String> mEnabledStorms = new ArrayList<>();
    /**
     * Flat list of feeder names, used as suggestions when a job type has no data key map.
     */
    public String[] mFeeders = {};
    /**
     * Job type code (as a string) mapped to an object of display value to data key; the
     * limit-by-user callback in show() replaces it wholesale.
     */
    public JSONObject mDatakeys = new JSONObject();
    /**
     * Job type mapped to an array of data keys near the device; rebuilt on each location response.
     */
    public JSONObject mLocationDatakeys = new JSONObject();
    /**
     * Index of the last job type picked from the list; it stays 0 if none was picked, and is
     * reused when location is turned off.
     */
    public int mTempWhich;
    public AlertDialog mDialog;
    /**
     * Parallel to jobTypeNames; the index a list dialog returns selects from both.
     */
    public String[] jobTypes;
    public String[] jobTypeNames;

    public SelfAssign( final JoblistActivity context, final String username) {
        mContext = context;
        mUsername = username;

        // Storms default to enabled when the property is absent.
        if (S6Properties.getBoolean("ESDA.storms.enabled", true)) {
            final Callback stormCallback = new Callback() {
                @Override
                public void success(Object responseData) {
                    try {
                        JSONArray jsonStorms = new JSONArray(responseData.toString());
                        mStormIds = new String[jsonStorms.length()];

                        for (int i = 0; i < jsonStorms.length(); i++) {
                            // For stormid "S1" and storm "Winter" the entry is "S1 : Winter";
                            // PatrolAssignment later keeps only "S1".
                            mStormIds[i] = jsonStorms.getJSONObject(i).getString("stormid") + " : " + jsonStorms.getJSONObject(i).getString("storm");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            new Request.GET(mContext, S6URL.getStorms(), stormCallback, null)
                    .execute();
        }

        // This flag also serves as the default for each job type's own autocomplete flag below.
        boolean feederAutocomplete = S6Properties.getBoolean("esda.autocomplete.selfassignment");

        if (feederAutocomplete) {
            final Callback feederCallback = new Callback() {
                @Override
                public void success(Object responseData) {
                    try {
                        JSONArray jsonFeeders = new JSONArray(responseData.toString());
                        mFeeders = CollectionUtils.jsonArrayToStringArray(jsonFeeders);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            new Request.GET(mContext, S6URL.getFeeders(), feederCallback, null).execute();
        }

        jobTypes = S6Properties.getArray("ESDA.selfassignment.jobtypes");
        jobTypeNames = new String[jobTypes.length];

        for (int i=0;i<jobTypes.length;i++){
            // Copied to a final local so the callback created in this iteration keeps its own job
            // type.
            final String jobType = jobTypes[i];
            jobTypeNames[i] = S6Properties.get("ESDA.jobtype." + jobType + ".name");

            // One request per job type whose flag is on; its response is merged in whenever it
            // arrives.
            if (S6Properties.getBoolean("esda." + jobType + ".autocomplete.selfassignment", feederAutocomplete)) {
                final Callback datakeyCallback = new Callback() {
                    @Override
                    public void success(Object responseData) {
                        try {
                            // Entries are keyed by the job type's numeric code, not its name,
                            // because the button tag read on assign carries the code. A job type
                            // without a code falls under "-1", as patrolTypeChanged tags it.
                            String code = S6Properties.get("ESDA.jobtype." + jobType + ".code", "-1");
                            // Existing maps are reused so that job types sharing a code, such as
                            // several with no code under "-1", merge into one map.
                            JSONObject keys = mDatakeys.optJSONObject(code);
                            JSONObject operatingAreas = mOperatingAreas.optJSONObject(code);

                            if (keys == null)
                            {
                                keys = new JSONObject();
                            }

                            if (operatingAreas == null) {
                                operatingAreas = new JSONObject();
                            }

                            mDatakeys.put(code, keys);
                            mOperatingAreas.put(code, operatingAreas);

                            // The job type's own delimiter wins over the global one; if both are
                            // absent the delimiter is null and every value is used unchanged.
                            String delimiter = S6Properties.get("esda.jobtype." + jobType + ".selfassignment.datakeydelimiter", S6Properties.get("esda.selfassignment.datakeydelimiter"));
                            JSONObject data = new JSONObject(responseData.toString());
                            Iterator<String> keysIter= data.keys();

                            while (keysIter.hasNext())
                            {
                                String key = keysIter.next();
                                String displayValue = data.optString(key);

                                // A value in the form "<area><delimiter><name>" is filed under
                                // that operating area, and only the name is used as the display
                                // text. With delimiter "/", "East / F12" gives area "East" and
                                // display "F12". The delimiter is taken literally, and only the
                                // first two pieces are kept.
                                if (delimiter != null && displayValue.contains(delimiter))
                                {
                                    // The -1 limit keeps trailing empty pieces, so "East /" gives
                                    // area "East" and an empty display value.
                                    String[] parts = displayValue.split(Pattern.quote(delimiter), -1);
                                    String area = parts[0].trim();
                                    displayValue = parts[1].trim();
                                    JSONArray operatingArea = operatingAreas.optJSONArray(area);
                                    if (operatingArea == null) {
                                        operatingArea = new JSONArray();
                                        operatingAreas.put(area, operatingArea);
                                    }

                                    operatingArea.put(displayValue);
                                }
                                // Display text maps to key; when two keys share a display value,
                                // the later one overwrites the earlier.
                                keys.put(displayValue, key);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // The response is read as a JSON object of key to display value.
                new Request.GET(mContext, S6URL.getDatakeys(jobType), datakeyCallback, null).execute();
            }
        }
    }

    /**
     * Sets mJobType, tags the button, relabels the data key row and replaces the autocomplete
     * suggestions for the chosen job type. It needs show() to have run, since it looks up the
     * "feeder" row in mLayout.
     */
    public void patrolTypeChanged(final Button patrolTypeButton, final CheckBox onLocation, final AutoCompleteTextView feederAuto, int which, boolean opcoConfirmed)
    {
        mJobType = jobTypes[which];
        // The button tag holds "<code>:<name>"; the code part is read back when assigning
        Integer code = S6Properties.getInteger("ESDA.jobtype." + mJobType + ".code", -1);
        patrolTypeButton.setText(jobTypeNames[which]);
        patrolTypeButton.setTag(code + ":" + jobTypeNames[which]);

        // The default label is the configured data key label, or the feeder string, formatted
        // through R.string.label.
        String defaultName = mContext.getString(R.string.label, S6Properties.get("esda.selfassignment.datakeylabel", mContext.getString(R.string.feeder)));
        String name= S6Properties.get("esda.jobtype." + mJobType + ".datakey.name",  defaultName);
        LinearLayout feederLayout = (LinearLayout) mLayout.findViewWithTag("feeder");
        // Child 0 is the label TextView added first to the "feeder" row in show().
        TextView label = (TextView) feederLayout.getChildAt(0);
        label.setText(name);

        // The old suggestions are cleared first, so a job type with nothing to offer leaves an
        // empty list.
        if (feederAuto.getAdapter() != null) {
            ((ArrayAdapter)feederAuto.getAdapter()).clear();
        }

        // With location on, suggestions come from mLocationDatakeys, which is keyed by job type
        // rather than by code; a job type with no nearby keys gets an empty adapter.
        if (S6Properties.getBoolean("esda.selfassignment.uselocation") && onLocation.isChecked())
        {
            if (onLocation.isChecked())
            {
                JSONArray datakeyArray = mLocationDatakeys.optJSONArray(mJobType);
                ArrayList<String> datakeyList = new ArrayList<>();

                if (datakeyArray != null)
                {
                    for (int i=0;i<datakeyArray.length();i++)
                    {
                        datakeyList.add(datakeyArray.optString(i));
                    }
                }

                AutoCompleteArrayAdapter adapter = new AutoCompleteArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, datakeyList);
                feederAuto.setAdapter(adapter);
            }
        }
        else
        {
            // The code as text, for example "-1", matches how the constructor keyed mDatakeys; the
            // suggestions are that map's display values.
            JSONObject datakeysForPatrolType = mDatakeys.optJSONObject(code.toString());

            if (datakeysForPatrolType != null) {
                ArrayList<String> datakeyList = new ArrayList<>();
                Iterator<String> keys = datakeysForPatrolType.keys();

                while (keys.hasNext()) {
                    datakeyList.add(keys.next());
                }

                AutoCompleteArrayAdapter adapter = new AutoCompleteArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, datakeyList);
                feederAuto.setAdapter(adapter);
            } else if (mFeeders != null && mFeeders.length > 0) {
                AutoCompleteArrayAdapter adapter = new AutoCompleteArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, Arrays.asList(mFeeders));
                feederAuto.setAdapter(adapter);
            }
        }

    }

    /**
     * The drilldown dialog; its show() builds the field buttons and opens it.
     */
    public DrilldownDialogListener getDrilldown()
    {
        return new DrilldownDialogListener(mContext);
    }

    /**
     * Builds the dialog rows in order: optional use-location, job type, storm, and data key. It
     * then shows the dialog and replaces the assign button's handler.
     */
    public void show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String title = S6Properties.get("esda.selfassignment.customtitle", mContext.getString(R.string.assign_job));
        builder.setTitle(title);

        mLayout = new LinearLayout(mContext);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);

        mFeeder = new AutoCompleteTextView(mContext);
        // Suggestions appear after this many typed characters, 1 by default.
        mFeeder.setThreshold(S6Properties.getInteger("esda.autocomplete.character.count", 1));
        mFeeder.setLayoutParams(params);

        // Only the feeders loaded so far are offered here; patrolTypeChanged replaces them later.
        if (mFeeders != null && mFeeders.length > 0) {
            AutoCompleteArrayAdapter adapter = new AutoCompleteArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, Arrays.asList(mFeeders));
            mFeeder.setAdapter(adapter);
        }

        // Shared list of job type names handed to the job type picker's DisabledArrayAdapter. The
        // location text watcher and the limit-by-user callback fill it, and it is cleared on empty
        // text or when location is turned off.
        final ArrayList list = new ArrayList<>();
        final CheckBox onLocation = new CheckBox(mContext);

        if (S6Properties.getBoolean("esda.selfassignment.uselocation", false)) {
            final TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text clears the list, so the picker gets no names from here.
                    if (s == null || CollectionUtils.isNullOrEmpty(s.toString()))
                    {
                        list.clear();
                        return;
                    }

                    // Adds the display name of each job type whose nearby keys include exactly the
                    // typed text, once per name. With text "F12" and {"OH":["F12","F13"]}, the
                    // name configured for OH is added.
                    Iterator<String> jobTypes = mLocationDatakeys.keys();

                    while (jobTypes.hasNext())
                    {
                        String jobType = jobTypes.next();
                        JSONArray keys = mLocationDatakeys.optJSONArray(jobType);
                        String name = S6Properties.get("ESDA.jobtype." + jobType + ".name");

                        for (int i=0;i<keys.length();i++)
                        {
                            if (s.toString().equals(keys.optString(i)) && !list.contains(name))
                            {
                                list.add(name);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            };
            // Each click toggles the checkbox first, so useLocationChanged sees the new checked
            // state.
            onLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    useLocationChanged(onLocation, mFeeder, textWatcher, list);
                }
            });

            String label = mContext.getString(  R.string.use_location);
            TextView labelTextView = new TextView(mContext);
            labelTextView.setTextSize(18);
            labelTextView.setText(mContext.getString(R.string.label, label));
            LinearLayout locationSelection = new LinearLayout(mContext);
            locationSelection.addView(labelTextView);
            locationSelection.addView(onLocation);
            locationSelection.setPadding(25, 25, 25, 0);
            locationSelection.setTag("useLocation");
            mLayout.addView(locationSelection);

            // Clicking in code checks the box and starts the location lookup as soon as the dialog
            // is built, so location starts out on.
            onLocation.performClick();
        }

        // Each row of this response is [datakey, display, jobType]. The row ["K1","Feeder 1","OH"]
        // sets mDatakeys[code of OH]["Feeder 1"] = "K1" and adds OH's name to the list the first
        // time that code appears.
        if (S6Properties.getBoolean("esda.autocomplete.selfassignment.limitbyuser", false)) {
            Callback datakeyCallback = new Callback() {
                @Override
                public void success(Object responseData) {
                    // This clears the same list the location watcher fills, and drops any keys the
                    // constructor loaded.
                    list.clear();
                    mDatakeys = new JSONObject();

                    try {
                        JSONArray data = new JSONArray(responseData.toString());
                        for (int i = 0; i < data.length(); i++)
                        {
                            JSONArray datakeys = data.getJSONArray(i);
                            String code = S6Properties.get("ESDA.jobtype." + datakeys.getString(2) + ".code");
                            String name = S6Properties.get("ESDA.jobtype." + datakeys.getString(2) + ".name");

                            JSONObject datakeysForPatrolType = mDatakeys.optJSONObject(code);

                            if (datakeysForPatrolType == null)
                            {
                                datakeysForPatrolType = new JSONObject();
                                mDatakeys.put(code, datakeysForPatrolType);
                                list.add(name);
                            }

                            datakeysForPatrolType.put(datakeys.getString(1), datakeys.getString(0));
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            new Request.GET(mContext, S6URL.getDatakeysForUser(mUsername), datakeyCallback, null).execute();
        }

        String optionsLabel = S6Properties.get("esda.selfassignment.jobtypelabel");
        final Button patrolType = new Button(mContext, null, android.R.attr.buttonStyleSmall);
        final AutoCompleteTextView feeder = mFeeder;
        patrolType.setHint(R.string.select_one);
        patrolType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                final String title = "Task Type";
                builder.setTitle(title);

                // The picker receives all job type names together with the shared list.
                ListAdapter itemAdapter = new DisabledArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, jobTypeNames, list);

                builder.setAdapter(itemAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remembered so useLocationChanged can restore this job type's
                        // suggestions.
                        mTempWhich = which;
                        patrolTypeChanged(patrolType, onLocation, feeder, which, false);
                    }
                });
                builder.show();
            }
        });

        TextView labelTextView = new TextView(mContext);
        labelTextView.setTextSize(18);
        labelTextView.setText(mContext.getString(R.string.label, optionsLabel != null ? optionsLabel : mContext.getString(R.string.patrol_type)));

        LinearLayout patrolOptions = new LinearLayout(mContext);
        patrolOptions.addView(labelTextView);
        patrolOptions.addView(patrolType);
        patrolOptions.setPadding(25,25,25,0);
        // useLocationChanged finds this row by tag and takes child 1 as the job type button.
        patrolOptions.setTag("jobType");
        mLayout.addView(patrolOptions);

        final Button stormId = new Button(mContext, null, android.R.attr.buttonStyleSmall);
        stormId.setHint(R.string.select_one);
        stormId.setTag("stormId");
        // The required flag is stored under a resource id key and read back when assigning.
        stormId.setTag(R.string.required, true);

        TextView stormLabelTextView = new TextView(mContext);
        stormLabelTextView.setTextSize(18);
        stormLabelTextView.setText(mContext.getString(R.string.label, mContext.getString(R.string.storm_id)));
        LinearLayout stormIdSelection = new LinearLayout(mContext);
        stormIdSelection.addView(stormLabelTextView);
        stormIdSelection.addView(stormId);
        stormIdSelection.setPadding(25, 25, 25, 0);
        mLayout.addView(stormIdSelection);

        // The picker is attached only if storms had loaded when show() ran.
        if (mStormIds != null && mStormIds.length > 0) {
            stormId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builderStormIds = new AlertDialog.Builder(mContext);

                    builderStormIds.setTitle(mContext.getString(R.string.choose_storm_id));
                    ListAdapter itemAdapter = new DisabledArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, mStormIds, mEnabledStorms);
                    builderStormIds.setAdapter(itemAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button shows the full "id : name" text; only the id part is
                            // sent.
                            stormId.setText(mStormIds[which]);
                        }
                    });
                    builderStormIds.show();
                }
            });
        }
        else {
            // With no storms to pick from, the hidden row is not required.
            stormIdSelection.setVisibility(View.GONE);
            stormId.setTag(R.string.required, false);
        }

        TextView textViewFeeder = new TextView(mContext);
        textViewFeeder.setTextSize(18);
        textViewFeeder.setText(mContext.getString(R.string.label, S6Properties.get("esda.selfassignment.datakeylabel", mContext.getString(R.string.feeder))));

        LinearLayout feederSelection = new LinearLayout(mContext);
        feederSelection.addView(textViewFeeder);
        feederSelection.addView(mFeeder);
        feederSelection.setPadding(25, 25, 25, 0);
        // patrolTypeChanged finds this row by tag and relabels its first child.
        feederSelection.setTag("feeder");
        mLayout.addView(feederSelection);

        String label = S6Properties.get("esda.selfassignment.assignlabel", mContext.getString(R.string.assign));

        // The positive button gets a null listener here and its click handler is replaced after
        // show(), so the dialog does not dismiss on its own and stays open when validation fails.
        mDialog = builder
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .setPositiveButton(label, null)
                .setView(mLayout)
                .show();

        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag has the form "<code>:<name>", set by patrolTypeChanged.
                String jobType = String.valueOf(patrolType.getTag());
                String feeder = mFeeder.getText().toString();
                // The code before the first colon selects the display-to-key map for the chosen
                // job type.
                JSONObject datakeysForPatrolType = mDatakeys.optJSONObject(jobType.split(":")[0]);

                if (datakeysForPatrolType != null) {
                    // optString gives "" for text that is not a known display value, so such text
                    // is sent as typed; "Feeder 1" becomes "K1".
                    String code = datakeysForPatrolType.optString(feeder);

                    if (!code.isEmpty())
                        feeder = code;
                }

                // A storm is required only when its row is shown and storms are enabled.
                boolean stormRequired = (Boolean) stormId.getTag(R.string.required) && S6Properties.getBoolean("ESDA.storms.enabled", true);

                final PatrolAssignment assignment = new PatrolAssignment(feeder, jobType, String.valueOf(stormId.getText()), stormRequired);
                final Callback callback = new Callback() {
                    @Override
                    public void success(Object responseData) {
                        // A null response counts as success, the same as the literal "success".
                        if (responseData == null)
                            assignment.onPostExecute(true);
                        else {
                            assignment.mAssignmentResponse = responseData.toString();

                            if ("success".equals(assignment.mAssignmentResponse))
                                assignment.onPostExecute(true);
                            else {
                                // This server message gets a hint appended before it is shown.
                                if ("Feeder not found.".equals(assignment.mAssignmentResponse))
                                    assignment.mAssignmentResponse += " Please try appending the opco.  eg. 12345mpc";

                                assignment.onPostExecute(false);
                            }
                        }
                    }

                    @Override
                    public void failure() {
                        assignment.mAssignmentResponse = mContext.getString(R.string.assignment_network_required);
                        assignment.onPostExecute(false);
                    }
                };

                // Checks run in order: data key, then job type, then storm. The first one that
                // fails shows its message and sends nothing.
                if (CollectionUtils.isNullOrEmpty(assignment.mParams.get("feeder"))) {
                    assignment.mAssignmentResponse = mContext.getString(R.string.enter_valid_feeder);
                    assignment.onPostExecute(false);
                } else if (CollectionUtils.isNullOrEmpty(assignment.mParams.get("jobtype") )) {
                    assignment.mAssignmentResponse = mContext.getString(R.string.select_patrol_type);
                    assignment.onPostExecute(false);
                } else if (assignment.mStormRequired && CollectionUtils.isNullOrEmpty(assignment.mParams.get("stormid"))) {
                    assignment.mAssignmentResponse = mContext.getString(R.string.choose_storm_id);
                    assignment.onPostExecute(false);
                } else {
                    // The progress dialog stays up until onPostExecute runs from the callback.
                    assignment.mProgress.show();
                    new Request.POST(mContext, S6URL.patrolAssignment(), assignment.mParams, callback).execute();
                }
            }
        });
    }

    /**
     * When checked, loads data keys near the last known location and watches typed text to collect
     * matching job types. When unchecked, removes the watcher, clears the list and restores
     * suggestions for the remembered job type.
     */
    public void useLocationChanged(final CheckBox onLocation, final AutoCompleteTextView feeder, final TextWatcher textWatcher, final ArrayList<Object> list)
    {
        if (onLocation.isChecked())
        {
            Location location = LocationManager.Instantiator.INSTANCE.instance.getLastKnownLocation();

            // Without a last known location the box is unchecked straight away and no request is
            // made.
            if (location == null)
            {
                CollectionUtils.toast(mContext, mContext.getString(R.string.err_last_known_location));
                onLocation.setChecked(false);
                return;
            }

            Callback locationCallback = new Callback() {
                @Override
                public void success(Object responseData) {
                    JSONArray data;

                    try {
                        // An unreadable response is treated as an empty array, which ends in the
                        // no-data-keys message below.
                        data = new JSONArray(responseData.toString());
                    } catch (Exception e) {
                        data = new JSONArray();
                    }

                    ArrayList<String> datakeys = new ArrayList<>();
                    mLocationDatakeys = new JSONObject();

                    for (int i=0;i<data.length();i++)
                    {
                        try {
                            JSONArray locationArray = data.getJSONArray(i);
                            // Each row is [datakey, jobType]. Rows ["F12","OH"] and ["F12","UG"]
                            // give one suggestion "F12" and add "F12" under both job types.
                            String datakey = locationArray.getString(0);
                            String jobType = locationArray.getString(1);

                            if (!datakeys.contains(datakey)) {
                                datakeys.add(datakey);
                            }

                            JSONArray datakeysForPatrolType = mLocationDatakeys.optJSONArray(jobType);

                            if (datakeysForPatrolType == null)
                            {
                                datakeysForPatrolType = new JSONArray();
                                mLocationDatakeys.put(jobType, datakeysForPatrolType);
                            }

                            datakeysForPatrolType.put(datakey);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // No keys near the location turns location off again, so the dialog uses the
                    // normal suggestions.
                    if (datakeys.size() == 0)
                    {
                        CollectionUtils.toast(mContext, mContext.getString(R.string.err_datakeys_for_location));
                        onLocation.setChecked(false);
                        onLocation.setEnabled(true);
                        return;
                    }

                    AutoCompleteArrayAdapter adapter = new AutoCompleteArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, datakeys);
                    feeder.setAdapter(adapter);
                    // The watcher is added only once keys exist, so typing fills the job type list
                    // from this data.
                    feeder.addTextChangedListener(textWatcher);

                    onLocation.setEnabled(true);
                }

                @Override
                public void failure() {
                    CollectionUtils.toast(mContext, mContext.getString(R.string.err_datakeys_for_location));
                    onLocation.setChecked(false);
                    onLocation.setEnabled(true);
                }
            };

            // Disabled until a callback answers, so the box cannot be toggled while a request is
            // running; every callback path enables it again.
            onLocation.setEnabled(false);
            new Request.GET(mContext, S6URL.getDatakeysAtLocation(location), locationCallback, null).execute();
        }
        else
        {
            feeder.removeTextChangedListener(textWatcher);
            list.clear();

            LinearLayout patrolOptions = (LinearLayout) mLayout.findViewWithTag("jobType");
            // Child 1 is the job type button added after its label in show().
            Button patrolType = (Button) patrolOptions.getChildAt(1);

            // If no job type was picked yet, mTempWhich is 0, so the first job type gets selected
            // and tagged.
            patrolTypeChanged(patrolType, onLocation, feeder, mTempWhich, false);
        }
    }

    /**
     * Holds the POST parameters, the progress dialog and the message shown on failure for a single
     * assign click.
     */
    private class PatrolAssignment
    {
        public final Map<String, String> mParams;
        public final ProgressDialog mProgress;
        public String mAssignmentResponse;
        public boolean mStormRequired;

        public PatrolAssignment(String feeder, String jobType, String stormId, boolean stormRequired) {
            Map<String, String> params = new HashMap<>();
            // The data key is upper-cased, so "k1" is sent as "K1".
            params.put("feeder", feeder.toUpperCase());
            params.put("username", mUsername);
            params.put("jobtype", jobType);
            if (stormId != null){
                // Keeps the id before the first colon: "S1 : Winter" gives "S1", and an empty
                // button text gives "".
                params.put("stormid", stormId.split(":")[0].trim());
            }

            mParams = params;
            mProgress = new SimpleProgressDialog(mContext, mContext.getString(R.string.assigning_job));
            // Default message; every path in the assign handler replaces it before onPostExecute
            // runs.
            mAssignmentResponse = mContext.getString(R.string.fail_assigned_job);
            mStormRequired = stormRequired;
        }

        /**
         * Dismisses the progress dialog on every outcome. Success reloads the job list and closes
         * the dialog; failure shows the message and leaves the dialog open for another try.
         */
        public final void onPostExecute(Boolean success) {
            mProgress.dismiss();
            if (success) {
                mContext.loadJobList(mUsername);
                mDialog.dismiss();
            } else {
                Toast.makeText(mContext, mAssignmentResponse, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
