/*
 * Builds the field lists for the app's forms: login, SMS verification, password setting, four role
 * registrations, paying-agent application, repair booking and three leasehold booking forms. Each
 * static factory returns a new list of FieldModel objects whose last entry is a button; its
 * Runnable reads values back from that same list, fills a request object, enqueues it on a
 * Retrofit service made by ServiceManager, and branches on the HTTP status in a ResponseHandler.
 * Dialogs and navigation use the activity of the list's first field, and fragments for
 * GeneralFragmentActivity are handed over through the SessionManager vault. SMS verification
 * stores the token and phone in SessionManager before building the password form, which reads that
 * phone back.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.View;

import com.meldetec.gangpiaojia.Constant;
import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.HomeActivity;
import com.meldetec.gangpiaojia.LoginActivity;
import com.meldetec.gangpiaojia.PushServiceManager;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.fragment.FormFragment;
import com.meldetec.gangpiaojia.fragment.RepairListFragment;
import com.meldetec.gangpiaojia.fragment.WebViewFragment;
import com.meldetec.gangpiaojia.service.AppointmentService;
import com.meldetec.gangpiaojia.service.LoginService;
import com.meldetec.gangpiaojia.service.MyActionService;
import com.meldetec.gangpiaojia.service.ProfileService;
import com.meldetec.gangpiaojia.service.RegistrationService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.VerifyService;
import com.meldetec.gangpiaojia.service.model.AccessToken;
import com.meldetec.gangpiaojia.service.model.Address;
import com.meldetec.gangpiaojia.service.model.Appointment;
import com.meldetec.gangpiaojia.service.model.Model;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.Tag;
import com.meldetec.gangpiaojia.service.model.User;
import com.meldetec.util.MessageDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds only static factories and has no fields, so any state shared between forms lives in the
 * SessionManager, ServiceManager and PushServiceManager singletons. Each call creates new field
 * objects, so a list and the callbacks that close over it belong to one screen.
 */
public class FormConstant {

