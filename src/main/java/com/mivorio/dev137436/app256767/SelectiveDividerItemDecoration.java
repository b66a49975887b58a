/*
 * Reserves space between RecyclerView items and draws the theme's list divider before items whose
 * view holder reports itself selected, in vertical or horizontal linear lists. The constructor
 * reads the divider drawable and a padding dimension. getItemOffsets then makes room for each
 * item, and onDraw paints the divider into that room. Both methods use the same test (position
 * above 0 and isItemDivided), so the painted divider lines up with the reserved room. Only the
 * leading and last items get extra outer spacing.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    /**
     * Not assigned anywhere here, so it stays false, and view holders that do not implement
     * Selectable get no divider.
     */
    private boolean defaultSelected;
    /**
     * Set true in the constructor, which moves the leading spacing from position 0 to position 1.
     */
    private boolean includeFirst;
    private int dividerPadding;
    private int dividerSpacing;
    private int orientation;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {


        // Reads android:listDivider from the theme; the TypedArray is recycled once the drawable
        // has been taken from it.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        includeFirst = true;

        // Spacing and padding start equal, so a divided item at the leading position gets twice
        // this value before it.
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        dividerSpacing = dividerPadding;
    }

    /**
     * Asks the child's view holder whether it wants a divider; holders that do not implement
     * Selectable fall back to defaultSelected.
     */
    private boolean isItemDivided(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof Selectable) {
            return ((Selectable) viewHolder).isSelected();
        }
        return defaultSelected;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        int space = dividerSpacing;
        int before = 0;
        int after = 0;

        // With includeFirst true, the leading space goes to position 1, not 0. When one position
        // matches both tests, only the before space is set.
        if (position == (includeFirst ? 1 : 0)) {
            before = space;
        } else if (position == itemCount - 1) {
            after = space;
        }

        // Example, vertical, padding 16 px, divider 2 px high, 6 items: a selected position 1 gets
        // top 16+16+2 = 34 and bottom 0; a selected position 5 gets top 0+16+2 = 18 and bottom 16;
        // position 0 never gets divider room.
        if (position > 0 && isItemDivided(view, parent)) {
            before += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, before + divider.getIntrinsicHeight(), 0, after);
            } else {
                outRect.set(before + divider.getIntrinsicWidth(), 0, after, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, before, 0, after);
            } else {
                outRect.set(before, 0, after, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int count = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // Position 0 reserves no divider room, so it draws none; any other attached child may.
            for (int i = 0; i < count; i++) {
                final View view = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(view) > 0 && isItemDivided(view, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    final int translationY = (int) (view.getTranslationY() + 0.5f);
                    // The divider sits just above the item's top edge, inside the room that
                    // getItemOffsets reserved. The translation is rounded so the divider follows
                    // animated items.
                    final int top = view.getTop() - params.topMargin + translationY - dividerHeight;
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int count = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            // Horizontal mirror of the loop above: the divider is a vertical strip placed just
            // left of each divided item, and it follows the item's rounded X translation.
            for (int i = 0; i < count; i++) {
                final View view = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(view) > 0 && isItemDivided(view, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    final int translationX = (int) (view.getTranslationX() + 0.5f);
                    final int left = view.getLeft() - params.leftMargin + translationX - dividerWidth;
                    divider.setBounds(left, top, left + dividerWidth, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    public static interface Selectable {
        boolean isSelected();
    }
}
