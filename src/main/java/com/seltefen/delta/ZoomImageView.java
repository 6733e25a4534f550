/*
 * Lets the user zoom an image with two fingers and pan it with one, all through an image matrix.
 * onTouch rebuilds imageMatrix from a snapshot taken when the gesture began. fitImage then keeps
 * the image against the view edges, caps zoom at 2.5 by restoring the last accepted matrix, and
 * fits and centers small images. setImagePit works out the base fit when an image is set or at
 * first layout and records the base scale. The static touchedView and zoomed let isZoomed report
 * on the view touched last. applyFit always runs fitImage before setImagePit.
 */
package com.seltefen.delta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * 확대/축소 가능한 이미지 클래스
 */

public class ZoomImageView extends ImageView implements View.OnTouchListener {

	/**
	 * imageMatrix is the live matrix; savedMatrix is its snapshot at gesture start, so each move
	 * is recomputed from the snapshot instead of piling up changes.
	 */
	private Matrix imageMatrix, savedMatrix;
    private PointF startPoint, midPoint;
    
    /**
     * 0 means no gesture, 1 dragging and 2 pinch zooming, as set in onTouch.
     */
    private int mode;
    /**
     * Finger distance when the zoom began; each move scales by the new distance divided by this
     * one.
     */
    private float oldDist;

    // 초기 맞춤을 이미 실행했는지 여부.
    private boolean needsFit;
    
    /* 이 뷰에서 마지막으로 맞춘 행렬. 최대 배율을 넘으면 이 값으로 되돌린다. */
    private Matrix sharedMatrix = new Matrix();
    
    /* setImagePit에서 맞춘 이 뷰의 기본 배율 */
    private float baseScaleX;
    private float baseScaleY;
    
    /* 마지막으로 터치한 뷰. isZoomed는 이 뷰의 배율을 본다. */
    private static WeakReference<ZoomImageView> touchedView = new WeakReference<ZoomImageView>(null);
    
    /* 줌 실행 여부 */
    private static boolean zoomed = false;
    
    /**
     * 생성자.
     */
    public ZoomImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        // zoomed is static and shared by all instances, so any new view resets it. MATRIX scale
        // type is required for setImageMatrix to take effect.
        super(context, attrs, defStyle);
        
        zoomed = false;
        
        imageMatrix = new Matrix();
        savedMatrix = new Matrix();

        mode = 0;
        startPoint = new PointF(); // 시작점
        midPoint = new PointF(); // 확대/축소시 확대/축소 기준 중심점
        oldDist = 1.0f; // 손가락 2개 사이의 거리
        needsFit = false;
        
