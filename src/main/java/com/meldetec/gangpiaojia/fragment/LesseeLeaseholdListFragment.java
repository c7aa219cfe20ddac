/*
 * Lists the current lessee's leaseholds and opens related screens from each row. configUI builds a
 * row callback, a row factory over mLeaseholds and the list adapter. Each onResume calls
 * updateData, which fetches the list, replaces mLeaseholds, builds a new factory with the same
 * callback and calls updateUI. updateUIRunnable then gives that factory to the adapter and
 * refreshes the list. Row actions put the target fragment in the session vault, or pass an id as
 * an extra, and then start an activity.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meldetec.gangpiaojia.BillFragmentActivity;
import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.LeaseholdService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.service.model.ResponseListWrapper;
import com.meldetec.gangpiaojia.ui.form.FormConstant;
import com.meldetec.gangpiaojia.ui.row_view_factory.LesseeLeaseholdRowViewFactory;
import com.meldetec.gangpiaojia.ui.row_view_factory.RowViewFactoryListAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class LesseeLeaseholdListFragment extends BaseListFragment {

    private static String TAG = "LesseeLeaseholdListFragment";

    /**
     * Replaced as a whole by each fetch rather than changed in place, which is why the factory
     * built over it must be rebuilt.
     */
    protected List<Leasehold> mLeaseholds = new ArrayList<>();

    protected LesseeLeaseholdRowViewFactory mFactory = null;

    /**
     * Kept so every rebuilt factory shares the same row actions.
     */
    protected LesseeLeaseholdRowViewFactory.LesseeLeaseholdRowViewFactoryCallback mFactoryCallback = null;

    public static LesseeLeaseholdListFragment getInstance() {
        LesseeLeaseholdListFragment frag = new LesseeLeaseholdListFragment();
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches again on every resume, so the list is current after returning from the bill or
        // repair screens.
        updateData();
    }

    @Override
    public String getTitle() {
        return Util.getString(R.string.profile_my_leased_leasehold);
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
    }

    @Override
    public void configUI() {
        super.configUI();

        mFactoryCallback = new LesseeLeaseholdRowViewFactory.LesseeLeaseholdRowViewFactoryCallback() {

            // Both the check and info actions open house detail for the leasehold's house through
            // the vault and GeneralFragmentActivity.
            @Override
            public void onClickCheckLeasehold(Leasehold leasehold) {
                // Go to house detail fragment
                HouseDetailFragment frag = HouseDetailFragment.getInstance(leasehold.house);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);

                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Util.moveToActivity(activity, new Intent(activity, GeneralFragmentActivity.class));
                }
            }

            @Override
            public void onClickBill(Leasehold leasehold) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {

                    Intent intent = new Intent(activity, BillFragmentActivity.class);
                    intent.putExtra(BillFragmentActivity.INTENT_LEASEHOLD_ID, leasehold.id);
                    Util.moveToActivity(activity, intent, true);
                }
            }

            @Override
            public void onClickBookRepair(Leasehold leasehold) {
                // Builds a repair-booking form tied to this leasehold id and hands it over through
                // the vault.
                FormFragment frag = FormFragment.getInstance(
                        Util.getString(R.string.repair_booking_title),
                        FormConstant.getRepairBookingForm(leasehold.id), true);

                // Save fragment
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);

                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent, true);
                }
            }

            @Override
            public void onClickRepairRecord(Leasehold leasehold) {
                // Opens the repair records for this leasehold id.
                RepairListFragment frag = RepairListFragment.getInstance(leasehold.id);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);

                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent, true);
                }

            }

            @Override
            public void onClickInfo(Leasehold leasehold) {
                // Go to house detail fragment
                HouseDetailFragment frag = HouseDetailFragment.getInstance(leasehold.house);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);

                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Util.moveToActivity(activity, new Intent(activity, GeneralFragmentActivity.class));
                }

            }
        };


        // Starts over the empty list until the first fetch returns.
        mFactory = new LesseeLeaseholdRowViewFactory(mLeaseholds, mFactoryCallback);


        mAdapter = new RowViewFactoryListAdapter(mFactory);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();
        // Needed because updateData replaces mFactory, and the adapter would otherwise keep
        // drawing the old list; relies on configUI having created mAdapter.
        mAdapter.setFactory(mFactory);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateData() {
        super.updateData();
        LeaseholdService service = ServiceManager.sharedInstance().getServiceHandler().create(LeaseholdService.class);
        Call<ResponseListWrapper<Leasehold>> call = service.getLesseeLeasehold();
        call.enqueue(new ResponseHandler<ResponseListWrapper<Leasehold>>() {
            @Override
            public void onResponseParsed(Call<ResponseListWrapper<Leasehold>> call,
                                         Response<ResponseListWrapper<Leasehold>> response) {
                // A missing body or missing data goes through onFailure with a null throwable, so
                // the base failure handling covers both network errors and empty replies.
                if (response.body() != null && response.body().data != null) {
                    mLeaseholds = response.body().data;

                    mFactory = new LesseeLeaseholdRowViewFactory(
                            mLeaseholds, mFactoryCallback);

                    updateUI();
                }
                else {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseListWrapper<Leasehold>> call, Throwable t) {
                // Leaves failure handling to ResponseHandler's default behaviour; the list keeps
                // its previous contents.
                super.onFailure(call, t);
            }
        });
    }

}
