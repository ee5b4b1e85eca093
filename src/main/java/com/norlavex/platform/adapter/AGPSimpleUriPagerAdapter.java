/*
 * Backs a ViewPager with one ImageView per URI, building views on demand and removing them when
 * the pager drops them. Bitmaps are cached in the BitmapProvider array, one slot per page, which
 * outlives the views. A rebuilt page reuses its cached bitmap, while a page with no cached bitmap
 * starts a load through ImageUtil. The provider is handed out so other code can read the same
 * array.
 */
package com.norlavex.platform.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.norlavex.support.utils.ImageUtil;

/**
 * One page per image URI. Each image is loaded the first time its page is built and kept, so the
 * bitmap of a page can be shared; a page whose image has not loaded is null in getBitmaps().
 */
public class AGPSimpleUriPagerAdapter extends PagerAdapter {
    private final Context context;
    private final String[] uris;
    private final BitmapProvider bitmapProvider;

    public AGPSimpleUriPagerAdapter(Context context, String[] uris) {
        this.context = context;
        // A null array becomes empty, so getCount is 0 and the provider holds no slots instead of
        // failing.
        this.uris = uris == null ? new String[0] : uris;
        this.bitmapProvider = new BitmapProvider(this.uris.length);
    }

    public BitmapProvider getBitmapProvider() {
        return bitmapProvider;
    }

    @Override
    public int getCount() {
        return uris.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself as the page object, so identity is the whole
        // test.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView);
        if (bitmapProvider.bitmaps[position] != null) {
            imageView.setImageBitmap(bitmapProvider.bitmaps[position]);
        } else {
            ImageUtil.uriToBitmap(uris[position], new ImageUtil.OnLoadImageCallback() {
                @Override
                public void onLoaded(final Bitmap bitmap) {
                    // The result is posted to the main looper, so the slot write and the view
                    // update happen on the UI thread whatever thread the callback runs on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed load leaves the slot null, so the next build of this page
                            // tries the URI again.
                            if (bitmap == null) {return;}
                            bitmapProvider.bitmaps[position] = bitmap;
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * The loaded bitmaps, indexed by page.
     */
    public static class BitmapProvider {
        private final Bitmap[] bitmaps;

        BitmapProvider(int count) {
            bitmaps = new Bitmap[count];
        }

        public Bitmap[] getBitmaps() {
            return bitmaps;
        }
    }
}
