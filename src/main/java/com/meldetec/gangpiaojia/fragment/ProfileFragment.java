/*
 * Shows the current user's name, email, phone, credit balance and avatar, plus a menu of links to
 * appointment and leasehold lists, a housekeeper tab and a paying-agent application form. On each
 * resume it fetches the profile through ProfileService, stores it in SessionManager and redraws.
 * The redraw reads only the SessionManager user, so the cached user stays on screen until the
 * fetch returns. Tapping the avatar opens the system image picker with request code 33;
 * onActivityResult uploads the chosen image and fetches the profile again after a 201 reply. Most
 * menu entries hand their target fragment to GeneralFragmentActivity through SessionManager's
 * fragment vault.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.HomeActivity;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.ProfileService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Model;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.User;
import com.meldetec.gangpiaojia.ui.form.ActionItemFieldModel;
import com.meldetec.gangpiaojia.ui.form.FieldModel;
import com.meldetec.gangpiaojia.ui.form.FormConstant;
import com.meldetec.gangpiaojia.ui.form.FormFieldHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class ProfileFragment extends BaseFragment {
    private static String TAG = "ProfileFragment";

    /**
     * Looked up in configUI and written in updateUIRunnable, so configUI must run before the first
     * redraw.
     */
    protected TextView mTxtName = null;
    protected TextView mTxtCredit = null;
    protected TextView mTxtEmail = null;
    protected TextView mTxtPhone = null;
    protected ImageView mImgAvatar = null;

    public static ProfileFragment getInstance() {
        ProfileFragment frag = new ProfileFragment();

        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the profile on every resume, including on return from the screens opened from
        // the menu.
        updateData();
    }

    @Override
    public String getTitle() {
        return Util.getString(R.string.profile_title);
    }

    @Override
    public int layoutRes() {
        return R.layout.fragment_profile;
    }

    @Override
    public void configUI() {
        super.configUI();

        mTxtName = (TextView) getView().findViewById(R.id.txt_name);
        mTxtCredit = (TextView) getView().findViewById(R.id.txt_credit);
        mTxtEmail = (TextView) getView().findViewById(R.id.txt_email);
        mTxtPhone = (TextView) getView().findViewById(R.id.txt_phone);
        mImgAvatar = (ImageView) getView().findViewById(R.id.img_avatar);

        getView().findViewById(R.id.img_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // Request code 33 must match the check in onActivityResult, or the picked
                    // image is never uploaded.
                    Util.moveToActivityForResult(activity, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 33);
                }

            }
        });

        getView().findViewById(R.id.txt_purchase_credit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                // The credit-purchase panel belongs to HomeActivity; in any other host activity
                // the tap does nothing.
                if (activity != null && !activity.isFinishing() && activity instanceof HomeActivity) {
                    ((HomeActivity) activity).showLayoutCredit();
                }
            }
        });

        LinearLayout layoutForm = (LinearLayout) getView().findViewById(R.id.layout_form);
        // Every entry passes a Runnable for the tap and its label as the last argument;
        // fillViewWithFormFields renders them into layoutForm.
        List<FieldModel> fieldModels = new ArrayList<>();
        fieldModels.add(new ActionItemFieldModel(null, new Runnable() {
            @Override
            public void run() {
                AppointmentListFragment frag = AppointmentListFragment.getInstance();
                // The fragment is parked in the vault before the activity starts, because the
                // Intent carries no extras.
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent, true);
                }
            }
        }, Util.getString(R.string.profile_my_booked_leasehold)));

        fieldModels.add(new ActionItemFieldModel(null, new Runnable() {
            @Override
            public void run() {
                LesseeLeaseholdListFragment frag = LesseeLeaseholdListFragment.getInstance();
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent, true);
                }
            }
        }, Util.getString(R.string.profile_my_leased_leasehold)));

        fieldModels.add(new ActionItemFieldModel(null, new Runnable() {
            @Override
            public void run() {
                LessorLeaseholdListFragment frag = LessorLeaseholdListFragment.getInstance();
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent, true);
                }
            }
        }, Util.getString(R.string.profile_my_being_leased_leasehold)));

        fieldModels.add(new ActionItemFieldModel(null, new Runnable() {
            @Override
            public void run() {
                PublishedLeaseholdListFragment frag = PublishedLeaseholdListFragment.getInstance();
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent, true);
                }
            }
        }, Util.getString(R.string.profile_my_published_leasehold)));

        fieldModels.add(new ActionItemFieldModel(null, new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // The housekeeper entry does not open a new screen; it switches HomeActivity to
                // tab 3, and only when hosted there.
                if (activity != null && !activity.isFinishing() && activity instanceof HomeActivity) {
                    ((HomeActivity)activity).showTab(3);
                }
            }
        }, Util.getString(R.string.housekeeper_title)));

        fieldModels.add(new ActionItemFieldModel(null, new Runnable() {
            @Override
            public void run() {
                // The form's fields come from FormConstant.getApplyPayingAgentForm, and the same
                // string serves as both title and menu label.
                FormFragment frag = FormFragment.getInstance(Util.getString(R.string.profile_apply_paying_agent), FormConstant.getApplyPayingAgentForm(), true);
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent, true);
                }
            }
        }, Util.getString(R.string.profile_apply_paying_agent)));

        FormFieldHelper.fillViewWithFormFields(fieldModels, layoutForm);
    }

    @Override
    protected void updateUIRunnable() {
        super.updateUIRunnable();
        // With no stored user nothing is drawn, and the views keep their previous text.
        User user = SessionManager.sharedInstance().getUser();
        if (user != null) {
            mTxtName.setText(user.getName());
            mTxtEmail.setText(user.email);
            // Joins the code and number, e.g. country_code 86 and local_number 12345678 give "+86
            // 12345678".
            mTxtPhone.setText("+" + user.country_code + " " + user.local_number);
            mTxtCredit.setText(String.valueOf(user.score_balance));

            // Without an avatar the image view is left unchanged; otherwise Picasso loads the URL
            // cropped to the view's current size.
            if (user.avatar != null) {
                Picasso.with(MyApplication.getAppContext())
                        .load(user.avatar.url)
                        .resize(mImgAvatar.getWidth(), mImgAvatar.getHeight())
                        .centerCrop()
                        .into(mImgAvatar);
            }
        }
    }

    @Override
    public void updateData() {
        super.updateData();
        ProfileService service = ServiceManager.sharedInstance().getServiceHandler().create(ProfileService.class);
        Call<ResponseWrapper<User>> call = service.getMyProfile();
        // The request runs asynchronously, and the handler updates the session and the UI when the
        // reply arrives.
        call.enqueue(new ResponseHandler<ResponseWrapper<User>>() {
            @Override
            public void onResponseParsed(Call<ResponseWrapper<User>> call, Response<ResponseWrapper<User>> response) {
                // Replies without a body or without data are ignored, so the cached user stays on
                // screen.
                if (response.body() != null && response.body().data != null) {
                    SessionManager.sharedInstance().setUser(response.body().data);
                    updateUI();
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick returns a code other than RESULT_OK and is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 33) {
                // The picker returns the chosen image as a content URI in the result Intent.
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    Log.i(TAG, "selected image: " + selectedImageUri.toString());

                    // 上传所选图片作为头像
                    RequestBody rbAvatar = Util.getImageRequestBody(selectedImageUri.toString(), 0);

                    // Sends only the avatar part; the second media argument is null.
                    Call<ResponseWrapper<Model>> profileCall = ServiceManager.sharedInstance().getServiceHandler().create(ProfileService.class).postUpdateMyProfileMedia(rbAvatar, null);
                    profileCall.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
                        @Override
                        public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {

                            // Only 201 counts as success; the profile is then fetched again so the
                            // new avatar URL is drawn.
                            if (response.code() == 201) {
                                updateData();
                            } else {
                                // Any other status goes to the failure path with a null Throwable.
                                onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseWrapper<Model>> call, Throwable t) {
                            // Leaves failure handling to ResponseHandler's default behaviour.
                            super.onFailure(call, t);
                        }
                    });
                } else {
                    // A result without a URI is only logged; nothing is uploaded.
                    Log.e(TAG, "failed to select image");
                }

            }

        }
    }

}
