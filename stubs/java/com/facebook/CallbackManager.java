/* Stand-in for the Facebook login SDK: only the members this app calls. It contacts nothing. */
package com.facebook;

import android.content.Intent;

/** Keeps the callback that the login manager hands a finished login to. */
public class CallbackManager {
    FacebookCallback<com.facebook.login.LoginResult> mCallback;

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void setCallback(FacebookCallback<com.facebook.login.LoginResult> callback) {
        mCallback = callback;
    }

    public FacebookCallback<com.facebook.login.LoginResult> getCallback() {
        return mCallback;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
