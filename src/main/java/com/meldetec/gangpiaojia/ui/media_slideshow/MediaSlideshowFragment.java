/*
 * A ViewPager of slides, set up from the fragment arguments in onActivityCreated. The pager
 * adapter makes a new ImageView for each page and has its MediaSlideshowViewModel fill it. One dot
 * per slide goes into the indicator row, and showIndicator fills the dot of the current page. A
 * page change listener updates the dots and tells the callback, and the arrow buttons move one
 * page either way. Slides and callback come only from getInstance and are not kept in the
 * arguments.
 */
package com.meldetec.gangpiaojia.ui.media_slideshow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through image slides, with optional dot indicators and arrows. The bundle's keys set them
 * up; the callback hears each slide that is shown.
 */
public class MediaSlideshowFragment extends Fragment {
    private static String TAG = "MediaSlideshowFragment";

    /**
     * Boolean keys. Both default to false, so indicators and arrows stay hidden unless set to
     * true.
     */
    public static final String KEY_IS_SHOW_INDICATOR = "is_show_indicator";
    public static final String KEY_IS_SHOW_ARROW = "is_show_arrow";
    /**
     * Drawable resource ids for the dots; they default to img_indicator and
     * img_indicator_selected.
     */
    public static final String KEY_INDICATOR_UNFILL_RES = "indicator_unfill_res";
    public static final String KEY_INDICATOR_FILL_RES = "indicator_fill_res";
    /**
     * Pager height in pixels; 0 or a missing key keeps the height from the layout.
     */
    public static final String KEY_PAGER_HEIGHT = "pager_height";

    public interface MediaSlideshowFragmentCallback {
        void onShowSlide(int index);
    }

    /**
     * Copied from the list passed to getInstance; its size sets both the page count and the number
     * of dots.
     */
    protected List<MediaSlideshowViewModel> mViewModels = new ArrayList<>();
    protected MediaSlideshowFragmentCallback mCallback = null;
    protected ViewPager mPager = null;
    protected LinearLayout mLayoutIndicator = null;

    public static MediaSlideshowFragment getInstance(Bundle bundle, List<MediaSlideshowViewModel> viewModels, MediaSlideshowFragmentCallback callback) {
        MediaSlideshowFragment frag = new MediaSlideshowFragment();
        frag.setArguments(bundle);
        frag.mViewModels = new ArrayList<>(viewModels);
        frag.mCallback = callback;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_slideshow, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing arguments act as an empty bundle, so every default applies.
        Bundle b = getArguments() != null ? getArguments() : new Bundle();

        mPager = (ViewPager) getView().findViewById(R.id.pager);
        int pagerHeight = b.getInt(KEY_PAGER_HEIGHT, 0);
        if (pagerHeight > 0) {
            // Set before the adapter is attached, so the pages are laid out at this height.
            mPager.getLayoutParams().height = pagerHeight;
        }
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mViewModels.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The object for each page is the ImageView itself, which is what instantiateItem
                // returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new ImageView is built for each page and removed in destroyItem; no page view
                // is reused.
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mViewModels.get(position).showIn(imageView);
                container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        final int unfillRes = b.getInt(KEY_INDICATOR_UNFILL_RES, R.drawable.img_indicator);
        final int fillRes = b.getInt(KEY_INDICATOR_FILL_RES, R.drawable.img_indicator_selected);
        mLayoutIndicator = (LinearLayout) getView().findViewById(R.id.layout_indicator);
        mLayoutIndicator.setVisibility(b.getBoolean(KEY_IS_SHOW_INDICATOR, false) ? View.VISIBLE : View.GONE);
        // Each dot is a 10dp square, with half that size as margin on each side.
        int size = Util.getPxFromDp(10);
        for (int i = 0; i < mViewModels.size(); i++) {
            ImageView dot = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            mLayoutIndicator.addView(dot, params);
        }
        // Fills the first dot at the start, before any page change has been reported.
        showIndicator(0, unfillRes, fillRes);

        int arrowVisibility = b.getBoolean(KEY_IS_SHOW_ARROW, false) ? View.VISIBLE : View.GONE;
        getView().findViewById(R.id.btn_left).setVisibility(arrowVisibility);
        getView().findViewById(R.id.btn_right).setVisibility(arrowVisibility);
        getView().findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager keeps the index in range, so the left arrow on the first slide and the
                // right arrow on the last do nothing.
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });
        getView().findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Updates the dots before telling the callback which slide is shown.
                showIndicator(position, unfillRes, fillRes);
                if (mCallback != null) {
                    mCallback.onShowSlide(position);
                }
            }
        });
    }

    protected void showIndicator(int position, int unfillRes, int fillRes) {
        // Goes over every dot; a position past the last dot leaves all of them unfilled.
        for (int i = 0; i < mLayoutIndicator.getChildCount(); i++) {
            ((ImageView) mLayoutIndicator.getChildAt(i)).setImageResource(i == position ? fillRes : unfillRes);
        }
    }
}
