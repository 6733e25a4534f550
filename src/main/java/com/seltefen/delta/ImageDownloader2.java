/*
 * Loads images from HTTP URLs into ImageView widgets off the UI thread and caches the decoded
 * bitmaps in two tiers. download and downloadByMaxSquareSize check the cache first. On a miss,
 * forceDownload puts a DownloadedDrawable on the view that points weakly at a new
 * BitmapDownloaderTask, which runs on a fixed thread pool. The task calls downloadBitmap, retrying
 * while no HTTP status came back. Then, on the UI thread, it caches the bitmap and shows it only
 * if the view still carries that task's placeholder. Started tasks are kept in a list so
 * cancelForCaller can cancel one caller's unfinished downloads.
 */
package com.seltefen.delta;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import app.res.BitmapResult;
import com.seltefen.delta.AppResources.BuildFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageDownloader2 {

    private Context context;
    /**
     * Holds tasks from onPreExecute until they finish or are cancelled. It is copy-on-write so
     * cancelForCaller can iterate a snapshot while tasks add and remove themselves.
     */
    private CopyOnWriteArrayList tasks;
    /**
     * At most twelve downloads run at once per instance; further tasks wait in the pool's queue.
     */
    private Executor executor = Executors.newFixedThreadPool(12);

    public ImageDownloader2(Context c) {

        context = c;
        tasks = new CopyOnWriteArrayList();
    }

    /**
     * Second cache tier, static so every instance shares it. Bitmaps evicted from any instance's
     * lruCache are kept here through soft references, which the garbage collector may clear under
     * memory pressure.
     */
    private final static ConcurrentHashMap softCache = new ConcurrentHashMap(8);

    /**
     * The third constructor argument true makes this map access-ordered, so the eldest entry is
     * the least recently used one. After a put that brings it to 17 entries, the eldest moves to
     * softCache and is dropped here, which keeps at most 16 strong references per instance.
     */
    private final HashMap lruCache = new LinkedHashMap(8, 0.75f, true) {
        @ Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            if (size() > 16) {
                ImageDownloader2.softCache.put((String) eldest.getKey(), new SoftReference((Bitmap) eldest.getValue()));
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Copies until read returns -1, flushes the output and returns the byte count. Neither stream
     * is closed here, so the caller owns both.
     */
    public static int copyInputStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int total = 0, len;
        while (true) {
            len = in.read(buffer);
            if (len == -1) break;
            out.write(buffer, 0, len);
            total += len;
        }
        out.flush();
        return total;
    }

    /**
     * Checks the calls to downloads against the list of running downloads. If there is already a download
     * for the same image, new download will be ignored.
     * 
     * @param url url of downloading image.
     * @param imageView view the image is downloaded for.
     * @return true if new download required.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask3(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            // A task that has not yet reached doDownload has no url set, so it is cancelled just
            // like one fetching another URL. Either could otherwise overwrite this view later. A
            // task already fetching the same URL is kept, and no new task is needed.
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Fetches url once and decodes it, scaled down toward width x height, into result; failures
     * are logged outside release builds rather than thrown. The code is reset to 0 first, so an
     * exception before getResponseCode leaves 0 and doDownload retries. A non-200 status or a
     * failed decode leaves a nonzero code and stops retries.
     */
    private void downloadBitmap(String url, int attempt, BitmapResult result, int width, int height) {
        HttpURLConnection cn = null;
        InputStream fixedStream1 = null;
        InputStream fixedStream2 = null;
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;

        result.setHttpResponse(0);

        try {
            URL url2 = new URL(url);
            cn = (HttpURLConnection) url2.openConnection();
            cn.setUseCaches(false);
            // attempt % 3 cycles through the first three entries of each timeout array (values in
            // seconds): 0 on the first call, then 1, 2, 0 and 1 for the retries.
            cn.setConnectTimeout(ApiClient.connectTimeouts[attempt % 3] * 1000);
            cn.setReadTimeout(ApiClient.readTimeouts[attempt % 3] * 1000);
            cn.setRequestMethod("GET");
            cn.setDoInput(true);
            cn.connect();
            final int responseCode2 = cn.getResponseCode();
            result.setHttpResponse(responseCode2);

            if (responseCode2 == HttpURLConnection.HTTP_OK) {
                // The whole body is buffered in memory so it can be read twice. fixedStream1
                // serves the bounds pass and fixedStream2 the pixel pass, because the first decode
                // consumes its stream.
                baos = new ByteArrayOutputStream();
                copyInputStream(cn.getInputStream(), baos);
                fixedStream1 = new ByteArrayInputStream(baos.toByteArray());
                fixedStream2 = new ByteArrayInputStream(baos.toByteArray());

            } else {

                // Only debug builds show the status in a toast, posted to the UI thread. The
                // return still runs the outer finally, which disconnects.
                if (!BuildFlags.RELEASE && MainActivity.getInstance() != null) {
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MyApplication.getContext(), "MC HTTP GET result: " + responseCode2, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }

            FlushedInputStream in = null;

            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // This pass only fills outWidth and outHeight and allocates no pixel memory.
                options.inJustDecodeBounds = true;
                in = new FlushedInputStream(fixedStream1);
                BitmapFactory.decodeStream(in, null, options);

                // Halves both sides while both still reach the target, doubling k each time.
                // Example: a 2000x1500 image for a 480x800 target becomes 1000x750 with k = 2,
                // then stops because 750 < 800, so it decodes at 1000x750.
                int k = 1;
                int outWidth = options.outWidth;
                int outHeight = options.outHeight;
                while (((outWidth >= width) && (outHeight >= height))) {
                    outHeight = outHeight / 2;
                    outWidth = outWidth / 2;
                    k = k * 2;
                }

                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = k;
                options2.inPurgeable = true;
                options2.inInputShareable = true;

                in.close();

                inputStream = new FlushedInputStream(fixedStream2);

                // If decodeStream returns null, the result keeps code 200 and no bitmap, so the
                // caller shows nothing and does not retry.
                result.setBitmap(BitmapFactory.decodeStream(inputStream, null, options2));
            } catch (Exception err) {
                if (!BuildFlags.RELEASE) Log.i("MC", "inner error" + url, err);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (fixedStream1 != null) {
                    fixedStream1.close();
                }
                if (fixedStream2 != null) {
                    fixedStream2.close();
                }
                if (baos != null) {
                    baos.close();
                }
                if (cn != null) {
                    cn.disconnect();
                }
            }
        } catch (final IOException e) {
            if (!BuildFlags.RELEASE) Log.w("ImageDownloaderMC", "I/O error while retrieving bitmap from " + url, e);
        } catch (final IllegalStateException e) {
            if (!BuildFlags.RELEASE) Log.w("ImageDownloaderMC", "Incorrect URL: " + url);
        } catch (final Exception e) {
            if (!BuildFlags.RELEASE) Log.w("ImageDownloaderMC", "Error while retrieving bitmap from " + url, e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fixedStream1 != null) {
                    fixedStream1.close();
                }
                if (fixedStream2 != null) {
                    fixedStream2.close();
                }
                if (cn != null) {
                    cn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Ties the view to the new task through a placeholder drawable before starting it, so
     * getBitmapDownloaderTask3 can later find the pending task from the view. If the same URL is
     * already pending for this view, nothing happens. A maxSquareSize of 0 means no square size
     * was requested.
     */
    private void forceDownload(String url, ImageView imageView, int maxSquareSize, int caller) {
        if (url == null) {
            imageView.setImageDrawable(null);
            return;
        }

        if (cancelPotentialDownload(url, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, maxSquareSize, caller);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(context.getResources(), task);
            imageView.setImageDrawable(downloadedDrawable);
            task.executeOnExecutor(executor, url);
        }
    }

    /**
     * Returns null when the view is null, when it shows anything other than the placeholder, or
     * when the placeholder's task has been garbage collected.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask3(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }

        return null;
    }

    /**
     * Empties both tiers without recycling, so bitmaps that views still show stay usable. Because
     * softCache is static, this also empties it for every other instance.
     */
    public void clearCache() {
        for (Bitmap b : (Collection<Bitmap>) lruCache.values()) {
        }

        lruCache.clear();

        for (SoftReference b : (Collection<SoftReference<Bitmap>>) softCache.values()) {
        }

        softCache.clear();
    }

    /**
     * Like clearCache, but it also recycles every bitmap it can still reach, so none of them may
     * still be drawn by a view afterwards.
     */
    public void destroyCache() {
        for (Bitmap b : (Collection<Bitmap>) lruCache.values()) {
            b.recycle();
        }

        lruCache.clear();

        for (SoftReference<Bitmap> b : (Collection<SoftReference<Bitmap>>) softCache.values()) {
            Bitmap bitmap = b.get();
            // the soft reference may already have been cleared
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        softCache.clear();
    }

    /**
     * A null or empty URL is ignored and the view is left unchanged. On a cache hit, any pending
     * download for another URL is cancelled first so it cannot replace the cached image when it
     * finishes. On a miss, an unmeasured view is decoded against the screen size.
     */
    public void download(String url, ImageView imageView, int caller) {
        if (url == null || url.length() == 0) {
            return;
        }

        Bitmap bitmap = getBitmapFromCache(url);

        if (bitmap == null) {
            forceDownload(url, imageView, 0, caller);
        } else {
            cancelPotentialDownload(url, imageView);
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Works like download, except that an unmeasured view is decoded against a maxSquareSize
     * square instead of the screen size.
     */
    public void downloadByMaxSquareSize(String url, ImageView imageView, int maxSquareSize, int caller) {
        if (url == null || url.length() == 0) {
            return;
        }

        Bitmap bitmap = getBitmapFromCache(url);

        if (bitmap == null) {
            forceDownload(url, imageView, maxSquareSize, caller);
        } else {
            cancelPotentialDownload(url, imageView);
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Null bitmaps are not stored. The lock guards the map, which is not thread-safe, and even its
     * reads reorder it.
     */
    void addBitmapToCache(String url, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (lruCache) {
                lruCache.put(url, bitmap);
            }
        }
    }

    /**
     * Cleanup when a caller's screen closes: its unfinished downloads are cancelled. The cache stays,
     * as other screens may share this loader.
     */
    public void release(int caller) {
        cancelForCaller(caller);
    }

    /**
     * Synchronized on this loader. It cancels, with interruption, each task of the given caller
     * that has not finished. Cancelled tasks never reach onBitmapLoaded, so they neither set a
     * view nor fill the cache.
     */
    synchronized void cancelForCaller(int caller) {

        for (BitmapDownloaderTask t : (CopyOnWriteArrayList<BitmapDownloaderTask>) tasks) {
            if (t.getCaller() == caller) {
                if (t.getStatus() != AsyncTask.Status.FINISHED) {
                    t.cancel(true);
                }
            }
        }

    }

    /**
     * Looks in the strong tier first and re-inserts a hit so it becomes the most recently used
     * entry. A soft-tier hit is returned without moving back to the strong tier. An entry whose
     * reference was cleared is removed, so later lookups miss at once. Null means a download is
     * needed.
     */
    Bitmap getBitmapFromCache(String url) {
        synchronized (lruCache) {
            Bitmap bitmap = (Bitmap) lruCache.get(url);
            if (bitmap != null) {
                lruCache.remove(url);
                lruCache.put(url, bitmap);
                return bitmap;
            }
        }

        ConcurrentHashMap cache = ImageDownloader2.softCache;

        SoftReference<Bitmap> bitmapReference = ((SoftReference) cache.get(url));

        if (bitmapReference != null) {
            Bitmap bitmap = bitmapReference.get();

            if (bitmap != null) {
                return bitmap;
            } else {
                cache.remove(url);
            }
        }

        return null;
    }

    public int getSoftCacheSize() {
        return ImageDownloader2.softCache.size();
    }

    /**
     * One download for one view. The view is held weakly, so a pending request does not keep a
     * discarded view alive. width and height are the decode target, fixed when the task is built.
     */
    class BitmapDownloaderTask extends AsyncTask {

        private String url;
        private final WeakReference imageViewRef;
        int caller;

        int width;
        int height;
        /**
         * Index of the next retry. It starts at 1 because the first call uses 0.
         */
        int attempt;

        /**
         * Filled by downloadBitmap on the worker thread and read in onBitmapLoaded on the UI
         * thread. It is reused across retries, and each attempt overwrites it.
         */
        BitmapResult result;

        public BitmapDownloaderTask(ImageView imageView, int maxSquareSize, int caller) {

            imageViewRef = new WeakReference(imageView);

            this.caller = caller;

            result = new BitmapResult();

            // fall back to the requested size or the screen size while the view has no width yet
            if (imageView.getWidth() == 0) {
                if (maxSquareSize > 0) {
                    width = maxSquareSize;
                    height = width;
                } else {
                    width = MyApplication.getDisplayMetrics2().widthPixels;
                    height = MyApplication.getDisplayMetrics2().heightPixels;
                }
            } else {
                width = imageView.getWidth();
                height = imageView.getHeight();
            }

        }

        public int getCaller() {
            return caller;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so cancelForCaller can reach the task
            // as soon as it starts.
            tasks.add(this);
        }

        // Actual download method, run in the task thread
        protected Void doDownload(String... params) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, which also takes
            // it off the task list.
            if (isCancelled()) {
                tasks.remove(this);
                return null;
            }

            url = params[0];
            attempt = 1;

            downloadBitmap(url, 0, result, width, height);

            // A response code of 0 means no HTTP status came back, because connecting or reading
            // failed first. Only that case retries, up to five attempts in all as the card
            // downloader makes, or until cancellation. A non-200 status, or a 200 whose body fails
            // to decode, ends the loop without a bitmap.
            while (result.getHttpResponse() == 0 && result.getBitmap() == null && attempt < 5) {
                if (isCancelled()) {
                    tasks.remove(this);
                    return null;
                }

                downloadBitmap(url, attempt++, result, width, height);
            }

            return null;
        }

        // Once the image is downloaded, associates it to the imageView
        protected void onBitmapLoaded(Void v) {
            tasks.remove(this);
            if (isCancelled()) {
                return;
            }

            if (result.getBitmap() == null) {
                return;
            }

            // The bitmap is cached even if its view has moved on, so a later request for the same
            // URL hits the cache.
            addBitmapToCache(url, result.getBitmap());

            if (imageViewRef != null) {
                ImageView imageView = (ImageView) imageViewRef.get();
                // If the view was collected, imageView is null, the lookup returns null and the
                // comparison fails, so nothing is set. The same holds once the view has been given
                // another task's placeholder or a bitmap.
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask3(imageView);

                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask) {
                    imageView.setImageBitmap(result.getBitmap());
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doDownload((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBitmapLoaded((Void) result);
        }

        @Override
        protected void onCancelled() {
            tasks.remove(this);
        }
    }

    /*
     * A fake Drawable that will be attached to the imageView while the download is in process.
     */
    static class DownloadedDrawable extends BitmapDrawable {
        private final WeakReference taskRef;

        public DownloadedDrawable(Resources res, BitmapDownloaderTask task) {
            super(res, (Bitmap) null);

            // The task is held weakly, so a placeholder left on a view does not keep the task
            // alive. Once the task is collected, getBitmapDownloaderTask returns null.
            taskRef = new WeakReference(task);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return (BitmapDownloaderTask) taskRef.get();
        }
    }

    /*
     * An InputStream that skips the exact number of bytes provided, unless EOF is reached.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @ Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // When the wrapped stream skips nothing, one byte is read to tell a stall from the end
            // of the stream. A result of -1 stops with a short count, and any other value counts
            // as one skipped byte. Example: skip(10) over a stream whose skip returns 0, 0, then 8
            // yields 1 + 1 + 8 = 10.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break; // we reached EOF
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
