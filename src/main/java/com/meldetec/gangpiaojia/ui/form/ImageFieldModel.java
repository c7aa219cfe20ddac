/*
 * Form field that lets the user pick an image from the device gallery and shows it as a preview. A
 * tap on the image starts a pick activity for result, with token as the request code. The host has
 * to pass results to onActivityResult, which acts only when the code matches token: it stores the
 * picked image through Util.storeImage and keeps the string form of the returned location.
 * getValue returns that string, or null when nothing has been picked.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;

import java.util.Calendar;

public class ImageFieldModel extends FieldModel {
    public String hint;
    /**
     * Request code for the pick. Fields that share a token would each take the same result.
     */
    public int token = 11;
    protected ImageView img;
    protected String mSelectedPhotoUri = null;

    public ImageFieldModel(String fieldName, int token) {
        super(fieldName);
        this.token = token;
    }

    @Override
    public View getView(ViewGroup parent) {
        if (this.view == null) {
            this.view = this.inflater.inflate(R.layout.field_image, parent, false);
            this.img = (ImageView)view.findViewById(R.id.img);
            this.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        Util.moveToActivityForResult(activity, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), token);
                    }
                }
            });
        }
        return view;
    }

    public String getValue() {
        return this.mSelectedPhotoUri;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored, so any earlier choice stays in
        // place.
        if (resultCode == Activity.RESULT_OK && requestCode == token) {
            Uri selectedImageUri = data.getData();

            if (selectedImageUri != null) {
                long time = Calendar.getInstance().getTimeInMillis();
                // The name passed to Util.storeImage joins the current time in milliseconds with
                // the request code; 1000 and 11 give "1000_11".
                mSelectedPhotoUri = Util.storeImage(selectedImageUri.toString(), String.valueOf(time) + "_" + String.valueOf(requestCode)).toString();

                Log.i(this.fieldName, "selected image: " + mSelectedPhotoUri);

                if (view != null) {
                    // The preview is decoded on the view's queue at the image view's measured
                    // width. If decoding returns null, the image stays unchanged.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = Util.getBitmap(mSelectedPhotoUri, img.getMeasuredWidth());
                            if (bitmap != null) {
                                img.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            } else {
                Log.e(this.fieldName, "failed to select image");
            }
        }
    }
}