    /**
     * Returns three entries in fixed order: phone at index 0, password at index 1, login button at
     * index 2. The button reads the first two by index, so a field inserted before them would
     * change what is sent. Index 0 also supplies the activity for the loading screen, the dialogs
     * and the move to HomeActivity.
     */
    public static List<FieldModel> getLoginForm() {
        final List<FieldModel> fieldModels = new ArrayList<>();

        fieldModels.add(new PhoneFieldModel("phone", "",
                Util.getString(R.string.field_area_code),
                "",
                Util.getString(R.string.field_phone)
        ));
        fieldModels.add(new EditTextFieldModel("password", Util.getString(R.string.field_password),
                "",
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT
        ));
        fieldModels.add(new ButtonFieldModel(
                "btn_login", Util.getString(R.string.login_title), new Runnable() {
                    @Override
                    public void run() {
                        // phone is final because the response callback saves it to SessionManager
                        // after a successful login; password is needed only to build the request
                        // and is not kept.
                        final String phone = fieldModels.get(0).getValue();
                        String password = fieldModels.get(1).getValue();
                        // The push token is read from the PushServiceManager singleton at tap time
                        // and sent as the device id together with the credentials.
                        String device_id = PushServiceManager.sharedInstance().token();
                        // Both values must be non-empty; otherwise the tap does nothing, with no
                        // message and no request. length() is called directly, so getValue must
                        // return a non-null string for both fields.
                        if (phone.length() > 0 && password.length() > 0) {
                            // The loading screen is shown before the request is queued and hidden
                            // at the start of both callbacks, so a success, an error status and a
                            // transport failure all clear it before anything else is shown.
                            fieldModels.get(0).showLoadingScreen(fieldModels.get(0).getActivity(), true, null, Util.getString(R.string.msg_loading));
                            LoginService service = ServiceManager.sharedInstance().getServiceHandler().create(LoginService.class);
                            Call<ResponseWrapper<AccessToken>> call = service.postLogin(new LoginService.LoginByPassword(phone, password, device_id));
                            // enqueue returns at once and the request runs asynchronously; the
                            // callbacks below run later, after this run method has returned, which
                            // is why they fetch the activity again instead of holding one from tap
                            // time.
                            call.enqueue(new ResponseHandler<ResponseWrapper<AccessToken>>() {
                                @Override
                                public void onResponseParsed(Call<ResponseWrapper<AccessToken>> call, Response<ResponseWrapper<AccessToken>> response) {
                                    fieldModels.get(0).showLoadingScreen(fieldModels.get(0).getActivity(), false, null, null);
                                    // Success needs status 200 and a parsed body whose data holds
                                    // the token. A 200 with no body or no data is not success and
                                    // falls to the last branch. The token and the typed phone are
                                    // written to SessionManager before HomeActivity is started.
                                    if (response.code() == 200 && response.body() != null && response.body().data != null) {
                                        SessionManager.sharedInstance().setToken(response.body().data);
                                        SessionManager.sharedInstance().setPhone(phone);

                                        final Activity activity = fieldModels.get(0).getActivity();
                                        // The activity may have closed while the request was in
                                        // flight; navigation is skipped when it is null or
                                        // finishing, though the session has already been saved.
                                        if (activity != null && !activity.isFinishing()) {
                                            Intent intent = new Intent(activity, HomeActivity.class);
                                            Util.moveToActivity(activity, intent);
                                        }
                                    } else if (response.code() == 400) {
                                        // Status 400 is read as wrong credentials and shows the
                                        // incorrect-password message instead of the generic error.
                                        FieldModel.onShowMessage(fieldModels.get(0).getActivity(), Util.getString(R.string.login_incorrect_password), Util.getString(R.string.msg_ok), null);
                                    } else {
                                        // Every other status, and a 200 without data, reuses
                                        // onFailure with a null throwable, so the user sees the
                                        // same generic error as for a network failure.
                                        onFailure(call, null);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseWrapper<AccessToken>> call, Throwable t) {
                                    // The base handler's onFailure runs first with the given
                                    // throwable, which is null when called from the status branch
                                    // above; then the loading screen is hidden and the generic
                                    // error dialog shown.
                                    super.onFailure(call, t);
                                    fieldModels.get(0).showLoadingScreen(fieldModels.get(0).getActivity(), false, null, null);
                                    FieldModel.onShowMessage(fieldModels.get(0).getActivity(), Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);

                                }
                            });
                        }
                    }
                }
        ));
        return fieldModels;
    }

    /**
     * Builds phone at index 0, SMS code at index 1 and confirm at index 2. A null user_id means a
     * new sign-up: the code is requested without an id and, once verified, the user moves on to
     * set a password. A non-null user_id is sent with the code request and, once verified, the
     * screen just returns to the previous activity.
     */
    public static List<FieldModel> getSmsVerifyForm(final Integer user_id) {
        // A phone saved by an earlier login or verification pre-fills the phone field; with none
        // saved, both parts of the field start empty.
        final String storedPhone = SessionManager.sharedInstance().getPhone();
        final List<FieldModel> models = new ArrayList<>();

        if (storedPhone == null) {
            models.add(new PhoneFieldModel("phone", "",
                    Util.getString(R.string.field_area_code),
                    "",
                    Util.getString(R.string.field_phone)
            ));
        } else {
            // The stored value is expected to hold area code and number joined by a comma, as the
            // split here shows: for "852,12345678" index 0 gives "852" for the area-code part and
            // index 1 gives "12345678" for the number part.
            models.add(new PhoneFieldModel("phone", storedPhone.split(",")[0],
                    Util.getString(R.string.field_area_code),
                    storedPhone.split(",")[1],
                    Util.getString(R.string.field_phone)
            ));
        }

        // The SMS field's Runnable is the send-code action. It reads the phone from index 0 when
        // tapped, so a number edited after the form was built is the one the code is sent to.
        models.add(new SMSVerifyFieldModel("sms_verify", new Runnable() {
            @Override
            public void run() {
                String phone = models.get(0).getValue();
                // An empty phone makes the tap do nothing. Unlike login, no loading screen is
                // shown while this request runs, so the sent or error dialog is the only feedback.
                if (phone.length() != 0) {
                    VerifyService service = ServiceManager.sharedInstance().getServiceHandler().create(VerifyService.class);
                    Call<ResponseWrapper<User>> call;
                    // Both bodies go to the same postSendSMS method and produce the same call
                    // type; only the body class differs, the second carrying user_id.
                    if (user_id == null) {
                        call = service.postSendSMS(new VerifyService.SendSMS(phone));
                    } else {
                        call = service.postSendSMS(new VerifyService.SendSMSWithUserId(phone, user_id));
                    }

                    call.enqueue(new ResponseHandler<ResponseWrapper<User>>() {
                        @Override
                        public void onResponseParsed(Call<ResponseWrapper<User>> call, Response<ResponseWrapper<User>> response) {
                            // 200 and 201 both count as the code having been sent and show the
                            // same message. 410 and 422 have their own messages; any other status
                            // shows nothing, since this chain has no final else.
                            if (response.code() == 200) {
                                FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.sms_sms_sent), Util.getString(R.string.msg_ok), null);
                            } else if (response.code() == 201) {
                                FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.sms_sms_sent), Util.getString(R.string.msg_ok), null);
                            }  else if (response.code() == 410) {
                                // user already registered
                                FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.sms_registered), Util.getString(R.string.msg_ok), null);

                            } else if (response.code() == 422) {
                                // validation error
                                final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                                // For 422 the error body is turned into readable text by
                                // ServiceManager and shown as-is; the other forms in this class
                                // handle 422 the same way.
                                FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseWrapper<User>> call, Throwable t) {
                            super.onFailure(call, t);
                            // A transport failure shows the reload-error message rather than the
                            // plain error that login uses.
                            FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                        }
                    });
                }
            }
        }));

        models.add(new ButtonFieldModel(
                "submit", Util.getString(R.string.msg_confirm), new Runnable() {
                    @Override
                    public void run() {
                        // The code is taken from index 1, which is the SMS field itself; the same
                        // field both triggers the send and holds the entered code.
                        String phone = models.get(0).getValue();
                        String code = models.get(1).getValue();
                        String device_id = PushServiceManager.sharedInstance().token();

                        // Phone and code must both be non-empty, otherwise nothing is sent. As in
                        // login, the push token goes along as the device id.
                        if (phone.length() != 0 && code.length() != 0) {
                            VerifyService service = ServiceManager.sharedInstance().getServiceHandler().create(VerifyService.class);
                            Call<ResponseWrapper<AccessToken>> call = service.postVerifySMSCode(new VerifyService.VerifySMSCode(code, device_id, phone));

                            call.enqueue(new ResponseHandler<ResponseWrapper<AccessToken>>() {
                                @Override
                                public void onResponseParsed(Call<ResponseWrapper<AccessToken>> call, Response<ResponseWrapper<AccessToken>> response) {
                                    // On 200 with data, the token and phone are stored first. The
                                    // password form built next reads the phone back from
                                    // SessionManager, so setPhone has to run before
                                    // getPasswordSettingForm is called.
                                    if (response.code() == 200 && response.body().data != null) {
                                        SessionManager.sharedInstance().setToken(response.body().data);
                                        SessionManager.sharedInstance().setPhone(phone);

                                        if (user_id == null) {
                                            // The password form is wrapped in a FormFragment and
                                            // stored in the session vault before
                                            // GeneralFragmentActivity is started; every launch of
                                            // that activity in this class follows the same order.
                                            FormFragment frag = FormFragment.getInstance("", getPasswordSettingForm(), false);
                                            SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                                            final Activity activity = models.get(0).getActivity();
                                            if (activity != null && !activity.isFinishing()) {
                                                Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                                                Util.moveToActivity(activity, intent, true);
                                            }
                                        } else {
                                            // With a user id, verification only stores the new
                                            // token and phone, then goes back to the previous
                                            // activity.
                                            Util.backToActivity(models.get(0).getActivity());
                                        }
                                    } else if (response.code() == 400) {
                                        // 400 and 410 both reach the reload-error dialog through
                                        // onFailure. Any status other than 200, 400, 410 and 422,
                                        // or a 200 without data, shows nothing.
                                        onFailure(call, null);
                                    } else if (response.code() == 410) {
                                        onFailure(call, null);
                                    } else if (response.code() == 422) {
                                        // validation error
                                        final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                                        FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseWrapper<AccessToken>> call, Throwable t) {
                                    super.onFailure(call, t);
                                    FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                                }
                            });
                        }
                    }
                }
        ));
        return models;
    }

    /**
     * Fields by index: 0 phone, 1 and 2 the two password entries, 3 terms checkbox, 4 submit. The
     * stored phone must be set and comma-joined here, since unlike getSmsVerifyForm there is no
     * null check; the verification form writes it right before building this one.
     */
    public static List<FieldModel> getPasswordSettingForm() {
        final List<FieldModel> models = new ArrayList<>();
        final String storedPhone = SessionManager.sharedInstance().getPhone();
        models.add(new PhoneFieldModel("phone", storedPhone.split(",")[0],
                Util.getString(R.string.field_area_code),
                storedPhone.split(",")[1],
                Util.getString(R.string.field_phone)
        ));
        // The phone is shown but disabled, so the password is set for the number just verified and
        // the user cannot change it here.
        models.get(0).setEnabled(false);
        models.add(new EditTextFieldModel("password_1", Util.getString(R.string.password_1),
                "",
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("password_2", Util.getString(R.string.password_2),
                "",
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT
        ));

        // The checkbox link opens the terms page: ServiceManager builds the URL for the key
        // "reg_terms", a WebViewFragment is put in the vault, then GeneralFragmentActivity is
        // started.
        models.add(new SingleCheckboxFieldModel("checkbox",
                Util.getString(R.string.agree_terms1),
                Util.getString(R.string.agree_terms2),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebViewFragment fragment = WebViewFragment.getInstance(ServiceManager.sharedInstance().getWebViewUrl("reg_terms"));
                        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
                        // The activity comes from field 0 at click time; if it is null or
                        // finishing, the click does nothing.
                        final Activity activity = models.get(0).getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                            Util.moveToActivity(activity, intent);
                        }
                    }
                }));

        models.add(new ButtonFieldModel(
                "submit", Util.getString(R.string.msg_confirm), new Runnable() {
                    @Override
                    public void run() {
                        String phone = models.get(0).getValue();
                        String password1 = models.get(1).getValue();
                        String password2 = models.get(2).getValue();

                        // A null checkbox value stops the submission without any message. The
                        // student form treats the same null as an unticked box and shows an error
                        // for it.
                        if (models.get(3).getValue() != null) {
                            // Password 1 must be non-empty and equal to password 2. Example: "abc"
                            // and "abc" sends a request; "abc" and "abd" goes to the mismatch
                            // message; two empty entries are equal but fail the length check and
                            // skip the mismatch branch, so nothing happens.
                            if (phone.length() != 0 && password1.length() != 0 && password1.equals(password2)) {
                                VerifyService service = ServiceManager.sharedInstance().getServiceHandler().create(VerifyService.class);
                                // Only password1 goes into the request; password2 serves just for
                                // the equality check above.
                                Call<ResponseWrapper<User>> call = service.postSetPassword(new VerifyService.SetPassword(password1));
                                call.enqueue(new ResponseHandler<ResponseWrapper<User>>() {
                                    @Override
                                    public void onResponseParsed(Call<ResponseWrapper<User>> call, Response<ResponseWrapper<User>> response) {
                                        // On 200 with data, the returned user is saved to
                                        // SessionManager and the flow ends at LoginActivity, with
                                        // CLEAR_TOP and CLEAR_TASK requesting that the screens
                                        // that led here be cleared rather than kept under it.
                                        if (response.code() == 200 && response.body().data != null) {
                                            SessionManager.sharedInstance().setUser(response.body().data);
                                            final Activity activity = models.get(0).getActivity();
                                            if (activity != null && !activity.isFinishing()) {
                                                Intent intent = new Intent(activity, LoginActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                Util.moveToActivity(activity, intent, false);

                                            }
                                        } else if (response.code() == 401) {
                                            // 401 and 410 both end in the reload-error dialog; 422
                                            // shows the server's validation text; any other
                                            // status, or a 200 without data, shows nothing.
                                            onFailure(call, null);
                                        } else if (response.code() == 410) {
                                            onFailure(call, null);
                                        } else if (response.code() == 422) {
                                            // validation error
                                            final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                                            FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseWrapper<User>> call, Throwable t) {
                                        super.onFailure(call, t);
                                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                                    }
                                });
                            } else if (!password1.equals(password2)) {
                                // Reached when the checkbox value is set but the first check
                                // failed and the two entries differ; unequal entries report the
                                // mismatch even when one of them is empty.
                                FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_err_password), Util.getString(R.string.msg_ok), null);
                            }
                        }
                    }
                }
        ));
        return models;
    }

    /**
     * Registration takes two requests: the text data goes to postCompanyOwner, and only after a
     * 200 are the avatar and business registration copy sent to postUpdateMyProfileMedia. Success
     * is shown only when that second call returns 201, so a failed upload after a 200 from the
     * first call still ends in an error dialog.
     */
    public static List<FieldModel> getRoleRegisterCompanyOwnerForm() {
        final List<FieldModel> models = new ArrayList<>();

        // Index 0 is the avatar field; its activity is used for every dialog and navigation in
        // this form, as with the first field of the other forms.
        models.add(new ImageFieldModel("avatar",11));
        // A label entry with a null field name; the submit loop skips entries whose fieldName is
        // null, so it adds nothing to the request.
        models.add(new TextFieldModel(null, Util.getString(R.string.role_company_owner)));
        models.add(new EditTextFieldModel("chinese_name", Util.getString(R.string.field_chinese_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));
        models.add(new EditTextFieldModel("english_name", Util.getString(R.string.field_english_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("email", Util.getString(R.string.field_email),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("company_chinese_name", Util.getString(R.string.field_company_chinese_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("company_english_name", Util.getString(R.string.field_company_english_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("company_phone", Util.getString(R.string.field_company_phone),
                "",
                InputType.TYPE_CLASS_PHONE
        ));

        models.add(new EditTextFieldModel("company_email", Util.getString(R.string.field_company_email),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("company_br", Util.getString(R.string.field_company_br),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("company_address", Util.getString(R.string.field_company_address),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new ImageSquareFieldModel("company_br_copy",
                Util.getString(R.string.field_company_br_copy),
                12
        ));

        // The button also has a null field name, so the submit loop skips it along with the label.
        models.add(new ButtonFieldModel(null, Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                // inputs maps field name to value for each named field with a non-empty value. A
                // field left out has no key, so inputs.get returns null for it and that null goes
                // into the request object.
                final Map<String, String> inputs = new HashMap<>();
                for (FieldModel model : models) {
                    if (model.fieldName == null) continue;
                    String val = model.getValue();
                    // The two image fields are required: an empty one stops the submission with
                    // the image error and sends nothing. Other empty fields are logged and left
                    // out, so they reach CompanyOwner as null instead of blocking the request. The
                    // avatar is index 0, so it is checked first.
                    if (val == null || val.length() == 0) {
                        if (model.fieldName.equals("avatar") || model.fieldName.equals("company_br_copy")) {
                            FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.role_img_err), Util.getString(R.string.msg_ok), null);
                            return;
                        } else {
                            Log.e("RoleRegCompanyOwnerForm", model.fieldName + " value is empty");
                            continue;
                        }
                    }
                    // Image fields are stored by their string value here; Util.getImageRequestBody
                    // turns that value into an upload body only after registration returns 200.
                    inputs.put(model.fieldName, val);
                }

                // Arguments follow the CompanyOwner constructor order, not the form order;
                // Constant.ROLE_COMPANY_OWNER is passed as the role.
                RegistrationService.CompanyOwner companyOwner = new RegistrationService.CompanyOwner(inputs.get("company_br"), inputs.get("company_email"),
                        inputs.get("company_english_name"), inputs.get("company_chinese_name"),
                        inputs.get("company_phone"), inputs.get("email"), inputs.get("english_name"),
                        inputs.get("chinese_name"), Constant.ROLE_COMPANY_OWNER, inputs.get("company_address"));

                // A service proxy is created from the shared Retrofit handler on each tap; the
                // nested upload callback creates its own ProfileService the same way.
                RegistrationService service = ServiceManager.sharedInstance().getServiceHandler().create(RegistrationService.class);
                Call<ResponseWrapper<Model>> call = service.postCompanyOwner(companyOwner);
                call.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
                    @Override
                    public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {
                        // Only 200 moves on to the media upload; 422 shows the validation text and
                        // any other status goes through onFailure to the reload-error dialog.
                        if (response.code() == 200) {
                            // The avatar body is built with 0 and the document body with 1, and
                            // they are passed in that order as the two parts of
                            // postUpdateMyProfileMedia.
                            RequestBody rbAvatar = Util.getImageRequestBody(inputs.get("avatar"), 0);
                            RequestBody rbDoc = Util.getImageRequestBody(inputs.get("company_br_copy"), 1);

                            ProfileService profileService = ServiceManager.sharedInstance().getServiceHandler().create(ProfileService.class);
                            Call<ResponseWrapper<Model>> profileCall = profileService.postUpdateMyProfileMedia(rbAvatar, rbDoc);
                            profileCall.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
                                @Override
                                public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {
                                    // The upload counts as done only on 201. The success dialog
                                    // waits for OK before going back to the previous activity; its
                                    // negative button does nothing.
                                    if (response.code() == 201) {
                                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                            @Override
                                            public void onClickPositiveButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                                Util.backToActivity(models.get(0).getActivity());
                                            }

                                            @Override
                                            public void onClickNegativeButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {

                                            }
                                        });
                                    } else if (response.code() == 422) {
                                        // A 422 from the upload is shown the same way as one from
                                        // the registration call; other statuses end in the
                                        // reload-error dialog.
                                        final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                                        FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                                    } else {
                                        onFailure(call, null);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseWrapper<Model>> call, Throwable t) {
                                    super.onFailure(call, t);
                                    FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                                }
                            });
                        } else if (response.code() == 422) {
                            final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                            FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                        } else {
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<Model>> call, Throwable t) {
                        super.onFailure(call, t);
                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                    }
                });
            }
        }));
        return models;
    }

    /**
     * The income options are built from the annual income tag group when the form is created, so
     * they reflect what Util.getTagGroup holds at that moment. Only the avatar is uploaded after
     * registration; the document part of the media call is null.
     */
    public static List<FieldModel> getRoleRegisterIndividualOwnerForm() {
        final List<String> incomeOptions = new ArrayList<>();
        final List<String> incomeIds = new ArrayList<>();
        // incomeIds and incomeOptions are filled in step, so entry i of each comes from the same
        // tag. Example: a tag with id 3 and name "A" adds "3" to incomeIds and "A" to
        // incomeOptions at the same position.
        for (Tag tag :Util.getTagGroup().annual_income_group) {
            incomeIds.add(String.valueOf(tag.id));
            incomeOptions.add(tag.name);
        }

        final List<FieldModel> models = new ArrayList<>();
        models.add(new ImageFieldModel("avatar",11));
        models.add(new TextFieldModel(null, Util.getString(R.string.role_individual_owner)));
        models.add(new EditTextFieldModel("chinese_name", Util.getString(R.string.field_chinese_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));
        models.add(new EditTextFieldModel("english_name", Util.getString(R.string.field_english_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        // Gender uses the names and values lists from Constant, which are passed as a pair like
        // the income lists.
        models.add(new SelectionFieldModel("gender", Util.getString(R.string.field_gender),
                Constant.getGenderNames(),
                Constant.getGenderValues()
        ));

        models.add(new EditTextFieldModel("email", Util.getString(R.string.field_email),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("id_card_first_4", Util.getString(R.string.field_id_card_first_4),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("occupation", Util.getString(R.string.field_occupation),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("job_title", Util.getString(R.string.field_job_title),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new SelectionFieldModel("annual_income", Util.getString(R.string.field_annual_income),
                incomeOptions,
                incomeIds
        ));

        // The number input type only changes the keyboard; the value still reaches IndividualOwner
        // as a string from inputs.
        models.add(new EditTextFieldModel("no_of_property", Util.getString(R.string.field_no_of_property),
                "",
                InputType.TYPE_CLASS_NUMBER
        ));

        models.add(new ButtonFieldModel(null, Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                final Map<String, String> inputs = new HashMap<>();
                for (FieldModel model : models) {
                    if (model.fieldName == null) continue;
                    String val = model.getValue();
                    if (val == null || val.length() == 0) {
                        // occupation, job_title, annual_income and no_of_property are optional and
                        // only logged at info level. An empty avatar stops the submission with the
                        // image error. Any other empty field is logged as an error but still
                        // skipped, so the request goes out without it.
                        if (model.fieldName.equals("occupation") || model.fieldName.equals("job_title") ||  model.fieldName.equals("annual_income") ||  model.fieldName.equals("no_of_property")) {
                            Log.i("RoleRegInvOwnerForm", model.fieldName + " value is empty");
                            continue;
                        } else if (model.fieldName.equals("avatar")) {
                            FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.role_img_err), Util.getString(R.string.msg_ok), null);
                            return;
                        } else {
                            Log.e("RoleRegInvOwnerForm", model.fieldName + " value is empty");
                            continue;
                        }
                    }
                    inputs.put(model.fieldName, val);
                }

                // Optional fields that were left empty arrive here as null through inputs.get.
                RegistrationService.IndividualOwner individualOwner = new RegistrationService.IndividualOwner(inputs.get("annual_income"), inputs.get("email"),
                        inputs.get("id_card_first_4"), inputs.get("job_title"), inputs.get("no_of_property"),
                        inputs.get("english_name"), inputs.get("chinese_name"), inputs.get("occupation"),
                        inputs.get("gender"), Constant.ROLE_INDIVIDUAL_OWNER);

                RegistrationService service = ServiceManager.sharedInstance().getServiceHandler().create(RegistrationService.class);
                Call<ResponseWrapper<Model>> call = service.postIndividualOwner(individualOwner);
                call.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
                    @Override
                    public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {
                        // On 200 only the avatar body is built, and null is passed in place of the
                        // document part.
                        if (response.code() == 200) {
                            RequestBody rbAvatar = Util.getImageRequestBody(inputs.get("avatar"), 0);
                            ProfileService profileService = ServiceManager.sharedInstance().getServiceHandler().create(ProfileService.class);
                            Call<ResponseWrapper<Model>> profileCall = profileService.postUpdateMyProfileMedia(rbAvatar, null);
                            profileCall.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
                                @Override
                                public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {
                                    // As in the other role forms, only 201 from the upload shows
                                    // success; the OK button then goes back to the previous
                                    // activity.
                                    if (response.code() == 201) {
                                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                            @Override
                                            public void onClickPositiveButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                                Util.backToActivity(models.get(0).getActivity());
                                            }

                                            @Override
                                            public void onClickNegativeButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {

                                            }
                                        });
                                    } else if (response.code() == 422) {
                                        final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                                        FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                                    } else {
                                        onFailure(call, null);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseWrapper<Model>> call, Throwable t) {
                                    super.onFailure(call, t);
                                    FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                                }
                            });
                        } else if (response.code() == 422) {
                            final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                            FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                        } else {
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<Model>> call, Throwable t) {
                        super.onFailure(call, t);
                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                    }
                });
            }
        }));
        return models;
    }

    /**
     * Follows the same two-step flow as the company owner form, with the name card image as the
     * document part. Both the avatar and the name card are required; every other empty field is
     * logged and left out.
     */
    public static List<FieldModel> getRoleRegisterAgentForm() {
        final List<FieldModel> models = new ArrayList<>();
        models.add(new ImageFieldModel("avatar",11));
        models.add(new TextFieldModel(null, Util.getString(R.string.role_agent)));
        models.add(new EditTextFieldModel("chinese_name", Util.getString(R.string.field_chinese_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("english_name", Util.getString(R.string.field_english_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("email", Util.getString(R.string.field_email),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("company_name_en", Util.getString(R.string.field_agent_company_name_en),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("company_name_zh", Util.getString(R.string.field_agent_company_name_zh),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        // Names and ids are both read from the district_hk tag group, so the two lists stay
        // aligned by index.
        models.add(new SelectionFieldModel("responsible_district_id", Util.getString(R.string.field_handle_district),
                Util.getTagNames(Util.getTagGroup().district_hk),
                Util.getTagIds(Util.getTagGroup().district_hk)
        ));

        models.add(new EditTextFieldModel("license_number", Util.getString(R.string.field_agent_license),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new ImageSquareFieldModel("name_card",
                Util.getString(R.string.field_agent_name_card_upload),
                12
        ));

        models.add(new ButtonFieldModel(null, Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                final Map<String, String> inputs = new HashMap<>();
                for (FieldModel model : models) {
                    if (model.fieldName == null) continue;
                    String val = model.getValue();
                    if (val == null || val.length() == 0) {
                        // avatar and name_card are the required images; an empty one stops with
                        // the image error before any request is made.
                        if (model.fieldName.equals("avatar") || model.fieldName.equals("name_card")) {
                            FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.role_img_err), Util.getString(R.string.msg_ok), null);
                            return;
                        } else {
                            Log.e("RoleRegAgentForm", model.fieldName + " value is empty");
                            continue;
                        }
                    }
                    inputs.put(model.fieldName, val);
                }

                // license_number and the district id go in as strings; Constant.ROLE_AGENT is
                // passed as the role.
                RegistrationService.Agent agent = new RegistrationService.Agent(inputs.get("company_name_en"), inputs.get("company_name_zh"),
                        inputs.get("email"), inputs.get("license_number"),
                        inputs.get("english_name"), inputs.get("chinese_name"), inputs.get("responsible_district_id"), Constant.ROLE_AGENT);

                RegistrationService service = ServiceManager.sharedInstance().getServiceHandler().create(RegistrationService.class);
                Call<ResponseWrapper<Model>> call = service.postAgent(agent);
                call.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
                    @Override
                    public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {
                        if (response.code() == 200) {
                            // name_card is the second media part, built with 1 like the document
                            // images in the other role forms.
                            RequestBody rbAvatar = Util.getImageRequestBody(inputs.get("avatar"), 0);
                            RequestBody rbDoc = Util.getImageRequestBody(inputs.get("name_card"), 1);
                            ProfileService profileService = ServiceManager.sharedInstance().getServiceHandler().create(ProfileService.class);
                            Call<ResponseWrapper<Model>> profileCall = profileService.postUpdateMyProfileMedia(rbAvatar, rbDoc);
                            profileCall.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
                                @Override
                                public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {
                                    if (response.code() == 201) {
                                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                            @Override
                                            public void onClickPositiveButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                                Util.backToActivity(models.get(0).getActivity());
                                            }

                                            @Override
                                            public void onClickNegativeButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {

                                            }
                                        });
                                    } else if (response.code() == 422) {
                                        final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                                        FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                                    } else {
                                        onFailure(call, null);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseWrapper<Model>> call, Throwable t) {
                                    super.onFailure(call, t);
                                    FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                                }
                            });
                        } else if (response.code() == 422) {
                            final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                            FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                        } else {
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<Model>> call, Throwable t) {
                        super.onFailure(call, t);
                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                    }
                });
            }
        }));
        return models;
    }

    /**
     * The largest form, with 21 entries. The submit code reaches the hometown and mailing address
     * fields by position, 16 and 17, so inserting or removing a field before them changes which
     * objects those casts receive.
     */
    public static List<FieldModel> getRoleRegisterStudentForm() {

        // Occupation choices are hard-coded here; each display name is also the value that is
        // submitted.
        final List<String> occupationNames = new ArrayList<>();
        final List<String> occupationValues = new ArrayList<>();
        occupationNames.add("學生");
        occupationValues.add("學生");
        occupationNames.add("在職");
        occupationValues.add("在職");

        final List<FieldModel> models = new ArrayList<>();
        models.add(new ImageFieldModel("avatar", 11));
        models.add(new TextFieldModel(null, Util.getString(R.string.role_student)));
        models.add(new EditTextFieldModel("chinese_name", Util.getString(R.string.field_chinese_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("nickname", Util.getString(R.string.field_nickname),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("email", Util.getString(R.string.field_email),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new SelectionFieldModel("gender", Util.getString(R.string.field_gender),
                Constant.getGenderNames(),
                Constant.getGenderValues()
        ));

        // Dates come back through getValue as strings and are passed to Student as they are.
        models.add(new DateFieldModel("birthday",
                Util.getString(R.string.field_birthday),
                null,
                Util.getString(R.string.field_birthday_format)
        ));

        models.add(new SelectionFieldModel("occupation", Util.getString(R.string.field_occupation),
                occupationNames,
                occupationValues
        ));

        models.add(new DateFieldModel("hk_arrival_date",
                Util.getString(R.string.field_hk_arrival_date),
                null,
                Util.getString(R.string.field_hk_arrival_date_format)
        ));

        models.add(new SelectionFieldModel("institution", Util.getString(R.string.field_institution),
                Util.getTagNames(Util.getTagGroup().institution),
                Util.getTagIds(Util.getTagGroup().institution)
        ));

        models.add(new SelectionFieldModel("degree", Util.getString(R.string.field_degree),
                Util.getTagNames(Util.getTagGroup().degree),
                Util.getTagIds(Util.getTagGroup().degree)
        ));

        models.add(new EditTextFieldModel("major", Util.getString(R.string.field_major),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("wechat", Util.getString(R.string.field_wechat),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("weibo", Util.getString(R.string.field_weibo),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("description", Util.getString(R.string.field_self_intro),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("remark", Util.getString(R.string.field_remark),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        // Hometown and mailing address are compound fields: besides their string value, the submit
        // code reads their id members directly after the loop.
        models.add(new CityFieldModel("hometown", Util.getString(R.string.field_hometown)));
        models.add(new AddressFieldModel("mail_address", Util.getString(R.string.field_mail_address)));

        models.add(new ImageSquareFieldModel("student_doc",
                Util.getString(R.string.field_student_doc),
                12
        ));

        // The declaration checkbox has no link listener, unlike the terms checkbox in the password
        // form.
        models.add(new SingleCheckboxFieldModel("checkbox",
                Util.getString(R.string.field_student_checkbox)));

        models.add(new ButtonFieldModel(null, Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                final Map<String, String> inputs = new HashMap<>();
                for (FieldModel model : models) {
                    if (model.fieldName == null) continue;
                    final String val = model.getValue();
                    if (val == null || val.length() == 0) {
                        // The avatar and the student document are required images. A null checkbox
                        // value stops with the checkbox message; an empty-string checkbox value
                        // falls through to the log-and-skip path. Other empty fields are logged
                        // and skipped.
                        if (model.fieldName.equals("avatar") || model.fieldName.equals("student_doc")) {
                            Log.e("RoleRegStudentForm", model.fieldName + " value is empty");
                            FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.role_img_err), Util.getString(R.string.msg_ok), null);
                            return;
                        } else if (model.fieldName.equals("checkbox") && model.getValue() == null) {
                            FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.role_student_err_checkbox), Util.getString(R.string.msg_ok), null);
                            return;
                        }
                        Log.e("RoleRegStudentForm", model.fieldName + " value is empty");
                        continue;
                    }
                    inputs.put(model.fieldName, val);
                }

                // Index 17 is mail_address: avatar 0, label 1, then fifteen fields from
                // chinese_name at 2 to hometown at 16. Country, province and area ids come from
                // the AddressFieldModel's members; line1 is the field's text value.
                Address address = new Address();
                AddressFieldModel addressFieldModel = (AddressFieldModel) models.get(17);
                // mHKAreaId is stored as city_id and mHK18AreaId as district_id in the Address
                // sent to the server.
                address.country_id = addressFieldModel.mCountryId;
                address.province_id = addressFieldModel.mProvinceId;
                address.city_id = addressFieldModel.mHKAreaId;
                address.district_id = addressFieldModel.mHK18AreaId;
                // If the address text was empty, its key was skipped in inputs and line1 is null.
                address.line1 = inputs.get("mail_address");

                Address hometown = new Address();
                // Index 16 is the hometown CityFieldModel; the request gets its city and province
                // ids through this second Address.
                CityFieldModel cityFieldModel = (CityFieldModel) models.get(16);
                hometown.city_id = cityFieldModel.mCityId;
                hometown.province_id = cityFieldModel.mProvinceId;

                RegistrationService.Student student = new RegistrationService.Student(inputs.get("institution"), inputs.get("hk_arrival_date"),
                        inputs.get("birthday"), inputs.get("degree"),
                        inputs.get("description"), inputs.get("email"), inputs.get("gender"),
                        inputs.get("major"), inputs.get("chinese_name"),
                        inputs.get("nickname"), inputs.get("occupation"),
                        inputs.get("remark"), Constant.ROLE_STUDENT,
                        inputs.get("wechat"), inputs.get("weibo"), address, hometown);

                RegistrationService service = ServiceManager.sharedInstance().getServiceHandler().create(RegistrationService.class);
                Call<ResponseWrapper<Model>> call = service.postStudent(student);
                call.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
                    @Override
                    public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {
                        // On 200 the avatar and the student document are uploaded together, built
                        // with 0 and 1 as in the other role forms.
                        if (response.code() == 200) {
                            RequestBody rbAvatar = Util.getImageRequestBody(inputs.get("avatar"), 0);
                            RequestBody rbDoc = Util.getImageRequestBody(inputs.get("student_doc"), 1);
                            ProfileService profileService = ServiceManager.sharedInstance().getServiceHandler().create(ProfileService.class);
                            Call<ResponseWrapper<Model>> profileCall = profileService.postUpdateMyProfileMedia(rbAvatar, rbDoc);
                            profileCall.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
                                @Override
                                public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {
                                    if (response.code() == 201) {
                                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                            @Override
                                            public void onClickPositiveButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                                Util.backToActivity(models.get(0).getActivity());
                                            }

                                            @Override
                                            public void onClickNegativeButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {

                                            }
                                        });
                                    } else if (response.code() == 422) {
                                        final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                                        FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                                    } else {
                                        onFailure(call, null);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseWrapper<Model>> call, Throwable t) {
                                    super.onFailure(call, t);
                                    FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                                }
                            });
                        } else if (response.code() == 422) {
                            final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                            FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                        } else {
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<Model>> call, Throwable t) {
                        super.onFailure(call, t);
                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                    }
                });
            }
        }));
        return models;
    }

    /**
     * Unlike the role forms, every named field here is required: the first empty one ends the tap
     * with a log entry and no message on screen.
     */
    public static List<FieldModel> getApplyPayingAgentForm() {
        final List<FieldModel> models = new ArrayList<>();
        models.add(new EditTextFieldModel("name", Util.getString(R.string.apply_paying_agent_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));
        models.add(new EditTextFieldModel("address", Util.getString(R.string.apply_paying_agent_address),
                "",
                InputType.TYPE_CLASS_TEXT
        ));
        models.add(new EditTextFieldModel("phone_no", Util.getString(R.string.apply_paying_agent_phone),
                "",
                InputType.TYPE_CLASS_PHONE
        ));
        models.add(new EditTextFieldModel("email", Util.getString(R.string.apply_paying_agent_email),
                "",
                InputType.TYPE_CLASS_TEXT
        ));
        models.add(new EditTextFieldModel("lessor_bank_name", Util.getString(R.string.apply_paying_agent_bank_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));
        models.add(new EditTextFieldModel("lessor_bank_account", Util.getString(R.string.apply_paying_agent_bank_ac),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new ButtonFieldModel(null, Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                final Map<String, String> inputs = new HashMap<>();
                for (FieldModel model : models) {
                    if (model.fieldName == null) continue;
                    String val = model.getValue();
                    if (val == null || val.length() == 0) {
                        Log.e("ApplyPayingAgentForm", model.fieldName + " value is empty");
                        return;
                    }
                    inputs.put(model.fieldName, val);
                }

                // The request object is wrapped in a ResponseWrapper before posting, while the
                // reply is read as a bare Model.
                MyActionService.ApplyPayingAgent applyPayingAgent = new MyActionService.ApplyPayingAgent(
                        inputs.get("address"), inputs.get("email"), inputs.get("lessor_bank_account"),
                        inputs.get("lessor_bank_name"), inputs.get("name"), inputs.get("phone_no")
                );

                MyActionService service = ServiceManager.sharedInstance().getServiceHandler().create(MyActionService.class);
                Call<Model> call = service.postApplyPayingAgent(new ResponseWrapper<>(applyPayingAgent));
                call.enqueue(new ResponseHandler<Model>() {
                    @Override
                    public void onResponseParsed(Call<Model> call, Response<Model> response) {
                        // 201 is success; 409 shows the already-applied message; 422 shows the
                        // validation text; any other status goes through onFailure to the reload
                        // error.
                        if (response.code() == 201) {
                            FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                @Override
                                public void onClickPositiveButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                    // The activity is looked up again when OK is pressed, because
                                    // it can close between showing the dialog and the click.
                                    final Activity activity = models.get(0).getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        Util.backToActivity(activity);
                                    }
                                }

                                @Override
                                public void onClickNegativeButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {

                                }
                            });

                        } else if (response.code() == 409) {
                            FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.apply_paying_agent_err_applied_already), Util.getString(R.string.msg_ok), null);
                        } else if (response.code() == 422) {
                            final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                            FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                        } else {
                            onFailure(call, null);
                        }

                    }

                    @Override
                    public void onFailure(Call<Model> call, Throwable t) {
                        super.onFailure(call, t);
                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                    }
                });
            }
        }));

        return models;
    }

    /**
     * Posts a repair appointment for leaseholdId, then uploads the optional photo to it. No field
     * is required: empty ones are logged and left out, so the request can carry null text and zero
     * time slots.
     */
    public static List<FieldModel> getRepairBookingForm(final int leaseholdId) {
        final List<FieldModel> models = new ArrayList<>();

        models.add(new EditTextFieldModel("name", Util.getString(R.string.booking_contact_staff_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("phone_no", Util.getString(R.string.booking_contact_staff_phone),
                "",
                InputType.TYPE_CLASS_PHONE
        ));

        models.add(new EditTextFieldModel("wechat", Util.getString(R.string.booking_contact_staff_wechat),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("repair_item", Util.getString(R.string.repair_item),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("description", Util.getString(R.string.repair_description),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new DateFieldModel("primary_date",
                Util.getString(R.string.repair_date_primary),
                null,
                Util.getString(R.string.repair_date_format),
                0,
                7
        ));

        // The primary and secondary time slots are separate fields with the same options from the
        // repair_time_slot tags, so both may hold the same slot.
        models.add(new SelectionFieldModel("primary_time_slot_id", Util.getString(R.string.repair_time_slot_primary),
                Util.getTagNames(Util.getTagGroup().repair_time_slot),
                Util.getTagIds(Util.getTagGroup().repair_time_slot)
        ));

        models.add(new DateFieldModel("secondary_date",
                Util.getString(R.string.repair_date_secondary),
                null,
                Util.getString(R.string.repair_date_format),
                0,
                7
        ));

        models.add(new SelectionFieldModel("secondary_time_slot_id", Util.getString(R.string.repair_time_slot_secondary),
                Util.getTagNames(Util.getTagGroup().repair_time_slot),
                Util.getTagIds(Util.getTagGroup().repair_time_slot)
        ));

        // The photo field; its string value is turned into an upload body only after the repair
        // has been created.
        models.add(new ImageSquareFieldModel("upload_image",
                Util.getString(R.string.repair_upload_photo),
                21
        ));

        models.add(new ButtonFieldModel(null, Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                final Map<String, String> inputs = new HashMap<>();
                for (FieldModel model : models) {
                    if (model.fieldName == null) continue;
                    final String val = model.getValue();
                    if (val == null || val.length() == 0) {
                        Log.e("RepairBookingForm", model.fieldName + " value is empty");
                        continue;
                    }
                    inputs.put(model.fieldName, val);
                }

                // The leasehold id comes from the method argument, not from a field. The time slot
                // tag ids are parsed back to integers for the request; a slot left empty gives 0.
                AppointmentService.Repair repair = new AppointmentService.Repair(leaseholdId, inputs.get("name"), inputs.get("phone_no"), inputs.get("wechat"),
                        inputs.get("repair_item"), inputs.get("description"), inputs.get("primary_date"), inputs.containsKey("primary_time_slot_id") ? Integer.parseInt(inputs.get("primary_time_slot_id")) : 0,
                        inputs.get("secondary_date"), inputs.containsKey("secondary_time_slot_id") ? Integer.parseInt(inputs.get("secondary_time_slot_id")) : 0);

                // The proxy is final because the response callback uses it again to upload the
                // photo for the new appointment.
                final AppointmentService service = ServiceManager.sharedInstance().getServiceHandler().create(AppointmentService.class);
                Call<ResponseWrapper<Appointment>> call = service.postRepair(repair);
                call.enqueue(new ResponseHandler<ResponseWrapper<Appointment>>() {
                    @Override
                    public void onResponseParsed(Call<ResponseWrapper<Appointment>> call, Response<ResponseWrapper<Appointment>> response) {
                        // The image upload needs the appointment id returned by this call, so it
                        // runs only after the repair request succeeds with 200. Without a photo
                        // there is nothing to upload and success is shown at once.
                        if (response.code() == 200) {
                            // getImageRequestBody may return null here; that case skips the upload
                            // call below.
                            RequestBody rbImage = Util.getImageRequestBody(inputs.get("upload_image"), 11);
                            // One handler serves both paths: a real upload result, or a direct
                            // call with a null call and null response when no upload is made.
                            ResponseHandler<Model> mediaHandler = new ResponseHandler<Model>() {
                                @Override
                                public void onResponseParsed(Call<Model> call, Response<Model> response) {
                                    // The upload counts as done only on 201 Created; a null
                                    // response means there was no photo to send.
                                    if (response != null && response.code() != 201) {
                                        onFailure(call, null);
                                        return;
                                    }
                                    FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                        @Override
                                        public void onClickPositiveButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                            final Activity activity = models.get(0).getActivity();
                                            if (activity != null && !activity.isFinishing()) {
                                                // On OK the repair list for the same leasehold is
                                                // put in the vault and opened, and this activity
                                                // finishes, so Back does not return to the booking
                                                // form.
                                                RepairListFragment frag = RepairListFragment.getInstance(leaseholdId);
                                                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                                                Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                                                Util.moveToActivity(activity, intent, true);
                                                activity.finish();
                                            }
                                        }

                                        @Override
                                        public void onClickNegativeButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {

                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Call<Model> call, Throwable t) {
                                    super.onFailure(call, t);
                                    // Upload failures, including a non-201 status, show the plain
                                    // error rather than the reload message used by most forms in
                                    // this class.
                                    FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);
                                }
                            };
                            if (rbImage == null) {
                                mediaHandler.onResponseParsed(null, null);
                            } else {
                                // The new appointment's id from the 200 body addresses the upload.
                                service.postAppointmentMedia(response.body().data.id, rbImage).enqueue(mediaHandler);
                            }
                        } else if (response.code() == 422) {
                            final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                            FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                        } else {
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<Appointment>> call, Throwable t) {
                        super.onFailure(call, t);
                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error), Util.getString(R.string.msg_ok), null);

                    }
                });
            }
        }));
        return models;
    }

    /**
     * Asks staff to make contact about leaseholdId. No field is required: empty ones are logged
     * and dropped, and any 2xx reply counts as success.
     */
    public static List<FieldModel> getBookingContactStaffForm(final int leaseholdId) {
        final List<FieldModel> models = new ArrayList<>();
        models.add(new EditTextFieldModel("name", Util.getString(R.string.booking_contact_staff_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("phone_no", Util.getString(R.string.booking_contact_staff_phone),
                "",
                InputType.TYPE_CLASS_PHONE
        ));

        models.add(new EditTextFieldModel("wechat", Util.getString(R.string.booking_contact_staff_wechat),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        // Preferred room choices come from Constant as a names list and a values list.
        models.add(new SelectionFieldModel("preferred_room", Util.getString(R.string.booking_contact_staff_n_capacity),
                Constant.getPreferredRoomNames(),
                Constant.getPreferredRooms()
        ));

        models.add(new EditTextFieldModel("budget", Util.getString(R.string.booking_contact_staff_rent),
                "",
                InputType.TYPE_CLASS_NUMBER
        ));

        models.add(new EditTextFieldModel("n_roommate", Util.getString(R.string.booking_contact_staff_n_roommate),
                "",
                InputType.TYPE_CLASS_NUMBER
        ));

        models.add(new ButtonFieldModel(null, Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                final Map<String, String> inputs = new HashMap<>();
                for (FieldModel model : models) {
                    if (model.fieldName == null) continue;
                    final String val = model.getValue();
                    if (val == null || val.length() == 0) {
                        Log.e("BookingContactStaffForm", model.fieldName + " value is empty");
                        continue;
                    }
                    inputs.put(model.fieldName, val);
                }

                // The budget is sent as a float and the roommate count as an integer, both parsed
                // from the text fields; a field left empty gives 0.
                AppointmentService.ContactStaff contactStaff = new AppointmentService.ContactStaff(leaseholdId, inputs.get("name"), inputs.get("phone_no"), inputs.get("wechat"),
                        inputs.get("preferred_room"), inputs.containsKey("budget") ? Float.parseFloat(inputs.get("budget")) : 0, inputs.containsKey("n_roommate") ? Integer.parseInt(inputs.get("n_roommate")) : 0);

                final AppointmentService service = ServiceManager.sharedInstance().getServiceHandler().create(AppointmentService.class);
                Call<Model> call = service.postContactStaff(contactStaff);
                call.enqueue(new ResponseHandler<Model>() {
                    @Override
                    public void onResponseParsed(Call<Model> call, Response<Model> response) {
                        // Any status from 200 to 299 counts as success here, not one exact code as
                        // in the role forms.
                        if (response.code() >= 200 && response.code() < 300) {
                            FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                @Override
                                public void onClickPositiveButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                    final Activity activity = models.get(0).getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        Util.backToActivity(activity);
                                    }
                                }

                                @Override
                                public void onClickNegativeButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {

                                }
                            });
                        } else if (response.code() == 422) {
                            final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                            FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                        } else {
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Model> call, Throwable t) {
                        super.onFailure(call, t);
                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                    }
                });
            }
        }));

        return models;
    }

    /**
     * Books a visit for leaseholdId. Every named field is required: the first empty one ends the
     * tap with only a log entry. That check is what lets budget and n_roommate be parsed below
     * without the containsKey guards the contact form uses.
     */
    public static List<FieldModel> getBookAppointmentForm(final int leaseholdId) {
        final List<FieldModel> models = new ArrayList<>();
        models.add(new EditTextFieldModel("name", Util.getString(R.string.booking_contact_staff_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("phone_no", Util.getString(R.string.booking_contact_staff_phone),
                "",
                InputType.TYPE_CLASS_PHONE
        ));

        models.add(new EditTextFieldModel("wechat", Util.getString(R.string.booking_contact_staff_wechat),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        // Visit date and move-in date use their own format strings but share the other arguments.
        models.add(new DateFieldModel("visit_date",
                Util.getString(R.string.booking_appointment_expected_visit_date),
                null,
                Util.getString(R.string.booking_appointment_expected_visit_date_date_format),
                0,
                7
        ));

        models.add(new DateFieldModel("rent_date",
                Util.getString(R.string.booking_appointment_expected_move_in_date),
                null,
                Util.getString(R.string.booking_appointment_expected_move_in_date_date_format),
                0,
                7
        ));

        models.add(new SelectionFieldModel("preferred_room", Util.getString(R.string.booking_contact_staff_n_capacity),
                Constant.getPreferredRoomNames(),
                Constant.getPreferredRooms()
        ));

        models.add(new EditTextFieldModel("budget", Util.getString(R.string.booking_contact_staff_rent),
                "",
                InputType.TYPE_CLASS_NUMBER
        ));

        models.add(new EditTextFieldModel("n_roommate", Util.getString(R.string.booking_contact_staff_n_roommate),
                "",
                InputType.TYPE_CLASS_NUMBER
        ));

        models.add(new ButtonFieldModel(null, Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                final Map<String, String> inputs = new HashMap<>();
                for (FieldModel model : models) {
                    if (model.fieldName == null) continue;
                    String val = model.getValue();
                    if (val == null || val.length() == 0) {
                        Log.e("BookAppointmentForm", model.fieldName + " value is empty");
                        return;
                    }
                    inputs.put(model.fieldName, val);
                }

                // Both numbers are parsed from their text fields. Example: budget "4500" becomes
                // 4500.0f and n_roommate "2" becomes 2.
                AppointmentService.Reserve reserve = new AppointmentService.Reserve(leaseholdId, inputs.get("name"), inputs.get("phone_no"), inputs.get("wechat"),
                        inputs.get("visit_date"), inputs.get("rent_date"), inputs.get("preferred_room"),
                        Float.parseFloat(inputs.get("budget")), Integer.parseInt(inputs.get("n_roommate")));

                final AppointmentService service = ServiceManager.sharedInstance().getServiceHandler().create(AppointmentService.class);
                Call<Model> call = service.postReserve(reserve);
                call.enqueue(new ResponseHandler<Model>() {
                    @Override
                    public void onResponseParsed(Call<Model> call, Response<Model> response) {
                        // Same 2xx rule and OK handling as the contact form: OK goes back to the
                        // previous activity if it is still open.
                        if (response.code() >= 200 && response.code() < 300) {
                            FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_success), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                @Override
                                public void onClickPositiveButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                    final Activity activity = models.get(0).getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        Util.backToActivity(activity);
                                    }
                                }

                                @Override
                                public void onClickNegativeButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {

                                }
                            });
                        } else if (response.code() == 422) {
                            final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                            FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                        } else {
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Model> call, Throwable t) {
                        super.onFailure(call, t);
                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                    }
                });
            }
        }));

        return models;
    }

    /**
     * Starts a deposit payment for leaseholdId. Name and phone are required and the first empty
     * one ends the tap with only a log entry; wechat is optional and is sent as null when empty.
     */
    public static List<FieldModel> getRentDirectForm(final int leaseholdId) {
        final List<FieldModel> models = new ArrayList<>();
        models.add(new EditTextFieldModel("name", Util.getString(R.string.booking_rent_direct_name),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new EditTextFieldModel("contact_phone_no", Util.getString(R.string.booking_rent_direct_phone),
                "",
                InputType.TYPE_CLASS_PHONE
        ));

        models.add(new EditTextFieldModel("wechat", Util.getString(R.string.booking_rent_direct_wechat),
                "",
                InputType.TYPE_CLASS_TEXT
        ));

        models.add(new ButtonFieldModel(null, Util.getString(R.string.msg_confirm), new Runnable() {
            @Override
            public void run() {
                Map<String, String> inputs = new HashMap<>();
                for (FieldModel model : models) {
                    if (model.fieldName == null) continue;
                    String val = model.getValue();
                    if (val == null || val.length() == 0) {
                        // wechat is the only field allowed to be empty; it is skipped without a
                        // log entry.
                        if (model.fieldName.equals("wechat")) continue;
                        Log.e("RentDirectForm", model.fieldName + " value is empty");
                        return;
                    }
                    inputs.put(model.fieldName, val);
                }

                AppointmentService.PayDeposit payDeposit = new AppointmentService.PayDeposit(leaseholdId, inputs.get("name"), inputs.get("contact_phone_no"), inputs.get("wechat"));

                final AppointmentService service = ServiceManager.sharedInstance().getServiceHandler().create(AppointmentService.class);
                Call<ResponseWrapper<Appointment>> call = service.postPayDeposit(payDeposit);
                call.enqueue(new ResponseHandler<ResponseWrapper<Appointment>>() {
                    @Override
                    public void onResponseParsed(Call<ResponseWrapper<Appointment>> call, Response<ResponseWrapper<Appointment>> response) {
                        // Success needs a 2xx status and a payment in the returned appointment. A
                        // 2xx without a payment matches neither branch below and goes to
                        // onFailure, showing the reload error.
                        if (response.code() >= 200 && response.code() < 300 && response.body().data.payment != null) {
                            final Activity activity = models.get(0).getActivity();
                            // If the activity is null or finishing, nothing is shown, even when
                            // the reply was a success.
                            if (activity != null && !activity.isFinishing()) {
                                // A pending payment opens the payment page for that payment id. Any
                                // other status is shown as already paid.
                                if (response.body().data.payment.status == Constant.PAYMENT_STATUS_PENDING) {
                                    // The payment page URL is built from the payment id; the web
                                    // view is put in the vault, GeneralFragmentActivity started,
                                    // and this activity finished.
                                    WebViewFragment webViewFragment = WebViewFragment.getInstance(ServiceManager.sharedInstance().getPaymentWebViewUrl(response.body().data.payment.id));
                                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, webViewFragment);
                                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                                    Util.moveToActivity(activity, intent, true);
                                    activity.finish();
                                } else {
                                    // Any status other than pending reports the deposit as already
                                    // paid, and OK goes back to the previous activity.
                                    FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.booking_rent_direct_err_already_paid), Util.getString(R.string.msg_ok), new MessageDialogFragment.MessageDialogFragmentCallback() {
                                        @Override
                                        public void onClickPositiveButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {
                                            final Activity activity = models.get(0).getActivity();
                                            if (activity != null && !activity.isFinishing()) {
                                                Util.backToActivity(activity);
                                            }
                                        }

                                        @Override
                                        public void onClickNegativeButton(MessageDialogFragment fragment, DialogInterface dialog, int id) {

                                        }
                                    });
                                }

                            }
                        } else if (response.code() == 422) {
                            final String errorMsg = ServiceManager.convertFromValidationMessageToString(response.errorBody());
                            FieldModel.onShowMessage(models.get(0).getActivity(), errorMsg, Util.getString(R.string.msg_ok), null);
                        } else {
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<Appointment>> call, Throwable t) {
                        super.onFailure(call, t);
                        // Transport failures and unhandled statuses both end here with the
                        // reload-error dialog.
                        FieldModel.onShowMessage(models.get(0).getActivity(), Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                    }
                });
            }
        }));

        return models;
    }
}
