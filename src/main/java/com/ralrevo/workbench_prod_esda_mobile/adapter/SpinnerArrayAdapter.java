/*
 * Adds a gray "select one" placeholder to a spinner's list and makes it unselectable. Real choices
 * are drawn in black in both the closed spinner and its drop-down. All positions are shifted by
 * one, so callers must subtract one to index their own data.
 */
package com.ralrevo.workbench_prod_esda_mobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrevo.workbench_prod_esda_mobile.R;

import java.util.ArrayList;

public class SpinnerArrayAdapter extends ArrayAdapter<String> {

    public SpinnerArrayAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        // ArrayAdapter keeps the list it is given, so this insert becomes item 0 of the adapter
        // and also changes the caller's list.
        objects.add(0, context.getString(R.string.select_one));
    }

    @Override
    public boolean isEnabled(int position) {
        // The placeholder can be shown as the current value but cannot be picked from the
        // drop-down.
        return position != 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView) view;
        tv.setTextColor(position == 0 ? Color.GRAY : Color.BLACK);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view;
        tv.setTextColor(position == 0 ? Color.GRAY : Color.BLACK);
        return view;
    }
}
