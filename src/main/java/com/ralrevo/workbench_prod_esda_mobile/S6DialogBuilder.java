/*
 * Builds an AlertDialog whose form is defined in S6Properties and lets callers read the entered
 * values back as JSON. addFormFromProps turns each listed field into a labelled TableRow holding a
 * yes/no button, spinner, tap-to-pick date text or EditText. It tags each input with its field
 * name and passes the scrolled form to addChildren and the parent setView. addChildren and the
 * overridden setView fill the shared _children list with tagged leaf views. getChildWithTag and
 * getChildrenAsJSON search only that list, so a view is visible to them only after it has gone
 * through setView or addFormFromProps.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.common.util.CollectionUtils;
import com.ralrevo.workbench_prod_esda_mobile.adapter.SpinnerArrayAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S6DialogBuilder extends AlertDialog.Builder {
    /**
     * Tagged leaf views gathered from every view given to this builder. Entries are only appended,
     * never removed, so setting a second view adds to the list instead of replacing it.
     */
    public List<View> _children = new ArrayList<>();
    /**
     * The date picker writes this display format, and the picker and getChildrenAsJSON parse it
     * back. It uses a 12-hour clock with an AM/PM marker, so hour 14, minute 5 shows as 02:05 PM.
     */
    public final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());

    public S6DialogBuilder(Context context) {
        super(context);
    }

    /**
     * Walks the view tree depth-first and keeps only leaves that carry a non-null tag.
     * AdapterViews count as leaves, so a Spinner is stored itself rather than its item views, and
     * containers are never stored.
     */
    public final void addChildren(View v) {
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) v;
            View child;
            for (int i = 0; i < group.getChildCount(); i++) {
                child = group.getChildAt(i);
                if (child instanceof ViewGroup && !(child instanceof AdapterView)) {
                    // Recursive call
                    addChildren(child);
                } else if (child.getTag() != null) {
                    _children.add(child);
                }
            }
        } else if (v.getTag() != null) {
            _children.add(v);
        }
    }

    /**
     * Reads the field names from <prefix>.fields. For each name N it reads <prefix>.field.N.Label,
     * WidgetType (default text), Default and Hidden, and for pulldowns ValuesFromEditables,
     * EditableTable and Values. It calls super.setView rather than the override, so the explicit
     * addChildren call collects the form exactly once.
     */
    public AlertDialog.Builder addFormFromProps(String prefix) {
        String[] fields = S6Properties.getArray(prefix + ".fields");

        TableLayout form = new TableLayout(getContext());
        form.setStretchAllColumns(true);
        form.setShrinkAllColumns(true);
        int padding = CollectionUtils.dpToPixels(getContext(), 8);
        form.setPadding(padding, padding, padding, padding);
        TableRow row;
        TextView label;
        String fieldKey, key;
        View input;
        for (String field : fields) {
            fieldKey = prefix + ".field." + field;
            // The label always ends in ': ', so a missing Label still shows ': '.
            key = S6Properties.get(fieldKey + ".Label", "") + ": ";
            String widgetType = S6Properties.get(fieldKey + ".WidgetType", "text");
            // Only the radial case reads Default; it is null when unset.
            String value = S6Properties.get(fieldKey + ".Default");

            // The widget type is compared lower-cased, so Pulldown and PULLDOWN both match.
            // Unknown types fall through to the multi-line text box.
            switch (widgetType.toLowerCase()) {
                case "radial":
                    Button radial = new Button(getContext());
                    input = radial;
                    // The toggle starts as yes only when Default is exactly 'true'; any other
                    // value, including none, starts it as no.
                    if ("true".equals(value)) {
                        radial.setText(R.string.yes);
                    } else {
                        radial.setText(R.string.no);
                    }
                    radial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap compares the text with the localized yes string and flips
                            // it. This text later becomes the field's JSON value, because Button
                            // takes the TextView branch there.
                            if (getContext().getString(R.string.yes).equals(radial.getText())) {
                                radial.setText(R.string.no);
                            } else {
                                radial.setText(R.string.yes);
                            }
                        }
                    });
                    break;
                case "pulldown":
                    CustomSpinner pulldown = new CustomSpinner(getContext(), true);
                    input = pulldown;
                    ArrayList<String> data = new ArrayList<>();

                    // Values come either from the JSONArray named by EditableTable in
                    // MainActivity.mEditables or from the Values list. A JSONException is
                    // swallowed, so the spinner keeps whatever entries were added before the
                    // failure, possibly none.
                    if (S6Properties.getBoolean(fieldKey + ".ValuesFromEditables")) {
                        try {
                            JSONArray array = MainActivity.mEditables.getJSONArray(S6Properties.get(fieldKey + ".EditableTable"));
                            for (int i = 0; i < array.length(); i++) {
                                data.add(array.getString(i));
                            }
                        } catch (JSONException e) {
                        }
                    } else {
                        // getArray returns an empty array when Values is unset. The spinner is
                        // then empty and getChildrenAsJSON reports "".
                        data.addAll(Arrays.asList(S6Properties.getArray(fieldKey + ".Values")));
                    }

                    SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, data);
                    pulldown.setAdapter(adapter);
                    break;
                case "datepicker":
                    final TextView dateView = new TextView(getContext());
                    input = dateView;
                    // The text starts empty; only the picker chain sets it, and always in
                    // dateFormat.
                    dateView.setHint(getContext().getString(R.string.tap_enter_date));

                    dateView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Calendar calendar = Calendar.getInstance();
                            try {
                                // Opens the pickers at the date-time currently shown. Empty or
                                // unparsable text leaves the calendar at the current time.
                                calendar.setTime(dateFormat.parse(dateView.getText().toString()));
                            } catch (ParseException pe) {
                                // We will leave the date as now
                            }

                            DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
                                    // The time dialog opens only after a date is set, and the text
                                    // is written only when a time is set. Cancelling either dialog
                                    // leaves the text unchanged.
                                    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            Calendar cal = Calendar.getInstance();
                                            // cal starts at the current time, so its seconds and
                                            // milliseconds stay at their current values;
                                            // dateFormat drops them when formatting.
                                            cal.set(year, month, dayOfMonth, hourOfDay, minute);
                                            dateView.setText(dateFormat.format(cal.getTime()));
                                        }
                                    };

                                    // false selects the 12-hour picker, matching the AM/PM display
                                    // of dateFormat.
                                    new TimePickerDialog(getContext(), timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
                                }
                            };

                            new DatePickerDialog(getContext(), dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                        }
                    });
                    break;
                case "numeric":
                case "number_pad":
                    EditText numBox = new EditText(getContext());
                    input = numBox;
                    // TYPE_CLASS_NUMBER without flags allows digits only, with no sign or decimal
                    // point.
                    numBox.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case "text":
                default:
                    EditText textBox = new EditText(getContext());
                    input = textBox;
                    textBox.setSingleLine(false);
                    textBox.setMaxWidth(CollectionUtils.dpToPixels(getContext(), 300));
                    break;
            }
            // The field name becomes the tag. addChildren needs the tag to collect the view, and
            // getChildWithTag and getChildrenAsJSON use it as the key.
            input.setTag(field);

            label = new TextView(getContext());
            label.setText(key);
            label.setTextColor(Color.BLACK);

            row = new TableRow(getContext());
            row.setPadding(0, 10, 0, 10);

            row.addView(label);
            row.addView(input);
            // A hidden row stays in the form and is still collected, so its value still appears in
            // getChildrenAsJSON.
            if (S6Properties.getBoolean(fieldKey + ".Hidden", false)) {
                row.setVisibility(View.GONE);
            }
            form.addView(row);
        }

        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(form);

        // The ScrollView and TableLayout are walked as containers, so only the tagged inputs end
        // up in _children.
        addChildren(scroll);

        return super.setView(scroll);
    }

    /**
     * Linear search returning the first collected view whose tag equals the string. It returns
     * null for a null tag or no match, and duplicate field names resolve to the earliest view.
     */
    public View getChildWithTag(String tag) {
        if (tag != null) {
            for (View child : _children) {
                if (tag.equals(child.getTag())) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Any date values are written in the default UTC pattern.
     */
    public JSONObject getChildrenAsJSON() {
        return getChildrenAsJSON(null);
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        addChildren(view);
        return super.setView(view);
    }

    /**
     * Maps each collected view's tag to its trimmed value. A spinner gives its selected item's
     * text, or "" with no selection. Any TextView, EditText included, gives its text. If that text
     * parses with dateFormat, it is rewritten with sdf, or in UTC with the "yyyy-MM-dd'T'HH:mm'Z'"
     * pattern when sdf is null.
     */
    public JSONObject getChildrenAsJSON(SimpleDateFormat sdf) {
        JSONObject json = new JSONObject();
        try {
            String value;
            Date date;
            for (View child : _children) {
                // The Spinner check comes first. Buttons, EditTexts and date TextViews are all
                // TextViews and take the next branch.
                if (child instanceof Spinner) {
                    Object item = ((Spinner) child).getSelectedItem();
                    value = item != null ? item.toString() : "";
                } else if (child instanceof TextView) {
                    value = ((TextView) child).getText().toString();
                    try {
                        // Every TextView value is tried as a date, so any typed text that matches
                        // dateFormat is converted too.
                        date = dateFormat.parse(value);
                        if (sdf == null) {
                            // Created at the first date found and then reused for later children.
                            // dateFormat parses in the device zone, so 02:05 PM entered under
                            // UTC+2 is written as 12:05Z.
                            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        }
                        value = sdf.format(date);
                    } catch (ParseException pe) {
                        // Has to not be a date
                    }
                } else {
                    value = ((EditText) child).getText().toString();
                }
                // Keys are the tag strings, so a later view with the same tag overwrites the
                // earlier value.
                json.put(child.getTag().toString(), value != null ? value.trim() : null);
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, but the entries added so far are still returned.
            e.printStackTrace();
        }
        return json;
    }
}
