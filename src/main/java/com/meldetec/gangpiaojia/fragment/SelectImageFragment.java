/*
 * Lets the user look through, add and delete images held as URI strings, shown as a swipeable
 * slideshow. getInstance stores the caller's list by reference, so deletions and additions change
 * that same list, and the confirm button only goes back. The action bar's add button opens the
 * gallery picker with request code 21; onActivityResult stores the picked image through
 * Util.storeImage and appends its URI. Every updateUI rebuilds the slideshow fragment from the
 * current list, and its callback keeps mCurrentIndex in step with the visible slide so that delete
 * knows which entry to remove.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.model.Image;
import com.meldetec.gangpiaojia.ui.form.ButtonFieldModel;
import com.meldetec.gangpiaojia.ui.media_slideshow.MediaSlideshowFragment;
import com.meldetec.gangpiaojia.ui.media_slideshow.MediaSlideshowImageViewModel;
import com.meldetec.gangpiaojia.ui.media_slideshow.MediaSlideshowLocalImageViewModel;
import com.meldetec.gangpiaojia.ui.media_slideshow.MediaSlideshowViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SelectImageFragment extends BaseFragment {
    private static String TAG = "SelectImageFragment";

    protected String mTitle = null;
    protected List<String> mImageUris = new ArrayList<String>();

    /**
     * -1 means no slide has been reported since the last addition; delete then falls back to the
     * first image.
     */
    protected int mCurrentIndex = -1;

    protected List<Image> mPhotos = new ArrayList<>();

    protected View mLayoutEmpty = null;

    public static SelectImageFragment getInstance(String title, List<String>imageUris){
        SelectImageFragment frag = new SelectImageFragment();
        frag.mImageUris = imageUris;
        frag.mTitle = title;
        return frag;
    }

    public static SelectImageFragment getInstance(String title, List<String>imageUris, List<Image> photos){
        SelectImageFragment frag = new SelectImageFragment();
        frag.mImageUris = imageUris;
        frag.mTitle = title;
        frag.mPhotos = photos;
        return frag;
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        ((TextView)mLayoutActionBarContent.findViewById(R.id.txt_right)).setText(Util.getString(R.string.msg_add));
        View layoutRight = mLayoutActionBarContent.findViewById(R.id.layout_right);
        layoutRight.setVisibility(View.VISIBLE);
        layoutRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // The request code 21 here must match the one that onActivityResult checks.
                    Util.moveToActivityForResult(activity, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 21);
                }
            }
        });
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
    }

    @Override
    public String getTitle() {
        // Returns an empty string rather than null when no title was given.
        return (mTitle == null) ? "" : mTitle;
    }

    @Override
    public int layoutRes() {
        return R.layout.fragment_select_image;
    }

    @Override
    public void configUI() {
        super.configUI();
        // A null list from the caller is replaced with an empty one, so later size checks and
        // additions cannot fail on null.
        if (mImageUris == null) {
            mImageUris = new ArrayList<>();
        }
        View layoutSlideshow = getView().findViewById(R.id.layout_slideshow_wrapper);
        // Sets a 16:9 slideshow area from the screen width; for example, 1080 px wide gives
        // 1080*9/16 = 607 px after integer division.
        layoutSlideshow.getLayoutParams().height = (Util.getScreenSize().x * 9) / 16;
        getView().findViewById(R.id.txt_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no slide has been reported yet but images exist, delete acts on the first
                // one.
                if (mCurrentIndex == -1 && mImageUris.size() > 0) {
                    mCurrentIndex = 0;
                }
                // The bounds check skips a stale index that the list has shrunk past.
                if (mCurrentIndex != -1 && mCurrentIndex < mImageUris.size()) {
                    mImageUris.remove(mCurrentIndex);
                    updateUI();
                }
            }
        });
        // Confirm does not pass anything back; the result is the edited list the caller already
        // holds.
        ButtonFieldModel fieldModel = new ButtonFieldModel("confirm", Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Util.backToActivity(activity);
                }
            }
        });
        ((LinearLayout)getView()).addView(fieldModel.getView((LinearLayout)getView()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLayoutEmpty = getView().findViewById(R.id.layout_empty);
        // Draws the slideshow and empty state once the views are ready.
        updateUI();
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();
        List<MediaSlideshowViewModel> viewModels = new ArrayList<>();
        // Null entries are skipped, so the slideshow can hold fewer slides than the list has
        // entries.
        for	(String uri : mImageUris) {
            if (uri == null) {
                continue;
            }
            // Strings that start with http and contain "://" (both http and https) load as remote
            // images; anything else is treated as a local URI.
            if (uri.startsWith("http") && uri.contains("://")) {
                viewModels.add(new MediaSlideshowImageViewModel(uri));
            } else {
                viewModels.add(new MediaSlideshowLocalImageViewModel(uri));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean(MediaSlideshowFragment.KEY_IS_SHOW_INDICATOR, true);
        bundle.putBoolean(MediaSlideshowFragment.KEY_IS_SHOW_ARROW, false);
        bundle.putInt(MediaSlideshowFragment.KEY_INDICATOR_UNFILL_RES, R.drawable.img_indicator);
        bundle.putInt(MediaSlideshowFragment.KEY_INDICATOR_FILL_RES, R.drawable.img_indicator_selected);

        // A new slideshow fragment is built on every update and replaces the old one, so it always
        // matches the list.
        MediaSlideshowFragment slideshowFragment = MediaSlideshowFragment.getInstance(bundle, viewModels, new MediaSlideshowFragment.MediaSlideshowFragmentCallback() {
            @Override
            public void onShowSlide(int index) {
                mCurrentIndex = index;
            }
        });
        replaceContentFragment(R.id.layout_slideshow, slideshowFragment);
        // INVISIBLE hides the empty placeholder but keeps its space in the layout.
        mLayoutEmpty.setVisibility(mImageUris.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 21) {
                // Reads the picked image's URI from the result Intent.
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null)
                {
                    // The copy is named from the current time in milliseconds plus the request
                    // code, giving a name like <millis>_21.
                    selectedImageUri = Util.storeImage(selectedImageUri.toString(), String.valueOf(Calendar.getInstance().getTimeInMillis()) + "_" + String.valueOf(requestCode));
                    Log.i(TAG, "selected image: " + selectedImageUri);
                    // The stored URI is added only if the same string is not already in the list.
                    if (mImageUris.indexOf(selectedImageUri.toString()) == -1) {
                        mImageUris.add(selectedImageUri.toString());
                        // Resets the index so delete falls back to the first slide until the
                        // rebuilt slideshow reports one.
                        mCurrentIndex = -1;
                        updateUI();
                    }
                } else {
                    Log.e(TAG, "failed to select image");
                }
            }
        }
    }
}
