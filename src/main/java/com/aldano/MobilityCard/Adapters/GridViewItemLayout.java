package com.aldano.MobilityCard.Adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.LinearLayout;

/**
 * Root view of a grid cell. All cells of one grid row take the height of the tallest cell
 * measured in that row. The row follows from the position set by GridAdapter and the three
 * columns its item count is padded to.
 */
public class GridViewItemLayout extends LinearLayout {
    private static final int NUM_COLUMNS = 3;

    // Tallest height measured so far per row, shared by all cells
    private static final SparseIntArray sMaxRowHeights = new SparseIntArray();

    private int mPosition;

    public GridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int row = mPosition / NUM_COLUMNS;
        int maxHeight = sMaxRowHeights.get(row);
        if (getMeasuredHeight() > maxHeight) {
            sMaxRowHeights.put(row, getMeasuredHeight());
        } else if (getMeasuredHeight() < maxHeight) {
            // Measure again at the row's height so the children are laid out in the full cell
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        }
    }
}
