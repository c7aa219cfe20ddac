/*
 * Sets up the login screen: a form rebuilt on each start, a tutorial slideshow shown the first
 * time, links to registration and password reset, and Facebook and WeChat sign-in. Both social
 * flows post their credential to ConnectOAuthService. A 200 or 201 reply stores the returned user
 * and opens an SMS verification form for that user's id. Other success codes end with an access
 * token in SessionManager and a move to HomeActivity: code 230 for WeChat, or code 410 followed by
 * postLoginFacebook for Facebook. Facebook results only arrive if onActivityResult passes them to
 * mCallbackManager.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.HomeActivity;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.PushServiceManager;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.ConnectOAuthService;
import com.meldetec.gangpiaojia.service.LoginService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.User;
import com.meldetec.gangpiaojia.ui.form.FormConstant;
import com.meldetec.gangpiaojia.ui.form.FormFieldHelper;
import com.meldetec.gangpiaojia.ui.media_slideshow.MediaSlideshowFragment;
import com.meldetec.gangpiaojia.ui.media_slideshow.MediaSlideshowImageViewRModel;
import com.meldetec.gangpiaojia.ui.media_slideshow.MediaSlideshowViewModel;
import com.meldetec.gangpiaojia.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class LoginFragment extends BaseFragment {
    private static String TAG = "LoginFragment";

    public static LoginFragment getInstance() {
        LoginFragment frag = new LoginFragment();
        return frag;
    }

    /// Data
    //////////////////////////////////////////////////////////////////////////
    protected Integer mUserId = null;

    /// View
    //////////////////////////////////////////////////////////////////////////
    @Override
    public String getTitle() {
        return Util.getString(R.string.login_title);
    }

    public int layoutRes() {
        return R.layout.fragment_login;
    }

    protected void configLayoutActionBar() {
        super.configLayoutActionBar();
        // Hides the back control that the base action bar provides.
        mLayoutActionBarContent.findViewById(R.id.layout_back).setVisibility(View.GONE);
    }

    public void onStart() {
        super.onStart();
        // layout form
        LinearLayout layoutForm = (LinearLayout)getView().findViewById(R.id.layout_form);
        // onStart can run many times in the fragment's life. Clearing the container first keeps
        // the login fields from being added again on each restart.
        layoutForm.removeAllViews();
        FormFieldHelper.fillViewWithFormFields(FormConstant.getLoginForm(), layoutForm);
    }

    public void configUI() {
        super.configUI();
        // tutorial, shown only once
        if (SessionManager.sharedInstance().getStoredString("tutorial", null) == null) {
            SessionManager.sharedInstance().storeString("tutorial", "tutorial");
            final View viewTutorial = getView().findViewById(R.id.layout_tutorial_wrapper);
            viewTutorial.setVisibility(View.VISIBLE);
            // skip
            getView().findViewById(R.id.txt_skip_tutorial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewTutorial.setVisibility(View.GONE);
                }
            });
            // slides
            List<MediaSlideshowViewModel> viewModels = new ArrayList<MediaSlideshowViewModel>();
            viewModels.add(new MediaSlideshowImageViewRModel(R.drawable.tutorial_1));
            viewModels.add(new MediaSlideshowImageViewRModel(R.drawable.tutorial_2));
            Bundle b = new Bundle();
            b.putBoolean(MediaSlideshowFragment.KEY_IS_SHOW_INDICATOR, true);
            b.putBoolean(MediaSlideshowFragment.KEY_IS_SHOW_ARROW, false);
            b.putInt(MediaSlideshowFragment.KEY_INDICATOR_UNFILL_RES, R.drawable.img_indicator);
            b.putInt(MediaSlideshowFragment.KEY_INDICATOR_FILL_RES, R.drawable.img_indicator_selected_theme);
            // The pager is made as tall as the screen, so each slide fills the tutorial overlay.
            b.putInt(MediaSlideshowFragment.KEY_PAGER_HEIGHT, Util.getScreenSize().y);
            MediaSlideshowFragment slideshowFragment = MediaSlideshowFragment.getInstance(b, viewModels, null);
            // The slideshow is placed in the tutorial container inside the overlay that skip
            // hides.
            replaceContentFragment(R.id.layout_tutorial, slideshowFragment);
        }
        // event
        getView().findViewById(R.id.txt_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the SMS verification form as the start of registration. It is handed over
                // through the session vault like the other screens opened from here.
                FormFragment frag = FormFragment.getInstance(Util.getString(R.string.sms_title), FormConstant.getSmsVerifyForm(mUserId));
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent, true);
                }
            }
        });

        getView().findViewById(R.id.txt_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getWebViewUrl builds the address of the password-reset page, which is then
                // opened in a web view screen.
                WebViewFragment webViewFragment = WebViewFragment.getInstance(ServiceManager.sharedInstance().getWebViewUrl("../#/forget?webview=1"));
                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, webViewFragment);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                    Util.moveToActivity(activity, intent, true);
                }
            }
        });

        // Initialized before the click handler is set, since that handler calls AccessToken and
        // LoginManager from the SDK.
        FacebookSdk.sdkInitialize(MyApplication.getAppContext());
        getView().findViewById(R.id.img_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A current Facebook token is reused directly, so no login dialog is shown.
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null) {
                    handleFacebookLogin(token);
                } else {
                    LoginButton loginButton = (LoginButton)getView().findViewById(R.id.fb_login);
                    loginButton.setReadPermissions("");
                    // The result callback is registered with mCallbackManager before the button
                    // click starts the SDK login. The result comes back through onActivityResult,
                    // which forwards it here.
                    LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken token = loginResult.getAccessToken();
                            handleFacebookLogin(token);
                        }

                        @Override
                        public void onCancel() {
                            // Cancel and error are only printed. No message is shown, and the
                            // loading screen has not been shown yet at this point.
                            System.out.println("onCancel");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            System.out.println("onError");
                        }
                    });
                    loginButton.performClick();
                }
            }
        });
        getView().findViewById(R.id.img_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When WeChat is not installed, a message is shown and no request is sent.
                if (MyApplication.getWXAPI().isWXAppInstalled()) {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_login";
                    // The handler is stored on WXEntryActivity before sendReq, so it is in place
                    // when the reply comes back. A later tap replaces it.
                    WXEntryActivity.handler = new IWXAPIEventHandler(){

                        @Override
                        public void onReq(BaseReq baseReq) {

                        }

                        @Override
                        public void onResp(BaseResp baseResp) {
                            // The reply is cast to the auth response, and its code is what gets
                            // posted to the server.
                            final SendAuth.Resp oaResp = (SendAuth.Resp)baseResp;
                            ConnectOAuthService service = ServiceManager.sharedInstance().getServiceHandler().create(ConnectOAuthService.class);
                            Call<ResponseWrapper<User>> call = service.postConnectWechat(
                                oaResp.code
                            );
                            call.enqueue(new ResponseHandler<ResponseWrapper<User>>() {
                                @Override
                                public void onResponseParsed(Call<ResponseWrapper<User>> call, Response<ResponseWrapper<User>> response) {
                                    // success
                                    if (response.code() == 200 || response.code() == 201) {
                                        User user = response.body().data;
                                        SessionManager.sharedInstance().setUser(user);
                                        // present sms verification
                                        FormFragment frag = FormFragment.getInstance("", FormConstant.getSmsVerifyForm(user.id), true);
                                        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                                        Activity activity = getActivity();
                                        if (activity != null && !activity.isFinishing()) {
                                            Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                                            Util.moveToActivity(activity, intent, true);
                                        }
                                    } else if (response.code() == 230) {
                                        com.meldetec.gangpiaojia.service.model.AccessToken token = new com.meldetec.gangpiaojia.service.model.AccessToken();
                                        token.access_token = response.body().data.access_token;
                                        token.user_id = response.body().data.user_id;
                                        SessionManager.sharedInstance().setToken(token);
                                        Activity activity = getActivity();
                                        if (activity != null && !activity.isFinishing()) {
                                            Intent intent = new Intent(activity, HomeActivity.class);
                                            Util.moveToActivity(activity, intent);
                                        }
                                    } else if(response.code() == 422) {
                                        this.onFailure(call, null);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseWrapper<User>> call, Throwable t) {
                                    super.onFailure(call, t);
                                    // Every failure ends with the same reload error message and an
                                    // OK button.
                                    onShowMessage(Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                                }
                            });
                        }
                    };
                    MyApplication.getWXAPI().sendReq(req);

                } else {
                    onShowMessage(Util.getString(R.string.msg_no_wx), Util.getString(R.string.msg_ok), null);
                }
            }
        });
    }

    protected void updateUIRunnable() {
        super.updateUIRunnable();

    }

    /// Networking
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void updateData() {
        super.updateData();
    }

    /// Facebook
    //////////////////////////////////////////////////////////////////////////
    protected CallbackManager mCallbackManager = CallbackManager.Factory.create();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login result would never reach the registered
        // FacebookCallback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the Facebook token to the server and acts on the status code. 200 or 201 opens SMS
     * verification, 410 switches to a Facebook login call, and 422 shows the error. The loading
     * screen shown first is hidden on the response and on failure.
     */
    protected void handleFacebookLogin(AccessToken token) {
        showLoadingScreen(true, "", Util.getString(R.string.msg_saving));

        final String accessToken = token.getToken();
        Log.i(TAG, "accessToken received");
        ConnectOAuthService service = ServiceManager.sharedInstance().getServiceHandler().create(ConnectOAuthService.class);
        Call<ResponseWrapper<User>> call = service.postConnectFacebook(new ConnectOAuthService.ConnectFacebook(accessToken));
        call.enqueue(new ResponseHandler<ResponseWrapper<User>>() {
            @Override
            public void onResponseParsed(Call<ResponseWrapper<User>> call, Response<ResponseWrapper<User>> response) {
                // The loading screen is hidden before the status is checked, so it never stays up
                // after a reply, whatever the code.
                showLoadingScreen(false, null, null);
                // success
                if (response.code() == 200 || response.code() == 201) {
                    // response 200 or 201
                    User user = response.body().data;
                    SessionManager.sharedInstance().setUser(user);
                    // present sms verification
                    FormFragment frag = FormFragment.getInstance("", FormConstant.getSmsVerifyForm(user.id), true);
                    SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(activity, GeneralFragmentActivity.class);
                        Util.moveToActivity(activity, intent, true);
                    }
                } else if (response.code() == 410) {
                    // login via facebook
                    LoginService loginService = ServiceManager.sharedInstance().getServiceHandler().create(LoginService.class);
                    // 410: the same Facebook token is sent to the login service together with the
                    // push service token. Only a 200 reply stores the token and moves to
                    // HomeActivity; any other code shows the error message.
                    Call<ResponseWrapper<com.meldetec.gangpiaojia.service.model.AccessToken>> loginCall = loginService.postLoginFacebook(new LoginService.LoginByFacebook(accessToken, PushServiceManager.sharedInstance().token()));
                    loginCall.enqueue(new ResponseHandler<ResponseWrapper<com.meldetec.gangpiaojia.service.model.AccessToken>>() {
                        @Override
                        public void onResponseParsed(Call<ResponseWrapper<com.meldetec.gangpiaojia.service.model.AccessToken>> call, Response<ResponseWrapper<com.meldetec.gangpiaojia.service.model.AccessToken>> response) {
                            if (response.code() == 200) {
                                SessionManager.sharedInstance().setToken(response.body().data);
                                Activity activity = getActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    Intent intent = new Intent(activity, HomeActivity.class);
                                    Util.moveToActivity(activity, intent);
                                }
                            } else {
                                this.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseWrapper<com.meldetec.gangpiaojia.service.model.AccessToken>> call, Throwable t) {
                            super.onFailure(call, t);
                            onShowMessage(Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
                        }
                    });
                } else if(response.code() == 422) {
                    // 422 goes to the failure path. Other codes match no branch, and after the
                    // loading screen closes nothing else happens.
                    this.onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseWrapper<User>> call, Throwable t) {
                super.onFailure(call, t);
                // The loading screen is hidden before the message, so the message is not covered
                // by it.
                showLoadingScreen(false, null, null);
                onShowMessage(Util.getString(R.string.msg_error_reload), Util.getString(R.string.msg_ok), null);
            }
        });
    }
}
