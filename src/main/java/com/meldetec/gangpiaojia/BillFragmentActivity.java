/*
 * Shows the bills of one leasehold in four tabs (water, electricity, gas and rent) and opens a
 * form for creating a bill. configUI reads the leasehold id from the intent and builds the action
 * bar and the four BillListFragment pages. It must run before any updateData reply arrives,
 * because updateData writes into those fragments. updateData runs on every resume: when the id is
 * 0 it first asks the server for the lessee's leaseholds and adopts the first one's id, then loads
 * that leasehold's bills into mBills and hands each tab its share. The create-bill form reaches
 * GeneralFragmentActivity through the SessionManager fragment vault.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.gangpiaojia.fragment.BillListFragment;
import com.meldetec.gangpiaojia.fragment.FormFragment;
import com.meldetec.gangpiaojia.service.HouseKeeperService;
import com.meldetec.gangpiaojia.service.LeaseholdService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Bill;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.service.model.ResponseListWrapper;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.ui.form.ButtonFieldModel;
import com.meldetec.gangpiaojia.ui.form.EditTextFieldModel;
import com.meldetec.gangpiaojia.ui.form.FieldModel;
import com.meldetec.gangpiaojia.ui.form.SelectionFieldModel;
import com.meldetec.util.MessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class BillFragmentActivity extends BaseTabFragmentActivity {
    private static String TAG="BillFragmentActivity";
    // extra
    public static String INTENT_LEASEHOLD_ID = "leasehold_id";

    /**
     * The four tab pages. updateData fills them through setData, so configUI must create them
     * before the first server reply arrives.
     */
    protected BillListFragment mWaterBillListFrag;
    protected BillListFragment mElectricityBillListFrag;
    protected BillListFragment mGasBillListFrag;
    protected BillListFragment mRentBillListFrag;
    protected ViewGroup mLayoutActionBar=null;
    protected ViewGroup mLayoutActionBarContent=null;

    /**
     * All bills last fetched for mLeaseholdId, of every type. Each successful fetch replaces the
     * list object rather than changing it, so the fragments only see new data through setData.
     */
    protected List<Bill> mBills=new ArrayList<Bill>();

    // intents
    protected int mLeaseholdId=0;



    @Override
    public int layoutRes() {
        return R.layout.activity_bill_fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches on every resume, so a bill created in the form appears when the user comes
        // back here.
        updateData();
    }

    @Override
    public void configUI() {
        super.configUI();

        mLeaseholdId = getIntent().getIntExtra(INTENT_LEASEHOLD_ID, 0);

        // create action bar
        mLayoutActionBar= (ViewGroup) findViewById(R.id.layout_action_bar);
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v=inflater.inflate(R.layout.action_bar_content_view, null, false);
        ((TextView) v.findViewById(R.id.txt_title)).setText(Util.getString(R.string.bill_title));


        // make back button clickable
        v.findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity=BillFragmentActivity.this;
                // Ignores taps that arrive after the activity has begun finishing.
                if (activity==null || activity.isFinishing()){
                    return;
                }
                activity.onBackPressed();
            }
        });

        // update visibility of action bar item(s)
        ((TextView) v.findViewById(R.id.txt_right)).setText(Util.getString(R.string.bill_new));
        // The right-hand action bar item, labelled as a new bill, opens the create-bill form.
        v.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
        v.findViewById(R.id.layout_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code below relies on field order: index 0 is the type, 1 the year, 2 the
                // month, and the button comes last.
                final List<FieldModel> fieldModels=new ArrayList<FieldModel>();

                // Display labels and submitted values are two index-aligned lists from Constant,
                // both in water, electricity, gas, rent order.
                fieldModels.add(new SelectionFieldModel("type", Util.getString(R.string.bill_type), Constant.getBillType(),
                        Constant.getBillTypeValues()));
                fieldModels.add(new EditTextFieldModel("bill_year", Util.getString(R.string.bill_year), "",
                        InputType.TYPE_CLASS_NUMBER));
                fieldModels.add(new EditTextFieldModel("bill_month", Util.getString(R.string.bill_month), "",
                        InputType.TYPE_CLASS_NUMBER));

                fieldModels.add(new ButtonFieldModel("btn", Util.getString(R.string.msg_confirm), new Runnable() {
                    @Override
                    public void run() {
                        // check whether all fields are not empty
                        boolean isValid=true;
                        // Every field except the one named btn must be non-empty. If any is empty,
                        // no request is sent and no message is shown.
                        for (FieldModel f: fieldModels){
                            if (!f.fieldName.equals("btn") && f.getValue().length()==0){
                                isValid=false;
                            }
                        }

                        if (isValid) {
                            // Each part is sent as a text/plain multipart body; the leasehold id
                            // goes as its decimal string, so 7 becomes "7".
                            RequestBody rbLeaseholdId = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(mLeaseholdId));
                            RequestBody rbType = RequestBody.create(MediaType.parse("text/plain"), fieldModels.get(0).getValue());
                            RequestBody rbBillYear = RequestBody.create(MediaType.parse("text/plain"), fieldModels.get(1).getValue());
                            RequestBody rbBillMonth = RequestBody.create(MediaType.parse("text/plain"), fieldModels.get(2).getValue());

                            // request server to create bill
                            HouseKeeperService service=ServiceManager.sharedInstance().getServiceHandler().create(HouseKeeperService.class);
                            Call<ResponseWrapper<Bill>> call=service.postCreateBill(rbLeaseholdId, rbType, rbBillYear, rbBillMonth, null, null);
                            call.enqueue(new ResponseHandler<ResponseWrapper<Bill>>() {
                                @Override
                                public void onResponseParsed(Call<ResponseWrapper<Bill>> call, Response<ResponseWrapper<Bill>> response) {
                                    // Success needs both a body and its data. Anything else goes
                                    // to the else branch, which tells validation errors apart from
                                    // other errors.
                                    if (response.body()!=null && response.body().data!=null){
                                        // success, we show a message dialog and return to previous activity
                                        final FragmentActivity activity= fieldModels.get(0).getActivity();
                                        FieldModel.onShowMessage(activity, Util.getString(R.string.msg_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                            @Override
                                            public void onClickPositiveButton(MessageDialogFragment messageDialogFragment, DialogInterface dialog, int which) {
                                                // Once the user confirms, Util.backToActivity is
                                                // called on the form's activity; the guard drops the
                                                // tap if that activity is already finishing.
                                                if (activity==null || activity.isFinishing()){
                                                    return;
                                                }

                                                Util.backToActivity(activity);
                                            }

                                            @Override
                                            public void onClickNegativeButton(MessageDialogFragment messageDialogFragment, DialogInterface dialog, int which) {
                                            }
                                        });
                                    }
                                    else{
                                        // field issues we need to show error, other un-defined error call
                                        if (response.code()==422){
                                            // A 422 reply carries field validation messages. The
                                            // loading screen is hidden and those messages are
                                            // joined into one string for the dialog.
                                            showLoadingScreen(false, null, null);

                                            String errorMsg=ServiceManager.convertFromValidationMessageToString(response.errorBody());
                                            FieldModel.onShowMessage(fieldModels.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                                        }
                                        else {
                                            // Any other unusable reply is treated like a failed
                                            // call, with a null throwable, so the user sees the
                                            // generic error.
                                            onFailure(call, null);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseWrapper<Bill>> call, Throwable t) {
                                    super.onFailure(call, t);

                                    // Runs for network errors and also for replies routed here
                                    // from onResponseParsed.
                                    FieldModel.onShowMessage(fieldModels.get(0).getActivity(), Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
                                }
                            });
                        }
                    }
                }));

                // The form fragment is placed in the session vault. GeneralFragmentActivity reads
                // it from there in its configUI, so it must be stored before the intent is
                // started.
                FormFragment fragment = FormFragment.getInstance(Util.getString(R.string.bill_new), fieldModels);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);

                final Activity activity = BillFragmentActivity.this;
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                Intent intent = new Intent(BillFragmentActivity.this, GeneralFragmentActivity.class);
                Util.moveToActivity(activity, intent, true);
            }
        });


        // The inflated bar content is added to the layout's action bar holder and kept, so the
        // back button can be made visible through it.
        mLayoutActionBar.addView(v);
        mLayoutActionBarContent= (ViewGroup) v;

        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.VISIBLE);


        // Every page starts with the same mBills list, which is still empty at this point;
        // updateData later gives each page only its own type. Tab order here must match the order
        // of mFragments and mTitles, which the adapter reads by index.
        mFragments.add(mWaterBillListFrag = BillListFragment.getInstance(mBills, mLeaseholdId));
        mTitles.add(Util.getString(R.string.bill_water));

        mFragments.add(mElectricityBillListFrag = BillListFragment.getInstance(mBills, mLeaseholdId));
        mTitles.add(Util.getString(R.string.bill_electricity));

        mFragments.add(mGasBillListFrag = BillListFragment.getInstance(mBills, mLeaseholdId));
        mTitles.add(Util.getString(R.string.bill_gas));

        mFragments.add(mRentBillListFrag = BillListFragment.getInstance(mBills, mLeaseholdId));
        mTitles.add(Util.getString(R.string.bill_rent));

        // create NormalPagerAdapter for view pager
        mAdapter=new NormalPagerAdapter(getSupportFragmentManager(), mFragments, mTitles);
        mPager.setAdapter(mAdapter);
        mTabs.setViewPager(mPager);
    }

    protected void updateData(){
        // Splits mBills by type into four new lists and pushes them to the tabs. Bills whose type
        // matches none of the four constants are dropped, and each bill's type must be non-null
        // because equals is called on it. For example, bills typed water, rent, water give the
        // water tab two bills, the rent tab one, and the others empty lists.
        Runnable updateFragmentDataRunnable=new Runnable() {
            @Override
            public void run() {
                List<Bill> waterBills=new ArrayList<Bill>();
                List<Bill> electricityBills=new ArrayList<Bill>();
                List<Bill> gasBills=new ArrayList<Bill>();
                List<Bill> rentBills=new ArrayList<Bill>();

                for (Bill b: mBills){
                    if (b.type.equals(Constant.BILL_TYPE_WATER)){
                        waterBills.add(b);
                    }
                    else if (b.type.equals(Constant.BILL_TYPE_ELECTRICITY)){
                        electricityBills.add(b);
                    }
                    else if (b.type.equals(Constant.BILL_TYPE_GAS)){
                        gasBills.add(b);
                    }
                    else if (b.type.equals(Constant.BILL_TYPE_RENT)){
                        rentBills.add(b);
                    }
                }

                mWaterBillListFrag.setData(waterBills);
                mElectricityBillListFrag.setData(electricityBills);
                mGasBillListFrag.setData(gasBills);
                mRentBillListFrag.setData(rentBills);
            }
        };

        // Fetches the bills of mLeaseholdId. It reads the field only when run, so the leasehold
        // lookup below can set the id first.
        Runnable getBillRunnable=new Runnable() {
            @Override
            public void run() {
                HouseKeeperService service=ServiceManager.sharedInstance().getServiceHandler().create(HouseKeeperService.class);
                Call<ResponseListWrapper<Bill>> call=service.getLeaseholdBill(mLeaseholdId);
                call.enqueue(new ResponseHandler<ResponseListWrapper<Bill>>() {
                    @Override
                    public void onResponseParsed(Call<ResponseListWrapper<Bill>> call, Response<ResponseListWrapper<Bill>> response) {
                        if (response.body()!=null && response.body().data!=null){
                            // success
                            mBills=new ArrayList<Bill>(response.body().data);

                            updateFragmentDataRunnable.run();
                        }
                        else{
                            // A reply without data is reported the same way as a failed call.
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseListWrapper<Bill>> call, Throwable t) {
                        super.onFailure(call, t);

                        onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
                    }
                });
            }
        };

        // An id of 0 means no leasehold was passed in, so the lessee's leaseholds are fetched
        // first and the bill request is chained after that reply.
        if (mLeaseholdId==0){
            // get lessee leasehold from server
            LeaseholdService service=ServiceManager.sharedInstance().getServiceHandler().create(LeaseholdService.class);
            final Call<ResponseListWrapper<Leasehold>> call=service.getLesseeLeasehold();
            call.enqueue(new ResponseHandler<ResponseListWrapper<Leasehold>>() {
                @Override
                public void onResponseParsed(Call<ResponseListWrapper<Leasehold>> call, Response<ResponseListWrapper<Leasehold>> response) {
                    if (response.body()!=null && response.body().data!=null){
                        List<Leasehold> leaseholds=response.body().data;

                        // With no leasehold, the tabs are cleared to empty lists and no bill
                        // request is made. mLeaseholdId stays 0, so the lookup repeats on the next
                        // resume.
                        if (leaseholds.size()==0){
                            // no valid leasehold
                            mBills=new ArrayList<Bill>();

                            updateFragmentDataRunnable.run();
                        }
                        else{
                            // fetch bills for first leasehold
                            mLeaseholdId=leaseholds.get(0).id;

                            // The first leasehold in the reply is chosen, and its id is stored in
                            // mLeaseholdId before getBillRunnable reads it.
                            getBillRunnable.run();
                        }
                    }
                    else{
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<ResponseListWrapper<Leasehold>> call, Throwable t) {
                    super.onFailure(call, t);

                    onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
                }
            });
        }
        else {
            getBillRunnable.run();
        }
    }

    /**
     * Pager adapter that serves fragments and titles straight from the lists it is given. getCount
     * uses only the fragment list while getPageTitle indexes the title list with the same
     * position, so both lists need the same length.
     */
    public class NormalPagerAdapter extends FragmentPagerAdapter {
        protected List<Fragment> mFragments=new ArrayList<Fragment>();
        protected List<String> mTitles=new ArrayList<String>();
        
        public NormalPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles){
            super(fm);
            mFragments=fragments;
            mTitles=titles;
        }

        @Override
        public CharSequence getPageTitle(int position){
            return mTitles.get(position);
        }

        @Override
        public Fragment getItem(int i) {
            return mFragments.get(i);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
