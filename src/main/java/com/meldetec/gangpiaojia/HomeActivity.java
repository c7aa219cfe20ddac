/*
 * Builds the five home tabs, then wires the post button and a credit panel that starts hidden.
 * showLayoutCredit reveals the panel, and its confirm button hides it and passes the typed amount
 * to buyCredit. buyCredit posts the purchase, stores a payment web view fragment under
 * VAULT_FRAGMENT in the session vault and only then opens GeneralFragmentActivity. The post button
 * reads the session user to choose between role registration and the leasing choices.
 */
package com.meldetec.gangpiaojia;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.meldetec.gangpiaojia.fragment.FilterFragment;
import com.meldetec.gangpiaojia.fragment.LesseeLeaseholdListFragment;
import com.meldetec.gangpiaojia.fragment.LessorLeaseholdListFragment;
import com.meldetec.gangpiaojia.fragment.ProfileFragment;
import com.meldetec.gangpiaojia.fragment.PublishedLeaseholdListFragment;
import com.meldetec.gangpiaojia.fragment.WebViewFragment;
import com.meldetec.gangpiaojia.service.MyActionService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Payment;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.User;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The screen after login: search, my listings, my let properties, the housekeeper (tab 3) and the
 * profile. The post button opens role registration for a user without a role, else the leasing
 * choices; the profile opens the credit purchase here.
 */
public class HomeActivity extends BaseTabFragmentActivity {
    private static String TAG = "HomeActivity";

    protected View mLayoutCredit = null;

    @Override
    public void configUI() {
        // The fragment, title and icon lists and the pager views are inherited, so the base setup
        // runs before they are used.
        super.configUI();

        // The three lists are filled in step, so the n-th fragment, title and icon form tab n.
        // This order is the index showTab uses: 0 search, 1 published, 2 leased, 3 housekeeper, 4
        // profile.
        mFragments.add(FilterFragment.getInstance());
        mTitles.add(Util.getString(R.string.filter_title));
        mIconRes.add(R.drawable.tab_search);

        mFragments.add(PublishedLeaseholdListFragment.getInstance());
        mTitles.add(Util.getString(R.string.profile_my_published_leasehold));
        mIconRes.add(R.drawable.tab_published);

        mFragments.add(LessorLeaseholdListFragment.getInstance());
        mTitles.add(Util.getString(R.string.profile_my_being_leased_leasehold));
        mIconRes.add(R.drawable.tab_leased);

        mFragments.add(LesseeLeaseholdListFragment.getInstance());
        mTitles.add(Util.getString(R.string.housekeeper_title));
        mIconRes.add(R.drawable.tab_housekeeper);

        mFragments.add(ProfileFragment.getInstance());
        mTitles.add(Util.getString(R.string.profile_title));
        mIconRes.add(R.drawable.tab_profile);

        // The adapter is built only after all five tabs are added, because it takes the finished
        // lists.
        mAdapter = new MyPagerAdapter(getSupportFragmentManager(), this, mFragments, mTitles, mIconRes);
        mPager.setAdapter(mAdapter);
        // The tab strip is bound after the pager has its adapter, so it can read the tab count and
        // titles from it.
        mTabs.setViewPager(mPager);

        findViewById(R.id.txt_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User user = SessionManager.sharedInstance().getUser();
                // Both a missing user and a user whose role is null or "" count as having no role.
                if (user == null || Util.isEmpty(user.role)) {
                    showLayoutRegisterRole();
                } else {
                    showLayoutLeasing();
                }
            }
        });

        mLayoutCredit = findViewById(R.id.layout_credit);
        // The panel stays hidden until showLayoutCredit is called.
        mLayoutCredit.setVisibility(View.GONE);
        mLayoutCredit.findViewById(R.id.img_close_credit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutCredit.setVisibility(View.GONE);
            }
        });
        mLayoutCredit.findViewById(R.id.txt_credit_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String amount = ((EditText) mLayoutCredit.findViewById(R.id.edit_credit_amount)).getText().toString();
                // An empty field is ignored and the panel stays open. Typing "50" hides the panel
                // and calls buyCredit(50).
                if (amount.length() > 0) {
                    mLayoutCredit.setVisibility(View.GONE);
                    buyCredit(Integer.parseInt(amount));
                }
            }
        });
    }

    /**
     * The index follows the order in which configUI adds the tabs. For example, 4 shows the
     * profile.
     */
    public void showTab(int index) {
        mPager.setCurrentItem(index);
    }

    @Override
    public void showLayoutCredit() {
        mLayoutCredit.setVisibility(View.VISIBLE);
    }

    /**
     * The purchase is paid on the payment page that the server's answer names.
     */
    protected void buyCredit(int amount) {
        MyActionService service = ServiceManager.sharedInstance().getServiceHandler().create(MyActionService.class);
        Call<ResponseWrapper<Payment>> call = service.postBuyScore(amount);
        call.enqueue(new ResponseHandler<ResponseWrapper<Payment>>() {
            @Override
            public void onResponseParsed(Call<ResponseWrapper<Payment>> call, Response<ResponseWrapper<Payment>> response) {
                // A reply without a body or without payment data goes through onFailure with a
                // null throwable, so it shows the same error dialog as a network failure.
                if (response.body() != null && response.body().data != null) {
                    WebViewFragment fragment = WebViewFragment.getInstance(ServiceManager.sharedInstance().getPaymentWebViewUrl(response.body().data.id));
                    // The fragment is put in the vault before the activity starts, so it is
                    // already there when GeneralFragmentActivity is created.
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    // The reply arrives asynchronously, so the activity may be finishing by then.
                    // In that case no screen is opened.
                    if (!isFinishing()) {
                        Util.moveToActivity(HomeActivity.this, new Intent(HomeActivity.this, GeneralFragmentActivity.class), true);
                    }
                } else {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseWrapper<Payment>> call, Throwable t) {
                super.onFailure(call, t);
                onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
            }
        });
    }
}
