/* Stand-in for the Facebook login SDK: only the members this app calls. It contacts nothing. */
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.UUID;

/**
 * Completes a login at once: the token is this install's Facebook identity, a colon and a new
 * nonce, so the same person logging in twice gets two tokens that the server ties to one identity.
 */
public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();
    private static final String IDENTITY = "fb" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private CallbackManager mCallbackManager;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setCallback(callback);
        mCallbackManager = callbackManager;
    }

    public void logIn() {
        AccessToken token = new AccessToken(IDENTITY + ":" + UUID.randomUUID());
        AccessToken.setCurrentAccessToken(token);
        if (mCallbackManager != null && mCallbackManager.getCallback() != null) {
            mCallbackManager.getCallback().onSuccess(new LoginResult(token));
        }
    }
}
