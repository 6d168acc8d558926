/*
 * Shows remote images in ImageViews. DisplayImage serves a memory-cache hit at once on the calling
 * thread. A miss goes to a shared pool of three threads, which reads the file cache or downloads
 * into it, decodes, caches in memory and posts the bitmap back through the activity. The optional
 * ManageBitmap listener runs after every set. Both caches are keyed by URL, and the memory cache
 * is static, so it is shared by all ImageLoader instances.
 */
package com.bellera.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads images from a URL into ImageViews, with a memory cache and a file cache in the app's
 * cache folder. Loading runs off the main thread; the bitmap is set only if the ImageView's tag
 * still holds the same URL.
 */
public class ImageLoader {

	public enum Quality {
		HIGH
	}

	/**
	 * Called on the UI thread after a bitmap has been set on an ImageView.
	 */
	public interface ManageBitmap {
		void onImageSet(ImageView imageView, Bitmap bitmap);
	}

	// Shared by all loaders: a few background threads and a memory cache of at most 1/8 of the heap.
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Capacity and sizeOf are both in kilobytes. For example, a 64 MB heap gives 65536 KB / 8 =
	 * 8192 KB of bitmaps before the least recently used ones are evicted.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	private File cacheDir;
	/**
	 * One listener per loader: setting a new one replaces the old.
	 */
	private ManageBitmap listener;

	public ImageLoader(Context context, Quality quality) {
		// HIGH is the only quality, so images are decoded at full size.
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void setManageBitmapListener(ManageBitmap listener) {
		this.listener = listener;
	}

	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		// A null URL leaves the ImageView untouched.
		if (url == null)
			return;

		// A hit is set directly on the calling thread, so DisplayImage must be called on the UI
		// thread.
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			setBitmap(imageView, cached);
			return;
		}

		// On a miss the bitmap is shown only if the caller has set the ImageView's tag to this
		// url. Without the tag, the image is cached but never displayed.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url);
				// A failed load leaves the view as it is and caches nothing in memory.
				if (bitmap == null)
					return;
				memoryCache.put(url, bitmap);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The row may have been recycled for another URL meanwhile.
						if (url.equals(imageView.getTag()))
							setBitmap(imageView, bitmap);
					}
				});
			}
		});
	}

	private void setBitmap(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		if (listener != null)
			listener.onImageSet(imageView, bitmap);
	}

	/**
	 * Returns the bitmap from the file cache, downloading it there first if needed, or null if it
	 * cannot be loaded.
	 */
	private Bitmap loadBitmap(String url) {
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				// Each load downloads into its own file and then renames it, so that no load of the
				// same URL reads a file that another one is still writing.
				File part = File.createTempFile("part", null, cacheDir);
				try {
					download(url, part);
					// If renaming fails, the finally block deletes the partial file. The decode
					// below then finds no file and returns null. After a successful rename, the
					// delete finds nothing to remove.
					part.renameTo(file);
				} finally {
					part.delete();
				}
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// An undecodable file is removed so that the next call downloads it again.
			if (bitmap == null)
				file.delete();
			return bitmap;
		} catch (IOException e) {
			// Any download failure removes the cache file, so the URL is tried again on the next
			// call.
			file.delete();
			return null;
		}
	}

	private void download(String url, File file) throws IOException {
		// getInputStream throws IOException on a connection failure or an HTTP error status, and
		// loadBitmap turns that into null.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed before the connection is released in the outer finally.
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
