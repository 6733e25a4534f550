/*
 * Animates a 3D flip about the Y axis between two views, swapping their visibility at the halfway
 * point, with the panel pair optional. initialize creates the Camera every frame uses, and
 * reverse, called before starting, swaps the views and the turn direction.
 */
package app.res;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class ViewFlipAnimation extends Animation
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
	
	public ViewFlipAnimation(View front, View back, View fPanel, View bPanel, int pivotX, int pivotY)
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
		// so pivotX 50 gives 64.
		setDuration(400);
		setFillAfter(false);
		setInterpolator(new DecelerateInterpolator());
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation)
	{
		double theta = interpolatedTime * Math.PI;
		float degrees = (float)(180.0 * theta / Math.PI);
		// Past the midpoint the angle jumps from 90 to -90 and counts back to 0, so the back view
		// turns in facing forward; the flipped flag makes the swap run once per instance.
		if (interpolatedTime >= 0.5f)
		{
			degrees -= 180.f;
			if (!flipped)
			{
				fImage.setVisibility(View.INVISIBLE);
				bImage.setVisibility(View.VISIBLE);
				// Panels are swapped only when both are non-null, so a flip can run on the two
				// main views alone.
				if (frontPanel != null && backPanel != null)
				{
					frontPanel.setVisibility(View.INVISIBLE);
					backPanel.setVisibility(View.VISIBLE);
				}
				flipped = true;
			}
		}
		if (forward)
		{
			degrees = -degrees;
		}
		
		Matrix matrix = transformation.getMatrix();
		camera.save();
		// Depth times sin(theta) pushes the view farthest back at the midpoint and returns it to
		// zero at both ends.
		camera.translate(0.0f, 0.0f, (float)(depth * Math.sin(theta)));
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// The pivot translations make the rotation turn about (pivotX, pivotY) rather than the
		// view's origin.
		matrix.preTranslate(-pivotX, -pivotY);
		matrix.postTranslate(pivotX, pivotY);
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
		// forward is already false here, so frames no longer negate the angle and the turn runs
		// the other way.
		View tempView = bImage;
		bImage = fImage;
		fImage = tempView;
		tempView = backPanel;
		backPanel = frontPanel;
		frontPanel = tempView;
	}
}
