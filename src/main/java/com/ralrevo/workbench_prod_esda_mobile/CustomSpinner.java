/*
 * A spinner that reports when its dropdown opens and closes, and can treat position 0 as a
 * placeholder. performClick sets mOpen and notifies the listener. The spinner's window regaining
 * focus afterwards is taken as the close.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends AppCompatSpinner {
    public OnSpinnerEventsListener mListener;
    public boolean mOpen = false;
    public boolean mHasPlaceholder = false;

    public interface OnSpinnerEventsListener {

        void onSpinnerOpened(Spinner spinner);

        void onSpinnerClosed(Spinner spinner);

    }

    public CustomSpinner(Context context){
        super(context, null);
    }

    public CustomSpinner(Context context, boolean hasPlaceholder){
        super(context, null);
        mHasPlaceholder = hasPlaceholder;
    }

    public CustomSpinner(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CustomSpinner(Context context, AttributeSet attr, boolean hasPlaceholder){
        super(context, attr);
        mHasPlaceholder = hasPlaceholder;
    }

    @Override
    public Object getSelectedItem()
    {
        // With a placeholder, position 0 reads as no selection, so callers get null.
        if (mHasPlaceholder && getSelectedItemPosition() == 0) {
            return null;
        }
        return super.getSelectedItem();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus does nothing by itself. Only the first focus gain after an open fires
        // onSpinnerClosed, and mOpen is reset so later focus changes don't repeat the call.
        if (mOpen && hasFocus) {
            mOpen = false;

            if (mListener != null) {
                mListener.onSpinnerClosed(this);
            }
        }
    }

    @Override
    public boolean performClick() {
        mOpen = true;

        if (mListener != null) {
            mListener.onSpinnerOpened(this);
        }

        return super.performClick();
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
        mListener = onSpinnerEventsListener;
    }
}
