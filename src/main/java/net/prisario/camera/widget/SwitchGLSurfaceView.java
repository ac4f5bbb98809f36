/*
 * Turns a horizontal swipe on the preview into a filter change. ACTION_DOWN stores the touch
 * position; on ACTION_UP the travel decides whether FilterSettings moves to the next or the
 * previous filter, after which the view asks for a redraw and the listener is told. Every event
 * then goes on to normal dispatch, whether or not it changed the filter.
 */
package net.prisario.camera.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.prisario.config.FilterSettings;

/**
 * The camera preview. A horizontal swipe steps to the next (leftwards) or previous (rightwards)
 * of the 25 filters, wrapping. Touches are seen here before any OnTouchListener, which may
 * consume them.
 */
public class SwitchGLSurfaceView extends GLSurfaceView {
    /**
     * Must equal the number of entries in LOOKS and FilterResources, since the index wraps at this
     * value.
     */
    private static final int FILTER_COUNT = 25;

    public interface SwitchFilterListener {
        void onSwitchFilter();
    }

    private SwitchFilterListener switchFilterListener;
    /**
     * Position of the last ACTION_DOWN, against which ACTION_UP measures the swipe.
     */
    private float downX;
    private float downY;

    public SwitchGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwitchFilter(SwitchFilterListener listener) {
        switchFilterListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // Wider than a fifth of the view and more sideways than upright
            if (Math.abs(dx) > getWidth() / 5 && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                // The threshold uses integer division, so a 1080-pixel-wide view needs more than
                // 216 pixels of travel. Adding 24 steps back one place modulo 25: filter 0 swiped
                // right becomes (0 + 24) % 25 = 24, and filter 24 swiped left becomes (24 + 1) %
                // 25 = 0.
                int step = dx < 0 ? 1 : FILTER_COUNT - 1;
                FilterSettings.setFilter((FilterSettings.getFilter() + step) % FILTER_COUNT);
                requestRender();
                if (switchFilterListener != null) {
                    switchFilterListener.onSwitchFilter();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
