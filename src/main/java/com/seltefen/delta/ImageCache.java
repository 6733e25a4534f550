/*
 * Stores and reads bitmaps in a DiskLruCache under the app's cache directory, one compressed image
 * per entry, keyed by a UUID built from the last path segment of a URL. The constructor opens the
 * cache with the app version code as its version, so entries written under another version code
 * are discarded. put compresses through an editor and commits or aborts, and getBitmap decodes a
 * snapshot back into a mutable bitmap. If opening fails, diskCache stays null, and put, getBitmap
 * and containsKey then do nothing. Toasts and logs appear only in non-release builds.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.res.BuildInfo;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ImageCache implements Closeable {

	private DiskLruCache diskCache;

	private int quality = 70;

	/**
	 * Static, so every instance shares the context passed to the most recent constructor; it is
	 * used only for debug toasts.
	 */
	private static Context appContext;

	private File getCacheFile(Context context, String uniqueUrl, int cacheSize_byte) {
		String cachePath = context.getCacheDir().getPath();
		// The warning fires only for the name "touching.cards" when usable space is below
		// 12*1024*1024 = 12,582,912 bytes.
		if ( context.getCacheDir().getUsableSpace() < 12*1024*1024 && uniqueUrl.equals("touching.cards") ) {
			if ( MainActivity.getInstance() != null ) {
				AlertDialogHelper.showAlert(MainActivity.getInstance(), "메모리 공간 부족", "내장 메모리(내장 SD)가 부족하여 정보가 올바르게 표시되지 않을 수도 있습니다.");
			}
		}
		return new File(cachePath + File.separator + uniqueUrl);
	}

	/**
	 * @param context Application Context
	 * @param uniqueName 저장경로(파일명)
	 * @param cacheSize_byte 캐시 저장 크기(byte)
	 * @param quality 저장할 이미지 품질 (0-100)
	 */
	public ImageCache(Context context, String uniqueName, int cacheSize_byte, int quality) {
		appContext = context;

		try {
			// A value count of 1 means each entry holds a single stream at index 0, which is what
			// writeBitmap and getBitmap use. quality is set only if opening succeeds; otherwise
			// the default of 70 is kept.
			diskCache = DiskLruCache.open(
					getCacheFile(context, uniqueName, cacheSize_byte),
					MyApplication.getAppVersionCode(),
					1,
					cacheSize_byte);
			this.quality = quality;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The disk cache takes only keys of [a-z0-9_-]{1,64}: the file name of the url becomes its
	 * name-based UUID.
	 */
	private static String diskKey(String url) {
		return UUID.nameUUIDFromBytes(url.substring(url.lastIndexOf("/") + 1).getBytes()).toString();
	}

	public File getCacheFolder() {
		return diskCache.getDirectory();
	}


	// for disk cache
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void put(String key, Bitmap bitmap, Bitmap.CompressFormat format) {
		DiskLruCache.Editor editor = null;
		String fileKey = diskKey(key);
		if ( diskCache == null ) {
			return;
		}

		try {
			// edit returns null while another edit on the same key is open; put then skips the
			// write silently.
			editor = diskCache.edit(fileKey);
			if ( editor == null ) {
				return;
			}
			if ( writeBitmap(bitmap, editor, format) ) {
				diskCache.flush();
				editor.commit();
				if ( !BuildInfo.RELEASE ) {
					Log.d("cache_test_DISK_", "image put on disk cache " + key);
				}
			} else {
				// Aborting discards the partly written file, so readers never see a half-written
				// entry.
				editor.abort();
				if ( !BuildInfo.RELEASE ) {
					Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + key);
				}
				if ( !BuildInfo.RELEASE ) {
					Toast.makeText(appContext, "SD Write Error 1", Toast.LENGTH_LONG).show();
				}
			}
		} catch (IOException e) {
			if ( !BuildInfo.RELEASE ) {
				Log.d("cache_test_DISK_", "ERROR on: image put on disk cache " + key);
			}
			if ( !BuildInfo.RELEASE ) {
				Toast.makeText(appContext, "SD Write Error 2", Toast.LENGTH_LONG).show();
			}

			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException ignored) {
			}
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public Bitmap getBitmap(String key) {
		DiskLruCache.Snapshot snapshot = null;
		if ( diskCache == null ) {
			return null;
		}
		try {
			// Must be hashed the same way as in put, or lookups miss.
			key = diskKey(key);

			snapshot = diskCache.get(key);
			if (snapshot == null) {
				return null;
			}
			final InputStream in = snapshot.getInputStream(0);
			if (in != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inMutable = true;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				BufferedInputStream buffIn = new BufferedInputStream(in, 4*1024);
				Bitmap bitmap = BitmapFactory.decodeStream(buffIn, null, opts);

				return bitmap;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if ( !BuildInfo.RELEASE ) {
				Toast.makeText(appContext, "SD Read Error 1", Toast.LENGTH_LONG).show();
			}
		} finally {
			// Closing here is safe after return because decodeStream has already read the whole
			// stream.
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return null;
	}

	public boolean containsKey(String key) {

		key = diskKey(key);

		boolean contained = false;
		if ( diskCache == null ) {
			return false;
		}
		DiskLruCache.Snapshot snapshot = null;
		try {
			// A snapshot is opened only to test whether the entry exists, then closed in finally.
			snapshot = diskCache.get(key);
			contained = snapshot != null;

		} catch (IOException ignored) {
			ignored.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return contained;
	}

	public void clearCache() {

		if ( !BuildInfo.RELEASE ) {
			Log.d("cache_test_DISK_", "disk cache CLEARED");
		}
		try {
			// The directory and size limit are read before delete, because delete closes the
			// cache. The cache is then reopened with the same settings; if reopening throws,
			// diskCache stays null.
			File dir = diskCache.getDirectory();
			long maxSize = diskCache.getMaxSize();
			diskCache.delete();
			diskCache = null;
			diskCache = DiskLruCache.open(dir, MyApplication.getAppVersionCode(), 1, maxSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() throws IOException {
		// Only writes the journal to disk; the cache itself stays open.
		diskCache.flush();
	}

	private boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor, Bitmap.CompressFormat format) throws IOException {

		OutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0), 4*1024);
			// The compress result decides whether put commits or aborts; the finally block closes
			// the stream in either case.
			return bitmap.compress(format, quality, out);
		} finally {
			if ( out != null ) out.close();
		}

	}


}
