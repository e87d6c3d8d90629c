/*
 * When an earlier animation ends, this schedules a ZoomOutDown on the whole layout.
 * RemoveViewCallback then drops the given view from that layout.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.animation.Animator;
import android.view.View;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

class ZoomOutAnimationCallback implements YoYo.AnimatorCallback {
    final ChatRadioActivities activity;
    final LinearLayout layout;
    final View view;

    /**
     * Example: the zoom starts 5000 ms after this call and lasts 700 ms, so the view is removed
     * about 5.7 s later.
     */
    @Override public void call(Animator animator) { YoYo.with(Techniques.ZoomOutDown).delay(5000).duration(700).onEnd(new RemoveViewCallback(this)).playOn(layout); }

    ZoomOutAnimationCallback(ChatRadioActivities chatRadioActivities, LinearLayout linearLayout, View view) {
        this.activity = chatRadioActivities;
        this.layout = linearLayout;
        this.view = view;
    }
}
