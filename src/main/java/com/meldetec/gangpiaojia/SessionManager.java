/*
 * Created on first use and kept as one shared instance. The vault, locale, token, user and phone
 * live only in this object's fields. The stored strings go through the "session" shared
 * preferences of the application context, so they last across restarts.
 */
package com.meldetec.gangpiaojia;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldetec.gangpiaojia.service.model.AccessToken;
import com.meldetec.gangpiaojia.service.model.User;

import java.util.HashMap;
import java.util.Locale;

/**
 * The session: a vault handing objects from one screen to the next, the logged-in token and user
 * (kept in memory), the phone last used, and strings stored across restarts.
 */
public class SessionManager {
    public static final String VAULT_FRAGMENT = "vault_fragment";
    public static final String VAULT_HOUSE = "vault_house";
    public static final String VAULT_TAG_GROUP = "vault_tag_group";

    private static String PREFERENCES = "session";

    private static SessionManager mInstance = null;

    /**
     * Entries are never removed here. Putting a value under a key that already exists replaces the
     * earlier value.
     */
    protected HashMap<String, Object> mVault = new HashMap<>();
    /**
     * The locale is fixed to Chinese (Hong Kong) and nothing here changes it.
     */
    protected Locale mLocale = new Locale("zh", "HK");
    protected User mUser = null;
    protected AccessToken mToken = null;
    protected String mPhone = null;

    public static SessionManager sharedInstance() {
        if (mInstance == null) {
            // The instance is made on the first call and the same one is returned afterwards.
            mInstance = new SessionManager();
        }
        return mInstance;
    }

    public void putIn(String key, Object value) {
        mVault.put(key, value);
    }

    public Object getObject(String key) {
        return mVault.get(key);
    }

    public Locale getLocale() {
        return mLocale;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }

    public void setToken(AccessToken token) {
        mToken = token;
    }

    public String getApiToken() {
        // This is null until setToken is given a non-null token.
        return mToken == null ? null : mToken.access_token;
    }

    public String getApiUserId() {
        // The numeric user id is turned into text, for example 42 becomes "42". It is null when
        // there is no token.
        return mToken == null ? null : String.valueOf(mToken.user_id);
    }

    /**
     * Stored as "area,number", the form PhoneFieldModel gives.
     */
    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getPhone() {
        return mPhone;
    }

    protected SharedPreferences getPreferences() {
        // This needs MyApplication.onCreate to have set the application context first.
        return MyApplication.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void storeString(String key, String value) {
        // apply writes to disk in the background, but getStoredString sees the new value at once.
        getPreferences().edit().putString(key, value).apply();
    }

    public String getStoredString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }
}
