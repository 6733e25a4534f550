/*
 * Downloads images over HTTP on a shared pool of five threads and keeps them in an ImageCache
 * keyed by URL. Each request runs as an AsyncTask that calls fetchBitmap, retries while no HTTP
 * response arrives, and then caches the bitmap. Depending on the task, the bitmap is then shown in
 * an ImageView, handed to a CardData front or back, or only cached. Every task adds itself to a
 * static task list in onPreExecute and leaves it when it finishes or is cancelled, so
 * cancelAllTasks can stop all work in flight. An ImageView is tied to its pending task through a
 * placeholder drawable, so a reused view only shows the result of its latest request.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CardImageDownloader {
	
	/**
	 * Static, so the last constructed instance's context is shared by all instances and their
	 * tasks, and release clears it for all of them.
	 */
	private static Context context;
	private ImageCache imageCache;
	private ImageDownloader2 cacheOwner;
	private static int cacheSize = 100;
	/**
	 * Shared by every instance; it is created once and only changed on the main thread, either in
	 * AsyncTask callbacks or through removeTaskOnUiThread.
	 */
	private static ArrayList taskList = null;
	/**
	 * Five worker threads for all tasks of this instance; release shuts the pool down, so no task
	 * can be started after that.
	 */
	private Executor executor = Executors.newFixedThreadPool(5);

	/**
	 * Builds the cache with a fixed capacity of cacheSize (100); cacheOwner is kept only so
	 * release can clear its cache.
	 */
	public CardImageDownloader(Context context, String cacheDir, int diplayWidth, ImageDownloader2 cacheOwner) {
		CardImageDownloader.context = context;
		imageCache = new ImageCache(context, cacheDir, diplayWidth, cacheSize);
		this.cacheOwner = cacheOwner;
		if (taskList == null) taskList = new ArrayList();
	}

	/**
	 * doInBackground runs on a worker thread, so removal is posted to the main looper to keep
	 * every change to the unsynchronized list on one thread.
	 */
	private static void removeTaskOnUiThread(final AsyncTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				taskList.remove(task);
			}
		});
	}

	// Cancel all downloads
	static void cancelAllTasks() {
		// Before any instance exists the list is still null, so there is nothing to cancel.
		if (taskList == null) return;
		for(AsyncTask task : (ArrayList<AsyncTask>)taskList) { 
			if (task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true); 
		}
	}

	/**
	 * @param url The URL of the image that will be downloaded
	 * @param imageView The ImageView that will contain the downloaded image.
	 * @return False if the same URL is already being downloaded for this imageView, true otherwise
	 *         (an existing download with a different url is canceled)
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		// The task is found through the DownloaderDrawable currently set on the view; null if the
		// view shows anything else.
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask2(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			// A task for another URL is cancelled so that its late result cannot replace the image
			// now requested for this view.
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}

	/**
	 * Fetches an image only to put it in the cache; nothing is displayed. Used for custom stamps
	 * and menu images.
	 */
	class PreCardCustomStampDownloaderTask extends AsyncTask<String, Void, Void> {
		app.res.BitmapResult result;
		private String url;
		private int retryCount;
	
		public PreCardCustomStampDownloaderTask() {
			this.result = new app.res.BitmapResult();
		}

		@Override
		protected void onCancelled() {
			taskList.remove(this);
		}
	
		/**
		 * Actual download method.
		 */
		@Override
		protected Void doInBackground(String... params) {
			// A task cancelled before its worker starts leaves the list at once; onCancelled also
			// removes it, and a second removal does nothing.
			if (isCancelled()) {
				removeTaskOnUiThread(this);
				return null;
			}
			url = params[0];
	
			// Attempt 0 runs before the loop; retries 1 to 4 run inside it, so at most five
			// fetches happen. Timeout indexes are retry % 3, giving 0, 1, 2, 0, 1.
			retryCount = 1;
			fetchBitmap(url, 0, result);
			// fetchBitmap resets the response to 0 and sets it only once a status code arrives.
			// The loop therefore retries only connection or read failures; any real status such as
			// 404 ends it at once.
			while ((result.getHttpResponse() == 0) && (result.getBitmap() == null)) {
				if (isCancelled()) {
					removeTaskOnUiThread(this);
					return null;
				}
	
				if (AppResources.BuildFlags.RELEASE == false) {
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(context, "DC Timeout Count " + "PreCardCustomStampDownloaderTask" + retryCount + " :\n" + url.substring((url.lastIndexOf("/")+1)),	Toast.LENGTH_LONG).show();
							}
						});
					}
				}
	
				// With retryCount at 5 the fifth fetch has failed, so a timeout is reported once
				// (unless notices are disabled) and the loop ends without a bitmap.
				if (retryCount < 5) {
					fetchBitmap(url, retryCount++, result);
					continue;
				} else {
					// error report
					if (!MainActivity.noticeDisabled && MainActivity.getInstance() != null) {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								final String title = "다운로드 에러";
								String message = "현재 인터넷 상태가 불안정하여 일부 이미지가 표시되지 않을 수 있습니다."
										+ "\n\n" + "인터넷 연결을 확인하신 후, 앱을 다시 실행해주세요.";
								AppController.reportImageDownloadTimeout(title, message, "stamp", url); 
							}
						});
					}
	
					break;
				}
			} 
	
			// Only a decoded bitmap is cached, so a failed stamp leaves the URL absent and
			// preDownloadCardCustomStamp will try again later.
			if (!isCancelled() && result.getBitmap() != null) {
				cacheBitmap(url, result.getBitmap());
			}
	
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			taskList.add(this);
		}
		
		
		@Override
		protected void onPostExecute(Void v) {
			taskList.remove(this);
			
			// Send event tracking when responseCode is not 200 (except no response = 0)
			if ( (result.getHttpResponse() != 200) && (result.getHttpResponse() != 0) ) {
				if (AppResources.BuildFlags.RELEASE) {
					MyApplication.getInstance().sendEvent("no_image", "stamp", String.valueOf(result.getHttpResponse()) + " " + url, 1L);
				}
			}
		}
	}


	/**
	 * Downloads one side of a card, caches it, and stores it on the CardData from the worker
	 * thread, before onPostExecute runs.
	 */
	class PreCardBitmapDownloaderTask extends AsyncTask<String, Void, Void> {
		app.res.BitmapResult result;
		private String url;
		private final boolean isFront;
		private int retryCount;
		private final CardData card;
	
		public PreCardBitmapDownloaderTask(CardData cardData, boolean isFront) {
			this.result = new app.res.BitmapResult();
			this.card = cardData;
			this.isFront = isFront;
		}

		@Override
		protected void onCancelled() {
			taskList.remove(this);
		}
	
		/**
		 * Actual download method.
		 */
		@Override
		protected Void doInBackground(String... params) {
			if (isCancelled()) {
				removeTaskOnUiThread(this);
				return null;
			}
			url = params[0];
	
			retryCount = 1;
			fetchBitmap(url, 0, result);
			while ((result.getHttpResponse() == 0) && (result.getBitmap() == null)) {
				if (isCancelled()) {
					removeTaskOnUiThread(this);
					return null;
				}
	
				if (AppResources.BuildFlags.RELEASE == false) {
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(context,	"DC Timeout Count " + "PreCardBitmapDownloaderTask" + retryCount + " :\n" + url.substring((url.lastIndexOf("/")+1)),	Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				
				if (retryCount < 5) {
					fetchBitmap(url, retryCount++, result);
	
					continue;
				} else {
					// error report
					if (!MainActivity.noticeDisabled && MainActivity.getInstance() != null) {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								final String title = "다운로드 에러";
								String message = "현재 인터넷 상태가 불안정하여 일부 이미지가 표시되지 않을 수 있습니다."
										+ "\n\n" + "인터넷 연결을 확인하신 후, 앱을 다시 실행해주세요.";
								AppController.reportImageDownloadTimeout(title, message, "card", url);
							}
						});
					}
	
					break;
				}
			} 
	
			// Runs even when no bitmap was decoded: cacheBitmap ignores null, but the card side is
			// still set with null.
			if (!isCancelled()) {
				cacheBitmap(url, result.getBitmap());
				if (isFront) card.setBitmapFront(result.getBitmap(), true);
				else card.setBitmapBack(result.getBitmap(), true);
			}
	
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			taskList.add(this);
		}
		
		
		@Override
		protected void onPostExecute(Void v) {
			taskList.remove(this);
			
			// 0 means no response at all and is already handled by the retry loop; any other
			// non-200 code shows an alert and, in release builds, sends a tracking event.
			if ( (result.getHttpResponse() != 200) && (result.getHttpResponse() != 0) ) {
		    	
		    	if (MainActivity.getInstance() != null) {
		    		AlertDialogHelper.showAlert(MainActivity.getInstance(), "no image", "이미지가 존재하지 않습니다.");
		    	}
				
				if (AppResources.BuildFlags.RELEASE) 
					MyApplication.getInstance().sendEvent("no_image", "card", String.valueOf(result.getHttpResponse()) + " " + url, 1L);
			}
		}
	}

	/**
	 * Downloads an image for an ImageView. Unlike the card task, caching and display happen in
	 * onPostExecute on the main thread.
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Void> {
		app.res.BitmapResult result;
		private boolean round;
		private String url;
		private int retryCount;
	
		/**
		 * Weak, so a pending download does not keep a discarded view alive.
		 */
		private final WeakReference imageViewRef;
	
		public BitmapDownloaderTask(ImageView imageView, boolean round) {
			this.result = new app.res.BitmapResult();
			imageViewRef = new WeakReference<ImageView>(imageView);
			this.round = round;
		}

		@Override
		protected void onCancelled() {
			taskList.remove(this);
		}
	
		/**
		 * Actual download method.
		 */
		protected Void doInBackground(String... params) {
			if (isCancelled()) {
				removeTaskOnUiThread(this);
				return null;
			}
			url = params[0];
	
			retryCount = 1;
			fetchBitmap(url, 0, result); // First call
			// Same retry rule as the other tasks: five attempts at most, repeated only while no
			// status code has arrived.
			while ((result.getHttpResponse() == 0) && (result.getBitmap() == null)) {
				if (isCancelled()) {
					removeTaskOnUiThread(this);
					return null;
				}
	
				if (AppResources.BuildFlags.RELEASE == false) {
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(context, "DC Timeout Count " + retryCount + ":" + url.substring(url.lastIndexOf("/")),	Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				
				if (retryCount < 5) {
					fetchBitmap(url, retryCount++, result);
	
					continue;
				} else {
					// error report
					if (!MainActivity.noticeDisabled && MainActivity.getInstance() != null) {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								final String title = "다운로드 에러";
								String message = "현재 인터넷 상태가 불안정하여 일부 이미지가 표시되지 않을 수 있습니다."
										+ "\n\n" + "인터넷 연결을 확인하신 후, 앱을 다시 실행해주세요.";
								AppController.reportImageDownloadTimeout(title, message, "BitmapDownloaderTask", url);
							}
						});
					}
	
					break;
				}
			} 
	
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			taskList.add(this);
		}
		
		
		@Override
		protected void onPostExecute(Void v) {
			taskList.remove(this);

			// A cancelled task never touches the cache or the view.
			if (!isCancelled() && result.getBitmap() != null) {
				cacheBitmap(url, result.getBitmap());
				if (imageViewRef != null) {
					final ImageView imageView = (ImageView) imageViewRef.get();
					// The view is updated only while it still holds this task's placeholder. If
					// the view was reused for another URL, or was already given a cached bitmap,
					// the lookup returns another task or null and the result is dropped.
					if (this == getBitmapDownloaderTask2(imageView)) {
						if (round) imageView.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(result.getBitmap()));
						else imageView.setImageBitmap(result.getBitmap());
				    }
				}
			}
	
			// Send event tracking when responseCode is not 200 (except no response = 0)
			if ( (result.getHttpResponse() != 200) && (result.getHttpResponse() != 0) ) {
				if (AppResources.BuildFlags.RELEASE) {
					MyApplication.getInstance().sendEvent("no_image", "info", String.valueOf(result.getHttpResponse()) + " " + url, 1L);
				}
			}
		}
	}

	/**
	 * A fake Drawable that will be attached to the imageView while the download is in progress.
	 * 
	 */
	static class DownloaderDrawable extends BitmapDrawable {
		/**
		 * Weak, so the placeholder alone does not keep a finished or cancelled task alive.
		 */
		private final WeakReference taskReference;

		public DownloaderDrawable(Resources res, BitmapDownloaderTask bitmapDownloaderTask) {
			super(res, (Bitmap)null);
			taskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return (BitmapDownloaderTask) taskReference.get();
		}
	}

	/**
	 * @param imageView Any imageView
	 * @return Retrieve the currently active download task (if any) associated with this imageView. null if there is no such task.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask2(ImageView imageView) {
		// Null is returned for a null view and for any drawable that is not a download
		// placeholder.
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloaderDrawable) {
				DownloaderDrawable downloadedDrawable = (DownloaderDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}
		
	/**
	 * Performs one GET and writes the outcome into result: the status code, plus the decoded
	 * bitmap for 200. Every exception is caught here, so callers read the outcome only from
	 * result.
	 */
	private void fetchBitmap(String url, int retry, app.res.BitmapResult result) {
		// The callers' retry loops test for 0, so an attempt that throws before getResponseCode
		// counts as no response.
		result.setHttpResponse(0); // for initialization
		
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		FlushedInputStream fin = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Connection", "close");
			
			// Timeouts grow with the retry count
			urlConnection.setConnectTimeout(ApiClient.connectTimeouts[retry % 3] * 1000);
			urlConnection.setReadTimeout(ApiClient.readTimeouts[retry % 3] * 1000);

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();
 
			int responseCode = urlConnection.getResponseCode();
			// The code is recorded before the body is read, so a 200 whose decode fails still ends
			// the callers' retry loops.
			result.setHttpResponse(responseCode);
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				in = urlConnection.getInputStream();
	
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				options.inPurgeable = true;
				options.inInputShareable = true;

				// BitmapFactory may skip over parts of the stream; FlushedInputStream keeps those
				// skips from stopping early.
				fin = new FlushedInputStream(in);
				Bitmap bitmap = BitmapFactory.decodeStream(fin, null, options);
				
				result.setBitmap(bitmap);
			} else {
				// error http response code
				
				if (AppResources.BuildFlags.RELEASE == false) {
					if (MainActivity.getInstance() != null) {
						final String res2 = String.format("DC HTTP GET result: %s\nURL: %s", responseCode, url);
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(MyApplication.getContext(), res2, Toast.LENGTH_LONG).show();
							}
						});
					}
				}	
			}
		} catch (final IOException e) {
			if (AppResources.BuildFlags.RELEASE == false) {
				Log.w("ImageDownloaderDC", "I/O error while retrieving bitmap from " + url, e);
			}
		} catch (IllegalStateException e) {
			if (AppResources.BuildFlags.RELEASE == false) {
				Log.w("ImageDownloaderDC", "Incorrect URL: " + url);
			}
		} catch (final Exception e) {
			if (AppResources.BuildFlags.RELEASE == false) {
				Log.w("ImageDownloaderDC", "Error while retrieving bitmap from " + url, e);
			}
		} finally {
			// The wrapper, the raw stream and the connection are closed in that order; a failure
			// while closing is only printed and never reaches the caller.
			try {
				if (fin != null) {
					fin.close();
				}
				
				if (in != null) {
					in.close();
				}
				
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True only when both the front and the back URL are keys in the cache; a missing side,
	 * including one still downloading, gives false.
	 */
	public boolean checkPreDownloadCardComplete(CardData card) {
		String frontImageURL = card.getImageFront();
		String backImageURL = card.getImageBack();
		
		// On front image
		if (!imageCache.containsKey(frontImageURL)) {
			return false;
		}
		
		// On back image
		if (!imageCache.containsKey(backImageURL)) {
			return false;
		}
		
		return true;
	}

	/**
	 * On a cache hit the bitmap is set at once, with rounded corners if asked; on a miss the work
	 * goes to forceDownload.
	 */
	public void download(String url, ImageView imageView, boolean round) {
		Bitmap b = imageCache.getBitmap(url);
		if (b == null) forceDownload(url, imageView, round);
		else {
			// Any pending download for another URL on this view is cancelled first, so it cannot
			// overwrite the cached image later.
			cancelPotentialDownload(url, imageView);
			if (round) imageView.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(b));
			else imageView.setImageBitmap(b);
		}
	}

	/**
	 * Starts a download and marks the view with a placeholder that points to the new task.
	 */
	private void forceDownload(String url, ImageView imageView, boolean round) {
		// State sanity: url is guaranteed to never be null in DownloadedDrawable and cache keys.
		
		if (url == null) {
			imageView.setImageDrawable(null);
			return;
		}
	
		// False means this view already has a task for the same URL, so no second task is started.
		if (cancelPotentialDownload(url, imageView)) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, round);
			DownloaderDrawable downloadedDrawable = new DownloaderDrawable(context.getResources(), task);

			// The placeholder is set before the task starts, so its onPostExecute always finds the
			// link it checks.
			imageView.setImageDrawable(downloadedDrawable);
			task.executeOnExecutor(executor, url);
		}
	}
	
	@SuppressLint("NewApi")
	public void preDownloadCard(final CardData card) {
		// Each side is served from the cache when present, otherwise downloaded by its own task;
		// the two sides are independent.
		Bitmap bitmap = imageCache.getBitmap(card.getImageFront());
		if (bitmap == null) {
			PreCardBitmapDownloaderTask task = new PreCardBitmapDownloaderTask(card, true);
			task.executeOnExecutor(executor, card.getImageFront());
		} else card.setBitmapFront(bitmap, true);
	
		bitmap = imageCache.getBitmap(card.getImageBack());
		if (bitmap == null) {
			PreCardBitmapDownloaderTask task = new PreCardBitmapDownloaderTask(card, false);
			task.executeOnExecutor(executor, card.getImageBack());
		} else card.setBitmapBack(bitmap, true);
	
		// 커스텀 스탬프와 메뉴 이미지를 백그라운드에서 캐시에 미리 다운로드함
		// 만약 캐시에 있으면 다운로드할 필요 없음
		if ( (card.getCustomStampImage() != null) && (card.getCustomStampImage().length() > 0) ) {
			// Stamp and menu images go through the instance from AppController.getStampCache(),
			// not through this instance.
			AppController.getStampCache().preDownloadCardCustomStamp(ApiClient.getImageUrl(card.getCustomStampImage()));
		}
		if ( (card.getMenuImageUrl1() != null) && (card.getMenuImageUrl1().length() > 0) ) {
			AppController.getStampCache().preDownloadCardCustomStamp(ApiClient.getImageUrl(card.getMenuImageUrl1()));
		}
		if ( (card.getMenuImageUrl2() != null) && (card.getMenuImageUrl2().length() > 0) ) {
			AppController.getStampCache().preDownloadCardCustomStamp(ApiClient.getImageUrl(card.getMenuImageUrl2()));
		}
	}
	
	/**
	 * Stores a bitmap under its URL and picks the compress format from the URL's extension.
	 */
	void cacheBitmap(String url, Bitmap bitmap) {
		if (bitmap != null) {
			// The extension is the text after the last dot: "a/b.png" gives "png" and PNG, "jpg"
			// gives JPEG, and any other text such as "webp" leaves the format null.
			String extension = url.substring(url.lastIndexOf(".") + 1);
			Bitmap.CompressFormat compressFormat = null;
			if (extension.equals("jpg")) compressFormat = Bitmap.CompressFormat.JPEG;
			else if (extension.equals("png")) compressFormat = Bitmap.CompressFormat.PNG;
	
			if (imageCache != null) imageCache.put(url, bitmap, compressFormat);
		}
	}
	
	/**
	 * After this call imageCache is null, the shared context is null, and the pool is shut down,
	 * so no other method of this instance may be called.
	 */
	void release() {
		if (cacheOwner != null) {
			cacheOwner.clearCache();
			cacheOwner = null;
		}
		
		imageCache = null;
		context = null;
		((ExecutorService) executor).shutdown();
	}
	
	// 태그 이미지를 백그라운드에서 캐시에 다운로드하기 위한 함수임
	@SuppressLint("NewApi")
	public void preDownloadCardCustomStamp(String url) {
		// 캐시에 있으면 다운로드 코드 실행에 따른 연산이 필요 없음
		if (imageCache.containsKey(url) == false) {
			// Nothing is started when the URL is already cached. Two calls made before the first
			// download finishes each start a task.
			PreCardCustomStampDownloaderTask task = new PreCardCustomStampDownloaderTask(); 
			task.executeOnExecutor(executor, url);
		}
	}

	/** Returns the cached card custom stamp image, or null if it is not cached */		
	public Bitmap getCustomStampImage(String url) {
		Bitmap result = imageCache.getBitmap(url);
		return result;
	}
	
	/**
	 * On a miss the image is only downloaded into the view, rounded, and the card is not updated;
	 * on a hit the card stores the bitmap and sets it on the view itself.
	 */
	public void setCardImageBitmap(CardData card, boolean isFront, String url, final ImageView imageView) {
		Bitmap bitmap = imageCache.getBitmap(url);
		if (bitmap == null) {
			download(url, imageView, true);
		} else {
			if (isFront) card.setBitmapAndImageViewFront(bitmap, false, imageView);
			else card.setBitmapAndImageViewBack(bitmap, false, imageView);
		}
	}
	
	/**
	 * An InputStream wrapper whose skip keeps going until the requested count is skipped or the
	 * end of the stream is reached.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}
	
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// A zero skip does not show whether the end was reached, so one byte is read to
				// find out: -1 means end of stream, any other value counts as one skipped byte.
				// For example, skip(10) may skip 4, then 0 plus one byte read, giving 5, and then
				// continue.
				if (bytesSkipped == 0L) {
	                int by = read();
	                if (by < 0) {
	                    break;  // we reached EOF
	                } else {
	                    bytesSkipped = 1; // we read one byte
	                }
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
