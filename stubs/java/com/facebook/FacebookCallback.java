/* Stand-in for the Facebook login SDK: only the members this app calls. It contacts nothing. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
