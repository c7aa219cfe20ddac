/*
 * Builds one row_bill view per bill, showing the billing month and a paid or awaiting state, plus
 * links for the bill photo, the receipt photo and payment. Whether the bill has a receipt decides
 * its paid state. The constructor keeps a copy of the list, and getCount and getItem index it.
 * getView inflates a new row and forwards taps to the callback; it attaches no listeners when the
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
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.model.Bill;

import java.util.ArrayList;
import java.util.List;

public class BillRowViewFactory extends RowViewFactory {
    public interface BillRowViewFactoryCallback {
        void onClickBillPhoto(Bill bill);

        void onClickReceiptPhoto(Bill bill);

        void onClickPayBill(Bill bill);
    }

    public BillRowViewFactory(List<Bill> bills, BillRowViewFactoryCallback callback) {
        // Copies the list, so changes the caller makes after construction do not affect the row
        // count.
        mBills = new ArrayList<>(bills);
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return mBills.size();
    }

    @Override
    public Object getItem(int position) {
        return mBills.get(position);
    }

    @Override
    public View getView(Object item) {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_bill, null, false);
        final Bill bill = (Bill) item;

        TextView txtDate = (TextView) rowView.findViewById(R.id.txt_date);
        TextView txtStatus = (TextView) rowView.findViewById(R.id.txt_status);
        View layoutStatus = rowView.findViewById(R.id.layout_status);
        TextView txtBillPhoto = (TextView) rowView.findViewById(R.id.txt_bill);
        TextView txtReceiptPhoto = (TextView) rowView.findViewById(R.id.txt_receipt);
        TextView txtPay = (TextView) rowView.findViewById(R.id.txt_pay);

        // bill_year and bill_month fill the format string in that order, so the bill_date_format
        // resource must take year first, then month.
        txtDate.setText(String.format(Util.getString(R.string.bill_date_format), bill.bill_year, bill.bill_month));
        txtStatus.setText(Util.getString(bill.receipt == null ? R.string.bill_status_awaiting_payment : R.string.bill_status_paid));
        layoutStatus.setBackgroundResource(bill.receipt == null ? R.color.black : R.color.orange);

        // Rent bills lose both photo links; GONE also removes their space, so the remaining views
        // close up.
        if (Constant.BILL_TYPE_RENT.equals(bill.type)) {
            txtBillPhoto.setVisibility(View.GONE);
            txtReceiptPhoto.setVisibility(View.GONE);
        }

        // Listeners are still attached to photo links hidden for rent bills, but a GONE view
        // cannot be tapped; the pay link is wired whatever the receipt state.
        if (mCallback != null) {
            txtBillPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClickBillPhoto(bill);
                }
            });

            txtReceiptPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClickReceiptPhoto(bill);
                }
            });

            txtPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClickPayBill(bill);
                }
            });
        }


        return rowView;
    }

    /**
     * Set by the constructor; null leaves every link without an action.
     */
    protected BillRowViewFactoryCallback mCallback = null;
    /**
     * The constructor replaces this with its copy of the caller's list.
     */
    protected List<Bill> mBills = new ArrayList<>();
}
