/*
 * Decodes the image at mUri through Util.getBitmap, passing the screen width, and shows the result
 * in the slide; a null bitmap leaves the view empty.
 */
package com.meldetec.gangpiaojia.ui.media_slideshow;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.meldetec.gangpiaojia.Util;

/**
 * A slide decoded from a local file or content uri.
 */
public class MediaSlideshowLocalImageViewModel extends MediaSlideshowViewModel {
    protected String mUri;

    public MediaSlideshowLocalImageViewModel(String uri) {
        mUri = uri;
    }

    @Override
    public void showIn(ImageView imageView) {
        Bitmap bitmap = Util.getBitmap(mUri, Util.getScreenSize().x);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
