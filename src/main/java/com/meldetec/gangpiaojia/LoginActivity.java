package com.meldetec.gangpiaojia;

import android.content.Intent;

import com.meldetec.gangpiaojia.fragment.LoginFragment;

/**
 * The app's start: shows the login screen and hands activity results (the Facebook login's) to it.
 */
public class LoginActivity extends BaseFragmentActivity {
    private static String TAG = "LoginActivity";

    protected LoginFragment mLoginFragment = null;

    @Override
    public void configUI() {
        super.configUI();
        mLoginFragment = LoginFragment.getInstance();
        replaceContentFragment(mLoginFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mLoginFragment != null) {
            mLoginFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
