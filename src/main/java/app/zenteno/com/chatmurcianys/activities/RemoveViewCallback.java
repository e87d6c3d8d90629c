/*
 * End callback of the zoom-out animation. It removes the stored view from its layout, but skips
 * this once the activity is finishing.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.animation.Animator;

import com.daimajia.androidanimations.library.YoYo;

class RemoveViewCallback implements YoYo.AnimatorCallback {
    final ZoomOutAnimationCallback outer;

    @Override
    public void call(Animator animator) {
        if (!outer.activity.isFinishing())
            outer.layout.removeView(outer.view);
    }

    RemoveViewCallback(ZoomOutAnimationCallback zoomOutAnimationCallback) {
        this.outer = zoomOutAnimationCallback;
    }
}
