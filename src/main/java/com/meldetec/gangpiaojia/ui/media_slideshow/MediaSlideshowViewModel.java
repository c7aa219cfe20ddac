package com.meldetec.gangpiaojia.ui.media_slideshow;

import android.widget.ImageView;

/**
 * One slide of a MediaSlideshowFragment: it puts its image into the slide's view.
 */
public abstract class MediaSlideshowViewModel {
    public abstract void showIn(ImageView imageView);
}
