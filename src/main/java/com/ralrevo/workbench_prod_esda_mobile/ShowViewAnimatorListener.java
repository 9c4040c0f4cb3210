/*
 * Attached to an animator, it applies the target visibility only after the animation, so the view
 * is still drawn while the animation runs.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides or shows the view only once the animation finishes.
 */
public final class ShowViewAnimatorListener extends AnimatorListenerAdapter
{
    public final boolean visible;
    public final View view;
    
    public ShowViewAnimatorListener(final View view, final boolean visible) {
        this.view = view;
        this.visible = visible;
    }
    
    @Override
    public void onAnimationEnd(final Animator animator) {
        // Also runs after a cancel, so the final state is applied either way. GONE, not INVISIBLE,
        // frees the view's layout space.
        this.view.setVisibility(this.visible ? View.VISIBLE : View.GONE);
    }
}
