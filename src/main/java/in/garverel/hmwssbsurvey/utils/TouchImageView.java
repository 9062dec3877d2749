/*
 * Image view that zooms with a pinch. Every touch goes to a ScaleGestureDetector. On the first
 * pinch, onScale copies the matrix the current scale type produced and switches to MATRIX scaling.
 * Each scale step then multiplies that matrix about the fingers' focus point. zoom holds the total
 * factor relative to that starting display, clamped between 1 and MAX_ZOOM.
 */
package in.garverel.hmwssbsurvey.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view that zooms with a pinch, from its fitted size up to five times that.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 5f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * 1 means the size the view first showed, before any pinch.
     */
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    // Starting from the current image matrix keeps the first pinch zooming from
                    // the fitted picture rather than from the raw bitmap size.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Worked example: zoom 4 with a step factor of 1.5 gives 6, which is clamped to 5.
                // The matrix is then post-scaled by 5/4 = 1.25 about the focus point.
                float newZoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = newZoom;
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Always consuming the event keeps the view receiving the later MOVE and UP events of the
        // gesture, which the detector needs.
        return true;
    }
}
