/*
 * Shows the lessor's published leaseholds that have no lease attached, and turns the edit, promote
 * and info actions on each row into navigation to other screens. Every resume calls updateData,
 * which fetches through LeaseholdService, filters the result into a new list, builds a new row
 * factory over it and calls updateUI. updateUIRunnable then hands that factory to the adapter that
 * configUI created, and refreshes it. Each row action puts its target fragment into
 * SessionManager's VAULT_FRAGMENT slot and then starts GeneralFragmentActivity.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.HouseService;
import com.meldetec.gangpiaojia.service.LeaseholdService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.service.model.ResponseListWrapper;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.ui.row_view_factory.PublishedLeaseholdRowViewFactory;
import com.meldetec.gangpiaojia.ui.row_view_factory.RowViewFactoryListAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class PublishedLeaseholdListFragment extends BaseListFragment {
    private static String TAG = "PublishedLeaseholdListFragment";

    /**
     * Replaced with a new list on every successful load rather than cleared and refilled, so a
     * factory built earlier keeps pointing at the list it was given.
     */
    protected List<Leasehold> mLeaseholds = new ArrayList<>();
    protected PublishedLeaseholdRowViewFactory mFactory = null;
    /**
     * Created once in configUI and passed to every factory that updateData builds; until configUI
     * has run it is null.
     */
    protected PublishedLeaseholdRowViewFactory.PublishedLeaseholdRowViewFactoryCallback mFactoryCallback = null;

    public static PublishedLeaseholdListFragment getInstance() {
        PublishedLeaseholdListFragment frag = new PublishedLeaseholdListFragment();
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, not only on first display, so the list is fetched again whenever
        // the fragment comes back into view.
        updateData();
    }

    @Override
    public String getTitle() {
        return Util.getString(R.string.profile_my_published_leasehold);
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);
    }

    @Override
    public void configUI() {
        super.configUI();
        mFactoryCallback = new PublishedLeaseholdRowViewFactory.PublishedLeaseholdRowViewFactoryCallback() {
            @Override
            public void onClickEdit(Leasehold leasehold) {
                // Edit needs the full House record, so a loading screen covers the fetch that runs
                // before navigation.
                showLoadingScreen(true, null, Util.getString(R.string.msg_loading));
                HouseService service = ServiceManager.sharedInstance().getServiceHandler().create(HouseService.class);
                // Assumes the row's leasehold carries a non-null house.
                Call<ResponseWrapper<House>> call = service.getHouse(leasehold.house.id);
                call.enqueue(new ResponseHandler<ResponseWrapper<House>>() {
                    @Override
                    public void onResponseParsed(Call<ResponseWrapper<House>> call, Response<ResponseWrapper<House>> response) {
                        // A missing body or missing data goes through this handler's own
                        // onFailure, which hides the loading screen and shows the error message.
                        if (response.body() == null || response.body().data == null) {
                            onFailure(call, null);
                            return;
                        }
                        House house = response.body().data;
                        // The loading screen is hidden before navigating, so it is not left up
                        // when this screen is shown again.
                        showLoadingScreen(false, null, null);
                        PostRentalFragment frag = PostRentalFragment.getInstance(
                                house.type,
                                house
                        );
                        // The target fragment travels through the session store, not the Intent,
                        // so it must be stored before the activity is started.
                        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                        Activity activity = getActivity();
                        // The reply can arrive after the fragment has detached (getActivity then
                        // returns null) or while the activity is finishing; navigation is skipped
                        // in both cases.
                        if (activity != null && !activity.isFinishing()) {
                            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                            Util.moveToActivity(activity, intent, true);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<House>> call, Throwable t) {
                        showLoadingScreen(false, null, null);
                        onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
                    }
                });
            }

            @Override
            public void onClickPromote(Leasehold leasehold) {
                // Needs no network call: only the leasehold id is passed to the promote screen.
                PromoteArticleFragment frag = PromoteArticleFragment.getInstance(leasehold.id);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent, true);
                }
            }

            @Override
            public void onClickInfo(Leasehold leasehold) {
                // Passes the house object embedded in the row as it is, unlike edit, which first
                // fetches the house again by id.
                HouseDetailFragment frag = HouseDetailFragment.getInstance(leasehold.house);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent);
                }
            }
        };
        // Bound at first to the current list, which is empty until the first load completes.
        mFactory = new PublishedLeaseholdRowViewFactory(mLeaseholds, mFactoryCallback);
        mAdapter = new RowViewFactoryListAdapter(mFactory);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();
        // updateData replaces mFactory with a new instance; without this the adapter would keep
        // drawing the old factory and its old list.
        mAdapter.setFactory(mFactory);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateData() {
        super.updateData();
        LeaseholdService service = ServiceManager.sharedInstance().getServiceHandler().create(LeaseholdService.class);
        Call<ResponseListWrapper<Leasehold>> call = service.getLessorLeasehold();
        call.enqueue(new ResponseHandler<ResponseListWrapper<Leasehold>>() {
            @Override
            public void onResponseParsed(Call<ResponseListWrapper<Leasehold>> call, Response<ResponseListWrapper<Leasehold>> response) {
                // Routes an empty reply to onFailure, leaving the previous list on screen.
                if (response.body() == null || response.body().data == null) {
                    onFailure(call, null);
                    return;
                }
                List<Leasehold> leaseholds = new ArrayList<>();
                // Keeps only entries whose lease is null; for example, three returned leaseholds
                // with one already leased give two rows.
                for (Leasehold leasehold : response.body().data) {
                    if (leasehold.lease == null) {
                        leaseholds.add(leasehold);
                    }
                }
                mLeaseholds = leaseholds;
                mFactory = new PublishedLeaseholdRowViewFactory(mLeaseholds, mFactoryCallback);
                updateUI();
            }

            @Override
            public void onFailure(Call<ResponseListWrapper<Leasehold>> call, Throwable t) {
                // Only the handler's default failure handling runs here; unlike the edit path, no
                // message is shown.
                super.onFailure(call, t);
            }
        });
    }
}
