/*
 * Tabbed variant of the base activity: it swaps in a layout with a ViewPager and a
 * PagerSlidingTabStrip and keeps parallel lists of fragments, titles and icon resources that are
 * passed to MyPagerAdapter. The adapter copies those lists, serves pages by position, inflates
 * each tab with its title and icon at an equal share of the screen width, and tints the tab when
 * it is selected or unselected. Activity results are passed on to the fragment on the current
 * page.
 */
package com.meldetec.gangpiaojia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.meldetec.gangpiaojia.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class BaseTabFragmentActivity extends BaseFragmentActivity {
    private static String TAG = "BaseTabFragmentActivity";

    protected ViewPager mPager;
    protected PagerSlidingTabStrip mTabs;
    /**
     * Parallel lists in which index i of each describes the same tab, so they must keep the same
     * length and order.
     */
    protected List<Fragment> mFragments = new ArrayList<>();
    protected List<String> mTitles = new ArrayList<>();
    protected List<Integer> mIconRes = new ArrayList<>();
    protected FragmentPagerAdapter mAdapter = null;

    @Override
    public int layoutRes() {
        return R.layout.activity_base_tab_fragment;
    }

    @Override
    public void configUI() {
        // The base configUI runs first, so the overlay panels are still handled if this layout
        // includes them.
        super.configUI();

        mLayoutContent = (RelativeLayout) findViewById(R.id.content_frag);
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to five pages on each side of the current one alive, so with six tabs or fewer
        // no page is destroyed while swiping.
        mPager.setOffscreenPageLimit(5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Indexes the activity's own mFragments, not the adapter's copy, so both must match by
        // position. A fragment that is not visible gets no result.
        BaseFragment fragment = (BaseFragment) mFragments.get(mPager.getCurrentItem());
        if (fragment != null && fragment.isVisible()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
    Custom Tab; start
     */
    public class MyPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {
        /**
         * The adapter keeps its own copies of the lists, so later changes to the activity's lists
         * are not seen until a new adapter is built.
         */
        protected Context mContext = null;
        protected List<Fragment> mFragments = new ArrayList<>();
        protected List<String> mTitles = new ArrayList<>();
        protected List<Integer> mIconRes = new ArrayList<>();

        public MyPagerAdapter(FragmentManager fm, Context context, List<Fragment> fragments, List<String> titles, List<Integer> iconRes) {
            super(fm);
            mContext = context;
            mFragments = new ArrayList<>(fragments);
            mTitles = new ArrayList<>(titles);
            mIconRes = new ArrayList<>(iconRes);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }

        @Override
        public View getCustomTabView(ViewGroup parent, int position) {
            // The tab layout must contain txt_title and img_icon, and mIconRes needs an entry for
            // every position.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View tabView = inflater.inflate(R.layout.tab_view, parent, false);
            final TextView txtTitle = (TextView) tabView.findViewById(R.id.txt_title);
            txtTitle.setText(getPageTitle(position));
            final ImageView imgIcon = (ImageView) tabView.findViewById(R.id.img_icon);
            imgIcon.setImageResource(mIconRes.get(position));

            // Split the screen width evenly between the tabs
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Integer division drops the remainder: on a 1080-pixel-wide screen, 4 tabs get 270
            // pixels each, while 7 tabs get 154 each, leaving 2 pixels unused.
            final int width = size.x / getCount();

            // The width is applied in a post, which runs after the tab strip has added the view
            // and the current layout pass has been queued.
            tabView.post(new Runnable() {
                @Override
                public void run() {
                    tabView.getLayoutParams().width = width;
                }
            });

            return tabView;
        }

        @Override
        public void tabSelected(View tab) {
            ((ImageView) tab.findViewById(R.id.img_icon)).setColorFilter(Util.getColor(mContext, R.color.tab_bar_icon_highlight));
            // The icon view is required in every tab, while the title is optional and
            // null-checked.
            TextView txtTitle = (TextView) tab.findViewById(R.id.txt_title);
            if (txtTitle != null)
                txtTitle.setTextColor(Util.getColor(mContext, R.color.tab_bar_icon_highlight));
        }

        @Override
        public void tabUnselected(View tab) {
            ((ImageView) tab.findViewById(R.id.img_icon)).setColorFilter(Util.getColor(mContext, R.color.tab_bar_icon));
            // Restores the normal tint on the icon and, if present, on the title.
            TextView txtTitle = (TextView) tab.findViewById(R.id.txt_title);
            if (txtTitle != null)
                txtTitle.setTextColor(Util.getColor(mContext, R.color.tab_bar_icon));
        }
    }
    /*
    Custom Tab; end
     */
}
