/*
 * Lists the rooms (leaseholds) of one House as numbered rows and lets the user add, open or delete
 * them. It also ticks each row's checkbox when PostRentalLeaseholdFragment.isComplete accepts that
 * leasehold. The House comes from getInstance, and its leaseholds list is changed in place, so
 * every holder of the same House object sees the additions and removals. Each change, and each
 * onResume, calls updateUI, and the rows are rebuilt from the current list in updateUIRunnable.
 * The confirm button only returns to the previous activity.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.ui.form.ButtonFieldModel;
import com.meldetec.gangpiaojia.ui.form.FieldModel;

import java.util.HashMap;
import java.util.Map;

public class PostRentalRoomsFragment extends BaseFragment {

    private static String TAG = "PostRentalRoomsFragment";

    /**
     * Keyed by "btn" for the confirm button and by the room index as a string ("0", "1", …) for
     * room rows; setCheckboxSelected finds rows through these keys.
     */
    protected Map<String, View> mRowViews = new HashMap<>();
    protected String mTitle = null;
    protected House mHouse = null;
    protected LinearLayout mLayoutRows = null;

    /**
     * Sets the fields directly on the new instance; a null house is handled in configUI by leaving
     * the screen.
     */
    public static PostRentalRoomsFragment getInstance(String title, House house) {
        PostRentalRoomsFragment frag = new PostRentalRoomsFragment();
        frag.mTitle = title;
        frag.mHouse = house;

        return frag;
    }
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
        return mTitle != null ? mTitle : "";
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
        mLayoutActionBarContent.findViewById(R.id.txt_right).setVisibility(View.GONE);
        mLayoutActionBarContent.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
        ((ImageView)mLayoutActionBarContent.findViewById(R.id.img_icon_right)).setImageResource(R.drawable.btn_add);
        mLayoutActionBarContent.findViewById(R.id.img_icon_right).setVisibility(View.VISIBLE);

        mLayoutActionBarContent.findViewById(R.id.img_icon_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Leasehold leasehold = new Leasehold();
                // The new room takes the house's type; its other fields keep their defaults.
                leasehold.type = mHouse.type;
                // Appending gives the new row the next number, e.g. with two rooms it shows as
                // room 3 after the redraw.
                mHouse.leaseholds.add(leasehold);

                updateUI();
            }
        });
    }

    @Override
    public void configUI() {
        super.configUI();

        // Without a house there are no rooms to show, so the screen returns to the previous
        // activity.
        if (mHouse == null) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                Util.backToActivity(activity);
            }
        }

        getView().findViewById(R.id.layout_img_upload).setVisibility(View.GONE);

        // confirm button
        FieldModel button = new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Util.backToActivity(activity);
                }
            }
        });
        // The confirm button is stored under "btn" and added to mLayoutContent with 15 dp margins
        // on both sides.
        View rowView = button.getView(mLayoutContent);
        mRowViews.put("btn", rowView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Util.getPxFromDp(15), 0, Util.getPxFromDp(15), 0);
        mLayoutContent.addView(rowView, params);

        // updateUIRunnable adds rows to this container, so configUI has to run before any UI
        // update.
        mLayoutRows = (LinearLayout) getView().findViewById(R.id.layout_rows);
    }


    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();

        // Clearing first makes each update a full rebuild; otherwise every update would append a
        // second copy of all rows.
        mLayoutRows.removeAllViews();
        for (int i = 0; i < mHouse.leaseholds.size(); i++) {
            // Final copy captured by both listeners; it stays correct because each add or delete
            // rebuilds every row with fresh indexes.
            final int roomIndex = i;

            final Leasehold leasehold = mHouse.leaseholds.get(i);
            // The title is the room label plus a 1-based number, e.g. index 0 gives label + "1";
            // the description is left null.
            View rowView = getRow(Util.getString(R.string.rental_room) + String.valueOf(i + 1), null);
            rowView.setTag(leasehold);

            // The string index matches the keys used by the checkbox pass below.
            mRowViews.put(String.valueOf(i), rowView);
            mLayoutRows.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaseholds that are not editable show an error dialog instead of opening.
                    if (leasehold.is_editable) {
                        PostRentalLeaseholdFragment frag = PostRentalLeaseholdFragment.getInstance(Util.getString(R.string.rental_room) + String.valueOf(roomIndex + 1), leasehold);
                        // The detail fragment reaches GeneralFragmentActivity through
                        // SessionManager's fragment vault; the Intent carries no extras.
                        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                            Util.moveToActivity(activity, intent, true);
                        }
                    } else {
                        onShowMessage(Util.getString(R.string.rental_leasehold_err_cannot_edit), Util.getString(R.string.msg_ok), null);
                    }
                }
            });

            View imgDelete = rowView.findViewById(R.id.img_delete);
            imgDelete.setVisibility(View.VISIBLE);

            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (leasehold.is_editable) {
                        // Removes by position: deleting room 2 of 3 removes index 1, and the
                        // rebuild then renumbers the old room 3 as room 2.
                        mHouse.leaseholds.remove(roomIndex);
                        updateUI();
                    } else {
                        onShowMessage(Util.getString(R.string.rental_leasehold_err_cannot_edit), Util.getString(R.string.msg_ok), null);
                    }
                }
            });

        }


        // Runs after all rows exist, so every index key is in mRowViews when its checkbox is set.
        for (int i = 0; i < mHouse.leaseholds.size(); i++) {
            Leasehold leasehold = mHouse.leaseholds.get(i);
            setCheckboxSelected(String.valueOf(i), PostRentalLeaseholdFragment.isComplete(leasehold));
        }
    }


    /**
     * Inflates with mLayoutContent only for layout parameters (attach is false); the caller adds
     * the returned view where it belongs.
     */
    protected View getRow(String title, String description) {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_post_rental_title, mLayoutContent, false);
        ((TextView) rowView.findViewById(R.id.txt_title)).setText(title);
        ((TextView) rowView.findViewById(R.id.txt_description)).setText(description);

        return rowView;
    }

    protected void setCheckboxSelected(String key, boolean isCheck) {
        // Unknown keys are ignored, so a missing row is a no-op.
        View view = mRowViews.get(key);
        if (view != null) {
            ImageView imgView = (ImageView) view.findViewById(R.id.img_checkbox);
            imgView.setSelected(isCheck);
        }
    }
}
