/*
 * Animates a 3D flip about the Y axis between two ImageViews and their panels, swapping which pair
 * is visible halfway through. initialize creates the Camera that applyTransformation uses on every
 * frame. Calling reverse before starting swaps the front and back views and turns the flip the
 * other way.
 */
package app.res;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class ImageFlipAnimation extends Animation
{
	private View frontPanel;
	private View backPanel;
	private View fImage;
	private View bImage;
	private boolean flipped;
	private int depth;
	private float pivotX;
	private float pivotY;
	private Camera camera;
	private boolean forward = true;
	
	public ImageFlipAnimation(View front, View back, View fPanel, View bPanel, int pivotX, int pivotY)
	{
		fImage = front;
		bImage = back;
		frontPanel = fPanel;
		backPanel = bPanel;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		// a magic number
		depth = (int)(this.pivotX * 1.2876f);
		// Runs 400 ms with deceleration; the depth above is pivotX times the constant, truncated,
		// so pivotX 100 gives 128.
		setDuration(400);
		setFillAfter(false);
		setInterpolator(new DecelerateInterpolator());
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation)
	{
		double theta = interpolatedTime * Math.PI;
		float degrees = (float)(180.0 * theta / Math.PI);
		// From the midpoint the angle drops by 180, running 0 to 90 then -90 back to 0, so the
		// back view turns in unmirrored; flipped is never cleared here, so each instance swaps
		// visibility once.
		if (interpolatedTime >= 0.5f)
		{
			degrees -= 180.f;
			if (!flipped)
			{
				fImage.setVisibility(View.INVISIBLE);
				bImage.setVisibility(View.VISIBLE);
				frontPanel.setVisibility(View.INVISIBLE);
				backPanel.setVisibility(View.VISIBLE);
				flipped = true;
			}
		}
		if (forward)
		{
			degrees = -degrees;
		}
		
		Matrix matrix = transformation.getMatrix();
		camera.save();
		// Pushes the view back by depth times sin(theta): zero at both ends and the full depth at
		// the midpoint.
		camera.translate(0.0f, 0.0f, (float)(depth * Math.sin(theta)));
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Pre- and post-translating by the pivot makes the rotation turn about (pivotX, pivotY);
		// the casts after this require both views to be ImageViews holding BitmapDrawables.
		matrix.preTranslate(-pivotX, -pivotY);
		matrix.postTranslate(pivotX, pivotY);
		((BitmapDrawable)((ImageView)fImage).getDrawable()).setAntiAlias(true);
		((BitmapDrawable)((ImageView)fImage).getDrawable()).setFilterBitmap(true);
		((BitmapDrawable)((ImageView)fImage).getDrawable()).setDither(true);
		((BitmapDrawable)((ImageView)bImage).getDrawable()).setAntiAlias(true);
		((BitmapDrawable)((ImageView)bImage).getDrawable()).setFilterBitmap(true);
		((BitmapDrawable)((ImageView)bImage).getDrawable()).setDither(true);
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}
	
	public void reverse()
	{
		// What we do here is to switch front and back image and panel view.
		forward = false;
		// With forward false, frames no longer negate the angle; call this before starting so
		// every frame sees the swapped views.
		View tempView = bImage;
		bImage = fImage;
		fImage = tempView;
		tempView = backPanel;
		backPanel = frontPanel;
		frontPanel = tempView;
	}
}
