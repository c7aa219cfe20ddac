/*
 * Adds each field's view to the given LinearLayout in list order, at full width and wrapped
 * height.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.List;

public class FormFieldHelper {
    public static void fillViewWithFormFields(List<FieldModel> models, LinearLayout parent) {
        for (FieldModel model : models) {
            View view = model.getView(parent);

            // Fields cache their views, so a view can still sit in a container from an earlier
            // fill. A view may have only one parent, and addView would throw without this removal.
            ViewParent oldParent = view.getParent();
            if(oldParent != null) {
                ((ViewGroup)oldParent).removeView(view);
            }

            parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
