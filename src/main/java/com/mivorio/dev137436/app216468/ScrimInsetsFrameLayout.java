/*
 * Paints one drawable over the system-window insets of a frame layout, as four edge strips drawn
 * on top of the children. The constructors load the drawable from styled attributes and switch
 * drawing off. fitSystemWindows keeps a copy of the insets, switches drawing on when a drawable
 * exists and schedules a redraw. draw then paints the strips.
 */
package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import resources.Styleables;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable statusBarBackground;
    private Rect insets;
    private Rect scratchRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a != null) {
            // Index 0 is the first attribute of the ScrimInsetsFrameLayout styleable; the array is
            // recycled as soon as it is read.
            statusBarBackground = a.getDrawable(0);
            a.recycle();
            setWillNotDraw(true);     // No need to draw until we have the insets
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the strips cover them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets != null && statusBarBackground != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the strips pinned to the view's visible
            // edges while its content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scratchRect.set(0, 0, width, insets.top);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);

            // Bottom
            scratchRect.set(0, height - insets.bottom, width, height);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);

            // Left
            scratchRect.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips run only between the top and bottom insets, so corners are not
            // painted twice; for a 1080x1920 view with top 63 and bottom 126, the left strip is
            // (0, 63, left, 1794).
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);

            // Right
            scratchRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The copy keeps later changes to the caller's Rect from moving the strips. super is not
        // called, so the insets are not turned into padding, and returning true marks them as
        // consumed.
        this.insets = new Rect(insets);

        setWillNotDraw(statusBarBackground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (statusBarBackground != null) {
            // Routes the drawable's invalidations to this view so that changes to it trigger a
            // redraw.
            statusBarBackground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (statusBarBackground != null) {
            // Drops the callback so the drawable holds no reference to a detached view.
            statusBarBackground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
