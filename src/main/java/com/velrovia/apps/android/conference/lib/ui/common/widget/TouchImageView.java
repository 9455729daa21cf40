/*
 * Draws its drawable through its own matrix. Whenever the drawable or the view size changes, the
 * matrix is reset so the image fits and is centred. Pinches scale the image about the gesture's
 * focus, and one-finger drags move it. The zoom is tracked as a factor relative to the fitted
 * size, kept between 1 and 5. Every gesture edits the shared imageMatrix in place and reapplies
 * it, so a refit discards any zoom and pan.
 */
package com.velrovia.apps.android.conference.lib.ui.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view for the floor plan: the image first fits the view, a pinch zooms it (up to five
 * times) and a drag moves it.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix imageMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted image, so 1 means fitted; fitImage resets it.
     */
    private float zoom = 1f;
    /**
     * The previous pointer position, so each move event shifts the image only by the distance
     * moved since the last event.
     */
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the total zoom and applies only the part of the ratio that is allowed. At
                // zoom 4, a factor of 1.5 would give 6; that is clamped to 5, so the matrix scales
                // by 5/4 = 1.25.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // ImageView's constructor can set a drawable before this class's fields exist.
        if (imageMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF imageRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
        // CENTER scales uniformly so the whole image fits inside the view, then centres it. For
        // example, a 2000x1000 image in a 1000x1000 view is scaled by 0.5 and sits 250 px from the
        // top.
        imageMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects the current pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging pauses during a pinch and while two fingers are down, so translation
                // doesn't mix with focus scaling.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(imageMatrix);
                }
                // The position updates even when no drag was applied, so the first one-finger move
                // after a pinch doesn't jump by the distance the finger travelled during the
                // pinch.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Always consumes the event; returning true for ACTION_DOWN is what keeps the later move
        // events coming to this view.
        return true;
    }
}
