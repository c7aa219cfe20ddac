/*
 * Hands the intent that started this activity to the API object from MyApplication.getWXAPI(),
 * using the static handler when one is set, then finishes at once without showing a screen.
 */
package com.meldetec.gangpiaojia.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.meldetec.gangpiaojia.MyApplication;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity {

    public static IWXAPIEventHandler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handler != null) {
            MyApplication.getWXAPI().handleIntent(getIntent(), handler);
        }

        this.finish();
    }

}
