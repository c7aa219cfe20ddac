/*
 * Hands the URL to Picasso with the application context, and Picasso loads the image into the
 * slide's view asynchronously.
 */
package com.meldetec.gangpiaojia.ui.media_slideshow;

import android.widget.ImageView;

import com.meldetec.gangpiaojia.MyApplication;
import com.squareup.picasso.Picasso;

/**
 * A slide loaded from a remote image URL.
 */
public class MediaSlideshowImageViewModel extends MediaSlideshowViewModel {
    protected String mUrl;

    public MediaSlideshowImageViewModel(String url) {
        mUrl = url;
    }

    @Override
    public void showIn(ImageView imageView) {
        Picasso.with(MyApplication.getAppContext()).load(mUrl).into(imageView);
    }
}
