package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link android.support.v7.widget.RecyclerView.ItemDecoration} that draws a divider only before
 * the items whose view holder asks for one.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private boolean defaultDividerVisible;
    private int orientation;
    private boolean hasHeader;
    private int dividerPadding;
    private int edgeOffset;

    /** check if a divider should be drawn before the given view */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // The view holder decides for its item; holders not implementing DividerSelector fall back
        // to defaultDividerVisible.
        if (holder instanceof DividerSelector) {
            return ((DividerSelector)holder).isSelected();
        }
        return defaultDividerVisible;
    }

    public interface DividerSelector {
        boolean isSelected();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = ta.getDrawable(0);
        ta.recycle();

        // Only LinearLayoutManager's two orientation constants are accepted; anything else throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With a header, position 0 is the header, so the leading edge offset goes to position 1.
        hasHeader = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The gap at the first and last item equals the divider padding.
        edgeOffset = dividerPadding;
    }

    /** see {@link RecyclerView.ItemDecoration#getItemOffsets } */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        boolean shouldDrawDivider = false;

        int topEdgeOffset = 0, bottomEdgeOffset = 0, leftEdgeOffset = 0, rightEdgeOffset = 0;

        // check if we need to move the view because the item has header
        int minimumPosition = hasHeader ? 1 : 0;
        // Because of the else-if, an item that is both first and last gets only the leading
        // offset. With a header and two items, position 1 gets a top offset but no bottom one.
        if (itemPosition == minimumPosition) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                topEdgeOffset = edgeOffset;
            } else { // horizontal
                leftEdgeOffset = edgeOffset;
            }
        }
        // check if we need to move the view since it's the last item
        else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                bottomEdgeOffset = edgeOffset;
            } else { // horizontal
                rightEdgeOffset = edgeOffset;
            }
        }
        // check if the view has to make room for a divider
        if (itemPosition > 0) {
            shouldDrawDivider = shouldDrawDivider(view, parent);
        }

        if (shouldDrawDivider) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Vertical example: edgeOffset and dividerPadding of 16 and a 1 px divider give
                // the first item a top inset of 16 + 16 + 1 = 33.
                outRect.set(0, topEdgeOffset + dividerPadding + divider.getIntrinsicHeight(), 0, bottomEdgeOffset);
            } else { // horizontal
                outRect.set(leftEdgeOffset + dividerPadding + divider.getIntrinsicWidth(), 0, rightEdgeOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topEdgeOffset, 0, bottomEdgeOffset);
            } else { // horizontal
                outRect.set(leftEdgeOffset, 0, rightEdgeOffset, 0);
            }
        }
    }

    /** see {@link RecyclerView.ItemDecoration#onDraw } */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // draw dividers vertically
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();

            // Child index 0 is the first attached view, not adapter position 0; as in
            // getItemOffsets, only positions after 0 have room for a divider.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider ends where the child's reserved space ends, just above the child,
                    // and follows its translation, rounded to the nearest pixel: 2.6 becomes
                    // (int) 3.1 = 3.
                    int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    int top = bottom - dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // draw dividers horizontally
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    int left = right - dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
