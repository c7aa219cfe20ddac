/*
 * Turns a list of appointments into list rows built from the row_appointment layout, and builds a
 * new row on each getView call. The constructor keeps a copy of the list and the callback, and
 * getCount and getItem index that copy. getView casts the item back to Appointment. It then fills
 * in the title, the joined address, the booking type, the payment state and the progress status,
 * and routes taps to the callback. With a null callback the rows still render but get no click
 * listeners.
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
import com.meldetec.gangpiaojia.service.model.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * Row factory for appointments: callers give the data once at construction, and each getView call
 * inflates a new row rather than reusing one.
 */
public class AppointmentRowViewFactory extends RowViewFactory {
    /**
     * Receives tap actions from a row: getView calls onClickPay from the pay label of an unpaid
     * appointment and onClickCheckAppointment from the detail label.
     */
    public interface AppointmentRowViewFactoryCallback {
        void onClickPay(Appointment appointment);

        void onClickCheckAppointment(Appointment appointment);

        void onClick(Appointment appointment);
    }

    /**
     * The list is copied, so adding to or removing from the caller's list afterwards does not
     * change getCount; a null list throws here.
     */
    public AppointmentRowViewFactory(List<Appointment> appointments, AppointmentRowViewFactoryCallback callback) {
        mAppointments = new ArrayList<>(appointments);
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return mAppointments.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppointments.get(position);
    }

    @Override
    public View getView(Object item) {
        // Inflation uses the application context and no parent, so every call returns a new,
        // detached row.
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_appointment, null, false);
        final Appointment appointment = (Appointment) item;

        TextView txtTitle = (TextView) rowView.findViewById(R.id.txt_title);
        TextView txtAddress = (TextView) rowView.findViewById(R.id.txt_address);
        TextView txtType = (TextView) rowView.findViewById(R.id.txt_type);
        TextView txtPay = (TextView) rowView.findViewById(R.id.txt_pay);
        TextView txtStatus = (TextView) rowView.findViewById(R.id.txt_status);

        // appointment.leasehold and appointment.type are used without null checks, so each
        // appointment passed in is expected to carry both.
        txtTitle.setText(appointment.leasehold.title);
        if (appointment.leasehold.house != null && appointment.leasehold.house.address != null) {
            Address address = appointment.leasehold.house.address;
            // Null lines are skipped and the rest are joined with no separator, so line1 "Flat 3"
            // and line2 "Main St" give "Flat 3Main St".
            String addressString = (address.line1 == null ? "" : address.line1) + (address.line2 == null ? "" : address.line2)
                    + (address.line3 == null ? "" : address.line3) + (address.line4 == null ? "" : address.line4);
            txtAddress.setText(addressString);
        } else {
            txtAddress.setText("");
        }
        if (appointment.type.equals("pay_deposit")) {
            txtType.setText(Util.getString(R.string.booking_rent_direct));
        }
        else if (appointment.type.equals("reserve")) {
            txtType.setText(Util.getString(R.string.booking_book_appointment));
        }
        else if (appointment.type.equals("contact")) {
            txtType.setText(Util.getString(R.string.booking_contact_staff));
        }
        else {
            // An unrecognised type hides the label but keeps its space, because INVISIBLE views
            // still take part in layout.
            txtType.setVisibility(View.INVISIBLE);
        }

        // Without a payment record the label shows a dash placeholder and has no click action.
        if (appointment.payment == null) {
            txtPay.setVisibility(View.VISIBLE);
            txtPay.setText("---");
        }
        else {
            // Any status other than PAID counts as payable, and only that branch attaches the pay
            // listener.
            if (appointment.payment.status == Constant.PAYMENT_STATUS_PAID) {
                txtPay.setVisibility(View.VISIBLE);
                txtPay.setText(Util.getString(R.string.appointment_paid));
            }
            else {
                txtPay.setVisibility(View.VISIBLE);
                txtPay.setText(Util.getString(R.string.appointment_pay));
                if (mCallback != null) {
                    txtPay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCallback.onClickPay(appointment);
                        }
                    });
                }
            }
        }

        // 100: submitted, 200: processing, 300: completed
        if (appointment.status == 100) {
            txtStatus.setVisibility(View.VISIBLE);
            txtStatus.setText(Util.getString(R.string.appointment_status_submitted));
        }
        else if (appointment.status == 200) {
            txtStatus.setVisibility(View.VISIBLE);
            txtStatus.setText(Util.getString(R.string.appointment_status_processing));
        }
        else if (appointment.status == 300) {
            txtStatus.setVisibility(View.VISIBLE);
            txtStatus.setText(Util.getString(R.string.appointment_status_completed));
        }
        else {
            txtStatus.setVisibility(View.INVISIBLE);
        }

        // The detail label is wired only when there is a callback, so with a null callback the
        // rows are display only.
        if (mCallback != null) {
            rowView.findViewById(R.id.txt_check_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onClickCheckAppointment(appointment);
                }
            });
        }

        return rowView;
    }

    /**
     * Set by the constructor; null means getView attaches no click handlers.
     */
    protected AppointmentRowViewFactoryCallback mCallback = null;
    /**
     * The constructor replaces this with its copy of the caller's list.
     */
    protected List<Appointment> mAppointments = new ArrayList<>();
}
