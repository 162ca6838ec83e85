package com.cylevel.desktop_android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that always measures itself as a square.
 */
public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // getSize ignores the mode, so an AT_MOST or EXACTLY spec of 0 also takes this branch.
        if (widthSize == 0 && heightSize == 0) {
            // If there are no constraints on size, let FrameLayout measure
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Use the smaller measured side for both dimensions
            int minSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
            // Children were measured with the original specs. Only this view's own size is
            // squared; they are not remeasured.
            setMeasuredDimension(minSize, minSize);
        } else {
            // Either one or both dimensions are set explicitly.
            // If one dimension is set, we will set the other to be the same.
            // If both dimensions are set we will pick the smallest one.
            int squareSize;
            if (widthSize != 0 && heightSize != 0) {
                // Example: 300 by 500 gives a 300 square.
                squareSize = Math.min(widthSize, heightSize);
            } else {
                // One side is 0 here, so max picks the other: 300 by 0 gives 300.
                squareSize = Math.max(widthSize, heightSize);
            }
            // Measure the FrameLayout with an exact square spec.
            int newSpec = MeasureSpec.makeMeasureSpec(squareSize,
                    MeasureSpec.EXACTLY);
            // The incoming modes are dropped, so an AT_MOST bound is treated as an exact size.
            super.onMeasure(newSpec, newSpec);
        }
    }
}
