/*
 * Base activity that applies the session locale, inflates the layout returned by layoutRes() and
 * wires up to three overlay panels (role registration, leasing, booking). Most panel buttons build
 * a fragment, store it in the SessionManager vault under VAULT_FRAGMENT and open
 * GeneralFragmentActivity, so the fragment reaches the next screen through that shared vault
 * rather than through the Intent. Each resume either requests storage permissions or, once they
 * are granted, asks the server for update or maintenance flags and forwards any House left in the
 * vault to a detail screen. Subclasses override layoutRes() and configUI(), which onCreate calls
 * in that order. The remaining helpers replace the content fragment and show a progress dialog,
 * message dialogs and a single-choice list.
 */
package com.meldetec.gangpiaojia;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.meldetec.gangpiaojia.fragment.BaseFragment;
import com.meldetec.gangpiaojia.fragment.FormFragment;
import com.meldetec.gangpiaojia.fragment.HouseDetailFragment;
import com.meldetec.gangpiaojia.fragment.PostRentalFragment;
import com.meldetec.gangpiaojia.service.GeneralService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.GeneralResponse;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.ui.form.FormConstant;
import com.meldetec.util.ListDialogFragment;
import com.meldetec.util.ListDialogFragment.ListDialogFragmentCallback;
import com.meldetec.util.MessageDialogFragment;
import com.meldetec.util.MessageDialogFragment.MessageDialogFragmentCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class BaseFragmentActivity extends FragmentActivity {
    private static String TAG = "BaseFragmentActivity";

    /**
     * Container for content fragments, found in configUI by the same id that
     * replaceContentFragment(BaseFragment) uses as its default target.
     */
    protected RelativeLayout mLayoutContent = null;
    /**
     * Created when the activity is constructed, so it is bound to the main thread's looper;
     * replaceContentFragment posts its transactions through it.
     */
    protected Handler mHandler = new Handler();
    /**
     * Dialog from the latest showLoadingScreen call; the next call dismisses it before showing
     * another one.
     */
    protected ProgressDialog mProgressDialog = null;
    /**
     * Overlay panels are null when the current layout lacks their ids, and every method that
     * touches them checks for that first.
     */
    protected View mLayoutRegisterRole = null;
    protected View mLayoutLeasing = null;
    protected View mLayoutBooking = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set configuration change
        Configuration config = getBaseContext().getResources().getConfiguration();
        // The session locale goes into both the JVM default and the resource configuration before
        // setContentView, so the layout inflated below already resolves its strings in that
        // language.
        Locale.setDefault(SessionManager.sharedInstance().getLocale());
        // A copy is edited rather than the live Configuration returned by the resources.
        Configuration conf = new Configuration(config);
        conf.locale = SessionManager.sharedInstance().getLocale();
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());

        // Both calls are overridable hooks, and the order matters: a subclass returns its own
        // layout from layoutRes(), and configUI() then looks up views in that layout.
        setContentView(layoutRes());
        configUI();
    }

    /**
     * Default layout; an override may omit the panels, since configUI and the show methods skip
     * any panel that is missing.
     */
    public int layoutRes() {
        return R.layout.activity_base_fragment;
    }

    public void configUI() {
        mLayoutContent = (RelativeLayout) findViewById(R.id.content_frag);

        // When this panel exists, its five child ids below are looked up without null checks, so
        // any layout that contains layout_register_role must also contain all of them.
        mLayoutRegisterRole = findViewById(R.id.layout_register_role);
        if (mLayoutRegisterRole != null) {
            mLayoutRegisterRole.setVisibility(View.GONE);
            // Each role button hides the panel, builds a FormFragment with an empty title and that
            // role's registration form, stores it under VAULT_FRAGMENT and then opens
            // GeneralFragmentActivity.
            findViewById(R.id.layout_role_company_owner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutRegisterRole.setVisibility(View.GONE);
                    BaseFragment fragment = FormFragment.getInstance("", FormConstant.getRoleRegisterCompanyOwnerForm(), true);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    Activity activity = BaseFragmentActivity.this;
                    // Navigation happens only while this activity is not finishing; otherwise the
                    // fragment stays in the vault and no screen opens.
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });
            // Same flow as above, using the individual-owner registration form.
            findViewById(R.id.layout_role_owner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutRegisterRole.setVisibility(View.GONE);
                    BaseFragment fragment = FormFragment.getInstance("", FormConstant.getRoleRegisterIndividualOwnerForm(), true);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    Activity activity = BaseFragmentActivity.this;
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });
            // Same flow as above, using the agent registration form.
            findViewById(R.id.layout_role_agent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutRegisterRole.setVisibility(View.GONE);
                    BaseFragment fragment = FormFragment.getInstance("", FormConstant.getRoleRegisterAgentForm(), true);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    Activity activity = BaseFragmentActivity.this;
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });
            // Same flow as above, using the student registration form.
            findViewById(R.id.layout_role_student).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutRegisterRole.setVisibility(View.GONE);
                    BaseFragment fragment = FormFragment.getInstance("", FormConstant.getRoleRegisterStudentForm(), true);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    Activity activity = BaseFragmentActivity.this;
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });
            // Closing only hides the panel; nothing is stored in the vault and no screen opens.
            findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutRegisterRole.setVisibility(View.GONE);
                }
            });
        }

        // Children of the leasing panel are found through the panel view, not through the
        // activity.
        mLayoutLeasing = findViewById(R.id.layout_leasing);
        if (mLayoutLeasing != null) {
            mLayoutLeasing.setVisibility(View.GONE);
            mLayoutLeasing.findViewById(R.id.img_close_leasing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutLeasing.setVisibility(View.GONE);
                }
            });
            // The three leasing buttons differ only in the house type constant passed to
            // PostRentalFragment; the hand-off through the vault is the same as for the role
            // buttons.
            mLayoutLeasing.findViewById(R.id.layout_leasing_house).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutLeasing.setVisibility(View.GONE);
                    BaseFragment fragment = PostRentalFragment.getInstance(Constant.HOUSE_TYPE_LEASING_HOUSE);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    Activity activity = BaseFragmentActivity.this;
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });
            mLayoutLeasing.findViewById(R.id.layout_leasing_room).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutLeasing.setVisibility(View.GONE);
                    BaseFragment fragment = PostRentalFragment.getInstance(Constant.HOUSE_TYPE_LEASING_ROOM);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    Activity activity = BaseFragmentActivity.this;
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });
            mLayoutLeasing.findViewById(R.id.layout_student_leasing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutLeasing.setVisibility(View.GONE);
                    BaseFragment fragment = PostRentalFragment.getInstance(Constant.HOUSE_TYPE_STUDENT_LEASING_ROOM);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    Activity activity = BaseFragmentActivity.this;
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });
        }

        // The booking panel's listeners are not set here because they need a leasehold id;
        // showLayoutBooking attaches them each time it shows the panel.
        mLayoutBooking = findViewById(R.id.layout_booking);
        if (mLayoutBooking != null) {
            mLayoutBooking.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the role panel if the current layout has one; otherwise it does nothing.
     */
    public void showLayoutRegisterRole() {
        if (mLayoutRegisterRole != null) {
            mLayoutRegisterRole.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the leasing panel if present; its listeners were already set in configUI.
     */
    public void showLayoutLeasing() {
        if (mLayoutLeasing != null) {
            mLayoutLeasing.setVisibility(View.VISIBLE);
        }
    }

    public void showLayoutCredit() {

    }

    /**
     * Shows the booking panel and attaches its listeners, each capturing the given leaseholdId. A
     * view keeps only one click listener, so calling this again with another id replaces the old
     * ones. For example, after showLayoutBooking(5) and then showLayoutBooking(8), every button
     * builds its form for 8.
     */
    public void showLayoutBooking(final int leaseholdId) {
        if (mLayoutBooking != null) {
            mLayoutBooking.setVisibility(View.VISIBLE);
            mLayoutBooking.findViewById(R.id.img_close_booking).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutBooking.setVisibility(View.GONE);
                }
            });
            mLayoutBooking.findViewById(R.id.layout_booking_contact_staff).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutBooking.setVisibility(View.GONE);
                    // The form title comes from a string resource and the form is built for this
                    // leaseholdId; the fragment travels through the vault as in configUI.
                    BaseFragment fragment = FormFragment.getInstance(Util.getString(R.string.booking_contact_staff), FormConstant.getBookingContactStaffForm(leaseholdId), true);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    Activity activity = BaseFragmentActivity.this;
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });
            mLayoutBooking.findViewById(R.id.layout_booking_rent_direct).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutBooking.setVisibility(View.GONE);
                    // Direct-rent form for the same leasehold, handed over through the vault in
                    // the same way.
                    BaseFragment fragment = FormFragment.getInstance(Util.getString(R.string.booking_rent_direct), FormConstant.getRentDirectForm(leaseholdId), true);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    Activity activity = BaseFragmentActivity.this;
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });
            mLayoutBooking.findViewById(R.id.layout_booking_appointment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mLayoutBooking.setVisibility(View.GONE);
                    // Appointment form for the same leasehold, handed over through the vault in
                    // the same way.
                    BaseFragment fragment = FormFragment.getInstance(Util.getString(R.string.booking_book_appointment), FormConstant.getBookAppointmentForm(leaseholdId), true);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                    Activity activity = BaseFragmentActivity.this;
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stays true below API 23, where storage permissions are granted at install time and no
        // runtime check runs.
        boolean isPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                // Asks for both storage permissions plus a document permission under request code
                // 99. Because the flag is then set to false, the version check and the vault
                // forwarding below are skipped on this resume and run only on a later onResume
                // where both permissions are already granted.
                requestPermissions(
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                "android.permission.MANAGE_DOCUMENTS"
                        },
                        99);
                isPermissionGranted = false;
            }
        }
        if (isPermissionGranted) {
            // check app version
            String version = SessionManager.sharedInstance().getStoredString("version", null);
            GeneralService service = ServiceManager.sharedInstance().getServiceHandler().create(GeneralService.class);
            Call<GeneralResponse> call = service.postAppVersion(new GeneralService.AppVersion(version));
            call.enqueue(new ResponseHandler<GeneralResponse>() {
                @Override
                public void onResponseParsed(Call<GeneralResponse> call, Response<GeneralResponse> response) {
                    if (response.body() != null) {
                        final HashMap<String, String> data = response.body().data;
                        // update_required is checked first, so when both flags are "true" only the
                        // update prompt appears. The comparison ignores case, so "TRUE" also
                        // matches.
                        if (data.get("update_required").equalsIgnoreCase("true")) {
                            onShowMessage(Util.getString(R.string.please_update), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                @Override
                                public void onClickPositiveButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                    // OK opens the "appstore" URL from the same response in
                                    // whichever activity handles ACTION_VIEW for it.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("appstore")));
                                    startActivity(browserIntent);
                                }

                                @Override
                                public void onClickNegativeButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                }
                            });
                        } else if (data.get("maintenance").equalsIgnoreCase("true")) {
                            // The maintenance notice has only an OK button and a null callback, so
                            // tapping it just closes the dialog.
                            onShowMessage(Util.getString(R.string.maintenance), Util.getString(R.string.msg_ok), null);
                        }
                    }
                }
            });

            // A House left in VAULT_HOUSE is used once. The slot is cleared before navigating, so
            // later resumes, including the one when the user comes back, do not open the detail
            // screen again.
            if (SessionManager.sharedInstance().getObject(SessionManager.VAULT_HOUSE) != null) {
                House house = (House) SessionManager.sharedInstance().getObject(SessionManager.VAULT_HOUSE);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_HOUSE, null);
                // The detail fragment reaches GeneralFragmentActivity through VAULT_FRAGMENT, like
                // the panel buttons.
                BaseFragment fragment = HouseDetailFragment.getInstance(house);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                Activity activity = BaseFragmentActivity.this;
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(BaseFragmentActivity.this, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling runs on the main thread. A call from any other thread is reposted to the
        // UI thread and checked again there; on the main thread a finishing activity ignores it.
        if (Looper.myLooper() == Looper.getMainLooper() && !isFinishing()) {
            super.onBackPressed();
            // Runs after the default back handling, and only on the main thread.
            Util.backToActivity(this);
        } else if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shortcut that targets the default content container.
     */
    protected void replaceContentFragment(BaseFragment frag) {
        replaceContentFragment(R.id.content_frag, frag);
    }

    /**
     * The transaction is posted through mHandler, so it runs on the main thread after the current
     * message finishes. Any exception from commit, such as committing after the state has been
     * saved, is printed and that replacement is dropped.
     */
    protected void replaceContentFragment(final int layoutRes, final BaseFragment frag) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();
                    fragmentTransaction.replace(layoutRes, frag).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callable from any thread because it runs on the UI thread. A dialog that is showing is
     * dismissed first, so this activity shows at most one progress dialog; isShow false only
     * dismisses. For example, calling it twice with true leaves one dialog carrying the second
     * title and message.
     */
    public void showLoadingScreen(final boolean isShow, final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BaseFragmentActivity.this.mProgressDialog != null && BaseFragmentActivity.this.mProgressDialog.isShowing()) {
                    BaseFragmentActivity.this.mProgressDialog.dismiss();
                }
                if (isShow) {
                    BaseFragmentActivity.this.mProgressDialog = ProgressDialog.show(BaseFragmentActivity.this, title, msg);
                }
            }
        });
    }

    /**
     * Two-button message dialog in which each null argument falls back to a string resource: the
     * message to msg_error, the positive label to msg_reload and the negative label to msg_cancel.
     */
    protected void onHandleError(String msg, String btnPositive, String btnNegative, MessageDialogFragmentCallback callback) {
        Bundle b = new Bundle();
        if (msg != null) {
            b.putString(MessageDialogFragment.KEY_MESSAGE, msg);
        } else {
            b.putString(MessageDialogFragment.KEY_MESSAGE, getString(R.string.msg_error));
        }

        if (btnPositive != null) {
            b.putString(MessageDialogFragment.KEY_POSITIVE_BTN, btnPositive);
        } else {
            b.putString(MessageDialogFragment.KEY_POSITIVE_BTN, getString(R.string.msg_reload));
        }

        if (btnNegative != null) {
            b.putString(MessageDialogFragment.KEY_NEGATIVE_BTN, btnNegative);
        } else {
            b.putString(MessageDialogFragment.KEY_NEGATIVE_BTN, getString(R.string.msg_cancel));
        }

        MessageDialogFragment frag = MessageDialogFragment.getInstance(b, callback);
        // Not cancelable, so the back key and taps outside do not close it; only its buttons do.
        frag.setCancelable(false);
        // show can throw, for example once the state is saved; the exception is printed and no
        // dialog appears.
        try {
            frag.show(getSupportFragmentManager(), "error_message");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the list into an array of the same size and delegates; itemList must not be null.
     */
    protected void onHandleSelection(String title, List<String> itemList, ListDialogFragmentCallback callback) {
        String[] arr = new String[itemList.size()];
        onHandleSelection(title, itemList.toArray(arr), callback);
    }

    /**
     * Always single-choice; the title and items travel in the Bundle given to ListDialogFragment,
     * and failures in show are printed and ignored.
     */
    protected void onHandleSelection(String title, String[] itemList, ListDialogFragmentCallback callback) {
        Bundle b = new Bundle();
        b.putString(ListDialogFragment.KEY_TITLE, title);
        b.putStringArray(ListDialogFragment.KEY_ITEM_LIST, itemList);
        b.putBoolean(ListDialogFragment.KEY_IS_SINGLE_CHOICE, true);

        ListDialogFragment frag = ListDialogFragment.getInstance(b, callback);
        try {
            frag.show(getSupportFragmentManager(), "selection_list");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-button variant: a null message becomes msg_error and a null label becomes msg_ok. It
     * uses the same "error_message" tag as onHandleError.
     */
    protected void onShowMessage(String msg, String btnPositive, MessageDialogFragmentCallback callback) {
        Bundle b = new Bundle();
        if (msg != null) {
            b.putString(MessageDialogFragment.KEY_MESSAGE, msg);
        } else {
            b.putString(MessageDialogFragment.KEY_MESSAGE, getString(R.string.msg_error));
        }

        if (btnPositive != null) {
            b.putString(MessageDialogFragment.KEY_POSITIVE_BTN, btnPositive);
        } else {
            b.putString(MessageDialogFragment.KEY_POSITIVE_BTN, getString(R.string.msg_ok));
        }

        MessageDialogFragment frag = MessageDialogFragment.getInstance(b, callback);
        frag.setCancelable(false);
        try {
            frag.show(getSupportFragmentManager(), "error_message");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-button variant that reuses onHandleError, except that a null positive label becomes
     * msg_ok instead of msg_reload; a null negative label still becomes msg_cancel.
     */
    protected void onShowMessage(String msg, String btnPositive, String btnNegative, MessageDialogFragmentCallback callback) {
        onHandleError(msg, btnPositive == null ? getString(R.string.msg_ok) : btnPositive, btnNegative, callback);
    }
}
