/*
 * Loads images from URLs into ImageViews, backed by an in-memory cache. DisplayImage records which
 * URL each view should show and serves a cached bitmap directly. Otherwise it shows the
 * placeholder and downloads the image on a pool of three threads. A finished download is cached
 * and posted to the main thread, where it is applied only if the view is still mapped to the same
 * URL.
 */
package com.calteto.m26dbb6705;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a placeholder at once and loads the picture off the main thread. List rows are recycled,
 * so a loaded picture is set only if its view still stands for that URL.
 */
public class ImageLoader
{
    private MemoryCache memoryCache = new MemoryCache();
    /**
     * Holds the latest URL requested for each view; weak keys let views that are no longer
     * referenced drop out of the map.
     */
    private Map<ImageView, String> imageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService executorService = Executors.newFixedThreadPool(3);
    private Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderId)
    {
        // Recorded before any early return, so a pending download for the view's previous URL is
        // ignored when it finishes.
        imageViews.put(imageView, url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(placeholderId);
        // A null or empty URL keeps the placeholder and starts no download.
        if (url == null || url.isEmpty()) return;

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream input = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    // Data that does not decode to an image is neither cached nor shown.
                    if (bitmap == null) return;
                    memoryCache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Compared on the main thread, where DisplayImage also writes the map,
                            // so a view rebound to another URL meanwhile is left alone.
                            if (url.equals(imageViews.get(imageView))) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearCache()
    {
        memoryCache.clear();
    }
}
