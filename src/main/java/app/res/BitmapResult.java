/*
 * Mutable pair of a decoded Bitmap and an HTTP response code; they stay null and 0 until the
 * setters run.
 */
package app.res;

import android.graphics.Bitmap;

public class BitmapResult {
	private Bitmap bitmap;
	private int httpResponse;
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public int getHttpResponse() {
		return httpResponse;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public void setHttpResponse(int httpResponse) {
		this.httpResponse = httpResponse;
	}
}
