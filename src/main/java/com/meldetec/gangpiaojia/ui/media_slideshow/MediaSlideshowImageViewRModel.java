/*
 * Puts a drawable resource straight into the slide's view with setImageResource; nothing is
 * fetched or decoded here.
 */
package com.meldetec.gangpiaojia.ui.media_slideshow;

import android.widget.ImageView;

/**
 * A slide showing a drawable resource.
 */
public class MediaSlideshowImageViewRModel extends MediaSlideshowViewModel {
    protected int mDrawableRes;

    public MediaSlideshowImageViewRModel(int drawableRes) {
        mDrawableRes = drawableRes;
    }

    @Override
    public void showIn(ImageView imageView) {
        imageView.setImageResource(mDrawableRes);
    }
}
