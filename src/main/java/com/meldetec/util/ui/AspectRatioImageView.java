package com.meldetec.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.meldetec.util.R;

/**
 * An image view whose height is derived from its width using a fixed aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    
    /**
     * Zero means no ratio is set.
     */
    protected int xRatio = 0;
    protected int yRatio = 0;
    
    /**
     * Constructor used when programmatically created view.
     */
    public AspectRatioImageView(Context context) {
        this(context, null);
    }
    
    /**
     * Called by inflation engine.  The current implementation is the same as
     * {@link #AspectRatioImageView(Context, AttributeSet, int)} and is to allow usage
     * of attribute.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Constructor to allow for usage of attribute and style.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attrSet = getContext().obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
        xRatio = attrSet.getInt(R.styleable.AspectRatioImageView_iv_x_ratio, 0);
        yRatio = attrSet.getInt(R.styleable.AspectRatioImageView_iv_y_ratio, 0);
        // Both values are read before the typed array is recycled.
        attrSet.recycle();
    }
    
    /**
     * Programmatically set the aspect ratio for this image.
     * @param x  the horizontal ratio.
     * @param y  the vertical ratio.
     */
    public void setRatio(int x, int y) {
        this.xRatio = x;
        this.yRatio = y;
        requestLayout();
    }
    
    /**
     * Method that override the provided measurements from the layout engine (the provided parameters).
     * If the x ratio and y ratio is not set via the xml attribute nor via {@link #setRatio(int, int)}, then the
     * provided measurements will be used.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both parts must be positive. Zero or negative values fall back to normal measuring
        // rather than divide by zero.
        if (xRatio > 0 && yRatio > 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Multiplies before dividing, and the result truncates: width 1080 at 16:9 gives 1080
            // * 9 / 16 = 607. The height spec is ignored.
            int height = (width * yRatio) / xRatio;
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
