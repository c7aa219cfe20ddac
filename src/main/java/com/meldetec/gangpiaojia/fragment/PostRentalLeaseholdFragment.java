/*
 * Presents a checklist for one rental listing held in a Leasehold object: an image banner, then
 * rows for basic info, furniture, price, bills and video. Each row has a checkbox that ticks once
 * its fields are filled. Tapping a row builds or reuses an editor, either a FormFragment over
 * field models or a picker fragment. The editor is stored in the SessionManager vault and
 * GeneralFragmentActivity is started, and the form editors built here write their confirmed values
 * straight into mLeasehold. On resume the fragment calls updateUI, and updateUIRunnable re-reads
 * the leasehold to set every checkbox and the banner, while the picked video comes back through
 * onActivityResult with request code 11.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.gangpiaojia.Constant;
import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.model.Address;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.ui.form.ButtonFieldModel;
import com.meldetec.gangpiaojia.ui.form.CityFieldModel;
import com.meldetec.gangpiaojia.ui.form.EditTextFieldModel;
import com.meldetec.gangpiaojia.ui.form.FieldModel;
import com.meldetec.gangpiaojia.ui.form.LabelFieldModel;
import com.meldetec.gangpiaojia.ui.form.SelectionFieldModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostRentalLeaseholdFragment extends BaseFragment {
    /**
     * Log tag for the video selection messages.
     */
    private static String TAG = "PostRentalLeaseholdFragment";

    /**
     * Listing being edited; every editor opened from this screen reads or writes this same object,
     * and most methods dereference it without a null check.
     */
    protected Leasehold mLeasehold = null;

    /**
     * Row views keyed by section name (image, basic_info, furniture, price, bill, video, btn);
     * setCheckboxSelected finds rows here, so a row's key must match the one used in
     * updateUIRunnable.
     */
    protected Map<String, View> mRowViews = new HashMap<>();

    /**
     * Field-model lists cached per form key (basic_info, price, bill), so each form is built once
     * and later opened again with the same model objects.
     */
    protected Map<String, List<FieldModel>> mFieldModelMaps = new HashMap<>();

    /**
     * Banner image and the overlay shown while no image is chosen; both are found in configUI and
     * switched by updateUIRunnable.
     */
    protected ImageView mIvUpload= null;
    protected View mImgUploadIndicator = null;

    protected String mTitle = null;    

    /**
     * Sets the leasehold and title directly on the new instance rather than through arguments; the
     * leasehold reference is shared with the caller, not copied.
     */
    public static PostRentalLeaseholdFragment getInstance(String title, Leasehold leasehold) {
        PostRentalLeaseholdFragment f = new PostRentalLeaseholdFragment();
        f.mLeasehold = leasehold;
        f.mTitle = title;
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on every resume, since the editors opened from this screen change mLeasehold
        // while it is away.
        if (mLeasehold != null) {
            updateUI();
        }
    }

    @Override
    public int layoutRes() {
        return R.layout.fragment_post_rental;
    }

    @Override
    public String getTitle() {
        // Falls back to an empty string so a missing title is never returned as null.
        return mTitle != null ? mTitle : "";
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        // Shows the back control in the action bar content.
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
    }

    @Override
    public void configUI() {
        super.configUI();

        // Without a leasehold there is nothing to edit, so the screen returns to the previous
        // activity and builds no rows; the isFinishing check avoids acting on an activity that is
        // already closing.
        if (mLeasehold == null) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                Util.backToActivity(activity);
            }
            return;
        }

        // The banner comes from the layout itself, not from getRow, and is not added to
        // mLayoutContent. Its height is set to 9/16 of the screen width, e.g. a 1080 px wide
        // screen gives 1080 * 9 / 16 = 607 px after integer division.
        View v = getView().findViewById(R.id.layout_img_upload);
        v.getLayoutParams().height = Util.getScreenSize().x * 9 / 16;
        mRowViews.put("image", v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImages();
            }
        });
        mIvUpload = (ImageView) v.findViewById(R.id.img_upload);
        mImgUploadIndicator = v.findViewById(R.id.layout_img_upload_indicator);

        // Each section row is inflated by getRow, registered in mRowViews under the key
        // updateUIRunnable uses, appended to mLayoutContent in display order, and given a click
        // handler that opens its editor.
        v = getRow(Util.getString(R.string.rental_basic_info), Util.getString(R.string.rental_basic_info_description));
        mRowViews.put("basic_info", v);
        mLayoutContent.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBasicInfo();
            }
        });

        v = getRow(Util.getString(R.string.rental_furniture), Util.getString(R.string.rental_furniture_description));
        // The furniture and video rows have their checkbox disabled; its selected state is still
        // set by updateUIRunnable.
        v.findViewById(R.id.img_checkbox).setEnabled(false);
        mRowViews.put("furniture", v);
        mLayoutContent.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFurniture();
            }
        });

        v = getRow(Util.getString(R.string.rental_price), Util.getString(R.string.rental_price_description));
        mRowViews.put("price", v);
        mLayoutContent.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPrice();
            }
        });

        v = getRow(Util.getString(R.string.rental_bill), Util.getString(R.string.rental_bill_description));
        mRowViews.put("bill", v);
        mLayoutContent.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBill();
            }
        });

        v = getRow(Util.getString(R.string.rental_video), Util.getString(R.string.rental_video_description));
        v.findViewById(R.id.img_checkbox).setEnabled(false);
        mRowViews.put("video", v);
        mLayoutContent.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVideo();
            }
        });

        // The confirm button is the view of a ButtonFieldModel, inflated against mLayoutContent
        // and given 15 dp side margins; pressing it runs onSave.
        FieldModel fm = new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                onSave();
            }
        });
        View button = fm.getView(mLayoutContent);
        mRowViews.put("btn", button);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Util.getPxFromDp(15), 0, Util.getPxFromDp(15), 0);
        mLayoutContent.addView(button, lp);
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();

        // An image counts as present when at least one URI string is stored; only the first one is
        // shown in the banner.
        setCheckboxSelected("image", mLeasehold.imgUriStrs.size() > 0);
        if (mLeasehold.imgUriStrs.size() > 0) {
            String imgUriStr = mLeasehold.imgUriStrs.get(0);
            // Strings that start with http and contain :// are loaded with Picasso. Anything else
            // is treated as a local path and decoded by Util.getBitmap at the banner's measured
            // width.
            if (imgUriStr.startsWith("http") && imgUriStr.contains("://")) {
                Picasso.with(MyApplication.getAppContext()).load(imgUriStr).into(mIvUpload);
            } else {
                mIvUpload.setImageBitmap(Util.getBitmap(imgUriStr, mIvUpload.getMeasuredWidth()));
            }
            mImgUploadIndicator.setVisibility(View.GONE);
        } else {
            mIvUpload.setImageResource(R.drawable.img_upload_placehold);
            mImgUploadIndicator.setVisibility(View.VISIBLE);
        }
        setCheckboxSelected("title", Util.isNotEmpty(mLeasehold.title));
        // Basic info is complete only when area, facing and room capacity are all nonzero; e.g.
        // area 45 with facing id 2 but capacity 0 leaves the box unticked.
        boolean check = true;
        if (mLeasehold.area == 0 || mLeasehold.face_direction_id == 0 || mLeasehold.room_capacity == 0) {
            check = false;
        }
        // Student room listings also need a lessor hometown with a positive province or city id,
        // plus nonzero institution and degree ids. A hometown whose two ids are both 0 or below
        // fails.
        if (mLeasehold.type.equals(Constant.HOUSE_TYPE_STUDENT_LEASING_ROOM)
                && (mLeasehold.lessor_hometown == null || (mLeasehold.lessor_hometown.province_id <= 0 && mLeasehold.lessor_hometown.city_id <= 0)
                 || mLeasehold.lessor_institution_id == 0 || mLeasehold.lessor_degree_id == 0)) {
            check = false;
        }
        setCheckboxSelected("basic_info", check);
        // Creating an empty list here keeps the size check below from dereferencing null on a
        // leasehold that never had furniture set.
        if (mLeasehold.room_furnitures_ids == null) {
            mLeasehold.room_furnitures_ids = new ArrayList<>();
        }
        setCheckboxSelected("furniture", mLeasehold.room_furnitures_ids.size() > 0);
        // Price is ticked only when deposit, prepaid and rent are all nonzero; bills are ticked
        // only when all four bill ids are nonzero.
        setCheckboxSelected("price", mLeasehold.deposit != 0 && mLeasehold.prepaid != 0 && mLeasehold.rent != 0);
        setCheckboxSelected("bill", !(mLeasehold.water_bill_id == 0 || mLeasehold.electricity_bill_id == 0 || mLeasehold.gas_bill_id == 0 || mLeasehold.internet_bill_id == 0));
        setCheckboxSelected("video", Util.isNotEmpty(mLeasehold.videoUriStr));
    }

    /**
     * Inflates one section row through the application context, passing mLayoutContent only for
     * layout params without attaching; the caller adds the row itself.
     */
    protected View getRow(String title, String description) {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.row_post_rental_title, mLayoutContent, false);

        TextView tv = (TextView) v.findViewById(R.id.txt_title);
        tv.setText(title);
        tv = (TextView) v.findViewById(R.id.txt_description);
        tv.setText(description);
        return v;
    }

    /**
     * Shows a row's state through the selected flag of its img_checkbox; keys with no registered
     * row are ignored.
     */
    protected void setCheckboxSelected(String key, boolean isCheck) {
        View v = mRowViews.get(key);
        if (v != null) {
            ImageView imageView = (ImageView) v.findViewById(R.id.img_checkbox);
            imageView.setSelected(isCheck);
        }
    }

    /**
     * Confirming only leaves the screen; the editors have already written their values into
     * mLeasehold, and this method writes nothing.
     */
    protected void onSave() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Util.backToActivity(activity);
        }
    }

    /**
     * Treats a leasehold as complete as soon as it holds one image URI; no other section is
     * checked.
     */
    protected static boolean isComplete(Leasehold leasehold) {
        return leasehold.imgUriStrs.size() > 0;
    }

    /**
     * Passes the leasehold's own image list to SelectImageFragment, then stores the fragment in
     * the vault under VAULT_FRAGMENT before starting GeneralFragmentActivity. Every editor opener
     * below repeats this store-then-launch sequence.
     */
    protected void setImages() {
        SelectImageFragment f = SelectImageFragment.getInstance(Util.getString(R.string.field_image_upload), mLeasehold.imgUriStrs);
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, f);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(activity, intent, true);
        }
    }

    /**
     * Builds the basic info form on first use and reuses the cached models afterwards. Positions
     * matter because the confirm handler reads one model by index: labels and fields alternate, so
     * area is at 1, facing at 3, capacity at 5 and, for student rooms, the lessor hometown
     * CityFieldModel at 7.
     */
    protected void setBasicInfo() {
        String key = "basic_info";
        if (mFieldModelMaps.get(key) == null) {
            // Capacity choices are the strings 1 to 9, used both as labels and as values.
            List<String> suggestedLivingPeople = new ArrayList<>();
            for (int i = 1; i <= 9; i++) {
                suggestedLivingPeople.add(String.valueOf(i));
            }
            // Both hometown addresses are created if missing, so the CityFieldModel below and the
            // confirm handler can read and write their ids without null checks.
            if (mLeasehold.roommate_hometown == null) {
                mLeasehold.roommate_hometown = new Address();
            }
            if (mLeasehold.lessor_hometown == null) {
                mLeasehold.lessor_hometown = new Address();
            }
            final List<FieldModel> models = new ArrayList<>();
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_area)));
            models.add(new EditTextFieldModel("area", "", String.valueOf(mLeasehold.area), InputType.TYPE_CLASS_NUMBER));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_face_direction)));
            models.add(new SelectionFieldModel("face_direction", "", Util.getTagNames(Util.getTagGroup().face_direction), Util.getTagIds(Util.getTagGroup().face_direction), Util.getIndexOfTagById(Util.getTagGroup().face_direction, mLeasehold.face_direction_id)));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_suggested_living_people)));
            // The preselected index is room_capacity - 1; e.g. a capacity of 3 selects index 2,
            // whose value is 3.
            models.add(new SelectionFieldModel("suggest_living_people", "", suggestedLivingPeople, suggestedLivingPeople, mLeasehold.room_capacity - 1));
            if (mLeasehold.type.equals(Constant.HOUSE_TYPE_STUDENT_LEASING_ROOM)) {
                models.add(new LabelFieldModel("label", Util.getString(R.string.rental_lessor_hometown)));
                // Province and city ids of 0 or less are passed to the city field as -1.
                models.add(new CityFieldModel("lessor_hometown", Util.getString(R.string.rental_roommate_hometown), mLeasehold.lessor_hometown.province_id > 0 ? mLeasehold.lessor_hometown.province_id : -1, mLeasehold.lessor_hometown.city_id > 0 ? mLeasehold.lessor_hometown.city_id : -1));
                models.add(new LabelFieldModel("label", Util.getString(R.string.rental_lessor_institution)));
                models.add(new SelectionFieldModel("lessor_institution", "", Util.getTagNames(Util.getTagGroup().institution), Util.getTagIds(Util.getTagGroup().institution), Util.getIndexOfTagById(Util.getTagGroup().institution, mLeasehold.lessor_institution_id)));
                models.add(new LabelFieldModel("label", Util.getString(R.string.rental_lessor_degree)));
                models.add(new SelectionFieldModel("lessor_degree", "", Util.getTagNames(Util.getTagGroup().degree), Util.getTagIds(Util.getTagGroup().degree), Util.getIndexOfTagById(Util.getTagGroup().degree, mLeasehold.lessor_degree_id)));
            }
            if (mLeasehold.type.equals(Constant.HOUSE_TYPE_LEASING_DORM)) {
                models.add(new LabelFieldModel("label", Util.getString(R.string.rental_additional_service)));
                // Only dorm listings get the free-text additional service field; a missing value
                // starts as an empty string.
                models.add(new EditTextFieldModel("additional_service", "", mLeasehold.additional_service != null ? String.valueOf(mLeasehold.additional_service) : "", InputType.TYPE_CLASS_TEXT));
            }
            models.add(new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                @Override
                public void run() {
                    // Collects every non-label field's value by field name; all labels share the
                    // name label and are skipped.
                    Map<String, String> values = new ArrayMap<>();
                    for (FieldModel model: models) {
                        if (!model.fieldName.equals("label")) {
                            values.put(model.fieldName, model.getValue());
                        }
                    }
                    // An empty input maps to 0, which updateUIRunnable reads as not filled.
                    // Otherwise the text is parsed, as a float for area and as an integer for the
                    // selection ids, and text that is not a number throws NumberFormatException.
                    if (Util.isEmpty(values.get("area"))) {
                        mLeasehold.area = 0;
                    } else {
                        mLeasehold.area = Float.parseFloat(values.get("area"));
                    }
                    if (Util.isEmpty(values.get("face_direction"))) {
                        mLeasehold.face_direction_id = 0;
                    } else {
                        mLeasehold.face_direction_id = Integer.parseInt(values.get("face_direction"));
                    }
                    if (Util.isEmpty(values.get("suggest_living_people"))) {
                        mLeasehold.room_capacity = 0;
                    } else {
                        mLeasehold.room_capacity = Integer.parseInt(values.get("suggest_living_people"));
                    }
                    if (mLeasehold.type.equals(Constant.HOUSE_TYPE_STUDENT_LEASING_ROOM)) {
                        // The hometown ids are read from the model's fields, not from getValue.
                        // The cast relies on the student room branch having placed the
                        // CityFieldModel at index 7.
                        CityFieldModel lessorCityFieldModel = (CityFieldModel) models.get(7);
                        mLeasehold.lessor_hometown.province_id = lessorCityFieldModel.mProvinceId;
                        mLeasehold.lessor_hometown.city_id = lessorCityFieldModel.mCityId;
                        if (Util.isEmpty(values.get("lessor_institution"))) {
                            mLeasehold.lessor_institution_id = 0;
                        } else {
                            mLeasehold.lessor_institution_id = Integer.parseInt(values.get("lessor_institution"));
                        }
                        if (Util.isEmpty(values.get("lessor_degree"))) {
                            mLeasehold.lessor_degree_id = 0;
                        } else {
                            mLeasehold.lessor_degree_id = Integer.parseInt(values.get("lessor_degree"));
                        }
                    }
                    // For listings other than dorms the map has no additional_service entry, so
                    // this assignment sets the field to null.
                    mLeasehold.additional_service = values.get("additional_service");
                    // Closing uses the activity reported by the first model, not this fragment's
                    // own activity.
                    Activity activity = models.get(0).getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        Util.backToActivity(activity);
                    }
                }
            }));
            mFieldModelMaps.put(key, models);
        }

        // FormFragment receives the cached models, the flag true and btn, the name of the confirm
        // model; it is placed in the vault before GeneralFragmentActivity starts.
        FormFragment f = FormFragment.getInstance(Util.getString(R.string.rental_basic_info), mFieldModelMaps.get(key), true, "btn");
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, f);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(activity, intent, true);
        }
    }

    /**
     * Ensures a furniture list exists, then hands that same list object to
     * SelectFurnitureFragment.
     */
    protected void setFurniture() {
        if (mLeasehold.room_furnitures_ids == null) {
            mLeasehold.room_furnitures_ids =  new ArrayList<>();
        }
        SelectFurnitureFragment f = SelectFurnitureFragment.getInstance(Util.getString(R.string.rental_furniture), mLeasehold.room_furnitures_ids);
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, f);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(activity, intent, true);
        }
    }

    protected void setPrice() {
        String key = "price";
        if (mFieldModelMaps.get(key) == null) {
            // Pay type options map year to value 0 and month to value 1. A pay_monthly of true
            // preselects index 1, and confirming with value 1 sets it back to true.
            List<String> payTypeOptions = new ArrayList<>();
            List<String> payTypeValues = new ArrayList<>();
            payTypeOptions.add(Util.getString(R.string.rental_pay_type_year));
            payTypeOptions.add(Util.getString(R.string.rental_pay_type_month));

            payTypeValues.add("0");
            payTypeValues.add("1");

            // Captures the leasehold when the form is built, so the cached form keeps writing to
            // this object.
            final Leasehold leasehold = mLeasehold;
            final List<FieldModel> models = new ArrayList<>();
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_pay_type)));
            models.add(new SelectionFieldModel("pay_type", "", payTypeOptions, payTypeValues, leasehold.pay_monthly ? 1 : 0));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_deposit)));
            models.add(new EditTextFieldModel("deposit", "", String.valueOf(leasehold.deposit), InputType.TYPE_CLASS_NUMBER));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_prepaid)));
            models.add(new EditTextFieldModel("prepaid", "", String.valueOf(leasehold.prepaid), InputType.TYPE_CLASS_NUMBER));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_price)));
            models.add(new EditTextFieldModel("rent", "", String.valueOf(leasehold.rent), Util.getString(R.string.rental_price_prefix), InputType.TYPE_CLASS_NUMBER));
            models.add(new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                @Override
                public void run() {
                    // Fields are read by index: 1 pay type, 3 deposit, 5 prepaid, 7 rent. Deposit
                    // and prepaid parse as integers and rent as a float, and an empty field
                    // becomes 0.
                    leasehold.pay_monthly = models.get(1).getValue().equals("1");
                    leasehold.deposit = Util.isEmpty(models.get(3).getValue()) ? 0 : Integer.parseInt(models.get(3).getValue());
                    leasehold.prepaid = Util.isEmpty(models.get(5).getValue()) ? 0 : Integer.parseInt(models.get(5).getValue());
                    leasehold.rent = Util.isEmpty(models.get(7).getValue()) ? 0 : Float.parseFloat(models.get(7).getValue());
                    Activity activity = models.get(0).getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        Util.backToActivity(activity);
                    }
                }
            }));
            mFieldModelMaps.put(key, models);
        }

        FormFragment f = FormFragment.getInstance(Util.getString(R.string.rental_price), mFieldModelMaps.get(key), true, "btn");
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, f);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(activity, intent, true);
        }
    }

    public void setBill() {
        String key = "bill";
        if (mFieldModelMaps.get(key) == null) {
            // The four bill selectors share the bill_type tag group; each one preselects the tag
            // whose id matches the stored bill id.
            final Leasehold leasehold = mLeasehold;
            final List<FieldModel> models = new ArrayList<>();
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_bill_water)));
            models.add(new SelectionFieldModel("water_bill", "",  Util.getTagNames(Util.getTagGroup().bill_type), Util.getTagIds(Util.getTagGroup().bill_type), Util.getIndexOfTagById(Util.getTagGroup().bill_type, leasehold.water_bill_id)));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_bill_electricity)));
            models.add(new SelectionFieldModel("electricity_bill", "",  Util.getTagNames(Util.getTagGroup().bill_type), Util.getTagIds(Util.getTagGroup().bill_type), Util.getIndexOfTagById(Util.getTagGroup().bill_type, leasehold.electricity_bill_id)));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_bill_gas)));
            models.add(new SelectionFieldModel("gas_bill", "",  Util.getTagNames(Util.getTagGroup().bill_type), Util.getTagIds(Util.getTagGroup().bill_type), Util.getIndexOfTagById(Util.getTagGroup().bill_type, leasehold.gas_bill_id)));
            models.add(new LabelFieldModel("label", Util.getString(R.string.rental_bill_internet)));
            models.add(new SelectionFieldModel("internet_bill", "",  Util.getTagNames(Util.getTagGroup().bill_type), Util.getTagIds(Util.getTagGroup().bill_type), Util.getIndexOfTagById(Util.getTagGroup().bill_type, leasehold.internet_bill_id)));
            models.add(new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                @Override
                public void run() {
                    // Selection values at positions 1, 3, 5 and 7 are parsed as bill ids. Empty
                    // means 0, which keeps the bill checkbox unticked.
                    leasehold.water_bill_id = Util.isEmpty(models.get(1).getValue()) ? 0 : Integer.parseInt(models.get(1).getValue());
                    leasehold.electricity_bill_id = Util.isEmpty(models.get(3).getValue()) ? 0 : Integer.parseInt(models.get(3).getValue());
                    leasehold.gas_bill_id = Util.isEmpty(models.get(5).getValue()) ? 0 : Integer.parseInt(models.get(5).getValue());
                    leasehold.internet_bill_id = Util.isEmpty(models.get(7).getValue()) ? 0 : Integer.parseInt(models.get(7).getValue());
                    Activity activity = models.get(0).getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        Util.backToActivity(activity);
                    }
                }
            }));
            mFieldModelMaps.put(key, models);
        }

        FormFragment f = FormFragment.getInstance(Util.getString(R.string.rental_bill), mFieldModelMaps.get(key), true, "btn");
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, f);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
            Util.moveToActivity(activity, intent, true);
        }
    }

    /**
     * Opens the system picker over videos in external media storage; request code 11 must match
     * the check in onActivityResult.
     */
    public void setVideo() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Util.moveToActivityForResult(activity,
                    new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                    11);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 11 is handled. The picked content URI is stored as
        // a string and the rows are refreshed so the video checkbox ticks.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            Uri selectedVideoUri = data.getData();
            if(selectedVideoUri != null) {
                Log.i(TAG, "selected video: " + selectedVideoUri.toString());
                mLeasehold.videoUriStr = selectedVideoUri.toString();
                updateUI();
            } else {
                Log.e(TAG, "failed to select video");
            }
        }
    }
}
