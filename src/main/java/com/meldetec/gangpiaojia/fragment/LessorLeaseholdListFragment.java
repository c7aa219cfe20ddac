/*
 * Loads the lessor's leaseholds from the leasehold service and shows them as list rows, where row
 * taps open a house detail screen or a bill screen. configUI creates the row callback, an initial
 * factory over the empty list, and the adapter, so it has to run before any load result is
 * applied. Each onResume calls updateData. A good response replaces mLeaseholds with the entries
 * that have a lease and builds a new factory around them. updateUI then reaches updateUIRunnable,
 * which hands that new factory to the adapter and refreshes the list.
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
import com.meldetec.gangpiaojia.ui.row_view_factory.LessorLeaseholdRowViewFactory;
import com.meldetec.gangpiaojia.ui.row_view_factory.RowViewFactoryListAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class LessorLeaseholdListFragment extends BaseListFragment {
    private static String TAG = "LessorLeaseholdListFragment";

    /**
     * Takes no arguments; all data comes from the network once the fragment resumes.
     */
    public static LessorLeaseholdListFragment getInstance() {
        LessorLeaseholdListFragment frag = new LessorLeaseholdListFragment();
        return frag;
    }

    /// Data
    //////////////////////////////////////////////////////////////////////////
    protected List<Leasehold> mLeaseholds = new ArrayList<>();

    /// UI
    //////////////////////////////////////////////////////////////////////////
    protected LessorLeaseholdRowViewFactory mFactory = null;
    /**
     * Built once in configUI and passed to every factory that updateData creates, so all rows
     * share the same click handling.
     */
    protected LessorLeaseholdRowViewFactory.LessorLeaseholdRowViewFactoryCallback mFactoryCallback = null;

    /// Lifecycle
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is fetched again each time the user comes back to
        // this screen, for example from a bill screen.
        updateData();
    }

    /// View
    //////////////////////////////////////////////////////////////////////////
    @Override
    public String getTitle() {
        return Util.getString(R.string.profile_my_being_leased_leasehold);
    }

    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        // Shows the back control in the action bar provided by the base class.
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
    }

    public void configUI() {
        super.configUI();
        // factory
        mFactoryCallback = new LessorLeaseholdRowViewFactory.LessorLeaseholdRowViewFactoryCallback() {
            @Override
            public void onClickCheckLeasehold(Leasehold leasehold) {
                HouseDetailFragment frag = HouseDetailFragment.getInstance(leasehold.house);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                Activity activity = getActivity();
                // getActivity can be null once the fragment is detached, so navigation is skipped
                // when there is no live activity.
                if (activity != null && !activity.isFinishing()) {
                    Util.moveToActivity(activity, new Intent(activity, GeneralFragmentActivity.class));
                }
            }

            @Override
            public void onClickBill(Leasehold leasehold) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, BillFragmentActivity.class);
                    // Only the leasehold id is passed, as an extra. The leasehold object itself is
                    // not stored in the vault.
                    intent.putExtra(BillFragmentActivity.INTENT_LEASEHOLD_ID, leasehold.id);
                    Util.moveToActivity(activity, intent, true);
                }
            }

            @Override
            public void onClickInfo(Leasehold leasehold) {
                HouseDetailFragment frag = HouseDetailFragment.getInstance(leasehold.house);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Util.moveToActivity(activity, new Intent(activity, GeneralFragmentActivity.class));
                }
            }
        };
        // Until the first response this factory wraps the empty initial list, so the list shows no
        // rows.
        mFactory = new LessorLeaseholdRowViewFactory(mLeaseholds, mFactoryCallback);
        // adapter
        mAdapter = new RowViewFactoryListAdapter(mFactory);
        // listview
        mListView.setAdapter(mAdapter);
    }

    protected void updateUIRunnable() {
        super.updateUIRunnable();
        // The factory has to be set again because updateData replaces mFactory with a new object;
        // otherwise the adapter would still show the old list.
        mAdapter.setFactory(mFactory);
        mAdapter.notifyDataSetChanged();
    }

    /// Networking
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void updateData() {
        super.updateData();
        LeaseholdService service = ServiceManager.sharedInstance().getServiceHandler().create(LeaseholdService.class);
        Call<ResponseListWrapper<Leasehold>> call = service.getLessorLeasehold();
        call.enqueue(new ResponseHandler<ResponseListWrapper<Leasehold>>() {
            @Override
            public void onResponseParsed(Call<ResponseListWrapper<Leasehold>> call, Response<ResponseListWrapper<Leasehold>> response) {
                // A missing body or a missing data list is treated the same as a network failure.
                if (response.body() != null && response.body().data != null) {
                    List<Leasehold> leaseholds = new ArrayList<Leasehold>();
                    for (Leasehold leasehold : response.body().data) {
                        // Only leaseholds with a lease are kept. For example, if three come back
                        // and one has a null lease, two rows are shown.
                        if (leasehold.lease != null) {
                            leaseholds.add(leasehold);
                        }
                    }
                    mLeaseholds = leaseholds;
                    mFactory = new LessorLeaseholdRowViewFactory(mLeaseholds, mFactoryCallback);
                    updateUI();
                } else {
                    // Sends an empty or malformed body through the shared failure handling, with
                    // no throwable.
                    this.onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseListWrapper<Leasehold>> call, Throwable t) {
                super.onFailure(call, t);
            }
        });
    }

}
