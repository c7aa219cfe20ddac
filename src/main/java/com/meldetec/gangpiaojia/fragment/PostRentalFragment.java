/*
 * Runs a form for posting or editing a rental listing as a column of tappable rows, each with a
 * checkbox showing whether its section is filled. Tapping a row builds a sub-screen fragment and
 * stores it in the SessionManager fragment vault. It then starts GeneralFragmentActivity. Each
 * sub-screen's confirm action writes straight back into the shared mHouse, its first leasehold or
 * mImgUriStrs. onResume calls updateUI, and updateUIRunnable recomputes every checkbox from that
 * state. Submitting first POSTs a new house or PUTs an edited one, then uses the id and leaseholds
 * in the reply to send new local photos, videos and leasehold ids in a second media request.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.ArrayMap;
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
import com.meldetec.gangpiaojia.service.HouseService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Address;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.Image;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.service.model.Model;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.Tag;
import com.meldetec.gangpiaojia.ui.form.AddressFieldModel;
import com.meldetec.gangpiaojia.ui.form.ButtonFieldModel;
import com.meldetec.gangpiaojia.ui.form.EditTextFieldModel;
import com.meldetec.gangpiaojia.ui.form.EditTextLongFieldModel;
import com.meldetec.gangpiaojia.ui.form.FieldModel;
import com.meldetec.gangpiaojia.ui.form.LabelFieldModel;
import com.meldetec.gangpiaojia.ui.form.SelectionFieldModel;
import com.meldetec.util.MessageDialogFragment;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The listing type in mType picks which rows exist. Only the house type gets price and bill rows,
 * and only the room, student-room and dorm types get the rooms row. mIsNew picks POST or PUT on
 * submit.
 */
public class PostRentalFragment extends BaseFragment {
    /**
     * Tag for the Log calls made when a video is picked or the pick returns no data.
     */
    private static String TAG = "PostRentalFragment";

    /**
     * Starts a new listing: mIsNew keeps its default of true and mHouse stays null until configUI
     * creates it with this type.
     */
    public static PostRentalFragment getInstance(final String type) {
        PostRentalFragment frag = new PostRentalFragment();
        frag.mType = type;
        return frag;
    }

    /**
     * Opens an existing house for editing. mIsNew is set to false so onSubmit later trims photos
     * and uses PUT with the house id.
     */
    public static PostRentalFragment getInstance(final String type, final House house) {
        PostRentalFragment frag = new PostRentalFragment();
        frag.mType = type;
        frag.mHouse = house;
        frag.mIsNew = false;
        // The editable photo list starts as the server URLs. Local picks added later sit beside
        // them, and onSubmit tells the two apart by the "http" and "://" test.
        frag.mImgUriStrs = new ArrayList<>();
        for (Image img :house.photos) {
            frag.mImgUriStrs.add(img.url);
        }
        // Each leasehold gets the same URL list treatment, which the rooms sub-screen and onSubmit
        // read through imgUriStrs.
        for (Leasehold leasehold: house.leaseholds) {
            List<String> lImgUriStrs = new ArrayList<>();
            for (Image img :leasehold.photos) {
                lImgUriStrs.add(img.url);
            }
            leasehold.imgUriStrs = lImgUriStrs;
        }
        return frag;
    }

    /**
     * Runs on the first show and again each time a sub-screen returns, so edits made there show up
     * in the checkboxes without any callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public int layoutRes() {
        return R.layout.fragment_post_rental;
    }

    @Override
    public String getTitle() {
        return Util.getString(R.string.rental_title);
    }

    /**
     * Shows the back control and routes it through a confirmation dialog, because leaving here
     * drops every unsent change held in mHouse.
     */
    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
        mLayoutActionBarContent.findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go back, and remind about losing draft
                onShowMessage(Util.getString(R.string.msg_leave_without_save), Util.getString(R.string.msg_yes), Util.getString(R.string.msg_cancel), new MessageDialogFragment.MessageDialogFragmentCallback() {
                    // The activity is checked again here because the dialog can outlive the
                    // activity or be answered while it is finishing.
                    @Override
                    public void onClickPositiveButton(MessageDialogFragment frag, DialogInterface dialog, int id) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.onBackPressed();
                        }
                    }

