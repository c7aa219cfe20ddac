/*
 * Shows a list of bills and handles taps on a row: opening an image, picking one to upload, or
 * paying. Rows come from a BillRowViewFactory built over mBills and shown through a
 * RowViewFactoryListAdapter; setData swaps in a new list and factory and redraws. Picking an image
 * keeps the bill in mPickingBill until onActivityResult, which uploads the image with the bill's
 * fields and puts the server's copy of the bill into the list. Paying posts the amount and opens
 * the returned payment's web page in GeneralFragmentActivity, with the page handed over through
 * the SessionManager vault.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.HouseKeeperService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Bill;
import com.meldetec.gangpiaojia.service.model.Image;
import com.meldetec.gangpiaojia.service.model.Payment;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.ui.row_view_factory.BillRowViewFactory;
import com.meldetec.gangpiaojia.ui.row_view_factory.RowViewFactoryListAdapter;
import com.meldetec.util.InputDialogFragment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * One tab of BillFragmentActivity. A bill's photo or receipt opens when it has one, else the user
 * picks an image that is sent as that part; pay asks the amount and opens the payment page.
 */
public class BillListFragment extends BaseListFragment {
    private static String TAG = "BillListFragment";
    /**
     * Request codes for the image picker. onActivityResult uses them to decide which part of the
     * bill gets the chosen image, and passes them on to Util.getImageRequestBody.
     */
    private static int REQUEST_BILL_PHOTO = 41;
    private static int REQUEST_RECEIPT_PHOTO = 42;

    /**
     * The bills shown. getInstance and setData copy the caller's list into a new ArrayList, so
     * later changes to the caller's list do not reach the rows.
     */
    protected List<Bill> mBills = new ArrayList<>();
    /**
     * Sent as a text part with every image upload; it stays 0 unless getInstance sets it.
     */
    protected int mLeaseholdId = 0;
    /**
     * The bill whose image picker is open. openOrPickImage sets it, and onActivityResult reads and
     * clears it, so a result with no pending bill is ignored.
     */
    protected Bill mPickingBill = null;
    /**
     * Null until configUI or setData builds it over mBills; updateUIRunnable passes it to the
     * adapter.
     */
    protected BillRowViewFactory mFactory = null;
    protected BillRowViewFactory.BillRowViewFactoryCallback mFactoryCallback = new BillRowViewFactory.BillRowViewFactoryCallback() {
        @Override
        public void onClickBillPhoto(Bill bill) {
            // Photo and receipt share one path and differ only by the image checked and the
            // request code, which later picks the upload part.
            openOrPickImage(bill, bill.photo, REQUEST_BILL_PHOTO);
        }

        @Override
        public void onClickReceiptPhoto(Bill bill) {
            openOrPickImage(bill, bill.receipt, REQUEST_RECEIPT_PHOTO);
        }

        @Override
        public void onClickPayBill(final Bill bill) {
            Bundle b = new Bundle();
            b.putString(InputDialogFragment.KEY_TITLE, Util.getString(R.string.bill_pay));
            // The bill's amount is passed as the dialog's message, with number input as the text
            // type.
            b.putString(InputDialogFragment.KEY_MESSAGE, String.valueOf(bill.amount));
            b.putInt(InputDialogFragment.KEY_MESSAGE_TYPE, InputType.TYPE_CLASS_NUMBER);
            b.putString(InputDialogFragment.KEY_POSITIVE_BTN, Util.getString(R.string.msg_confirm));
            b.putString(InputDialogFragment.KEY_NEGATIVE_BTN, Util.getString(R.string.msg_cancel));
            showDialog(InputDialogFragment.getInstance(b, new InputDialogFragment.InputDialogFragmentCallback() {
                @Override
                public void onClickPositiveButton(InputDialogFragment dialog, DialogInterface dialogInterface, EditText editText, int id) {
                    String amount = editText.getText().toString();
                    // Empty input sends nothing; otherwise the text is parsed and posted as the
                    // amount.
                    if (amount.length() > 0) {
                        payBill(bill, Integer.parseInt(amount));
                    }
                }

                @Override
                public void onClickNegativeButton(InputDialogFragment dialog, DialogInterface dialogInterface, EditText editText, int id) {
                }
            }), "input");
        }
    };

    public static BillListFragment getInstance(List<Bill> bills, int leaseholdId) {
        BillListFragment frag = new BillListFragment();
        // Copies the list, so the fragment does not share it with the caller.
        frag.mBills = new ArrayList<>(bills);
        frag.mLeaseholdId = leaseholdId;
        return frag;
    }

    /**
     * May come before or after the view exists; the rows are drawn once it does.
     */
    public void setData(List<Bill> bills) {
        mBills = new ArrayList<>(bills);
        // A new factory is built on each call so that updateUIRunnable can hand the current one to
        // the adapter.
        mFactory = new BillRowViewFactory(mBills, mFactoryCallback);
        updateUI();
    }

