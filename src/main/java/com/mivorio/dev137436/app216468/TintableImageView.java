/*
 * Image view tinted from a color state list, applied as a color filter with the color matching the
 * current drawable state. The list comes from styled attributes at construction or from
 * setTintList. drawableStateChanged re-applies the tint for stateful lists so that pressed or
 * focused states change the color.
 */
package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import resources.Styleables;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no matching entry falls back to transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, Styleables.TintableImageView, defStyle, 0);
                try {
                    // A resource id is resolved through AppCompatResources; when it is 0, the
                    // value is read directly as a color state list.
                    int tintListId = a.getResourceId(0, 0);
                    if (tintListId != 0) {
                        tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintListId);
                    } else {
                        tintList = a.getColorStateList(0);
                    }
                } finally {
                    // Recycled in finally so the array is released even if resolving the color
                    // throws.
                    a.recycle();
                }

                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // an unresolvable tint reference leaves the image untinted
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        } else {
            // A null list removes any existing filter rather than keeping the old tint.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful yields the same color in every state, so only stateful lists
        // are re-applied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

}
