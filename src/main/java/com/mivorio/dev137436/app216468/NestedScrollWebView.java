/*
 * A WebView that takes part in nested scrolling as a child, so a scrolling parent can react to its
 * vertical drags. Each NestedScrollingChild method forwards to one NestedScrollingChildHelper made
 * in initialize, which every constructor calls. onTouchEvent starts a nested scroll on down and
 * offers each move to the parent before and after the page scrolls. It stops the nested scroll on
 * up, on cancel, or when a second pointer goes down or up.
 */
package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private int lastTouchY;
	/**
	 * Total vertical shift the parent has taken during the current gesture; it is reset on each
	 * down and added to each incoming event, so the WebView sees coordinates in one steady frame.
	 */
	private int nestedYOffset;
	/**
	 * Scratch arrays reused for every move to receive the helper's output, so no array is
	 * allocated per event.
	 */
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];
	private NestedScrollingChildHelper nestedHelper;
	
	public NestedScrollWebView(Context context) {
		super(context);
		initialize();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		nestedHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return nestedHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Copy of the event that is shifted by what the parent consumed and is handed to the
		// WebView on moves.
		MotionEvent vtev = MotionEvent.obtain(event);

		int action = MotionEventCompat.getActionMasked(event);

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				nestedYOffset = 0;
			} break;
		}

		// Raw y is read before the event is offset, so lastTouchY tracks the finger position, not
		// the adjusted coordinates.
		int y = (int) event.getY();

		event.offsetLocation(0, nestedYOffset);

		boolean rv = false;

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				lastTouchY = y;

				startNestedScroll(View.SCROLL_AXIS_VERTICAL);

				rv = super.onTouchEvent(event);
			} break;

			case MotionEvent.ACTION_MOVE: {
				int deltaY = lastTouchY - y;

				if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
					deltaY -= scrollOffset[1];
					vtev.offsetLocation(0, scrollConsumed[1]);
					nestedYOffset += scrollConsumed[1];
				}

				int oldY = getScrollY();
				lastTouchY = y - scrollConsumed[1];

				// Scrolling cannot go above the top, and the remainder is passed to the parent as
				// unconsumed; for example oldY 10 and deltaY -30 give newScrollY 0 and newDeltaY
				// -20.
				int newScrollY = Math.max(0, oldY + deltaY);

				int newDeltaY = deltaY - (newScrollY - oldY);

				if (dispatchNestedScroll(0, newScrollY - newDeltaY, 0, newDeltaY, scrollConsumed)) {
					lastTouchY -= scrollConsumed[1];
					vtev.offsetLocation(0, scrollConsumed[1]);
					nestedYOffset += scrollConsumed[1];
				}

				rv = super.onTouchEvent(vtev);
				vtev.recycle();
			} break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL: {
				stopNestedScroll();

				rv = super.onTouchEvent(event);
			} break;
		}

		return rv;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		nestedHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return nestedHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		nestedHelper.stopNestedScroll();
	}
}
