/*
 * Variant of the image field that inflates field_image_square and shows a hint text under the
 * image. Picking, result handling and getValue come from ImageFieldModel.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;

public class ImageSquareFieldModel extends ImageFieldModel {
    /**
     * This field hides ImageFieldModel.hint. The constructor sets only this one, so the inherited
     * field stays null.
     */
    public String hint = null;

    public ImageSquareFieldModel(String fieldName, String hint, int token) {
        super(fieldName, token);
        this.hint = hint;
    }

    @Override
    public View getView(ViewGroup parent) {
        if (this.view == null) {
            this.view = this.inflater.inflate(R.layout.field_image_square, parent, false);
            this.img = (ImageView)view.findViewById(R.id.img);
            // The whole field view is the tap target, not just the image. It starts the same pick,
            // with the same token, as the parent.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        Util.moveToActivityForResult(activity, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), token);
                    }
                }
            });
            TextView txt = (TextView)view.findViewById(R.id.txt_hint);
            txt.setText(hint);
        }
        return view;
    }
}
