/*
 * Shows one house in detail: a 16:9 photo pager with arrows and dot indicators, the rent range,
 * area figures, a furniture grid and one row per leasehold, plus actions to share, book a viewing
 * and buy a leasehold report. The House comes in through getInstance and is held in mHouse, which
 * every click handler reads at the moment it runs. configUI looks up the views and installs
 * listeners once. Each onResume calls updateData, which fetches a fresh House by id, replaces
 * mHouse and calls updateUI, while updateUIRunnable rebuilds every field from mHouse. The video
 * link and the leasehold rows open a GeneralFragmentActivity after placing the target fragment in
 * the SessionManager vault.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.gangpiaojia.BaseFragmentActivity;
import com.meldetec.gangpiaojia.Constant;
import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.HouseService;
import com.meldetec.gangpiaojia.service.MyActionService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.GeneralResponse;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.Image;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.Tag;
import com.meldetec.gangpiaojia.ui.row_view_factory.LeaseholdRowViewFactory;
import com.meldetec.util.ListDialogFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class HouseDetailFragment extends BaseFragment {
    /**
     * Log tag, used only for the error logged when configUI finds no house.
     */
    private static String TAG = "HouseDetailFragment";

    /**
     * Set only by getInstance and replaced by each successful fetch in updateData. An instance
     * made any other way keeps null, which configUI handles by leaving the screen and updateData
     * handles by skipping the request.
     */
    protected House mHouse = null;

    /**
     * Stores the house directly on the new instance rather than in fragment arguments, so the
     * house lives only as long as this object.
     */
    public static HouseDetailFragment getInstance(House house) {
        HouseDetailFragment frag = new HouseDetailFragment();
        frag.mHouse = house;
        return frag;
    }


    @Override
    public String getTitle() {
        return Util.getString(R.string.house_title);
    }

    @Override
    public int layoutRes() {
        return R.layout.fragment_house_detail;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.updateData();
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

        // The back control is always shown; the share control below is shown only when a house is
        // present, since the share link needs its id.
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
        if( mHouse != null ) {
            mLayoutActionBarContent.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
            mLayoutActionBarContent.findViewById(R.id.txt_right).setVisibility(View.VISIBLE);
            ((TextView)mLayoutActionBarContent.findViewById(R.id.txt_right)).setText(Util.getString(R.string.share));
            mLayoutActionBarContent.findViewById(R.id.layout_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plain-text ACTION_SEND wrapped in a chooser, so the user picks the sharing
                    // app; the body is the link ServiceManager builds from the house id read at
                    // click time.
                    Intent i=new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, Util.getString(R.string.setting_invite_friend));
                    i.putExtra(Intent.EXTRA_TEXT, ServiceManager.sharedInstance().shareHouseLink(mHouse.id));
                    startActivity(Intent.createChooser(i, "Share URL"));
                }
            });
        }
    }

    protected View mLayoutPager;
    protected ViewPager mPager;
    protected View mBtnLeft;
    protected View mBtnRight;
    protected LinearLayout mLayoutIndicator;
    /**
     * One dot per photo, in pager order, so the page-change listener can select the dot whose
     * index equals the selected page. It is cleared and refilled together with mLayoutIndicator in
     * updateUIRunnable.
     */
    protected List<ImageView> mIndicators = new ArrayList<ImageView>();

    protected TextView mTxtDistrict;
    protected ImageView mImgRent;
    protected TextView mTxtRent;
    protected TextView mTxtTitle;
    protected TextView mTxtType;

    protected View mLayoutArrow;
    protected TextView mTxtAddress;
    protected TextView mTxtInfoType;
    protected TextView mTxtAdjacentUni;
    protected TextView mTxtBedCount;
    protected TextView mTxtInfoDistrict;
    protected TextView mTxtFaceDirection;
    protected TextView mTxtGrossArea;
    protected TextView mTxtGrossAreaM;
    protected TextView mTxtArea;
    protected TextView mTxtAreaM;
    protected TextView mTxtDescription;

    protected TextView mTxtOwnerInfoGender;
    protected TextView mTxtOwnerInfoCreateTime;
    protected TextView mTxtOwnerInfoHomeTown;
    protected ViewGroup mLayoutFurniture;
    protected ViewGroup mLayoutLeaseholdInfo;


    protected ImageView mImgStar1;
    protected ImageView mImgStar2;
    protected View mLayoutVideo;
    protected View mImgVideo;

    @Override
    public void configUI() {
        super.configUI();

        // Without a house none of the views below are bound, so the screen returns to the previous
        // activity instead of drawing empty fields.
        if( mHouse == null ) {
            Log.e(TAG, "House cannot be null");
            Util.backToActivity(getActivity());
        }
        else {
            mLayoutPager = getView().findViewById(R.id.layout_pager);
            mTxtDistrict = (TextView) getView().findViewById(R.id.txt_district);
            mTxtRent = (TextView) getView().findViewById(R.id.txt_rent);
            mImgRent = (ImageView) getView().findViewById(R.id.img_rent);
            // The title and the info fields are looked up under mLayoutContent, while the pager,
            // district, rent and type are looked up from the whole fragment view.
            mTxtTitle = (TextView) mLayoutContent.findViewById(R.id.txt_title);
            mTxtType = (TextView) getView().findViewById(R.id.txt_type);
            mPager = (ViewPager) getView().findViewById(R.id.pager);
            mLayoutArrow = getView().findViewById(R.id.layout_arrow);
            mLayoutIndicator = (LinearLayout) getView().findViewById(R.id.layout_indicator);
            mBtnLeft = getView().findViewById(R.id.btn_left);
            mBtnRight = getView().findViewById(R.id.btn_right);

            mTxtAddress= (TextView)mLayoutContent.findViewById(R.id.txt_address);
            mTxtInfoType= (TextView)mLayoutContent.findViewById(R.id.txt_info_type);
            mTxtAdjacentUni= (TextView)mLayoutContent.findViewById(R.id.txt_adjacent_uni);
            mTxtBedCount= (TextView)mLayoutContent.findViewById(R.id.txt_bed_count);
            mTxtInfoDistrict= (TextView)mLayoutContent.findViewById(R.id.txt_info_district);
            mTxtFaceDirection= (TextView)mLayoutContent.findViewById(R.id.txt_face_direction);
            mTxtGrossArea= (TextView)mLayoutContent.findViewById(R.id.txt_gross_area);
            mTxtGrossAreaM= (TextView)mLayoutContent.findViewById(R.id.txt_gross_area_m);
            mTxtArea= (TextView)mLayoutContent.findViewById(R.id.txt_area);
            mTxtAreaM= (TextView)mLayoutContent.findViewById(R.id.txt_area_m);
            mTxtDescription= (TextView)mLayoutContent.findViewById(R.id.txt_description);
            mTxtOwnerInfoGender= (TextView)mLayoutContent.findViewById(R.id.txt_owner_info_gender);
            mTxtOwnerInfoCreateTime= (TextView)mLayoutContent.findViewById(R.id.txt_owner_info_create_time);
            mTxtOwnerInfoHomeTown= (TextView)mLayoutContent.findViewById(R.id.txt_owner_info_home_town);
            mLayoutFurniture= (ViewGroup)mLayoutContent.findViewById(R.id.layout_furniture);
            mLayoutLeaseholdInfo= (ViewGroup)mLayoutContent.findViewById(R.id.layout_leasehold_info);
            mLayoutVideo = mLayoutContent.findViewById(R.id.layout_video);
            mImgVideo = mLayoutContent.findViewById(R.id.img_video);
            mImgStar1 = (ImageView) mLayoutContent.findViewById(R.id.img_star_1);
            mImgStar2 = (ImageView) mLayoutContent.findViewById(R.id.img_star_2);

            // Stars are set visible here and again in updateUIRunnable, so the first frame already
            // matches the house that was passed in before the fetch returns.
            if( mHouse.n_star>=1 ) {
                mImgStar1.setVisibility(View.VISIBLE);
            }
            if( mHouse.n_star>=2 ) {
                mImgStar2.setVisibility(View.VISIBLE);
            }

            Point screenSize = Util.getScreenSize();
            // Gives the pager a 16:9 box based on screen width; a 1080 px wide screen gives 1080 /
            // 16 * 9 = 607.5, truncated to 607 px.
            mLayoutPager.getLayoutParams().height = (int)(screenSize.x*1.0f/16*9);

            mBtnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps forward one photo, stopping at the last index of mHouse.photos; with 4
                    // photos, a tap on page 3 does nothing.
                    int index = mPager.getCurrentItem()+1;
                    if( index<mHouse.photos.size() ) {
                        mPager.setCurrentItem(index);
                    }
                }
            });
            mBtnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps back one photo, stopping at page 0.
                    int index = mPager.getCurrentItem()-1;
                    if( index >= 0 ) {
                        mPager.setCurrentItem(index);
                    }
                }
            });

            //highlight the indicator of the selected page
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Exactly one dot is selected, the one at the new position; all others are
                    // deselected. If the indicator list is empty, as with one photo or none,
                    // nothing changes.
                    for( int i = 0; i< mIndicators.size(); i++ ) {
                        ImageView imgView = mIndicators.get(i);
                        imgView.setSelected(i==position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            getView().findViewById(R.id.txt_booking).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is checked for null and for finishing because the dialog and
                    // booking layout are shown through it.
                    final BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
                    if( activity != null && !activity.isFinishing() ) {
                        // With no leasehold or more than one, only available ones are offered
                        // (none gives the no-room message). Each label keeps its position in the
                        // full list, so if room 2 is taken the choices read room 1 and room 3,
                        // matching the rows drawn below.
                        if( mHouse.leaseholds.size() != 1 ) {
                            List<String> options = new ArrayList<String>();
                            final List<Leasehold> leaseholdOptions = new ArrayList<Leasehold>();
                            for( int i=0; i<mHouse.leaseholds.size(); i++ ) {
                                Leasehold leasehold = mHouse.leaseholds.get(i);
                                if( leasehold.is_available ) {
                                    options.add(Util.getString(R.string.rental_room) + String.valueOf(i+1));
                                    leaseholdOptions.add(leasehold);
                                }
                            }
                            if( leaseholdOptions.size() > 0 ) {
                                onHandleSelection(null, options, new ListDialogFragment.ListDialogFragmentCallback() {
                                    @Override
                                    public void onClickPositiveButton(ListDialogFragment listDialogFragment, DialogInterface dialog, boolean[] selectionList, int id) {
                                        //show booking
                                        activity.showLayoutBooking(leaseholdOptions.get(id).id);
                                    }

                                    @Override
                                    public void onClickNegativeButton(ListDialogFragment listDialogFragment, DialogInterface dialog, int id) {

                                    }
                                });
                            }
                            else {
                                onShowMessage(Util.getString(R.string.booking_book_appointment_no_room), Util.getString(R.string.msg_ok), null);
                            }
                        }
                        else {
                            // Exactly one leasehold goes straight to booking with its id;
                            // is_available is not consulted on this path.
                            activity.showLayoutBooking(mHouse.leaseholds.get(0).id);
                        }
                    }
                }
            });

            getView().findViewById(R.id.txt_download_report).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With several leaseholds the user picks one by title; with none a no-report
                    // message is shown; with exactly one the purchase request goes straight to the
                    // server.
                    if( mHouse.leaseholds.size() > 1 ) {
                        List<String> options = new ArrayList<String>();
                        for( Leasehold leasehold : mHouse.leaseholds ) {
                            options.add(leasehold.title);
                        }
                        onHandleSelection(null, options, new ListDialogFragment.ListDialogFragmentCallback() {
                            @Override
                            public void onClickPositiveButton(ListDialogFragment listDialogFragment, DialogInterface dialog, boolean[] selectionList, int id) {
                                // The request is built when the user confirms, using the leasehold
                                // at the chosen dialog position; here the list is not filtered, so
                                // that position matches mHouse.leaseholds.
                                MyActionService service =  ServiceManager.sharedInstance().getServiceHandler().create(MyActionService.class);
                                Call<GeneralResponse> call = service.postBuyLeaseholdDocs(mHouse.leaseholds.get(id).id);
                                call.enqueue(new ResponseHandler<GeneralResponse>() {
                                    @Override
                                    public void onResponseParsed(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                                        // Status 200 opens the URL found under the key "url" in
                                        // the response data in a browser, 300 means no report
                                        // exists, 400 means not enough credit, and any other code
                                        // falls through to the failure path.
                                        if( response.code() == 200 ) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.body().data.get("url")));
                                            startActivity(browserIntent);
                                        }
                                        else if( response.code() == 300 ) {
                                            onShowMessage(Util.getString(R.string.house_download_no_report), Util.getString(R.string.msg_ok), null);
                                        }
                                        else if( response.code() == 400 ) {
                                            onShowMessage(Util.getString(R.string.house_download_report_err_no_credit), Util.getString(R.string.msg_ok), null);
                                        }
                                        else {
                                            // Passes a null throwable so that unexpected status
                                            // codes end with the same generic error message as a
                                            // transport failure.
                                            onFailure(call, null);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<GeneralResponse> call, Throwable t) {
                                        // Runs the base handler first, then shows the generic
                                        // error dialog.
                                        super.onFailure(call, t);
                                        onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
                                    }
                                });
                            }

                            @Override
                            public void onClickNegativeButton(ListDialogFragment listDialogFragment, DialogInterface dialog, int id) {

                            }
                        });
                    }
                    else if( mHouse.leaseholds.isEmpty() ) {
                        // no leasehold, so no report
                        onShowMessage(Util.getString(R.string.house_download_no_report), Util.getString(R.string.msg_ok), null);
                    }
                    else {
                        // Same request and the same status handling as the dialog branch above,
                        // applied to the only leasehold.
                        MyActionService service =  ServiceManager.sharedInstance().getServiceHandler().create(MyActionService.class);
                        Call<GeneralResponse> call = service.postBuyLeaseholdDocs(mHouse.leaseholds.get(0).id);
                        call.enqueue(new ResponseHandler<GeneralResponse>() {
                            @Override
                            public void onResponseParsed(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                                if( response.code() == 200 ) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.body().data.get("url")));
                                    startActivity(browserIntent);
                                }
                                else if( response.code() == 300 ) {
                                    //no report
                                    onShowMessage(Util.getString(R.string.house_download_no_report), Util.getString(R.string.msg_ok), null);
                                }
                                else if( response.code() == 400 ) {
                                    //no credit
                                    onShowMessage(Util.getString(R.string.house_download_report_err_no_credit), Util.getString(R.string.msg_ok), null);
                                }
                                else {
                                    onFailure(call, null);
                                }
                            }

                            @Override
                            public void onFailure(Call<GeneralResponse> call, Throwable t) {
                                super.onFailure(call, t);
                                onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();
        // Reads mHouse once into a local so that the field reads below use a single object.
        final House house = mHouse;
        // The video area appears only when there is at least one video; a tap opens the first
        // video's url in a WebViewFragment.
        if( mHouse.videos.size() == 0 ) {
            mLayoutVideo.setVisibility(View.GONE);
        }
        else {
            mLayoutVideo.setVisibility(View.VISIBLE);
            mImgVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Image video = mHouse.videos.get(0);
                    WebViewFragment frag = WebViewFragment.getInstance(video.url, false);
                    // The fragment is placed in the session vault before the activity starts, so
                    // it is handed over through SessionManager rather than through the intent.
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                    Activity activity = HouseDetailFragment.this.getActivity();
                    if( activity != null && !activity.isFinishing() ) {
                        Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, false);
                    }
                }
            });
        }

        // The address line is set only when a district exists; without one the district is
        // cleared, and the address view keeps whatever text it had.
        if( house.address != null && house.address.district != null ) {
            mTxtDistrict.setText(house.address.district.name);
            mTxtAddress.setText(house.address.line1);
        }
        else {
            mTxtDistrict.setText("");
        }

        if( mHouse.n_star>=1 ) {
            mImgStar1.setVisibility(View.VISIBLE);
        }
        if( mHouse.n_star>=2 ) {
            mImgStar2.setVisibility(View.VISIBLE);
        }

        //calc min, max rent
        float lowestRent = 0;
        float highestRent = 0;
        // Finds the lowest and highest positive rents, skipping rents of zero or less; 0 marks
        // "not yet set". Rents 3000, 0 and 4500 give "$3000 - 4500", one rent of 3000 gives
        // "$3000", and no positive rent leaves both at 0, giving "$0".
        for( Leasehold leasehold : house.leaseholds ) {
            if( leasehold.rent <= 0 ) {
                continue;
            }
            if( lowestRent == 0 || leasehold.rent < lowestRent ) {
                lowestRent = leasehold.rent;
            }
            if( highestRent == 0 || leasehold.rent > highestRent) {
                highestRent = leasehold.rent;
            }
        }
        if( lowestRent == highestRent) {
            // Rents are truncated to whole numbers for display, so 2999.9 shows as 2999.
            mTxtRent.setText("$" + String.format("%d", (int) lowestRent));
        }
        else {
            mTxtRent.setText("$" + String.format("%d - %d", (int) lowestRent, (int)highestRent));
        }
        mImgRent.setVisibility(View.GONE);

        if( house.title != null ) {
            mTxtTitle.setText(house.title);
        }
        else {
            mTxtTitle.setText("");
        }

        if( house.type != null ) {
            // The raw type is mapped to display text by Constant.getHouseType; a missing type
            // hides the view but keeps its space in the layout.
            mTxtType.setText(Constant.getHouseType(house.type));
        }
        else {
            mTxtType.setVisibility(View.INVISIBLE);
        }

        // A new adapter is created on every redraw, so the pager always reflects the latest photo
        // list.
        mPager.setAdapter(new LeaseholdRowViewFactory.MyPageAdapter(MyApplication.getAppContext(), house.photos, null));

        // Arrows and dots only make sense with two or more photos; with zero or one both are
        // hidden.
        if( house.photos.size() <= 1 ) {
            mLayoutArrow.setVisibility(View.GONE);
            mLayoutIndicator.setVisibility(View.GONE);
        }
        else {
            mLayoutIndicator.setVisibility(View.VISIBLE);
            // Old dots are removed from both the layout and mIndicators before rebuilding, so
            // repeated redraws do not pile up dots. The first dot starts selected to match page 0.
            mLayoutIndicator.removeAllViews();
            mIndicators.clear();
            mLayoutArrow.setVisibility(View.VISIBLE);

            for(int i=0; i<house.photos.size(); i++ ) {
                ImageView imgIndicator = new ImageView(mLayoutIndicator.getContext());
                imgIndicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imgIndicator.setImageResource(R.drawable.img_indicator);
                imgIndicator.setContentDescription("indicator");
                imgIndicator.setSelected(i==0);
                // Each dot is as wide as the indicator strip is tall, with half that height as
                // margin on each side; a 20 px strip gives 20 px dots spaced 20 px apart.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mLayoutIndicator.getLayoutParams().height, LinearLayout.LayoutParams.MATCH_PARENT);
                int halfHeight = mLayoutIndicator.getLayoutParams().height/2;
                params.setMargins(halfHeight, 0, halfHeight, 0);
                mLayoutIndicator.addView(imgIndicator, params);
                mIndicators.add(imgIndicator);
            }
        }

        //set Institution Nearby
        String institutionsNearby = "";
        // Joins nearby institution names with ", " between them, but not after the last; "A" and
        // "B" become "A, B", and an empty list gives "".
        for( int institutionIndex = 0; institutionIndex < house.institutions_nearby.size(); institutionIndex++ ) {
            institutionsNearby += house.institutions_nearby.get(institutionIndex).name;
            if( institutionIndex < house.institutions_nearby.size()-1 ) {
                institutionsNearby += ", ";
            }
        }

        mTxtAdjacentUni.setText(institutionsNearby);

        //set the bed count
        mTxtBedCount.setText(String.valueOf(house.n_capacity));

        //set the district
        mTxtInfoDistrict.setText(house.address == null || house.address.district == null ? "" : house.address.district.name);

        //set face direction
        mTxtFaceDirection.setText(house.face_direction == null ? "" : house.face_direction.name);

        //Gross Area
        mTxtGrossArea.setText(String.format("%d", (int)house.gross_area));

        //Gross area in m2
        mTxtGrossAreaM.setText(String.format("%.1f", (Constant.getM2FromFt2(house.gross_area))));

        //sellable area
        mTxtArea.setText(String.format("%d", (int)house.area));
        //sellable area in m2
        mTxtAreaM.setText(String.format("%.1f", (Constant.getM2FromFt2(house.area))));

        //description
        mTxtDescription.setText(house.description);

        //set the room type
        mTxtInfoType.setText("普通盤");

        //set owner info
        mTxtOwnerInfoGender.setText("男");
        mTxtOwnerInfoCreateTime.setText("2016年");
        mTxtOwnerInfoHomeTown.setText("香港");

        //draw leasehold furnitures
        mLayoutFurniture.removeAllViews();
        // The inflater comes from the application context, and inflated cells are not attached at
        // inflate time because they are added to rows by hand below.
        LayoutInflater inflater = (LayoutInflater)MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layoutFurnitureRow = null;
        // Lays out furniture two per row: an even index starts a new horizontal row and an odd
        // index joins the row that is already open. Five items give rows [0,1], [2,3], [4,
        // filler].
        for( int i=0; i< house.furnitures.size(); i++ ) {
            Tag furniture = house.furnitures.get(i);

            View cellView = inflater.inflate(R.layout.cell_leasehold_furniture, mLayoutFurniture, false);

            // Each row gets 5 dp of space above and below it.
            if( i%2 == 0 ) {//create a row for 2 cell
                layoutFurnitureRow = new LinearLayout(MyApplication.getAppContext());
                layoutFurnitureRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0,Util.getPxFromDp(5),0,Util.getPxFromDp(5));
                mLayoutFurniture.addView(layoutFurnitureRow, params);
            }

            // Zero width with weight 1 splits each row evenly between its two cells, whatever
            // their content.
            LinearLayout.LayoutParams cellLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            cellLayoutParam.weight = 1;
            layoutFurnitureRow.addView(cellView, cellLayoutParam);

            // The left cell gets 20 dp on its right and the right cell gets 20 dp on its left,
            // leaving a 40 dp gap between the pair.
            if( i%2 == 0 ) {
                ((LinearLayout.LayoutParams)cellView.getLayoutParams()).setMargins(0, 0, Util.getPxFromDp(20), 0);
            }
            else {
                ((LinearLayout.LayoutParams)cellView.getLayoutParams()).setMargins(Util.getPxFromDp(20), 0, 0, 0);
            }

            ImageView imgIcon = (ImageView) cellView.findViewById(R.id.img_icon);
            // A furniture item with no icon has its image cleared, so a recycled or default
            // drawable is not shown.
            if( furniture.icon != null ) {
                Picasso.with(MyApplication.getAppContext())
                        .load(furniture.icon.url)
                        .into(imgIcon);
            }
            else {
                imgIcon.setImageDrawable(null);
            }

            ((TextView)cellView.findViewById(R.id.txt_name)).setText(furniture.name);
        }

        //last row only has 1 item
        if( house.furnitures.size()%2 == 1 && layoutFurnitureRow != null ) {
            // An odd count leaves the last row with one cell, so an invisible filler cell is added
            // to keep that real cell at half width. INVISIBLE, unlike GONE, keeps the filler's
            // space.
            View cellView = inflater.inflate(R.layout.cell_leasehold_furniture, mLayoutFurniture, false);

            LinearLayout.LayoutParams cellLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            cellLayoutParam.weight = 1;
            layoutFurnitureRow.addView(cellView, cellLayoutParam);
            ((LinearLayout.LayoutParams)cellView.getLayoutParams()).setMargins(Util.getPxFromDp(20), 0, 0, 0);

            cellView.findViewById(R.id.img_icon).setVisibility(View.INVISIBLE);
            cellView.findViewById(R.id.txt_name).setVisibility(View.INVISIBLE);
        }

        //set leasehold info
        mLayoutLeaseholdInfo.removeAllViews();
        // For a whole house the leaseholds section is hidden, but the rows below are still
        // built.
        if( Constant.HOUSE_TYPE_LEASING_HOUSE.equals(mHouse.type) ) {
            getView().findViewById(R.id.layout_section_leaseholds).setVisibility(View.GONE);
        }
        // Builds one row per leasehold in list order, so row N lines up with the "room N" labels
        // used by the booking dialog.
        for( int i=0; i<mHouse.leaseholds.size(); i++ ) {
            final Leasehold leasehold = house.leaseholds.get(i);
            View rowView = inflater.inflate(R.layout.row_house_leasehold, mLayoutLeaseholdInfo, false);
            ImageView imgView =(ImageView)rowView.findViewById(R.id.img_icon);
            Image img = null;
            // The row image is the leasehold's first photo; with no photos the image is cleared.
            if( leasehold.photos.size() > 0 ) {
                img = leasehold.photos.get(0);
            }

            if( img != null ) {
                Picasso.with(MyApplication.getAppContext())
                        .load(img.url)
                        .into(imgView);
            }
            else {
                imgView.setImageDrawable(null);
            }

            // Available rooms show "room N" and the rent, truncated to an int, in the shared rent
            // format.
            if( leasehold.is_available ) {
                ((TextView) rowView.findViewById(R.id.txt_name)).setText(Util.getString(R.string.rental_room) + String.valueOf((i+1)));
                ((TextView) rowView.findViewById(R.id.txt_rent)).setText(String.format(Util.getString(R.string.house_row_rent_format),(int)leasehold.rent));
            }
            else {
                // Taken rooms show the roommate's home province and degree in parentheses; each
                // part becomes empty when its data is missing.
                String province = "";
                if( leasehold.roommate_hometown != null && leasehold.roommate_hometown.province != null ) {
                    province = leasehold.roommate_hometown.province.name;
                }
                ((TextView) rowView.findViewById(R.id.txt_name)).setText(province);
                ((TextView) rowView.findViewById(R.id.txt_rent)).setText(leasehold.roommate_degree==null ? "" : " (" + leasehold.roommate_degree.name + ")");
            }

            ((TextView) rowView.findViewById(R.id.txt_status)).setText(Util.getString(leasehold.is_available ? R.string.house_row_available : R.string.house_row_not_available));

            // The leasehold captured for this row is handed over through the session vault before
            // the activity is started, in the same way as the video link.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LeaseholdDetailFragment frag = LeaseholdDetailFragment.getInstance(leasehold);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                    Activity activity = HouseDetailFragment.this.getActivity();
                    if( activity != null && !activity.isFinishing() ) {
                        Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });

            // Rows fill the full width and size to their own content height.
            mLayoutLeaseholdInfo.addView(rowView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void updateData() {
        // The request uses the house's id, and onResume calls this on every return to the screen;
        // with no house there is nothing to fetch.
        if( mHouse == null ) {
            return;
        }
        HouseService service = ServiceManager.sharedInstance().getServiceHandler().create(HouseService.class);
        // Requests the house by the current id; the response is handled asynchronously through
        // ResponseHandler.
        Call<ResponseWrapper<House>> call = service.getHouse(mHouse.id);
        call.enqueue(new ResponseHandler<ResponseWrapper<House>>() {
            @Override
            public void onResponseParsed(Call<ResponseWrapper<House>> call, Response<ResponseWrapper<House>> response) {
                // Only a response carrying house data replaces mHouse and triggers a redraw. An
                // empty body, missing data or a failure leaves the current house and screen as
                // they were.
                if( response.body() != null && response.body().data != null ) {
                    mHouse = response.body().data;
                    updateUI();
                }
            }

            @Override
            public void onFailure(Call<ResponseWrapper<House>> call, Throwable t) {
            }
        });
    }

}