    @Override
    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        // BillFragmentActivity draws the action bar above the tabs.
        mLayoutActionBar.setVisibility(View.GONE);
    }

    @Override
    public void configUI() {
        super.configUI();
        // Built here as well as in setData, because the adapter needs a factory as soon as the
        // list view exists.
        mFactory = new BillRowViewFactory(mBills, mFactoryCallback);
        mAdapter = new RowViewFactoryListAdapter(mFactory);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();
        // The factory is set before notifying, so the redraw reads the list most recently passed
        // to setData.
        mAdapter.setFactory(mFactory);
        mAdapter.notifyDataSetChanged();
    }

    protected void openFragment(BaseFragment frag) {
        // The fragment to show is stored in the SessionManager vault under VAULT_FRAGMENT; the
        // intent itself carries no extras.
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
        Activity activity = getActivity();
        // Nothing opens when the fragment is detached or its activity is finishing, since network
        // callbacks can arrive after the user has left.
        if (activity != null && !activity.isFinishing()) {
            Util.moveToActivity(activity, new Intent(activity, GeneralFragmentActivity.class), true);
        }
    }

    protected void openOrPickImage(Bill bill, Image image, int requestCode) {
        // An image that already has a url opens in a WebViewFragment. A missing image or url
        // starts the gallery picker instead.
        if (image != null && image.url != null) {
            openFragment(WebViewFragment.getInstance(image.url));
            return;
        }
        // Stored before the picker starts, because the chosen image only arrives later in
        // onActivityResult.
        mPickingBill = bill;
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Util.moveToActivityForResult(activity, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
        }
    }

    protected void payBill(Bill bill, int amount) {
        HouseKeeperService service = ServiceManager.sharedInstance().getServiceHandler().create(HouseKeeperService.class);
        // Posts the bill id and amount. A reply that carries a payment opens the payment web page
        // for that payment's id.
        Call<ResponseWrapper<Payment>> call = service.postPayBill(bill.id, amount);
        call.enqueue(new ResponseHandler<ResponseWrapper<Payment>>() {
            @Override
            public void onResponseParsed(Call<ResponseWrapper<Payment>> call, Response<ResponseWrapper<Payment>> response) {
                if (response.body() != null && response.body().data != null) {
                    openFragment(WebViewFragment.getInstance(ServiceManager.sharedInstance().getPaymentWebViewUrl(response.body().data.id)));
                } else {
                    // A reply without a payment goes through onFailure with a null throwable, so
                    // it is logged and shows the same error as a network failure.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early on a cancelled pick, a result without a uri, no pending bill, or a request
        // code that belongs to neither picker.
        if (resultCode != Activity.RESULT_OK || mPickingBill == null || data == null || data.getData() == null
                || (requestCode != REQUEST_BILL_PHOTO && requestCode != REQUEST_RECEIPT_PHOTO)) {
            return;
        }
        Uri uri = data.getData();
        RequestBody image = Util.getImageRequestBody(uri.toString(), requestCode);
        Bill bill = mPickingBill;
        // Cleared before the upload starts, so a later result cannot reuse this bill.
        mPickingBill = null;
        // The id, type, year and month are sent as plain-text multipart parts next to the image.
        MediaType text = MediaType.parse("text/plain");
        HouseKeeperService service = ServiceManager.sharedInstance().getServiceHandler().create(HouseKeeperService.class);
        // The image goes into only one of the two image parts, chosen by request code. For
        // example, code 42 sends it as the receipt and passes null for the photo.
        Call<ResponseWrapper<Bill>> call = service.postUpdateBill(bill.id,
                RequestBody.create(text, String.valueOf(mLeaseholdId)),
                RequestBody.create(text, bill.type),
                RequestBody.create(text, String.valueOf(bill.bill_year)),
                RequestBody.create(text, String.valueOf(bill.bill_month)),
                requestCode == REQUEST_BILL_PHOTO ? image : null,
                requestCode == REQUEST_RECEIPT_PHOTO ? image : null);
        call.enqueue(new ResponseHandler<ResponseWrapper<Bill>>() {
            @Override
            public void onResponseParsed(Call<ResponseWrapper<Bill>> call, Response<ResponseWrapper<Bill>> response) {
                if (response.body() == null || response.body().data == null) {
                    onFailure(call, null);
                    return;
                }
                Bill updated = response.body().data;
                // Works on a copy and replaces every bill whose id matches the updated one. If no
                // id matches, the list is unchanged, and setData still rebuilds the rows.
                List<Bill> bills = new ArrayList<>(mBills);
                for (int i = 0; i < bills.size(); i++) {
                    if (bills.get(i).id == updated.id) {
                        bills.set(i, updated);
                    }
                }
                setData(bills);
            }

            @Override
            public void onFailure(Call<ResponseWrapper<Bill>> call, Throwable t) {
                super.onFailure(call, t);
                onShowMessage(Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
            }
        });
    }
}
