package com.norlavex.support.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Bitmap conversions for share thumbnails and avatar loading.
 */
public class ImageUtil {

    public interface OnLoadImageCallback {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * PNG bytes of the bitmap; with needRecycle the bitmap is recycled afterwards.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            // The bytes are already written, so recycling here is safe for the result; the caller
            // must not use the bitmap afterwards.
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * A drawable without an intrinsic size is drawn at 1 x 1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned without drawing it again.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // getIntrinsicWidth() and getIntrinsicHeight() are -1 for drawables without a size, and
        // createBitmap rejects sizes below 1.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw() paints into the bounds, so they are set to the bitmap size first.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Downloads and decodes the image on a worker thread; the callback gets null on failure.
     */
    public static void uriToBitmap(final String url, final OnLoadImageCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream gives null for data that is not an image; that and an exception
                    // both reach the callback as null.
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    // The callback runs on the worker thread; UI work must be posted from it.
                    callback.onLoaded(bitmap);
                }
            }
        }).start();
    }
}
