/*
 * Shows every item but lets only those in an allow-list be selected, and draws the rest in gray. A
 * null or empty allow-list enables all items. getView and isEnabled use the same test, so an
 * item's color always matches whether it can be picked.
 */
package com.ralrevo.workbench_prod_esda_mobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DisabledArrayAdapter extends ArrayAdapter<Object>
{
    public List<?> _enabledObjects;

    public DisabledArrayAdapter(Context context, int resource, Object[] objects, List<?> enabledObjects)
    {
        super(context, resource, objects);
        _enabledObjects = enabledObjects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);

        TextView tv = (TextView) view;
        // Membership uses the list's contains, so items are matched by equals rather than by
        // identity.
        boolean enabled = _enabledObjects == null || _enabledObjects.isEmpty() || _enabledObjects.contains(getItem(position));
        tv.setTextColor(enabled ? Color.BLACK : Color.GRAY);

        return view;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return _enabledObjects == null || _enabledObjects.isEmpty() || _enabledObjects.contains(getItem(position));
    }
}
