/*
 * Shows strings in TextView rows, each with the same drawable on its right side. The left, top and
 * bottom drawables are always null.
 */
package com.ralrevo.workbench_prod_esda_mobile.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DrawableArrayAdapter extends ArrayAdapter<String> {

    public final Drawable drawableLeft = null;
    public final Drawable drawableTop = null;
    /**
     * Passed in by the constructor and may be null, in which case rows have no drawable at all.
     */
    public final Drawable drawableRight;
    public final Drawable drawableBottom;

    public DrawableArrayAdapter(Context context, int resource, ArrayList<String> objects, Drawable drawableRight) {
        super(context, resource, objects);
        this.drawableRight = drawableRight;
        drawableBottom = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
        return view;
    }
}
