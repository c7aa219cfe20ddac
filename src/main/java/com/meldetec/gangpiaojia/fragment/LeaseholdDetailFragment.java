/*
 * Shows the details of one leasehold, passed in through getInstance, and refreshes it from the
 * server. onResume starts updateData and at once calls updateUI, so the passed-in copy is drawn
 * first. When the fetch returns, mLeasehold is replaced and updateUI is called again. configUI
 * binds the views and the photo paging controls once. updateUIRunnable fills them from mLeasehold:
 * video link, rent and title, photo pager with indicator dots, room info, and a two-column
 * furniture grid. The share action and the pager buttons read mLeasehold when tapped, so they
 * always see the latest fetched copy.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.gangpiaojia.Constant;
import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.LeaseholdService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Image;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.Tag;
import com.meldetec.gangpiaojia.ui.row_view_factory.LeaseholdRowViewFactory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class LeaseholdDetailFragment extends BaseFragment {

    /**
     * Tag for the error logged when the fragment is shown without a leasehold.
     */
    private static String TAG = "LeaseholdDetailFragment";
    /**
     * Set only by getInstance and replaced by each successful fetch in updateData; when null,
     * configUI leaves the screen and onResume does nothing.
     */
    protected Leasehold mLeasehold = null;
    // Views
    protected ViewPager mPager;
    protected TextView mTxtTitle;
    protected TextView mTxtDistrict;
    protected TextView mTxtRent;
    protected ImageView mImgRent;
    protected View mLayoutArrow;
    protected LinearLayout mLayoutIndicator;
    protected View mBtnLeft;
    protected View mBtnRight;
    protected View mLayoutPager;
    protected View mLayoutVideo;
    protected View mImgVideo;
    // Info
    protected TextView mTxtStatus;
    protected TextView mTxtBedCount;
    protected TextView mTxtFaceDirection;
    protected TextView mTxtArea;
    protected TextView mTxtAreaM;
    protected ViewGroup mLayoutFurniture;
    protected ViewGroup mLayoutLeaseholdInfo;
    // Owner
    protected TextView mTxtOwnerInfoGender;
    protected TextView mTxtOwnerInfoHomeTown;
    protected TextView mTxtOwnerInfoCreateTime;



    /**
     * The leasehold is stored straight in the field, not in an arguments bundle, so it exists only
     * on this in-memory instance.
     */
    public static LeaseholdDetailFragment getInstance(Leasehold leasehold) {
        LeaseholdDetailFragment frag = new LeaseholdDetailFragment();
        frag.mLeasehold = leasehold;
        return frag;
    }

    @Override
    public String getTitle() {
        return Util.getString(R.string.house_title);
    }

    @Override
    public int layoutRes() {
        return R.layout.fragment_leasehold_detail;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without this guard, updateData would read mLeasehold.id on a null reference.
        if (mLeasehold == null) {
            return;
        }
        // The fetch is asynchronous, so updateUI draws the passed-in copy now and the response
        // handler redraws with server data later.
        updateData();
        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();

        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
        // Share is only offered when a leasehold exists. The click reads mLeasehold when tapped,
        // so it uses the latest fetched copy; without its house, the leasehold's house_id is used.
        if (mLeasehold != null) {
            mLayoutActionBarContent.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
            mLayoutActionBarContent.findViewById(R.id.txt_right).setVisibility(View.VISIBLE);
            ((TextView)mLayoutActionBarContent.findViewById(R.id.txt_right)).setText(Util.getString(R.string.share));
            mLayoutActionBarContent.findViewById(R.id.layout_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares a plain-text link for the house through the system chooser, with the
                    // invite string as subject.
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, Util.getString(R.string.setting_invite_friend));
                    i.putExtra(Intent.EXTRA_TEXT,
                            ServiceManager.sharedInstance().shareHouseLink(mLeasehold.house != null ? mLeasehold.house.id : mLeasehold.house_id));
                    startActivity(Intent.createChooser(i, "Share URL"));
                }
            });
        }
    }

    @Override
    public void configUI() {
        super.configUI();


        // The view fields stay unbound on this path, so nothing else may draw after it.
        if (mLeasehold == null) {
            Log.e(TAG, "Leasehold cannot be null");
            Util.backToActivity(getActivity());
        }
        else {
            mLayoutPager = getView().findViewById(R.id.layout_pager);
            mTxtDistrict = (TextView)getView().findViewById(R.id.txt_district);
            mTxtRent = (TextView)getView().findViewById(R.id.txt_rent);
            mImgRent = (ImageView)getView().findViewById(R.id.img_rent);
            mTxtTitle = (TextView)mLayoutContent.findViewById(R.id.txt_title);
            mPager = (ViewPager)getView().findViewById(R.id.pager);
            mLayoutArrow = getView().findViewById(R.id.layout_arrow);
            mLayoutIndicator = (LinearLayout)getView().findViewById(R.id.layout_indicator);
            mBtnLeft = getView().findViewById(R.id.btn_left);
            mBtnRight = getView().findViewById(R.id.btn_right);
            mTxtBedCount = (TextView)mLayoutContent.findViewById(R.id.txt_bed_count);
            mTxtFaceDirection = (TextView)mLayoutContent.findViewById(R.id.txt_face_direction);
            mTxtArea = (TextView)mLayoutContent.findViewById(R.id.txt_area);
            mTxtAreaM = (TextView)mLayoutContent.findViewById(R.id.txt_area_m);
            mTxtOwnerInfoGender = (TextView)mLayoutContent.findViewById(R.id.txt_owner_info_gender);
            mTxtOwnerInfoCreateTime = (TextView)mLayoutContent.findViewById(R.id.txt_owner_info_create_time);
            mTxtOwnerInfoHomeTown = (TextView)mLayoutContent.findViewById(R.id.txt_owner_info_home_town);
            mLayoutFurniture = (ViewGroup)mLayoutContent.findViewById(R.id.layout_furniture);
            mLayoutLeaseholdInfo = (ViewGroup)mLayoutContent.findViewById(R.id.layout_leasehold_info);
            mTxtStatus = (TextView)mLayoutContent.findViewById(R.id.txt_status);
            mLayoutVideo = mLayoutContent.findViewById(R.id.layout_video);
            mImgVideo = mLayoutContent.findViewById(R.id.img_video);


            Point screenSize = Util.getScreenSize();
            // Pager height is 9/16 of the screen width; for example, a width of 1080 gives 1080 /
            // 16 * 9 = 607.5, cast down to 607 px.
            mLayoutPager.getLayoutParams().height = (int)((float)screenSize.x / 16 * 9);

            mBtnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves forward only while a next photo exists; with 3 photos on page 2, index
                    // 3 is not below 3, so the pager stays put.
                    int index = mPager.getCurrentItem() + 1;

                    if (index < mLeasehold.photos.size()) {
                        mPager.setCurrentItem(index);
                    }
                }
            });

            mBtnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops at the first page instead of wrapping around.
                    int index = mPager.getCurrentItem() - 1;

                    if (index >= 0) {
                        mPager.setCurrentItem(index);
                    }
                }
            });

            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Marks only the dot at the new position as selected; when there is at most
                    // one photo, mIndicators is not rebuilt and no dots are shown.
                    for (int i = 0; i < mIndicators.size(); i ++) {
                        ImageView imgView = mIndicators.get(i);
                        imgView.setSelected(i == position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Dots built in updateUIRunnable, one per photo, and read by the page-change listener to
     * highlight the current page.
     */
    protected List<ImageView> mIndicators = new ArrayList<>();
    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();

        // Captured in a final local so the video click uses the copy that drew this screen, even
        // if a later fetch replaces mLeasehold.
        final Leasehold leasehold = mLeasehold;

        // Video
        if (leasehold.videos.size() == 0) {
            mLayoutVideo.setVisibility(View.GONE);
        }
        else {
            mLayoutVideo.setVisibility(View.VISIBLE);
            mImgVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the first video is opened; the web fragment is placed in the session
                    // vault for GeneralFragmentActivity to pick up.
                    Image video = leasehold.videos.get(0);
                    WebViewFragment frag = WebViewFragment.getInstance(
                            video.url, false);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);

                    Activity activity = getActivity();
                    // Skips navigation when the fragment is detached or its activity is closing.
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, false);
                    }
                }
            });
        }

        // Rent is cast to int, which truncates; for example, 1234.9 shows as "$1234".
        mTxtRent.setText("$" + String.format("%d", (int) leasehold.rent));
        mImgRent.setVisibility(View.GONE);
        // Cleared first so a redraw with no address or district does not keep stale text.
        mTxtDistrict.setText("");
        if (leasehold.house == null || leasehold.house.title == null) {
            mTxtTitle.setText("");
        }
        else {
            // The title gets the leasehold label appended; the district is set only when both
            // address and district exist.
            mTxtTitle.setText(leasehold.house.title + " (" + Util.getString(R.string.house_leasehold) + ")");
            if (leasehold.house.address != null &&
                    leasehold.house.address.district != null) {
                mTxtDistrict.setText(leasehold.house.address.district.name);
            }
        }

        // A new adapter is built on every redraw, so the pager always shows the current photo
        // list.
        mPager.setAdapter(new LeaseholdRowViewFactory.MyPageAdapter(
                MyApplication.getAppContext(),
                leasehold.photos, null));

        // With zero or one photo there is nothing to page through, so the arrows and dots are
        // hidden.
        if (leasehold.photos.size() <= 1) {

            mLayoutArrow.setVisibility(View.GONE);
            mLayoutIndicator.setVisibility(View.GONE);
        }
        else {
            mLayoutIndicator.setVisibility(View.VISIBLE);
            // Old dots are removed from both the layout and the list so repeated redraws do not
            // add duplicates.
            mLayoutIndicator.removeAllViews();
            mIndicators.clear();
            mLayoutArrow.setVisibility(View.VISIBLE);
            for (int i = 0; i < leasehold.photos.size(); i++) {
                ImageView imgIndicator = new ImageView(mLayoutIndicator.getContext());
                imgIndicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgIndicator.setImageResource(R.drawable.img_indicator);
                imgIndicator.setContentDescription("indicator");
                // The first dot starts selected, matching the first page of the new adapter.
                imgIndicator.setSelected(i == 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        mLayoutIndicator.getLayoutParams().height, ViewGroup.LayoutParams.MATCH_PARENT);

                // Each dot is as wide as the indicator strip is tall, with half that height as
                // side margins; for example, a strip 20 px tall gives 20 px dots with 10 px on
                // each side, so 40 px per dot.
                int halfHeight = (int)((float)mLayoutIndicator.getLayoutParams().height / 2);
                params.setMargins(halfHeight, 0, halfHeight, 0);
                mLayoutIndicator.addView(imgIndicator, params);
                mIndicators.add(imgIndicator);
            }
        }

        // Update info
        mTxtStatus.setText(Util.getString(leasehold.is_available ?
                R.string.house_row_available : R.string.house_row_not_available));


        // room_capacity is shown in the bed-count field.
        mTxtBedCount.setText(String.valueOf(leasehold.room_capacity));

        mTxtFaceDirection.setText(
                leasehold.face_direction == null ? "" : leasehold.face_direction.name);

        // Area is shown as whole square feet, truncated, next to its square-metre conversion with
        // one decimal.
        mTxtArea.setText(String.format("%d", (int) leasehold.area));
        mTxtAreaM.setText(String.format("%.1f", Constant.getM2FromFt2(leasehold.area)));

        // Update furniture
        mLayoutFurniture.removeAllViews();
        LinearLayout layoutFurnitureRow = null;
        LayoutInflater inflater = (LayoutInflater)MyApplication.getAppContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < leasehold.room_furnitures.size(); i ++) {
            Tag furniture = leasehold.room_furnitures.get(i);
            View cellView = inflater.inflate(R.layout.cell_leasehold_furniture, mLayoutFurniture, false);

            // Every even index starts a new horizontal row with 5dp vertical margins, so 5 items
            // give rows (0,1), (2,3) and (4, filler).
            if (i % 2 == 0) {
                layoutFurnitureRow = new LinearLayout(MyApplication.getAppContext());
                layoutFurnitureRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, Util.getPxFromDp(5), 0, Util.getPxFromDp(5));
                mLayoutFurniture.addView(layoutFurnitureRow, params);
            }

            LinearLayout.LayoutParams cellLayoutParam = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Zero width with weight 1 splits each row evenly between its two cells.
            cellLayoutParam.weight = 1;
            layoutFurnitureRow.addView(cellView, cellLayoutParam);

            // A left cell gets 20dp on its right and a right cell gets 20dp on its left, leaving a
            // 40dp gap between the columns.
            if (i % 2 == 0) {
                ((LinearLayout.LayoutParams) cellView.getLayoutParams()).setMargins(0, 0,
                        Util.getPxFromDp(20), 0);
            }
            else {
                ((LinearLayout.LayoutParams) cellView.getLayoutParams()).setMargins(
                        Util.getPxFromDp(20), 0, 0, 0);
            }

            ImageView imgIcon = (ImageView)cellView.findViewById(R.id.img_icon);
            // Loads the icon asynchronously with Picasso; with no icon, the image is cleared.
            if (furniture.icon != null) {
                Picasso.with(MyApplication.getAppContext()).load(furniture.icon.url).into(imgIcon);
            }
            else {
                imgIcon.setImageDrawable(null);
            }
            ((TextView) cellView.findViewById(R.id.txt_name)).setText(furniture.name);
        }

        // With an odd count, an invisible filler cell takes the empty slot so the last real item
        // keeps half the row width instead of stretching.
        if (leasehold.room_furnitures.size() % 2 == 1 && layoutFurnitureRow != null) {
            // Last row, odd number of elements
            View cellView = inflater.inflate(R.layout.cell_leasehold_furniture, mLayoutFurniture, false);
            LinearLayout.LayoutParams cellLayoutParam = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            cellLayoutParam.weight = 1;
            layoutFurnitureRow.addView(cellView, cellLayoutParam);
            ((LinearLayout.LayoutParams) cellView.getLayoutParams()).setMargins(
                    Util.getPxFromDp(20), 0, 0, 0);
            // INVISIBLE rather than GONE, so the filler still takes up its share of space.
            cellView.findViewById(R.id.img_icon).setVisibility(View.INVISIBLE);
            cellView.findViewById(R.id.txt_name).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void updateData() {
        // Fetches the leasehold by id; only a body with data replaces mLeasehold and redraws the
        // screen.
        LeaseholdService service = ServiceManager.sharedInstance().getServiceHandler().create(LeaseholdService.class);
        Call<ResponseWrapper<Leasehold>> call = service.getLeasehold(mLeasehold.id);
        call.enqueue(new ResponseHandler<ResponseWrapper<Leasehold>>() {
            @Override
            public void onResponseParsed(Call<ResponseWrapper<Leasehold>> call,
                                         Response<ResponseWrapper<Leasehold>> response) {
                if (response.body() != null &&
                        response.body().data != null) {
                    mLeasehold = response.body().data;
                    updateUI();
                }
            }

            // Failures are ignored, so the copy already on screen stays as it is.
            @Override
            public void onFailure(Call<ResponseWrapper<Leasehold>> call, Throwable t) {
            }
        });
    }


}
