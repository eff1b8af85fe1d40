/*
 * Shows an image fitted and centred in the view, then lets a pinch zoom it and one finger pan it,
 * all through one shared Matrix. fitImage rebuilds that matrix and resets scale whenever the
 * bitmap or view size changes. The pinch listener and onTouchEvent then apply relative changes on
 * top of it, and scale tracks the zoom those changes add.
 */
package com.alverio.metro.timings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image starts fitted to the view and can then be zoomed by a pinch (between
 * MIN_SCALE and MAX_SCALE times the fitted size) and moved by a one-finger drag.
 */
public class ZoomableImageView extends ImageView {

    static final float MIN_SCALE = 1f;
    static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = MIN_SCALE;
    private float lastX, lastY;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new zoom. For example, at scale 3.5 a factor of 1.5 gives 5.25, which
                // is cut to 4.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // The matrix already holds the current zoom, so only the ratio is applied (4/3.5
                // in that example). Scaling about the focus point keeps the spot between the
                // fingers still.
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                scale = newScale;
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    /** The zoom relative to the fitted image: 1 when fitted, at most MAX_SCALE. */
    public float getScale() {
        return scale;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        // Before layout the size is 0, and there may be no drawable yet, so nothing can be fitted.
        // onSizeChanged runs fitImage again once the view has a size.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // setRectToRect replaces the whole matrix, dropping any zoom, so scale must go back to 1
        // to match it.
        scale = MIN_SCALE;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects the current gesture.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // The last position is updated even while pinching, so the drag does not jump when
                // the pinch ends.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        // Consuming ACTION_DOWN is what makes the later MOVE and POINTER_UP events reach this
        // view.
        return true;
    }
}
