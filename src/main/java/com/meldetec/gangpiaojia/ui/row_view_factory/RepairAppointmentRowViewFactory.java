/*
 * Builds one list row per repair appointment, showing its creation time, repair item, description
 * and a status label. The constructor copies the list, and getCount and getItem index that copy.
 * getView inflates a new row for the object handed to it, cast to Appointment.
 */
package com.meldetec.gangpiaojia.ui.row_view_factory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.model.Appointment;

import java.util.ArrayList;
import java.util.List;

public class RepairAppointmentRowViewFactory extends RowViewFactory {
    protected List<Appointment> mAppointments = new ArrayList<Appointment>();

    public RepairAppointmentRowViewFactory(List<Appointment> appointments) {
        super();

        // The copy keeps later changes to the caller's list from shifting positions here.
        this.mAppointments = new ArrayList<Appointment>(appointments);
    }

    @Override
    public int getCount() {
        return this.mAppointments.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mAppointments.get(position);
    }

    @Override
    public View getView(Object object) {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_repair_appointment, null, false);

        Appointment appointment = (Appointment) object;

        TextView txtCreatedAt = (TextView) rowView.findViewById(R.id.txt_created_at);
        TextView txtRepairItem = (TextView) rowView.findViewById(R.id.txt_repair_item);
        TextView txtStatus = (TextView) rowView.findViewById(R.id.txt_status);
        TextView txtDescription = (TextView) rowView.findViewById(R.id.txt_description);

        // created_at is shown as stored, with no date formatting.
        txtCreatedAt.setText( appointment.created_at );

        if (appointment.data != null) {
            txtRepairItem.setText( appointment.data.repair_item );
            // Only the description gets a null guard; repair_item is passed through as it is.
            txtDescription.setText( appointment.data.description == null ? "" : appointment.data.description );
        } else {
            txtRepairItem.setText("");
            txtDescription.setText("");
        }

        // Status codes map to string resources: 100 to appointment_submitted, 200 to
        // appointment_processing and 300 to appointment_complete; status 250, for example, matches
        // none and falls to the else branch.
        if (appointment.status == 100) {
            txtStatus.setText( Util.getString(R.string.appointment_submitted) );
        } else if (appointment.status == 200) {
            txtStatus.setText( Util.getString(R.string.appointment_processing) );
        } else if (appointment.status == 300) {
            txtStatus.setText( Util.getString(R.string.appointment_complete) );
        } else {
            // INVISIBLE keeps the view's space, so the row layout does not shift.
            txtStatus.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }
}
