package com.meldetec.gangpiaojia;

import java.util.UUID;

/**
 * The device id sent with every login: an id made once for this install and kept in the session's
 * stored strings.
 */
public class PushServiceManager {
    private static String KEY_DEVICE_ID = "device_id";

    private static PushServiceManager mInstance = null;

    public static PushServiceManager sharedInstance() {
        if (mInstance == null) {
            mInstance = new PushServiceManager();
        }
        return mInstance;
    }

    public String token() {
        String token = SessionManager.sharedInstance().getStoredString(KEY_DEVICE_ID, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            SessionManager.sharedInstance().storeString(KEY_DEVICE_ID, token);
        }
        return token;
    }
}
