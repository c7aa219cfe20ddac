/*
 * Lists the repair appointments for one leasehold, whose id is set by getInstance and stays 0 if
 * the fragment is created another way. Every resume calls updateData, which asks
 * HouseKeeperService for that leasehold's repair appointments, copies them into a new list, builds
 * a new row factory over it and calls updateUI. updateUIRunnable then swaps that factory into the
 * adapter that configUI created and refreshes it.
 */
package com.meldetec.gangpiaojia.fragment;

import android.view.View;

import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.HouseKeeperService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Appointment;
import com.meldetec.gangpiaojia.service.model.ResponseListWrapper;
import com.meldetec.gangpiaojia.ui.row_view_factory.RepairAppointmentRowViewFactory;
import com.meldetec.gangpiaojia.ui.row_view_factory.RowViewFactoryListAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class RepairListFragment extends BaseListFragment {
    private static String TAG = "RepairListFragment";

    protected int mLeaseholdId = 0;
    protected List<Appointment> mAppointments = new ArrayList<>();
    protected RepairAppointmentRowViewFactory mFactory = null;

    public static RepairListFragment getInstance(int leaseholdId) {
        RepairListFragment fragment = new RepairListFragment();
        // Written straight into the field; updateData passes it unchanged to the service on every
        // load.
        fragment.mLeaseholdId = leaseholdId;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume, not only the first time.
        updateData();
    }

    @Override
    public String getTitle() {
        return Util.getString(R.string.lessee_leasehold_repair_record);
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
    }

    @Override
    public void configUI() {
        super.configUI();
        // Starts with the current list, which is empty until a load completes.
        mFactory = new RepairAppointmentRowViewFactory(mAppointments);
        mAdapter = new RowViewFactoryListAdapter(mFactory);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();
        // Needed because each load creates a new factory; the adapter would otherwise keep showing
        // the old one.
        mAdapter.setFactory(mFactory);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateData() {
        super.updateData();
        HouseKeeperService service = ServiceManager.sharedInstance().getServiceHandler().create(HouseKeeperService.class);
        Call<ResponseListWrapper<Appointment>> call = service.getRepairAppointments(mLeaseholdId);
        call.enqueue(new ResponseHandler<ResponseListWrapper<Appointment>>() {
            @Override
            public void onResponseParsed(Call<ResponseListWrapper<Appointment>> call, Response<ResponseListWrapper<Appointment>> response) {
                // A missing body or data goes through the failure path below, which shows an error
                // and keeps the old rows.
                if (response.body() == null || response.body().data == null) {
                    onFailure(call, null);
                    return;
                }
                // Copies the returned data into a fresh list, so later edits to the reply's list
                // do not reach the factory.
                mAppointments = new ArrayList<>(response.body().data);
                mFactory = new RepairAppointmentRowViewFactory(mAppointments);
                updateUI();
            }

            @Override
            public void onFailure(Call<ResponseListWrapper<Appointment>> call, Throwable t) {
                super.onFailure(call, t);
                // Runs after the handler's default failure handling, so every failure, including
                // an empty reply, shows an error dialog.
                onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
            }
        });
    }
}
