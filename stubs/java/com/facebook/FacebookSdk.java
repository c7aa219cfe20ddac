/* Stand-in for the Facebook login SDK: only the members this app calls. It contacts nothing. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
