/*
 * Makes a stock SeekBar stand upright by swapping width and height wherever the base class sees
 * them. Measurement and size changes reach it swapped, drawing turns the canvas a quarter turn,
 * and touches become progress from the vertical position. The bar can also show itself and hide
 * again through a posted task.
 */
package net.prisario.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged upright, the maximum at the top.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Posted by setShowing; it is removed before each new show so that every show restarts the
     * full 2-second wait.
     */
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class lays its track out for a horizontal bar of the swapped size.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured as if lying down, then the result is turned upright.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 and then moving left by the height puts the start of the horizontal
        // track at the bottom and its end at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Lays the thumb out again for the upright track
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume touches, so they pass on.
        if (!isEnabled()) {
            return false;
        }
        // The top gives max and the bottom 0. For example, with max 100 and height 400, y = 100
        // gives 100 - (int) (100 * 100 / 400) = 75.
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
        return true;
    }

    /**
     * true shows the bar and hides it again 2 seconds later; false hides it now.
     */
    public void setShowing(boolean showing) {
        removeCallbacks(hideTask);
        if (showing) {
            setVisibility(VISIBLE);
            postDelayed(hideTask, 2000);
        } else {
            setVisibility(INVISIBLE);
        }
    }
}
