/*
 * Panel that hides itself by playing a fade animation and becoming GONE when the fade ends, and
 * shows itself again at once. The constructor reads the fade duration from styled attributes and
 * loads the animation; hide starts it with a listener that sets GONE on completion, and show
 * cancels it. isHidden stops a second hide from restarting a fade already running.
 */
package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import resources.Styleables;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean isHidden = false;
    private Animation slideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.SlidingPanel, 0, 0);

        // Load custom attributes
        animationDuration = a.getInt(0, 300);
        a.recycle();

        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // This is the only place the panel becomes GONE; hide itself leaves it VISIBLE while
            // the fade plays.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public void show() {
        isHidden = false;
        // Cancelling before setting VISIBLE means VISIBLE is the last visibility written, whatever
        // the cancelled fade's listener does.
        clearAnimation();
        setVisibility(View.VISIBLE);
    }

    /**
     * Fades the panel out over animationDuration; it is gone once the fade ends.
     */
    public void hide() {
        // Skips when a fade is already under way or the panel is not visible, so repeated calls do
        // not restart it.
        if (!isHidden && getVisibility() == View.VISIBLE) {
            isHidden = true;
            // The duration is applied on each hide, so the shared animation always uses the
            // configured value.
            slideAnimation.setDuration(animationDuration);
            slideAnimation.setAnimationListener(animationListener);
            startAnimation(slideAnimation);
        }
    }

    static class SavedState extends BaseSavedState {
        int savedVisibility;

        private SavedState(Parcel in) {
            super(in);
            // Reads the visibility in the same order writeToParcel writes it: the superclass state
            // first, then this int.
            savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedVisibility);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
