package com.meldetec.gangpiaojia;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Keeps the application context and the WeChat API object for the whole app, and stores the app's
 * version name under "version", which BaseFragmentActivity sends with the version check.
 */
public class MyApplication extends Application {
    private static String TAG = "MyApplication";
    private static String WX_APP_ID = "wx_app_id";

    private static Context mContext = null;
    private static IWXAPI mWXAPI = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        mWXAPI = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, true);
        mWXAPI.registerApp(WX_APP_ID);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            SessionManager.sharedInstance().storeString("version", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "version name not found");
        }
    }

    public static Context getAppContext() {
        return mContext;
    }

    public static IWXAPI getWXAPI() {
        return mWXAPI;
    }
}