        setOnTouchListener(this);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * 생성자.
     */
    public ZoomImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);

        zoomed = false;
    }

    /**
     * 생성자.
     */
    public ZoomImageView(final Context context) {
        this(context, null);

        zoomed = false;
    }

    /**
     * 이미지의 너비, 높이, 위치를 계산한다.
     */
    private void fitImage(Matrix matrix, final ImageView view) {
        // Works on a copy of the values and writes them back at the end, then stores the result as
        // the last accepted matrix.
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        
        
        float[] sharedValues = new float[9];
        sharedMatrix.getValues(sharedValues);
        
        // ImageView 폭, 높이
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();

        final Drawable drawable = view.getDrawable();
        if (drawable == null) { return; }

        // 이미지 원본 크기
        final int srcWidth = drawable.getIntrinsicWidth();
        final int srcHeight = drawable.getIntrinsicHeight();
        
        // 현재 이미지 크기
        final int scaledWidth = (int) (srcWidth * matrixValues[Matrix.MSCALE_X]);
        final int scaledHeight = (int) (srcHeight * matrixValues[Matrix.MSCALE_Y]);
        
        // 줌/팬 하다가 손가락을 떼면 마진 밖으로 못 밀려나게 한다.
        // 오른쪽, 아래 마진
        if(matrixValues[Matrix.MTRANS_X] < (viewWidth - scaledWidth))
        	matrixValues[Matrix.MTRANS_X] = viewWidth - scaledWidth;
        if(matrixValues[Matrix.MTRANS_Y] < (viewHeight - scaledHeight))
        	matrixValues[Matrix.MTRANS_Y] = viewHeight - scaledHeight;

        // 왼쪽, 위쪽 마진.
        if(matrixValues[Matrix.MTRANS_X] > 0)
        	matrixValues[Matrix.MTRANS_X] = 0;
        if(matrixValues[Matrix.MTRANS_Y] > 0)
        	matrixValues[Matrix.MTRANS_Y] = 0;
        
        // 최대 확대 배율을 제한.
        final float MAX_SCALE = 2.5f;
        // If either scale passes 2.5, scale and translation are restored from sharedMatrix, the
        // last fitted state, undoing the step that went too far.
        if(matrixValues[Matrix.MSCALE_X] > MAX_SCALE || matrixValues[Matrix.MSCALE_Y] > MAX_SCALE){
        	matrixValues[Matrix.MSCALE_X] = sharedValues[Matrix.MSCALE_X];
        	matrixValues[Matrix.MSCALE_Y] = sharedValues[Matrix.MSCALE_Y];
        	matrixValues[Matrix.MTRANS_X] = sharedValues[Matrix.MTRANS_X];
        	matrixValues[Matrix.MTRANS_Y] = sharedValues[Matrix.MTRANS_Y];
        }

        // The image's own size fits the view. If it is strictly smaller and has width, it is
        // scaled up to fit whenever it currently shows smaller than the view. For 200x100 in
        // 1000x800, 0.2 < 0.125 is false, so the scale is 1000/200 = 5 and the height becomes 500.
        // That scale comes after the 2.5 check.
        if ((srcWidth <= viewWidth) && (srcHeight <= viewHeight)) {
            // 이미지의 너비와 높이가 ImageView와 같거나 작을 때
            if ((srcWidth != 0) && (srcWidth < viewWidth) && (srcHeight < viewHeight)) {
                if ((scaledWidth < viewWidth) && (scaledHeight < viewHeight)) {
                    // 확대된 이미지가 ImageView보다 작으면 비율을 유지한 채 ImageView에 맞춘다.
                    final boolean fitByHeight = ((float) srcWidth / viewWidth) < ((float) srcHeight / viewHeight);
                    if (fitByHeight) {
                        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) viewHeight / srcHeight;
                    } else {
                        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) viewWidth / srcWidth;
                    }
                    final int fitWidth = (int) (matrixValues[Matrix.MSCALE_X] * srcWidth);
                    final int fitHeight = (int) (matrixValues[Matrix.MSCALE_Y] * srcHeight);
                    if (fitWidth > viewWidth) {
                        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) viewWidth / srcWidth;
                    }
                    if (fitHeight > viewHeight) {
                        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) viewHeight / srcHeight;
                    }
                }
            } else {
                // 원본 크기보다 작게 축소되지 않도록 한다.
                if (matrixValues[Matrix.MSCALE_X] < 1.0f)
                    matrixValues[Matrix.MSCALE_X] = 1.0f;
                if (matrixValues[Matrix.MSCALE_Y] < 1.0f)
                    matrixValues[Matrix.MSCALE_Y] = 1.0f;
            }
        } else if ((scaledWidth < viewWidth) && (scaledHeight < viewHeight)) {
            // 이미지가 ImageView보다 크지만 축소된 이미지가 ImageView보다 작을 때
            // 비율을 유지한 채 ImageView에 맞춘다.
            final boolean fitByHeight = (srcWidth < srcHeight);
            if (fitByHeight) {
                matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) viewHeight / srcHeight;
            } else {
                matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) viewWidth / srcWidth;
            }
            final int fitWidth = (int) (matrixValues[Matrix.MSCALE_X] * srcWidth);
            final int fitHeight = (int) (matrixValues[Matrix.MSCALE_Y] * srcHeight);
            if (fitWidth > viewWidth) {
                matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) viewWidth / srcWidth;
            }
            if (fitHeight > viewHeight) {
                matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = (float) viewHeight / srcHeight;
            }
        }

        // 이미지를 중앙으로 이동시킨다.
        final int imageWidth = (int) (srcWidth * matrixValues[Matrix.MSCALE_X]);
        final int imageHeight = (int) (srcHeight * matrixValues[Matrix.MSCALE_Y]);
        if (imageWidth < viewWidth) {
            matrixValues[Matrix.MTRANS_X] = viewWidth / 2f - imageWidth / 2f;
        }
        if (imageHeight < viewHeight) {
            matrixValues[Matrix.MTRANS_Y] = viewHeight / 2f - imageHeight / 2f;
        }
        
        matrix.setValues(matrixValues);
        // Remembered both for reverting past the maximum scale and for isZoomed.
        sharedMatrix.set(matrix);
        
    }

    /**
     * 중점을 구한다.
     * 
     * @param point 중점을 계산해서 넣어줄 PointF
     * @param event MotionEvent
     */
    private void computeMidPoint(final PointF point, final MotionEvent event) {
        // Needs two pointers; it averages pointers 0 and 1.
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * 손가락 2개 사이에 거리를 구한다.
     * 
     * @param event MotionEvent.
     * @return 구한 거리를 반환.
     */
    private float spacing(final MotionEvent event) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        // Euclidean distance: pointers at (0,0) and (30,40) give 50.
        return (float) Math.sqrt(x * x + y * y);
    }
    
    public static boolean isZoomed(){
    	// Returns false when no view has been touched yet or the touched view has been collected.
    	// Otherwise it counts as zoomed only when a scale of the last accepted matrix exceeds its
    	// base fit, and it also updates the static flag.
    	ZoomImageView view = touchedView.get();
    	if (view == null) return false;
    	float[] curValues = new float[9];
		view.sharedMatrix.getValues(curValues);
		if(curValues[Matrix.MSCALE_X] <= view.baseScaleX && curValues[Matrix.MSCALE_Y] <= view.baseScaleY)
			zoomed = false;
		else
			zoomed = true;
		
		return zoomed;
    }

    protected void applyFit() {
        // fitImage runs first, then setImagePit resets to the base fit and records the base scale.
        fitImage(imageMatrix, this);
        setImageMatrix(imageMatrix);
        setImagePit();
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        // needsFit true here means the fit has been done. The setImage methods set it false, so
        // the first layout after a new image fits again with real view sizes.
        if (!needsFit) {
            applyFit();
            needsFit = true;
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent ev) {
        final ImageView view = (ImageView) v;
        // Each touch makes this view the one isZoomed reports on.
        touchedView = new WeakReference<ZoomImageView>(this);
        
        // These equal MotionEvent's DOWN 0, UP 1, MOVE 2, CANCEL 3, POINTER_DOWN 5 and POINTER_UP
        // 6; masking with 0xff drops the pointer index from the action.
        final int downValue = 0;
        final int movingValue = 2;
        final int upValue = 1;
        final int cancelValue = 3;
        final int zoomStartValue = 5;
        final int touchCount = 6; // 두 번째 손가락을 뗌
        final int maskValue = 0xff;
        switch (ev.getAction() & maskValue) {
            case downValue: {
                savedMatrix.set(imageMatrix);
                startPoint.set(ev.getX(), ev.getY());
                mode = 1;            
                break;
            }
            case upValue: {
                mode = 0;
                break;
            }
            case cancelValue: {
                // A cancelled gesture returns without fitting or applying the matrix.
                return false;
            }
            case touchCount: {
                // Lifting the second finger ends the gesture; the finger still down does not pan
                // until a new down event.
                mode = 0;
                break;
            }
            case zoomStartValue: { // 확대 축소 모드의 시작.
                oldDist = spacing(ev);
                // Distances of 10 px or less are ignored so a near-zero starting distance cannot
                // produce huge scales.
                if (oldDist > 10f) {
                    savedMatrix.set(imageMatrix);
                    computeMidPoint(midPoint, ev);
                    mode = 2;
                }

                break;
            }
            case movingValue: { // 움직임의 발생.

                if (mode == 1) {
                    imageMatrix.set(savedMatrix);
                    // The total move since the down point is applied to the snapshot.
                    imageMatrix.postTranslate(ev.getX() - startPoint.x, ev.getY() - startPoint.y);
                } else if (mode == 2) {
                    final float newDist = spacing(ev);
                    if (newDist > 10f) {
                        imageMatrix.set(savedMatrix);
                        
                        // For example oldDist 100 and newDist 150 give 1.5 around the pinch
                        // midpoint, multiplied onto the snapshot's scale.
                        final float tScale = (newDist / oldDist);
                        imageMatrix.postScale(tScale, tScale, midPoint.x, midPoint.y);

                    }
                }
                break;
            }
            default: {
                break;
            }
        }

        // Every event except cancel is clamped and applied, including plain down and up.
        fitImage(imageMatrix, view);
        view.setImageMatrix(imageMatrix);

        return true;

    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Refits at once and marks the view for a further fit at the next layout, in case it was
        // not measured yet.
        needsFit = false;
        applyFit();
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        needsFit = false;
        // This can run from the ImageView constructor, for a src attribute, before imageMatrix is
        // assigned.
        if (imageMatrix != null) {
            applyFit();
        }
    }

    /**
     * Computes the base fit from scratch: translation reset to 0, scale chosen by comparing size
     * ratios, then centering. The resulting scale becomes the baseline that isZoomed compares
     * against.
     */
    public void setImagePit() {
        float[] matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);
        
        // ImageView 폭, 높이
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        Drawable drawable = getDrawable();
        if (drawable == null) { return; }

        // 이미지 원본 크기
        final int srcWidth = drawable.getIntrinsicWidth();
        final int srcHeight = drawable.getIntrinsicHeight();

        final float scaleX = matrixValues[Matrix.MSCALE_X];
        final float scaleY = matrixValues[Matrix.MSCALE_Y];

        float widthValue = (float) viewWidth / srcWidth;
        float heightValue = (float) viewHeight / srcHeight;

        int scaledWidth;
        int scaledHeight;

        matrixValues[Matrix.MTRANS_X] = 0;
        matrixValues[Matrix.MTRANS_Y] = 0;
        // For 400x300 in 1000x1000, 0.4 < 0.3 is false, so the scale is 2.5, the height 750, and
        // the image is centered vertically at 500 - 375 = 125.
        if ((srcWidth <= viewWidth) && (srcHeight <= viewHeight)) {
            // 이미지의 너비와 높이가 ImageView와 같거나 작을 때
            if ((srcWidth != 0) && (srcWidth < viewWidth) && (srcHeight < viewHeight)) {
                // 비율을 유지한 채 ImageView에 맞춘다.
                final boolean fitByHeight = ((float) srcWidth / viewWidth) < ((float) srcHeight / viewHeight);
                if (fitByHeight) {
                    matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = heightValue;
                } else {
                    matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = widthValue;
                }
                scaledWidth = (int) (matrixValues[Matrix.MSCALE_X] * srcWidth);
                scaledHeight = (int) (matrixValues[Matrix.MSCALE_Y] * srcHeight);
                if (scaledWidth > viewWidth) {
                    matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = widthValue;
                }
                if (scaledHeight > viewHeight) {
                    matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = heightValue;
                }
            } else {
                // 현재 배율을 유지한다.
                scaledWidth = (int) (srcWidth * scaleX);
                scaledHeight = (int) (srcHeight * scaleY);
            }
        } else {
            // 이미지의 너비나 높이가 ImageView보다 클 때
            // 비율을 유지한 채 ImageView에 맞게 축소시킨다.
            final boolean fitByHeight = ((float) srcWidth / viewWidth) < ((float) srcHeight / viewHeight);
            if (fitByHeight) {
                matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = heightValue;
            } else {
                matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = widthValue;
            }
            scaledWidth = (int) (matrixValues[Matrix.MSCALE_X] * srcWidth);
            scaledHeight = (int) (matrixValues[Matrix.MSCALE_Y] * srcHeight);
            if (scaledWidth > viewWidth) {
                matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = widthValue;
            }
            if (scaledHeight > viewHeight) {
                matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = heightValue;
            }
        }

        // 이미지를 중앙으로 이동시킨다.
        if (scaledWidth < viewWidth) {
            matrixValues[Matrix.MTRANS_X] = viewWidth / 2f - scaledWidth / 2f;
        }
        if (scaledHeight < viewHeight) {
            matrixValues[Matrix.MTRANS_Y] = viewHeight / 2f - scaledHeight / 2f;
        }
       
        imageMatrix.setValues(matrixValues);
        setImageMatrix(imageMatrix);
        
        // Saved after centering as the scale isZoomed treats as not zoomed.
        baseScaleX = matrixValues[Matrix.MSCALE_X];
        baseScaleY = matrixValues[Matrix.MSCALE_Y];
    }

    @Override
    public void setImageResource(final int resId) {
        super.setImageResource(resId);
        // Same reset and refit as the other image setters.
        needsFit = false;
        applyFit();
    }
}
