/*
 * Drives LoginActivity and the screens it opens: the tutorial overlay, the version and maintenance
 * check on start, phone login, SMS sign-up and the forgotten-password page. Because the check runs
 * when the activity starts, server fields such as latestVersion and maintenance are set before
 * each launch. Outcomes are read from the message dialog and from the activity started next.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.meldetec.gangpiaojia.service.ServiceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, the version check, logging in, signing up and the password reset page. */
public class LoginJobsTest extends Harness {

    @Test
    public void startShowsLoginFormAndTheTutorialOnce() {
        LoginActivity login = launch(LoginActivity.class);
        // The login form holds three child views.
        assertEquals(3, ((android.view.ViewGroup) login.findViewById(R.id.layout_form)).getChildCount());
        View tutorial = login.findViewById(R.id.layout_tutorial_wrapper);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        click(login, s(R.string.tutorial_skip));
        assertEquals(View.GONE, tutorial.getVisibility());

        // A fresh launch keeps the tutorial hidden, so skipping it is remembered beyond one
        // activity.
        LoginActivity again = launch(LoginActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.layout_tutorial_wrapper).getVisibility());
    }

    @Test
    public void versionCheckAsksToUpdateOrTellsOfMaintenance() {
        // A server version of 2.0 must count as newer than the app's, so an update is asked for.
        server.latestVersion = "2.0";
        LoginActivity login = launch(LoginActivity.class);
        assertEquals(s(R.string.please_update), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent store = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens a view intent whose URL is the API root plus "appstore".
        assertEquals(server.apiRoot() + "appstore", store.getDataString());

        // With 1.0 no update is asked for, so the maintenance message comes from the maintenance
        // flag alone.
        server.latestVersion = "1.0";
        server.maintenance = true;
        launch(LoginActivity.class);
        assertEquals(s(R.string.maintenance), waitForMessage());
    }

    @Test
    public void versionCheckWaitsForTheStoragePermission() {
        server.latestVersion = "2.0";
        // While storage is denied, the check asks for the permission and shows no dialog. Once it
        // is granted, pause and resume run the check again.
        grantStorage(false);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup().visible();
        settle();
        assertTrue(shadowOf(controller.get()).getLastRequestedPermission() != null);
        assertNull(dialog());

        grantStorage(true);
        controller.pause().resume();
        assertEquals(s(R.string.please_update), waitForMessage());
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        signUp(PHONE, PASSWORD);
        // Clears the session that signUp left, so login starts logged out.
        SessionManager.sharedInstance().setToken(null);
        LoginActivity login = launch(LoginActivity.class);
        // Country code, phone number and password in form order.
        type(login, "852", "91234567", "wrong-password");
        click(login, s(R.string.login_title));
        assertEquals(s(R.string.login_incorrect_password), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        type(login, "852", "91234567", PASSWORD);
        click(login, s(R.string.login_title));
        waitForNext(login, HomeActivity.class);
        assertTrue(SessionManager.sharedInstance().getApiToken() != null);
    }

    @Test
    public void signUpBySmsCodeThenLogIn() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, s(R.string.login_register));
        Activity sms = follow(login);
        type(sms, "852", "91234567");
        click(sms, s(R.string.sms_send_code));
        assertEquals(s(R.string.sms_sms_sent), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The null values leave the code and number fields as typed; the third field gets the code
        // the server sent.
        type(sms, null, null, server.smsCode(PHONE));
        click(sms, s(R.string.msg_confirm));

        Activity password = waitForNext(sms, GeneralFragmentActivity.class);
        // The back control is hidden on the password step.
        assertFalse("the password step cannot be left", password.findViewById(R.id.layout_back).isShown());
        type(password, null, null, PASSWORD, PASSWORD);
        ((android.widget.CheckBox) password.findViewById(R.id.checkbox)).setChecked(true);
        click(password, s(R.string.msg_confirm));
        // Setting the password returns to login, not Home, so the new account must log in.
        Activity back = waitForNext(password, LoginActivity.class);

        type(back, "852", "91234567", PASSWORD);
        click(back, s(R.string.login_title));
        waitForNext(back, HomeActivity.class);
    }

    @Test
    public void sendingACodeToARegisteredPhoneSaysSo() throws Exception {
        signUp(PHONE, PASSWORD);
        SessionManager.sharedInstance().setToken(null);
        LoginActivity login = launch(LoginActivity.class);
        click(login, s(R.string.login_register));
        Activity sms = follow(login);
        type(sms, "852", "91234567");
        click(sms, s(R.string.sms_send_code));
        // A phone that already has an account gets this message instead of a code.
        assertEquals(s(R.string.sms_registered), waitForMessage());
    }

    @Test
    public void forgotPasswordOpensTheResetPage() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, s(R.string.login_forget));
        Activity web = follow(login);
        WebView view = web.findViewById(R.id.web);
        // The reset page is the web view URL built from a relative path with webview=1.
        assertEquals(ServiceManager.sharedInstance().getWebViewUrl("../#/forget?webview=1"), shadowOf(view).getLastLoadedUrl());
    }
}
