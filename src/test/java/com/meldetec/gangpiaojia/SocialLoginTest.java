/*
 * Logs in through Facebook and through WeChat twice each, against the login stubs and the test
 * server. The first attempt meets an unknown identity and passes through bindPhone's SMS form. The
 * second attempt must then reach HomeActivity with an API token set.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.content.DialogInterface;

import com.meldetec.gangpiaojia.wxapi.WXEntryActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Facebook and WeChat: a new identity binds a phone by SMS code; a known one logs in. */
public class SocialLoginTest extends Harness {

    private void bindPhone(Activity sms) {
        type(sms, "852", "91234567");
        click(sms, s(R.string.sms_send_code));
        waitForMessage();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The code is read from the server rather than from the message, so the typed value always
        // matches the one it issued.
        type(sms, null, null, server.smsCode(PHONE));
        click(sms, s(R.string.msg_confirm));
        waitUntil("the binding form to close", sms::isFinishing);
    }

    @Test
    public void facebookNewIdentityBindsPhoneThenLogsIn() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, s(R.string.login_facebook));
        bindPhone(waitForNext(login, GeneralFragmentActivity.class));

        // The stub's new token keeps the same identity before the colon, which is now bound and
        // verified, so no binding form opens.
        click(login, s(R.string.login_facebook));
        waitForNext(login, HomeActivity.class);
        assertTrue(SessionManager.sharedInstance().getApiToken() != null);
    }

    @Test
    public void wechatNewIdentityBindsPhoneThenLogsIn() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, s(R.string.login_wechat));
        waitForNext(login, WXEntryActivity.class);
        bindPhone(waitForNext(login, GeneralFragmentActivity.class));

        click(login, s(R.string.login_wechat));
        // Each WeChat attempt first opens WXEntryActivity, which the stub starts with the code.
        waitForNext(login, WXEntryActivity.class);
        waitForNext(login, HomeActivity.class);
        assertTrue(SessionManager.sharedInstance().getApiToken() != null);
    }
}
