package com.meldetec.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.meldetec.util.R;

/**
 * An relative layout will maintain a proportional aspect ratio.
 */
public class AspectRatioRelativeLayout extends RelativeLayout {

    /**
     * Holds the aspect ratio.
     */
    protected int xRatio = 0;
    /**
     * Both default to zero, meaning unset. Layout attributes can supply them, and they are read
     * once in the constructor.
     */
    protected int yRatio = 0;

    /**
     * Constructor used when programmatically creating this view.
     *
     * @param context the activity/application context.
     */
    public AspectRatioRelativeLayout(Context context) {
        this(context, null);
    }

    /**
     * Constructor used for when dynamically inflating views via the xml layout. This constructor
     * has the same implementation as {@link #AspectRatioRelativeLayout(android.content.Context, AttributeSet, int)}.
     *
     * @param context the activity/application context.
     * @param attrs   the attributes.
     */
    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor to allow for usage of attribute and style.
     *
     * @param context  the activity/application context.
     * @param attrs    the attribute set.
     * @param defStyle the default style.
     */
    public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attrSet = getContext().obtainStyledAttributes(attrs, R.styleable.AspectRatioRelativeLayout);
        xRatio = attrSet.getInt(R.styleable.AspectRatioRelativeLayout_x_ratio, 0);
        yRatio = attrSet.getInt(R.styleable.AspectRatioRelativeLayout_y_ratio, 0);
        // Recycle only after both values are read.
        attrSet.recycle();

    }

    /**
     * Method that will be called whenever there is a layout or before anything is placed on the screen.
     * The mechanism is that the width is used and the aspect ratio is used to calculate what the height
     * of the layout should be for the given width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If either ratio part is zero or below, the plain relative layout measuring is kept and
        // no division by zero happens.
        if (xRatio > 0 && yRatio > 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Integer math truncates: width 1000 at 3:2 gives 1000 * 2 / 3 = 666. Only the width's
            // size is used; its mode and the height spec are not consulted. The children are then
            // measured and laid out within that exact size.
            int height = (width * yRatio) / xRatio;
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
