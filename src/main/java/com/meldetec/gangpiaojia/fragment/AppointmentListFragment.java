/*
 * The fetch runs on each resume. On success it replaces the list and builds a new row factory, and
 * the redraw swaps that factory into the same adapter. One callback object, made in configUI, is
 * handed to every factory. Its actions store the target fragment under VAULT_FRAGMENT before
 * opening GeneralFragmentActivity.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.AppointmentService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Appointment;
import com.meldetec.gangpiaojia.service.model.ResponseListWrapper;
import com.meldetec.gangpiaojia.ui.row_view_factory.AppointmentRowViewFactory;
import com.meldetec.gangpiaojia.ui.row_view_factory.RowViewFactoryListAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The user's appointments, reloaded on every resume. Pay opens the payment page; check opens the
 * house of the appointment's leasehold.
 */
public class AppointmentListFragment extends BaseListFragment {
    private static String TAG = "AppointmentListFragment";

    /**
     * The list is replaced on each successful load, not cleared and refilled.
     */
    protected List<Appointment> mAppointments = new ArrayList<>();
    protected AppointmentRowViewFactory mFactory = null;
    protected AppointmentRowViewFactory.AppointmentRowViewFactoryCallback mFactoryCallback = null;

    public static AppointmentListFragment getInstance() {
        return new AppointmentListFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume comes after onActivityCreated, so configUI has already made the adapter and
        // callback before the first fetch.
        updateData();
    }

    @Override
    public String getTitle() {
        return Util.getString(R.string.profile_my_booked_leasehold);
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        // The base action bar hides the back button, and this screen shows it.
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
    }

    @Override
    public void configUI() {
        super.configUI();
        mFactoryCallback = new AppointmentRowViewFactory.AppointmentRowViewFactoryCallback() {
            @Override
            public void onClickPay(Appointment appointment) {
                // The page address is built from the payment id in the same way as buyCredit in
                // HomeActivity.
                openFragment(WebViewFragment.getInstance(ServiceManager.sharedInstance().getPaymentWebViewUrl(appointment.payment.id)));
            }

            @Override
            public void onClickCheckAppointment(Appointment appointment) {
                // A tap does nothing unless the appointment has both a leasehold and a house.
                if (appointment.leasehold != null && appointment.leasehold.house != null) {
                    openFragment(HouseDetailFragment.getInstance(appointment.leasehold.house));
                }
            }

            @Override
            public void onClick(Appointment appointment) {
            }
        };
        mFactory = new AppointmentRowViewFactory(mAppointments, mFactoryCallback);
        mAdapter = new RowViewFactoryListAdapter(mFactory);
        mListView.setAdapter(mAdapter);
    }

    protected void openFragment(BaseFragment frag) {
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
        Activity activity = getActivity();
        // The fragment is stored first. Navigation is skipped if the fragment is detached or the
        // activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            Util.moveToActivity(activity, new Intent(activity, GeneralFragmentActivity.class), true);
        }
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();
        // The newest factory goes into the existing adapter, so the list view keeps the same
        // adapter across reloads.
        mAdapter.setFactory(mFactory);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateData() {
        super.updateData();
        AppointmentService service = ServiceManager.sharedInstance().getServiceHandler().create(AppointmentService.class);
        Call<ResponseListWrapper<Appointment>> call = service.getMyAppointment();
        call.enqueue(new ResponseHandler<ResponseListWrapper<Appointment>>() {
            @Override
            public void onResponseParsed(Call<ResponseListWrapper<Appointment>> call, Response<ResponseListWrapper<Appointment>> response) {
                // With no body or no data, the error dialog shows and the current list stays as it
                // is.
                if (response.body() == null || response.body().data == null) {
                    onFailure(call, null);
                    return;
                }
                // The server list is copied, so the factory holds its own list.
                mAppointments = new ArrayList<>(response.body().data);
                mFactory = new AppointmentRowViewFactory(mAppointments, mFactoryCallback);
                // The redraw is posted and runs only while the view exists.
                updateUI();
            }

            @Override
            public void onFailure(Call<ResponseListWrapper<Appointment>> call, Throwable t) {
                super.onFailure(call, t);
                onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
            }
        });
    }
}
