/*
 * Builds one list row per leasehold, showing the house's title, joined address, type and approval
 * status, and wires the row's edit, promote and info areas to a caller-supplied callback. The
 * constructor copies the given list, and getCount and getItem read that copy by position. getView
 * inflates a fresh row for the object it is handed, which it casts to Leasehold. Missing house
 * data gives empty text or a hidden view rather than an exception.
 */
package com.meldetec.gangpiaojia.ui.row_view_factory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.meldetec.gangpiaojia.Constant;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.model.Address;
import com.meldetec.gangpiaojia.service.model.Leasehold;

import java.util.ArrayList;
import java.util.List;

public class PublishedLeaseholdRowViewFactory extends RowViewFactory {

    /**
     * Receives taps from a row; each method gets the leasehold that row was built for, not a
     * position.
     */
    public interface PublishedLeaseholdRowViewFactoryCallback {
        public void onClickEdit(Leasehold leasehold);
        public void onClickPromote(Leasehold leasehold);
        public void onClickInfo(Leasehold leasehold);
    }

    protected PublishedLeaseholdRowViewFactoryCallback mCallback = null;
    protected List<Leasehold> mLeaseholds = new ArrayList<Leasehold>();

    public PublishedLeaseholdRowViewFactory(List<Leasehold> leaseholds, PublishedLeaseholdRowViewFactoryCallback callback) {
        // Copies the list into a new ArrayList, so adding or removing items in the caller's list
        // later does not change the count or positions seen here; the Leasehold objects themselves
        // are shared.
        mLeaseholds = new ArrayList<Leasehold>(leaseholds);
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return this.mLeaseholds.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mLeaseholds.get(position);
    }

    @Override
    public View getView(Object object) {
        // Each call inflates a new view with no recycling, using the application context rather
        // than an activity context.
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_published_leasehold, null, false);

        // Final so the click listeners below can capture it; the cast throws ClassCastException if
        // given anything but a Leasehold.
        final Leasehold leasehold = (Leasehold) object;

        TextView txtTitle = (TextView) rowView.findViewById(R.id.txt_title);
        TextView txtAddress = (TextView) rowView.findViewById(R.id.txt_address);
        TextView txtType = (TextView) rowView.findViewById(R.id.txt_type);
        TextView txtEdit = (TextView) rowView.findViewById(R.id.txt_edit);
        TextView txtPromote = (TextView) rowView.findViewById(R.id.txt_promote);
        TextView txtStatus = (TextView) rowView.findViewById(R.id.txt_status);

        if (leasehold.house != null && leasehold.house.title != null) txtTitle.setText(leasehold.house.title);
        else txtTitle.setText("");

        if (leasehold.house != null && leasehold.house.address != null) {
            Address addr = leasehold.house.address;
            // The four address lines are joined with no separator, e.g. "12 Road" and "Block A"
            // give "12 RoadBlock A"; a missing line adds nothing.
            txtAddress.setText((addr.line1 == null ? "" : addr.line1) + (addr.line2 == null ? "" : addr.line2)
                    + (addr.line3 == null ? "" : addr.line3) + (addr.line4 == null ? "" : addr.line4));
        } else txtAddress.setText("");

        // INVISIBLE rather than GONE keeps the type view's space in the layout, so the row keeps
        // the same shape whether or not a type is known.
        if (leasehold.house != null && leasehold.house.type != null) txtType.setText(Constant.getHouseType(leasehold.house.type));
        else txtType.setVisibility(View.INVISIBLE);

        // With no house, the status text is left as the layout defines it.
        if (leasehold.house != null) {
            txtStatus.setText( Util.getString(leasehold.house.is_approved ? R.string.published_leasehold_status_approved : R.string.published_leasehold_status_pending) );
        }

        // With no callback the row still shows, but taps on edit, promote and the info area do nothing.
        if (this.mCallback != null) {
            txtEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClickEdit(leasehold);
                }
            });

            txtPromote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClickPromote(leasehold);
                }
            });

            // The info tap target is the whole info content area, not a single text view.
            rowView.findViewById(R.id.layout_info_content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClickInfo(leasehold);
                }
            });
        }

        return rowView;
    }
}