                    // Cancel leaves the form as it was.
                    @Override
                    public void onClickNegativeButton(MessageDialogFragment frag, DialogInterface dialog, int id) {

                    }
                });
            }
        });
    }

    /**
     * Builds the rows in display order and records each under a key in mRowViews.
     * setCheckboxSelected and updateUIRunnable look rows up by those same keys, so a key change
     * must be made in both places.
     */
    @Override
    public void configUI() {
        super.configUI();

        // With no type there is no way to pick rows, so the screen returns to the previous
        // activity.
        if (mType == null) {
            Activity activity = getActivity();
            Util.backToActivity(activity);
        } else {
            // A house passed in for editing is kept. Only a new listing gets an empty House
            // stamped with the type.
            if (mHouse == null) {
                mHouse = new House();
                mHouse.type = mType;
            }

            // upload image
            View imgView = getView().findViewById(R.id.layout_img_upload);
            // Sizes the photo area to a 16:9 box. The expression runs left to right, so a 1080 px
            // wide screen gives 1080 * 9 = 9720, then 9720 / 16 = 607 px in integer division.
            imgView.getLayoutParams().height = Util.getScreenSize().x * 9/16;
            // The photo area is registered as a row so its checkbox follows mImgUriStrs like the
            // text rows do.
            mRowViews.put("image", imgView);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setImages();
                }
            });
            // updateUIRunnable uses these two views to swap between the first photo and the upload
            // placeholder with its indicator.
            mIvUpload = (ImageView) imgView.findViewById(R.id.img_upload);
            mImgUploadIndicator = imgView.findViewById(R.id.layout_img_upload_indicator);

            // leasing title
            View rowView = getRow(Util.getString(R.string.rental_leasing_input_title), Util.getString(R.string.rental_leasing_title_description));
            // Each row's onClick only opens a sub-screen. No value is stored here, and the
            // checkbox is set later by updateUIRunnable.
            mRowViews.put("title", rowView);
            mLayoutContent.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTitle();
                }
            });

            // leasing description
            rowView = getRow(Util.getString(R.string.rental_description), Util.getString(R.string.rental_description_description));
            mRowViews.put("description", rowView);
            mLayoutContent.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDescription();
                }
            });

            /*
                must have fields for house
             */

            // basic info
            rowView = getRow(Util.getString(R.string.rental_basic_info), Util.getString(R.string.rental_basic_info_description));
            // Basic info counts as filled only when all of its required house fields pass the
            // check in updateUIRunnable.
            mRowViews.put("basic_info", rowView);
            mLayoutContent.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBasicInfo();
                }
            });

            // furniture, no need to check
            rowView = getRow(Util.getString(R.string.rental_furniture), Util.getString(R.string.rental_furniture_description));
            // The checkbox is disabled but keeps receiving a selected state from
            // setCheckboxSelected, which marks furniture as optional.
            rowView.findViewById(R.id.img_checkbox).setEnabled(false); // furniture not must have
            mRowViews.put("furniture", rowView);
            mLayoutContent.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFurniture();
                }
            });

            // price, only for house
            if (mType.equals(Constant.HOUSE_TYPE_LEASING_HOUSE)) {
                // The price and bill rows both edit leasehold 0, the single leasehold a
                // whole-house listing uses.
                rowView = getRow(Util.getString(R.string.rental_price), Util.getString(R.string.rental_price_description));
                mRowViews.put("price", rowView);
                mLayoutContent.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPrice();
                    }
                });
            }

            // bill
            if (mType.equals(Constant.HOUSE_TYPE_LEASING_HOUSE)) {
                // Bill values are tag ids chosen from the bill_type tag group.
                rowView = getRow(Util.getString(R.string.rental_bill), Util.getString(R.string.rental_bill_description));
                mRowViews.put("bill", rowView);
                mLayoutContent.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setBill();
                    }
                });
            }

            // address
            rowView = getRow(Util.getString(R.string.rental_address), Util.getString(R.string.rental_address_description));
            // Address completeness depends on district, country and line1.
            mRowViews.put("address", rowView);
            mLayoutContent.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAddress();
                }
            });

            // leasing rooms, only for room, student room and dorm
            if (mType.equals(Constant.HOUSE_TYPE_LEASING_ROOM) || mType.equals(Constant.HOUSE_TYPE_STUDENT_LEASING_ROOM) || mType.equals(Constant.HOUSE_TYPE_LEASING_DORM)) {
                // Room-like listings edit a list of leaseholds on their own screen instead of the
                // single price and bill rows.
                rowView = getRow(Util.getString(R.string.rental_rooms), Util.getString(R.string.rental_rooms_description));
                mRowViews.put("rooms", rowView);
                mLayoutContent.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setRooms();
                    }
                });
            }

            // video
            rowView = getRow(Util.getString(R.string.rental_video), Util.getString(R.string.rental_video_description));
            // Optional like furniture. The checkbox only reflects whether mVideoUri has been set
            // by a pick.
            rowView.findViewById(R.id.img_checkbox).setEnabled(false); // video not must have
            mRowViews.put("video", rowView);
            mLayoutContent.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVideo();
                }
            });

            // button
            FieldModel button = new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                @Override
                public void run() {
                    onSubmit();
                }
            });
            // The confirm button is also put in mRowViews under "btn", but no checkbox update uses
            // that key.
            rowView = button.getView(mLayoutContent);
            mRowViews.put("btn", rowView);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 15 dp side margins are converted to pixels for the current screen density.
            params.setMargins(Util.getPxFromDp(15), 0, Util.getPxFromDp(15), 0);
            mLayoutContent.addView(rowView, params);
        }
    }

    /**
     * Recomputes every checkbox from mHouse, mImgUriStrs and mVideoUri. It also fills in null
     * address, furniture and leasehold members as a side effect, so later row handlers can read
     * them without null checks.
     */
    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();


        // image preview

        setCheckboxSelected("image", mImgUriStrs.size() > 0);

        // Only the first photo is previewed. The checkbox just needs at least one photo.
        if (mImgUriStrs.size() > 0) {
            String uri = mImgUriStrs.get(0);

            // Remote URLs, such as those copied from an existing house, load through Picasso.
            // Anything else is treated as a local path or URI and decoded.
            if (uri.startsWith("http") && uri.contains("://")) {
                Picasso.with(MyApplication.getAppContext()).load(uri).into(mIvUpload);
            } else {
                // The local bitmap is decoded against the view's measured width, which keeps the
                // decode sized to what is shown.
                Bitmap bitmap = Util.getBitmap(uri, mIvUpload.getMeasuredWidth());
                mIvUpload.setImageBitmap(bitmap);
            }
            // The "tap to upload" indicator is hidden once a photo exists and shown again if the
            // list is emptied.
            mImgUploadIndicator.setVisibility(View.GONE);
        } else {
            mIvUpload.setImageResource(R.drawable.img_upload_placehold);
            mImgUploadIndicator.setVisibility(View.VISIBLE);
        }

        // must have fields
        setCheckboxSelected("title", Util.isNotEmpty(mHouse.title));
        // Title and description count as filled when the text is not empty. The basic-info check
        // below needs a non-null address with estate and floor, a non-zero area, direction id and
        // capacity, at least one toilet or bathroom, a contact person and phone, and at least one
        // nearby institution.
        setCheckboxSelected("description", Util.isNotEmpty(mHouse.description));

        // basic info
        setCheckboxSelected("basic_info",
                !(mHouse.address==null
                        || Util.isEmpty(mHouse.address.estate)
                        || Util.isEmpty(mHouse.address.floor)
                        || mHouse.area == 0
                        || (mHouse.n_toilet == 0 && mHouse.n_bathroom == 0)
                        || mHouse.face_direction_id == 0
                        || mHouse.n_capacity == 0
                        || Util.isEmpty(mHouse.contact_person)
                        || Util.isEmpty(mHouse.contact_phone_no)
                        || mHouse.institution_nearby_ids.size() == 0
                ));

        // furnitures, seems good if we let furnitures_ids never null
        if (mHouse.furnitures_ids == null) {
            // Keeping this list non-null here lets the size check below and setFurniture rely on
            // it.
            mHouse.furnitures_ids = new ArrayList<>();
        }
        setCheckboxSelected("furniture", mHouse.furnitures_ids.size() > 0);

        // price, only for house
        if (mType.equals(Constant.HOUSE_TYPE_LEASING_HOUSE)) {
            // getLeasehold(0) adds an empty leasehold when the list is empty. Just drawing the
            // screen for a house listing therefore gives mHouse one leasehold.
            Leasehold leasehold = getLeasehold(0);
            setCheckboxSelected("price",
                    !(leasehold.deposit == 0
                            || leasehold.prepaid == 0
                            || leasehold.rent == 0
                    ));
        }

        // bill
        if (mType.equals(Constant.HOUSE_TYPE_LEASING_HOUSE)) {
            // A bill id of 0 means no choice was made. Empty selections are stored as 0 by
            // setBill.
            Leasehold leasehold = getLeasehold(0);
            setCheckboxSelected("bill",
                    !(leasehold.water_bill_id == 0
                            || leasehold.electricity_bill_id == 0
                            || leasehold.gas_bill_id == 0
                            || leasehold.internet_bill_id == 0
                    ));
        }

        // address
        if (mHouse.address == null) {
            // Creating the address here also guarantees setAddress finds a non-null address when
            // it reads its fields.
            mHouse.address = new Address();
        }
        // line1 is the free-text address from the address form. District and country ids of 0 mean
        // unset.
        setCheckboxSelected("address",
                !(mHouse.address.district_id == 0
                        || mHouse.address.country_id == 0
                        || Util.isEmpty(mHouse.address.line1)
                )
        );

        // video
        setCheckboxSelected("video",
                !(Util.isEmpty(mVideoUri))
        );

        // leasing rooms, only for room, student room and dorm
        if (mType.equals(Constant.HOUSE_TYPE_LEASING_ROOM) || mType.equals(Constant.HOUSE_TYPE_STUDENT_LEASING_ROOM) || mType.equals(Constant.HOUSE_TYPE_LEASING_DORM)) {
            // The rooms row is checked only when at least one leasehold exists and every leasehold
            // passes the isComplete test of PostRentalLeaseholdFragment.
            boolean isValid = true;

            // A null or empty leasehold list counts as not filled.
            if (mHouse.leaseholds == null || mHouse.leaseholds.size() == 0) {
                isValid = false;
            } else {
                for (Leasehold leasehold: mHouse.leaseholds) {
                    // Stops at the first incomplete leasehold. With three leaseholds where the
                    // second fails, the third is never tested.
                    if (!isValid) break;
                    if (!PostRentalLeaseholdFragment.isComplete(leasehold)) {
                        isValid = false;
                    }
                }
            }
            setCheckboxSelected("rooms",
                    isValid
            );
        }
    }

    /**
     * Listing type passed to getInstance. Every row and submit decision compares it with the
     * Constant house types.
     */
    protected String mType = null;
    /**
     * Inflates one row with a title and an optional subtitle. Passing the parent with attach set
     * to false lets the row take its layout params from the content layout, while configUI adds it
     * with its own params.
     */
    protected View getRow(String title, String description) {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_post_rental_title, mLayoutContent, false);

        ((TextView) rowView.findViewById(R.id.txt_title)).setText(title);
        // An empty description hides the subtitle view entirely rather than leaving a blank line.
        if (Util.isEmpty(description)) {
            rowView.findViewById(R.id.txt_description).setVisibility(View.GONE);
        } else {
            ((TextView) rowView.findViewById(R.id.txt_description)).setText(description);
        }

        return rowView;
    }

    /**
     * Changes only the selected state of the row's img_checkbox.
     */
    protected void setCheckboxSelected(final String key, final boolean isCheck) {
        // set check box
        View view = mRowViews.get(key);
        // A key with no row, such as "price" on a room listing, is ignored, so callers need not
        // check the type first.
        if (view != null) {
            ImageView imgView = (ImageView) view.findViewById(R.id.img_checkbox);
            imgView.setSelected(isCheck);
        }
    }

    /**
     * The house being built or edited. Every sub-screen's confirm action writes into this one
     * object, and onSubmit sends it as is.
     */
    protected House mHouse = null;
    /**
     * True for a new listing and false when getInstance received a house. It chooses POST or PUT
     * and whether server photos are trimmed before sending.
     */
    protected boolean mIsNew = true;
    /**
     * Returns the leasehold at index after making sure the list exists and holds at least one
     * entry. An empty list gains one blank Leasehold, so index 0 always works.
     */
    protected Leasehold getLeasehold(final int index) {
        if(mHouse.leaseholds == null) {
            mHouse.leaseholds = new ArrayList<>();
        }
        // Only one entry is ever added, so only index 0 is guaranteed here.
        if (mHouse.leaseholds.size() == 0) {
            mHouse.leaseholds.add(new Leasehold());
        }
        return mHouse.leaseholds.get(index);
    }

    /**
     * Row views by key, filled in configUI and read by setCheckboxSelected.
     */
    protected Map<String, View> mRowViews = new HashMap<>();
    /**
     * Form models by row key, built on the first tap and reused after that. Reopening a form shows
     * the values left in the models, not values reread from mHouse.
     */
    protected Map<String, List<FieldModel>> mFieldModelMaps = new HashMap<>();
    // image row
    protected List<String> mImgUriStrs = new ArrayList<>();
    // upload image
    protected void setImages() {
        // A full photo list shows a message instead of opening the picker.
        if (mImgUriStrs.size() >= Constant.POST_RENTAL_PHOTOS_LIMIT) {
            onShowMessage(Util.getString(R.string.rental_image_err_exceed_limit), Util.getString(R.string.msg_ok), null);
        } else {
            // The picker receives the mImgUriStrs list itself. This fragment reads that same field
            // on resume to update the preview and checkbox.
            SelectImageFragment frag = SelectImageFragment.getInstance(Util.getString(R.string.field_image_upload), mImgUriStrs);
            // The next screen is handed over through the session vault. The Intent built below
            // carries no extras.
            SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                Util.moveToActivity(getActivity(), intent, true);
            }
        }
    }
    /**
     * Preview image inside the photo area. It shows the first photo or the placeholder drawable.
     */
    protected ImageView mIvUpload = null;
    /**
     * Overlay shown only while there are no photos.
     */
    protected View mImgUploadIndicator = null;

    // leasing title row
    protected void setTitle() {
        // The key is used both for the model cache and for the row in mRowViews.
        String key = "title";
        // Models are built once, so mHouse.title is read as the initial text only on the first
        // open.
        if (mFieldModelMaps.get(key) == null) {
            List<FieldModel> models = new ArrayList<>();
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_leasing_title)));
            models.add(new EditTextFieldModel("title", Util.getString(R.string.rental_leasing_title_description), mHouse.title, InputType.TYPE_CLASS_TEXT));
            // Model positions are fixed by insertion order: 0 is the label and 1 is the text
            // field. The runnable reads the text by index 1 and the activity through the label at
            // index 0.
            models.add(new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                @Override
                public void run() {
                    // update house title
                    mHouse.title = models.get(1).getValue();

                    // go back
                    Activity activity = models.get(0).getActivity();
                    // After the title is stored, returning to this screen triggers onResume, which
                    // rechecks the title row.
                    if (activity != null && !activity.isFinishing()) {
                        Util.backToActivity(activity);
                    }
                }
            }));
            // Caching the list keeps typed text across repeated opens, even if the user leaves the
            // form without confirming.
            mFieldModelMaps.put(key, models);
        }
        // The form's title reuses the row's prompt text, and "btn" names the button model in the
        // list.
        FormFragment frag = FormFragment.getInstance(Util.getString(R.string.rental_leasing_input_title), mFieldModelMaps.get(key), true, "btn");
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(getActivity(), intent, true);
        }
    }

    // description row
    protected  void setDescription() {
        // Same flow as setTitle, using a multi-line text model for the description.
        String key = "description";
        if (mFieldModelMaps.get(key) == null) {
            List<FieldModel> models = new ArrayList<>();
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_description_input)));
            // The description field starts from mHouse.description on the first open only.
            models.add(new EditTextLongFieldModel("description", Util.getString(R.string.rental_description_description), mHouse.description, InputType.TYPE_CLASS_TEXT));
            models.add(new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                @Override
                public void run() {
                    // update house description
                    mHouse.description = models.get(1).getValue();

                    // go back
                    Activity activity = models.get(0).getActivity();
                    // Returns to this screen once the description is written into mHouse.
                    if (activity != null && !activity.isFinishing()) {
                        Util.backToActivity(activity);
                    }
                }
            }));
            mFieldModelMaps.put(key, models);
        }
        // The description form opens through the same vault hand-off as every other row.
        FormFragment frag = FormFragment.getInstance(Util.getString(R.string.rental_description), mFieldModelMaps.get(key), true, "btn");
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(getActivity(), intent, true);
        }
    }

    /**
     * Builds the basic-info form from mHouse on the first open. On confirm it reads every field by
     * name, because the model list length depends on the type.
     */
    protected void setBasicInfo() {
        // selection
        final String key = "basic_info";
        // The cached form stops later changes to mHouse, such as from another screen, from showing
        // here.
        if (mFieldModelMaps.get(key) == null) {

            List<String> suggestedLivingPeople = new ArrayList<>();

            // Capacity choices "1" to "9" serve as both labels and values, so the chosen value
            // parses straight into n_capacity.
            for (int i = 1; i <= 9; ++i) {
                suggestedLivingPeople.add(String.valueOf(i));
            }

            List<String> furnitureOptions = new ArrayList<>();
            List<String> furnitureValues = new ArrayList<>();
            furnitureOptions.add(Util.getString(R.string.rental_has_furniture_has_not));
            furnitureOptions.add(Util.getString(R.string.rental_has_furniture_has));
            furnitureValues.add("0");
            furnitureValues.add("1");

            List<Integer> institutionNearBySelections = new ArrayList<>();
            // Turns the stored institution ids into positions within the institution tag list,
            // which is how the selection model marks its preset choices.
            for (Integer id: Util.getIndexOfTagByIds(Util.getTagGroup().institution, mHouse.institution_nearby_ids)) {
                institutionNearBySelections.add(id);
            }

            // estate and floor live on the address, so it must exist before the text fields read
            // them.
            if (mHouse.address == null) {
                mHouse.address = new Address();
            }
            // Final because the confirm runnable below reads the same list later.
            final List<FieldModel> models = new ArrayList<>();
            // simple edit text
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_estate)));
            models.add(new EditTextFieldModel("estate", "", mHouse.address.estate, InputType.TYPE_CLASS_TEXT));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_floor)));
            models.add(new EditTextFieldModel("floor", "", mHouse.address.floor, InputType.TYPE_CLASS_NUMBER));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_gross_area)));
            // String.valueOf on a zero area gives "0.0", so a new listing's area fields open
            // prefilled with that text.
            models.add(new EditTextFieldModel("gross_area", "", String.valueOf(mHouse.gross_area), InputType.TYPE_CLASS_NUMBER));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_area)));
            models.add(new EditTextFieldModel("area", "", String.valueOf(mHouse.area), InputType.TYPE_CLASS_NUMBER));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_n_guest_room)));
            // The n_guest_room field reads from and writes back to mHouse.n_living_room.
            models.add(new EditTextFieldModel("n_guest_room", "", String.valueOf(mHouse.n_living_room), InputType.TYPE_CLASS_NUMBER));
            // Only house listings get a room count. For other types the list has two fewer models,
            // so positions after this point shift.
            if (mType.equals(Constant.HOUSE_TYPE_LEASING_HOUSE)) {
                models.add(new LabelFieldModel("label", Util.getString(R.string.retail_n_room)));
                models.add(new EditTextFieldModel("n_room", "", String.valueOf(mHouse.n_room), InputType.TYPE_CLASS_NUMBER));
            }
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_n_bathroom)));
            models.add(new EditTextFieldModel("n_bathroom", "", String.valueOf(mHouse.n_bathroom), InputType.TYPE_CLASS_NUMBER));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_n_toilet)));
            models.add(new EditTextFieldModel("n_toilet", "", String.valueOf(mHouse.n_toilet), InputType.TYPE_CLASS_NUMBER));
            // selection value = id
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_face_direction)));
            // Names and ids come from the same tag group in parallel order. The chosen value is
            // therefore a tag id string, and the preset index is found from face_direction_id.
            models.add(new SelectionFieldModel("face_direction", "", Util.getTagNames(Util.getTagGroup().face_direction), Util.getTagIds(Util.getTagGroup().face_direction), Util.getIndexOfTagById(Util.getTagGroup().face_direction, mHouse.face_direction_id)));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_suggested_living_people)));
            // Capacity 3 selects index 2, whose value is "3".
            models.add(new SelectionFieldModel("suggest_living_people", "", suggestedLivingPeople, suggestedLivingPeople, mHouse.n_capacity-1));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_furniture)));
            // A furnished house starts at index 1 ("1") and an unfurnished one at index 0 ("0").
            models.add(new SelectionFieldModel("has_furniture", "", furnitureOptions, furnitureValues, mHouse.has_furniture?1:0));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_contact_person)));
            models.add(new EditTextFieldModel("contact_person", "", mHouse.contact_person, InputType.TYPE_CLASS_TEXT));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_contact_no)));
            models.add(new EditTextFieldModel("contact_no", "", mHouse.contact_phone_no, InputType.TYPE_CLASS_TEXT));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_nearby_institution)));
            // Multi-select: the preset is the index list built above, and the reply is read back
            // through getChoices.
            models.add(new SelectionFieldModel("nearby_institution", "", Util.getTagNames(Util.getTagGroup().institution), Util.getTagIds(Util.getTagGroup().institution), institutionNearBySelections));
            // button
            models.add(new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                @Override
                public void run() {
                    // write back value
                    final Map<String, String> values = new ArrayMap<>();
                    // Every label model shares the field name "label", so labels are skipped and
                    // only real inputs land in the map under their unique names.
                    for (FieldModel model: models) {
                        if (!model.fieldName.equals("label")) {
                            values.put(model.fieldName, model.getValue());
                        }
                    }

                    // update house
                    mHouse.address.estate = values.get("estate");
                    // Text fields are copied as typed, and an empty string is stored as is.
                    mHouse.address.floor = values.get("floor");
                    // An empty number field becomes 0 instead of being parsed, so a cleared area
                    // field leaves basic info unchecked.
                    mHouse.gross_area = Util.isEmpty(values.get("gross_area")) ? 0 : Float.parseFloat(values.get("gross_area"));
                    mHouse.area = Util.isEmpty(values.get("area")) ? 0 : Float.parseFloat(values.get("area"));
                    mHouse.n_living_room = Util.isEmpty(values.get("n_guest_room")) ? 0 : Integer.parseInt(values.get("n_guest_room"));

                    // Room count is written only for house listings. Other types keep whatever
                    // n_room already held.
                    if (mType.equals(Constant.HOUSE_TYPE_LEASING_HOUSE)) {
                        mHouse.n_room = Util.isEmpty(values.get("n_room")) ? 0 : Integer.parseInt(values.get("n_room"));
                    }

                    mHouse.n_toilet = Util.isEmpty(values.get("n_toilet")) ? 0 : Integer.parseInt(values.get("n_toilet"));
                    mHouse.n_bathroom = Util.isEmpty(values.get("n_bathroom")) ? 0 : Integer.parseInt(values.get("n_bathroom"));
                    // The selection value is the chosen tag's id string, so it parses directly
                    // into face_direction_id.
                    mHouse.face_direction_id = Util.isEmpty(values.get("face_direction")) ? 0 : Integer.parseInt(values.get("face_direction"));
                    mHouse.n_capacity = Util.isEmpty(values.get("suggest_living_people")) ? 0 : Integer.parseInt(values.get("suggest_living_people"));
                    // Only the value "1" sets furnished. An empty value or "0" clears it.
                    mHouse.has_furniture = !Util.isEmpty(values.get("has_furniture")) && values.get("has_furniture").equals("1");
                    mHouse.contact_person = values.get("contact_person");
                    mHouse.contact_phone_no = values.get("contact_no");
                    // Rebuilt from scratch on each confirm, so clearing every institution stores
                    // an empty list and unchecks basic info.
                    List<Integer> chosenInstitutionIds = new ArrayList<>();
                    if (!Util.isEmpty(values.get("nearby_institution"))) {
                        // The model is found by name rather than index because the list length
                        // varies with the type.
                        SelectionFieldModel model = (SelectionFieldModel)Util.findFieldModelByName(models, "nearby_institution");
                        if (model != null) {
                            List<Tag> institutionTags = Util.getTagGroup().institution;
                            // getChoices gives positions in the institution tag list, and each is
                            // mapped back to that tag's id. Choices [0, 2] store the ids of tags 0
                            // and 2.
                            for (int index: model.getChoices()) {
                                chosenInstitutionIds.add(institutionTags.get(index).id);
                            }
                        }
                    }
                    mHouse.institution_nearby_ids = chosenInstitutionIds;

                    // go back
                    Activity activity = models.get(0).getActivity();
                    // Returns to this screen once every field is written.
                    if (activity != null && !activity.isFinishing()) {
                        Util.backToActivity(activity);
                    }
                }
            }));
            // Cached under "basic_info", the same key as the row.
            mFieldModelMaps.put(key, models);
        }
        // Opens the cached or newly built form through the vault hand-off.
        FormFragment frag = FormFragment.getInstance(Util.getString(R.string.rental_basic_info), mFieldModelMaps.get(key), true, "btn");
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(getActivity(), intent, true);
        }
    }

    /**
     * Furniture is a multi-select of ids held in mHouse.furnitures_ids. The row's checkbox is set
     * when that list is not empty.
     */
    protected void setFurniture() {
        // multi selection
        if (mHouse.furnitures_ids == null) {
            mHouse.furnitures_ids = new ArrayList<>();
        }
        // The picker is given mHouse's own id list, and updateUIRunnable reads the same field on
        // resume.
        SelectFurnitureFragment frag = SelectFurnitureFragment.getInstance(Util.getString(R.string.rental_furniture), mHouse.furnitures_ids);
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(getActivity(), intent, true);
        }
    }

    /**
     * Edits pay type, deposit, prepaid and rent on leasehold 0, the only leasehold a house listing
     * uses.
     */
    protected void setPrice() {
        String key = "price";
        if (mFieldModelMaps.get(key) == null) {
            // selection fields
            List<String> payTypeOptions = new ArrayList<>();
            // Index 0 ("0") is yearly and index 1 ("1") is monthly, matching the pay_monthly test
            // in the runnable.
            List<String> payTypeValues = new ArrayList<>();
            payTypeOptions.add(Util.getString(R.string.rental_pay_type_year));
            payTypeOptions.add(Util.getString(R.string.rental_pay_type_month));
            payTypeValues.add("0");
            payTypeValues.add("1");

            // The leasehold is captured once. Confirm writes into that object, which is still
            // element 0 of mHouse.leaseholds.
            final Leasehold leasehold = getLeasehold(0);

            final List<FieldModel> models = new ArrayList<>();
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_pay_type)));
            // A monthly leasehold opens at index 1.
            models.add(new SelectionFieldModel("pay_type", "", payTypeOptions, payTypeValues, (leasehold.pay_monthly)?1:0));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_deposit)));
            models.add(new EditTextFieldModel("deposit", "", String.valueOf(leasehold.deposit), InputType.TYPE_CLASS_NUMBER));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_prepaid)));
            models.add(new EditTextFieldModel("prepaid", "", String.valueOf(leasehold.prepaid), InputType.TYPE_CLASS_NUMBER));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_price)));
            // The rent field gets an extra prefix argument shown with the number.
            models.add(new EditTextFieldModel("rent", "", String.valueOf(leasehold.rent), Util.getString(R.string.rental_price_prefix), InputType.TYPE_CLASS_NUMBER));
            models.add(new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                @Override
                public void run() {
                    // update leasehold
                    leasehold.pay_monthly = models.get(1).getValue().equals("1");
                    // Labels sit at even positions, so the inputs are at 1, 3, 5 and 7. Adding a
                    // model here shifts every index the runnable reads.
                    leasehold.deposit = Util.isEmpty(models.get(3).getValue()) ? 0 : Integer.parseInt(models.get(3).getValue());
                    leasehold.prepaid = Util.isEmpty(models.get(5).getValue()) ? 0 : Integer.parseInt(models.get(5).getValue());
                    // Rent is parsed as a float, while deposit and prepaid are parsed as whole
                    // numbers.
                    leasehold.rent = Util.isEmpty(models.get(7).getValue()) ? 0 : Float.parseFloat(models.get(7).getValue());

                    // go back
                    Activity activity = models.get(0).getActivity();
                    // Returns to this screen, which then rechecks the price row.
                    if (activity != null && !activity.isFinishing()) {
                        Util.backToActivity(activity);
                    }
                }
            }));
            mFieldModelMaps.put(key, models);
        }
        FormFragment frag = FormFragment.getInstance(Util.getString(R.string.rental_price), mFieldModelMaps.get(key), true, "btn");
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(getActivity(), intent, true);
        }
    }

    /**
     * Four bill selections on leasehold 0, each listing the same bill_type tags. The value stored
     * is the chosen tag id.
     */
    public void setBill() {
        String key = "bill";
        if (mFieldModelMaps.get(key) == null) {
            // The captured leasehold is the object the runnable later updates.
            final Leasehold leasehold = getLeasehold(0);

            final List<FieldModel> models = new ArrayList<>();
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_bill_water)));
            // The preset index is found from the stored bill id in the bill_type tag list.
            models.add(new SelectionFieldModel("water_bill", "", Util.getTagNames(Util.getTagGroup().bill_type), Util.getTagIds(Util.getTagGroup().bill_type), Util.getIndexOfTagById(Util.getTagGroup().bill_type, leasehold.water_bill_id)));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_bill_electricity)));
            models.add(new SelectionFieldModel("electricity_bill", "", Util.getTagNames(Util.getTagGroup().bill_type), Util.getTagIds(Util.getTagGroup().bill_type), Util.getIndexOfTagById(Util.getTagGroup().bill_type, leasehold.electricity_bill_id)));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_bill_gas)));
            models.add(new SelectionFieldModel("gas_bill", "", Util.getTagNames(Util.getTagGroup().bill_type), Util.getTagIds(Util.getTagGroup().bill_type), Util.getIndexOfTagById(Util.getTagGroup().bill_type, leasehold.gas_bill_id)));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_bill_internet)));
            models.add(new SelectionFieldModel("internet_bill", "", Util.getTagNames(Util.getTagGroup().bill_type), Util.getTagIds(Util.getTagGroup().bill_type), Util.getIndexOfTagById(Util.getTagGroup().bill_type, leasehold.internet_bill_id)));
            models.add(new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                @Override
                public void run() {
                    // update leasehold
                    leasehold.water_bill_id = Util.isEmpty(models.get(1).getValue()) ? 0 : Integer.parseInt(models.get(1).getValue());
                    // Same even-label layout as the price form: selections sit at 1, 3, 5 and 7,
                    // and an empty choice is stored as 0.
                    leasehold.electricity_bill_id = Util.isEmpty(models.get(3).getValue()) ? 0 : Integer.parseInt(models.get(3).getValue());
                    leasehold.gas_bill_id = Util.isEmpty(models.get(5).getValue()) ? 0 : Integer.parseInt(models.get(5).getValue());
                    leasehold.internet_bill_id = Util.isEmpty(models.get(7).getValue()) ? 0 : Integer.parseInt(models.get(7).getValue());

                    // go back
                    Activity activity = models.get(0).getActivity();
                    // Returns to this screen, which then rechecks the bill row.
                    if (activity != null && !activity.isFinishing()) {
                        Util.backToActivity(activity);
                    }
                }
            }));
            mFieldModelMaps.put(key, models);
        }
        FormFragment frag = FormFragment.getInstance(Util.getString(R.string.rental_bill), mFieldModelMaps.get(key), true, "btn");
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(getActivity(), intent, true);
        }
    }

    /**
     * Reads mHouse.address directly on the first open, relying on it having been created earlier.
     */
    public void setAddress() {
        String key = "address";
        if (mFieldModelMaps.get(key) == null) {
            List<FieldModel> models = new ArrayList<>();
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_address)));
            // The address model takes the stored district, city, province and country ids plus the
            // free-text line as its initial state.
            models.add(new AddressFieldModel("address", Util.getString(R.string.field_address), mHouse.address.district_id, mHouse.address.city_id, mHouse.address.province_id, mHouse.address.country_id, mHouse.address.line1));
            models.add(new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                @Override
                public void run() {
                    // update address
                    mHouse.address.country_id = ((AddressFieldModel)models.get(1)).mCountryId;
                    // The model's id fields are copied out by cast: city_id takes mHKAreaId and
                    // district_id takes mHK18AreaId.
                    mHouse.address.province_id = ((AddressFieldModel)models.get(1)).mProvinceId;
                    mHouse.address.city_id = ((AddressFieldModel)models.get(1)).mHKAreaId;
                    mHouse.address.district_id = ((AddressFieldModel)models.get(1)).mHK18AreaId;
                    // getValue on the address model supplies the free-text line, which the
                    // checkbox test needs to be non-empty.
                    mHouse.address.line1 = models.get(1).getValue();

                    // go back
                    Activity activity = models.get(0).getActivity();
                    // Returns to this screen, which then rechecks the address row.
                    if (activity != null && !activity.isFinishing()) {
                        Util.backToActivity(activity);
                    }
                }
            }));
            mFieldModelMaps.put(key, models);
        }
        // The address form opens through the same vault hand-off.
        FormFragment frag = FormFragment.getInstance(Util.getString(R.string.rental_address), mFieldModelMaps.get(key), true, "btn");
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(getActivity(), intent, true);
        }
    }

    /**
     * String form of the picked video URI. It stays null until a pick succeeds, and on submit a
     * null value means no house video is sent.
     */
    protected String mVideoUri = null;
    /**
     * Uses the system picker over external video media, not the vault hand-off the other rows use.
     */
    public void setVideo() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Request code 11 must match the check in onActivityResult, or the result is ignored.
            Util.moveToActivityForResult(
                    activity,
                    new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                    11
            );
        }
    }

    /**
     * The rooms screen receives mHouse itself, so changes made there to the leaseholds show up
     * when this fragment resumes.
     */
    public void setRooms() {
        PostRentalRoomsFragment frag = PostRentalRoomsFragment.getInstance("", mHouse);
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(getActivity(), intent, true);
        }
    }

    /**
     * Handles only the video picker result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick returns early and keeps any video chosen before.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 11) {
            // picked video
            Uri selectedVideoUri = data.getData();
            // A successful result with no data URI is only logged, and mVideoUri is left
            // unchanged.
            if (selectedVideoUri != null) {
                Log.i(TAG, "selected video: " + selectedVideoUri.toString());
                // updateUI is called straight away because the result does not pass through a
                // sub-screen's confirm action.
                mVideoUri = selectedVideoUri.toString();
                updateUI();
            } else {
                Log.e(TAG, "failed to select video");
            }
        }
    }

    /**
     * Checks photos, trims server photos when editing, then sends the house and, on success, the
     * media. The loading screen is shown and hidden around each of the two requests.
     */
    protected void onSubmit() {
        // check if any image
        boolean hasPhotos = mImgUriStrs.size() > 0;
        // At least one house photo is required before anything is sent.
        if (!hasPhotos) {
            onShowMessage(Util.getString(R.string.rental_must_have_images), Util.getString(R.string.msg_ok), null);
        } else {
            // dorm, room and student room, check if leasehold has photos
            if (mType.equals(Constant.HOUSE_TYPE_LEASING_ROOM) || mType.equals(Constant.HOUSE_TYPE_STUDENT_LEASING_ROOM) || mType.equals(Constant.HOUSE_TYPE_LEASING_DORM)) {
                // For room-like listings, a single leasehold with no photos blocks the submit with
                // its own message.
                for (int i = 0; i < mHouse.leaseholds.size(); ++i) {
                    Leasehold leasehold = mHouse.leaseholds.get(i);
                    if (leasehold.imgUriStrs.size() == 0) {
                        hasPhotos = false;
                    }
                }
                if (!hasPhotos) {
                    onShowMessage(Util.getString(R.string.rental_leasehold_must_have_images), Util.getString(R.string.msg_ok), null);
                    return;
                }
            }
            // prepare photos
            if (!mIsNew) {
                // When editing, keeps only the server photo records whose URL is still in
                // mImgUriStrs. Of three photos A, B and C with only A and C left in the list, the
                // PUT carries A and C.
                List<Image> houseImgs = new ArrayList<>();
                for (Image img: mHouse.photos) {
                    if (mImgUriStrs.contains(img.url)) {
                        houseImgs.add(img);
                    }
                }
                mHouse.photos = houseImgs;
                // Leasehold photo records are trimmed the same way against each leasehold's own
                // imgUriStrs.
                if (mType.equals(Constant.HOUSE_TYPE_LEASING_ROOM) || mType.equals(Constant.HOUSE_TYPE_STUDENT_LEASING_ROOM) || mType.equals(Constant.HOUSE_TYPE_LEASING_DORM)) {
                    for (int i = 0; i < mHouse.leaseholds.size(); ++i) {
                        List<Image> lImgs = new ArrayList<>();
                        // A room added in this edit has no photos on the server yet.
                        if (mHouse.leaseholds.get(i).photos == null) continue;
                        // Any server photo whose URL was removed from imgUriStrs is left out.
                        for (Image img: mHouse.leaseholds.get(i).photos) {
                            if (mHouse.leaseholds.get(i).imgUriStrs.contains(img.url)) {
                                lImgs.add(img);
                            }
                        }
                        mHouse.leaseholds.get(i).photos = lImgs;
                    }
                }
            }

            // show loading screen
            showLoadingScreen(true, null, Util.getString(R.string.msg_saving));

            // submit to post house api
            HouseService service = ServiceManager.sharedInstance().getServiceHandler().create(HouseService.class);
            // The house is sent first. The media request below needs the id the server returns.
            Call<ResponseWrapper<House>> call;
            if (mIsNew) {
                call = service.postHouse(mHouse);
            } else {
                call = service.putHouse(mHouse.id, mHouse);
            }
            // The request runs asynchronously and its result arrives in the handler below.
            call.enqueue(new ResponseHandler<ResponseWrapper<House>>() {
                @Override
                public void onResponseParsed(Call<ResponseWrapper<House>> call, Response<ResponseWrapper<House>> response) {
                    // The first loading screen closes here. A 200 reopens it at once for the media
                    // stage.
                    showLoadingScreen(false, null, null);

                    // Only 200 counts as success here. 410 and 422 get their own messages, and
                    // every other code goes to onFailure.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        showLoadingScreen(true, null, Util.getString(R.string.msg_saving));

                        //
                        // submit images followed by
                        //
                        mHouse.id = response.body().data.id;

                        // The server's copy of the house is kept for its id, its leasehold ids and
                        // the vault hand-off after success.
                        final House outerHouse = response.body().data;
                        Map<String, RequestBody> map = new HashMap<>();
                        // prepare image uploaded

                        // filter out images not needed to upload
                        // e.g. images uploaded previously (http links)
                        List<String> imgUriStrs = new ArrayList<>();
                        // URLs that were already on the server are skipped, so only local picks
                        // are uploaded.
                        for (String uri: mImgUriStrs) {
                            if (uri.startsWith("http") && uri.contains("://")) {
                                continue;
                            } else {
                                imgUriStrs.add(uri);
                            }
                        }

                        for (int i = 0; i < imgUriStrs.size(); ++i) {
                            // Each new photo gets a distinct number starting at 999990, so the
                            // third photo (i = 2) gets 999992.
                            final RequestBody rb = Util.getImageRequestBody(imgUriStrs.get(i), 999990 + i);
                            // The key closes the part name and appends a filename attribute.
                            // Written inside a quoted name, it gives photos[] with filename 0.jpg
                            // for the first photo.
                            String key = "photos[]\"; filename=\"" + String.valueOf(i) + ".jpg\" ";
                            map.put(key, rb);
                        }
                        // A null body means there is no video to send. The id differs from every
                        // room's, so the house video keeps a cache file of its own.
                        RequestBody rbVideo = Util.getVideoRequestBody(mVideoUri, 999999);
                        // The video part is added only when a body could be built from mVideoUri.
                        if (rbVideo != null) {
                            String key = "videos[]\"; filename=\"video.mp4\" ";
                            map.put(key, rbVideo);
                        }
                        // leaseholds images, videos and the probably missing id
                        if (mType.equals(Constant.HOUSE_TYPE_LEASING_ROOM) || mType.equals(Constant.HOUSE_TYPE_STUDENT_LEASING_ROOM) || mType.equals(Constant.HOUSE_TYPE_LEASING_DORM)) {
                            // Adds each leasehold's video, new photos and id. Parts are indexed by
                            // the leasehold's position i.
                            for (int i = 0; i < mHouse.leaseholds.size(); ++i) {
                                Leasehold leasehold = mHouse.leaseholds.get(i);

                                // The leasehold video key uses the same filename trick, nesting
                                // the part under the leasehold's index.
                                String key = "leaseholds[" + String.valueOf(i) + "][videos][]\"; filename=\"video.mp4\" ";
                                // Room videos are numbered by their position i, while the house
                                // video uses 999999.
                                RequestBody rbLVideo = Util.getVideoRequestBody(leasehold.videoUriStr, i);
                                if (rbLVideo != null) {
                                    map.put(key, rbLVideo);
                                }

                                // As with house photos, only local URIs are uploaded for each
                                // leasehold.
                                List<String> lImgUriStrs = new ArrayList<>();
                                for (String uri: leasehold.imgUriStrs) {
                                    if (uri.startsWith("http") && uri.contains("://")) {
                                        continue;
                                    } else {
                                        lImgUriStrs.add(uri);
                                    }
                                }

                                for (int k = 0; k < lImgUriStrs.size(); ++k) {
                                    // Numbers are i * 1000 + k, so the fourth new photo of
                                    // leasehold 2 gets 2003 and the file name 2_3.jpg.
                                    final RequestBody rb = Util.getImageRequestBody(lImgUriStrs.get(k), i * 1000 + k);
                                    String pKey = "leaseholds[" + String.valueOf(i) + "][photos][]\"; filename=\"" + String.valueOf(i) + "_" + String.valueOf(k) + ".jpg\" ";
                                    map.put(pKey, rb);
                                }
                                // Pairs local leasehold i with server leasehold i by position,
                                // taking the id from the reply as a plain-text part.
                                String lKey = "leaseholds[" + String.valueOf(i) + "][id]";
                                map.put(lKey, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(outerHouse.leaseholds.get(i).id)));
                            }
                        }

                        // A house listing with no new photos and no video leaves the map empty and
                        // skips the second request. A room-like listing with leaseholds always has
                        // id parts.
                        if (map.keySet().size() > 0) {
                            // submit to post house images api
                            Call<ResponseWrapper<Model>> mediaCall = service.postHouseMedia(outerHouse.id, map);
                            mediaCall.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
                                @Override
                                public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {
                                    // The second loading screen closes before either the success
                                    // or the error dialog.
                                    showLoadingScreen(false, null, null);

                                    // The media request counts as done only on 201 Created; any
                                    // other code shows the error.
                                    if (response.code() == HttpURLConnection.HTTP_CREATED) {
                                        // go back
                                        onShowMessage(Util.getString(R.string.rental_post_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                            // Confirming the success dialog stores the server's
                                            // house in the vault and leaves the screen.
                                            @Override
                                            public void onClickPositiveButton(MessageDialogFragment frag, DialogInterface dialog, int id) {
                                                Activity activity = getActivity();
                                                if (activity != null && !activity.isFinishing()) {
                                                    // The saved house is stored before backToActivity,
                                                    // so it is already in the vault when the previous
                                                    // screen shows.
                                                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_HOUSE, outerHouse);
                                                    Util.backToActivity(activity);
                                                }
                                            }

                                            @Override
                                            public void onClickNegativeButton(MessageDialogFragment frag, DialogInterface dialog, int id) {

                                            }
                                        });
                                    } else {
                                        // Routes every non-201 reply through the same error dialog
                                        // as a network failure.
                                        onFailure(call, null);
                                    }
                                }

                                // Shared failure path: hides loading and shows the generic error.
                                @Override
                                public void onFailure(Call<ResponseWrapper<Model>> call, Throwable t) {
                                    super.onFailure(call, t);
                                    showLoadingScreen(false, null, null);
                                    onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
                                }
                            });
                        } else {
                            // do not need to upload images, good
                            showLoadingScreen(false, null, null);

                            // Same success dialog as after the media upload, reached when there
                            // was nothing to upload.
                            onShowMessage(Util.getString(R.string.rental_post_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                @Override
                                public void onClickPositiveButton(MessageDialogFragment frag, DialogInterface dialog, int id) {
                                    Activity activity = getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        // The house stored is the server's copy from the first
                                        // reply.
                                        SessionManager.sharedInstance().putIn(SessionManager.VAULT_HOUSE, outerHouse);
                                        Util.backToActivity(activity);
                                    }
                                }

                                @Override
                                public void onClickNegativeButton(MessageDialogFragment frag, DialogInterface dialog, int id) {

                                }
                            });
                        }
                    } else if (response.code() == 410) {
                        // A 410 reply shows the not-enough-credit message.
                        showLoadingScreen(false, null, null);
                        onShowMessage(Util.getString(R.string.rental_err_credit_not_enough), Util.getString(R.string.msg_confirm), null);
                    } else if (response.code() == 422) {
                        // A 422 reply carries validation errors in the error body.
                        showLoadingScreen(false, null, null);

                        // The validation body is turned into a single message string for the
                        // dialog.
                        String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                        onShowMessage(errorMsg, Util.getString(R.string.msg_ok), null);
                    } else {
                        // Any other status is treated as a failure.
                        onFailure(call, null);
                    }
                }

                // Network errors and unhandled codes land here: loading hides, and a generic error
                // is shown while the form keeps its data.
                @Override
                public void onFailure(Call<ResponseWrapper<House>> call, Throwable t) {
                    super.onFailure(call, t);
                    showLoadingScreen(false, null, null);
                    // Nothing is cleared on failure, so the user can tap confirm again to retry.
                    onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
                }
            });
        }
    }
}
