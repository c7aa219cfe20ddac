/*
 * Builds listing rows for leaseholds. Each row has a swipeable photo pager sized 16:9 to the
 * screen width, plus the district, the rent rounded up, up to two star icons, and the house title
 * and type. getView takes photos from the leasehold, or else from its house, and hands them to
 * MyPageAdapter, which drops entries without a url. It then sizes the arrows and page dots from
 * the adapter's count. Building the last row fires onLoadLastView, and a tap on the row or on a
 * photo page goes to onClick; a null callback leaves rows without actions.
 */
package com.meldetec.gangpiaojia.ui.row_view_factory;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.gangpiaojia.Constant;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.model.Image;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LeaseholdRowViewFactory extends RowViewFactory {
    /**
     * Pager adapter that fills each page with one image, center-cropped and loaded by Picasso, and
     * runs one shared Runnable when any page is tapped.
     */
    static public class MyPageAdapter extends PagerAdapter {
        protected Runnable mRunnable = null;

        protected Context mContext = null;
        protected List<Image> mImages = new ArrayList<>();

        /**
         * The filter runs once here, so getCount and page positions refer to the filtered list; an
         * image with a null or empty url never gets a page.
         */
        public MyPageAdapter(Context context, List<Image> images, Runnable runnable) {
            this.mContext = context;
            // keep only images that have a url
            this.mImages = new ArrayList<>();
            for (Image img : images) {
                if (img.url != null && img.url.length() > 0) {
                    this.mImages.add(img);
                }
            }
            this.mRunnable = runnable;
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page container itself as its key, so comparing by
            // identity is enough to match a page to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The wrapper holds the image and carries the click listener, and it is the object the
            // pager adds and later removes.
            RelativeLayout container = new RelativeLayout(collection.getContext());

            Image img = mImages.get(position);
            ImageView imageView = new ImageView(collection.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Picasso loads the image asynchronously, so the page is added and returned before the
            // picture arrives.
            Picasso.with(MyApplication.getAppContext()).load(img.url).into(imageView);

            RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            container.addView(imageView, imageViewLayoutParams);

            collection.addView(container, 0);

            if (mRunnable != null) {
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mRunnable.run();
                    }
                });
            }

            return container;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the container that instantiateItem returned as this position's key.
            collection.removeView((View) view);
        }
    }

    /**
     * onLoadLastView reports that the row for the last list entry is being built; onClick reports
     * a tap on the row or on any photo page.
     */
    public interface LeaseholdRowViewFactoryCallback {
        void onClick(Leasehold leasehold);

        void onLoadLastView(Leasehold leasehold);
    }

    public LeaseholdRowViewFactory(List<Leasehold> leaseholds, LeaseholdRowViewFactoryCallback callback) {
        // Copies the list; the last-row check in getView compares against this copy, not the
        // caller's list.
        mLeaseholds = new ArrayList<>(leaseholds);
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return mLeaseholds.size();
    }

    @Override
    public Object getItem(int position) {
        return mLeaseholds.get(position);
    }

    @Override
    public View getView(Object item) {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_leasehold, null, false);

        final Leasehold leasehold = (Leasehold) item;

        // notify when the last row is being built
        if (mLeaseholds.indexOf(leasehold) == mLeaseholds.size() - 1) {
            if (mCallback != null) {
                mCallback.onLoadLastView(leasehold);
            }
        }

        Point screenSize = Util.getScreenSize();

        // 16:9 pager based on screen width
        View layoutPager = rowView.findViewById(R.id.layout_pager);
        ViewGroup.LayoutParams layoutParams = layoutPager.getLayoutParams();
        // The height is width / 16 * 9, truncated: a 1080 pixel wide screen gives 607.5, stored as
        // 607.
        layoutParams.height = (int) ((float) screenSize.x / 16f * 9f);

        TextView txtDistrict = (TextView) rowView.findViewById(R.id.txt_district);
        if (leasehold.house != null && leasehold.house.address!= null && leasehold.house.address.district != null) {
            txtDistrict.setText(leasehold.house.address.district.name);
        }
        else {
            txtDistrict.setText("");
        }

        TextView txtRent = (TextView) rowView.findViewById(R.id.txt_rent);
        // Rent is rounded up before it is printed, so 1234.2 shows as "$1235"; the int cast clamps
        // anything above the int range to its maximum.
        txtRent.setText("$" + String.format("%d", (int) Math.ceil(leasehold.rent)));
        ImageView imgStar1 = (ImageView) rowView.findViewById(R.id.img_star_1);
        ImageView imgStar2 = (ImageView) rowView.findViewById((R.id.img_star_2));
        // Stars are only ever switched to visible here, so n_star 1 shows only the first star and
        // a star not reached keeps the layout's visibility.
        if (leasehold.house != null) {
            if (leasehold.house.n_star >= 1) {
                imgStar1.setVisibility(View.VISIBLE);
            }
            if (leasehold.house.n_star >= 2) {
                imgStar2.setVisibility(View.VISIBLE);
            }
        }

        TextView txtDescription = (TextView) rowView.findViewById(R.id.txt_description);
        if (leasehold.house != null && leasehold.house.title != null) {
            txtDescription.setText(leasehold.house.title);
        }
        else {
            txtDescription.setText("");
        }

        TextView txtType = (TextView) rowView.findViewById(R.id.txt_type);
        if (leasehold.house != null && leasehold.house.type != null) {
            txtType.setText(Constant.getHouseType(leasehold.house.type));
        }
        else {
            txtType.setVisibility(View.INVISIBLE);
        }

        // fall back to the house photos when the leasehold has none
        List<Image> photos = leasehold.photos;
        if (photos == null || photos.size() == 0) {
            // Without a house or its photo list the pager is left empty.
            photos = leasehold.house != null && leasehold.house.photos != null ? leasehold.house.photos : new ArrayList<Image>();
        }

        final ViewPager pager = (ViewPager) rowView.findViewById(R.id.pager);
        // Page taps go to the same onClick as the row; the null check runs at tap time, not when
        // the row is built.
        pager.setAdapter(new MyPageAdapter(MyApplication.getAppContext(), photos, new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onClick(leasehold);
                }
            }
        }));

        LinearLayout layoutIndicator = (LinearLayout) rowView.findViewById(R.id.layout_indicator);
        View layoutArrow = rowView.findViewById(R.id.layout_arrow);
        View btnLeft = rowView.findViewById(R.id.btn_left);
        View btnRight = rowView.findViewById(R.id.btn_right);

        // The adapter drops photos without a url, so arrows and dots follow its count.
        final int pageCount = pager.getAdapter().getCount();
        // With zero or one page there is nothing to step through, so the else branch hides the
        // arrows and the dots.
        if (pageCount > 1) {

            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The right arrow stops at the last page instead of wrapping: with 3 pages on
                    // index 2, index 3 is rejected.
                    int index = pager.getCurrentItem() + 1;
                    if (index < pageCount) {
                        pager.setCurrentItem(index);
                    }
                }
            });

            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The left arrow likewise stops at page 0.
                    int index = pager.getCurrentItem() - 1;
                    if (index >= 0) {
                        pager.setCurrentItem(index);
                    }
                }
            });

            final List<ImageView> indicators = new ArrayList<>();
            for (int i = 0; i < pageCount; ++i) {
                ImageView imgIndicator = new ImageView(layoutIndicator.getContext());
                imgIndicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgIndicator.setImageResource(R.drawable.img_indicator);
                imgIndicator.setContentDescription("indicator");
                // Only the first dot starts selected, matching the pager's starting page 0.
                imgIndicator.setSelected(i == 0);

                // Each dot is as wide as the strip is tall, with half that height as margin on
                // each side, so a 20 pixel strip gives 20 pixel dots spaced 20 pixels apart. This
                // reads the strip's layout height, so the layout must give it a pixel size.
                LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(layoutIndicator.getLayoutParams().height, ViewGroup.LayoutParams.MATCH_PARENT);
                int halfHeight = layoutIndicator.getLayoutParams().height / 2;
                indicatorParams.setMargins(halfHeight, 0, halfHeight, 0);
                layoutIndicator.addView(imgIndicator, indicatorParams);
                indicators.add(imgIndicator);
            }

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Exactly one dot follows the selected page: selecting page 2 marks dot 2 and
                    // clears all the others.
                    for (int i = 0; i < indicators.size(); ++i) {
                        indicators.get(i).setSelected(i == position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        else {
            layoutArrow.setVisibility(View.GONE);
            layoutIndicator.setVisibility(View.GONE);
        }

        // A tap on the row outside the pager also reports onClick.
        if (mCallback != null) {
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClick(leasehold);
                }
            });
        }

        return rowView;
    }

    /**
     * Set by the constructor; null disables onLoadLastView, onClick and the page taps.
     */
    protected LeaseholdRowViewFactoryCallback mCallback = null;
    /**
     * The constructor replaces this with its copy of the caller's list.
     */
    protected List<Leasehold> mLeaseholds = new ArrayList<>();
}
