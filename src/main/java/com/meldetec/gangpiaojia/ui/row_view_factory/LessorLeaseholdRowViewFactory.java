/*
 * Builds rows for an owner's leaseholds from row_lessor_leasehold, showing the house title, the
 * joined address and the house type. Each row has three tap targets: bills, info and detail. The
 * constructor keeps a copy of the list, and getCount and getItem index it. getView inflates a new
 * row on each call and routes each target to its own callback method, attaching none when the
 * callback is null.
 */
package com.meldetec.gangpiaojia.ui.row_view_factory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.meldetec.gangpiaojia.Constant;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.service.model.Address;
import com.meldetec.gangpiaojia.service.model.Leasehold;

import java.util.ArrayList;
import java.util.List;

public class LessorLeaseholdRowViewFactory extends RowViewFactory {
    /**
     * One method per tap target, each given the leasehold of the tapped row.
     */
    public interface LessorLeaseholdRowViewFactoryCallback {
        void onClickBill(Leasehold leasehold);

        void onClickInfo(Leasehold leasehold);

        void onClickCheckLeasehold(Leasehold leasehold);
    }

    public LessorLeaseholdRowViewFactory(List<Leasehold> leaseholds, LessorLeaseholdRowViewFactoryCallback callback) {
        // Copies the list, so later changes to the caller's list do not change getCount.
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
        // Inflation uses the application context and no parent, so each call returns a new,
        // detached row.
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_lessor_leasehold, null, false);

        final Leasehold leasehold = (Leasehold) item;

        TextView txtTitle = (TextView) rowView.findViewById(R.id.txt_title);
        TextView txtAddress = (TextView) rowView.findViewById(R.id.txt_address);
        TextView txtType = (TextView) rowView.findViewById(R.id.txt_type);
        TextView txtBill = (TextView) rowView.findViewById(R.id.txt_bill);

        // A missing house or title sets empty text rather than leaving the layout's text in place.
        if (leasehold.house != null && leasehold.house.title != null) {
            txtTitle.setText(leasehold.house.title);
        }
        else {
            txtTitle.setText("");
        }
        if (leasehold.house != null && leasehold.house.address != null) {
            Address address = leasehold.house.address;
            // Null lines are skipped and the rest are joined directly, so line1 "Flat 3" and line2
            // "Main St" give "Flat 3Main St".
            String addressString = (address.line1 == null ? "" : address.line1) + (address.line2 == null ? "" : address.line2)
                    + (address.line3 == null ? "" : address.line3) + (address.line4 == null ? "" : address.line4);
            txtAddress.setText(addressString);
        } else {
            txtAddress.setText("");
        }
        if (leasehold.house != null && leasehold.house.type != null) {
            txtType.setText(Constant.getHouseType(leasehold.house.type));
        }
        else {
            // INVISIBLE hides an unknown type but keeps its space in the row.
            txtType.setVisibility(View.INVISIBLE);
        }

        // The three listeners are attached together, so with a null callback none of them is.
        if (mCallback != null) {
            txtBill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClickBill(leasehold);
                }
            });
            rowView.findViewById(R.id.txt_check_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClickCheckLeasehold(leasehold);
                }
            });

            // The info tap covers the whole layout_info_content container.
            rowView.findViewById(R.id.layout_info_content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClickInfo(leasehold);
                }
            });
        }

        return rowView;
    }

    /**
     * Set by the constructor; null leaves every tap target without an action.
     */
    protected LessorLeaseholdRowViewFactoryCallback mCallback = null;
    /**
     * The constructor replaces this with its copy of the caller's list.
     */
    protected List<Leasehold> mLeaseholds = new ArrayList<>();
}
