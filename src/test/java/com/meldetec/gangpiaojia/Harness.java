/*
 * Base class for UI tests: each test gets its own ApiServer and cleared app singletons, plus
 * helpers that drive screens by what a user sees. Views are found by their visible text and tapped
 * through the nearest ancestor that has a click listener. Dialogs are read through Robolectric's
 * latest AlertDialog. Work from other threads only takes effect when the main looper is idled, so
 * every action is followed by settle, or by a waitUntil that idles in a loop. Test data is created
 * through the app's own service interfaces, using the session token that signUp sets.
 */
package com.meldetec.gangpiaojia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.meldetec.gangpiaojia.service.HouseService;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.VerifyService;
import com.meldetec.gangpiaojia.service.model.Address;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh server stand-in, a fresh session and the storage permission granted, and
 * drives the app's screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Country code and number are joined by a comma; the profile shows this user as "+852
     * 91234567".
     */
    protected static final String PHONE = "852,91234567";
    protected static final String PASSWORD = "secret123";

    /**
     * Created anew in startServer and stopped in stopServer, so no server state carries over from
     * one test to the next.
     */
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty("api_root", server.apiRoot());
        // The static mInstance field is cleared through reflection, so a session filled by an
        // earlier test is not seen by this one.
        Field session = SessionManager.class.getDeclaredField("mInstance");
        session.setAccessible(true);
        session.set(null, null);
        // The current Facebook token and the WeChat handler are static too, so they are cleared in
        // the same step.
        AccessToken.setCurrentAccessToken(null);
        WXEntryActivity.handler = null;
        grantStorage(true);
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property after stopping the server leaves no root pointing at a closed
        // port.
        System.clearProperty("api_root");
    }

    /**
     * Passing false denies both storage permissions, so a test can drive the app without storage
     * access.
     */
    protected void grantStorage(boolean granted) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        }
    }

    /// Waiting: the server's answers come back on the main looper
    //////////////////////////////////////////////////////////////////////////
    protected void settle() {
        // Twenty-five rounds of idling, each followed by a 10 ms sleep, take at least a quarter
        // second; when a specific result must appear, use waitUntil instead.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    protected void waitUntil(String what, Callable<Boolean> condition) {
        // Deadline of 8 seconds. The condition is checked after each idle, so results just posted
        // to the main looper are seen.
        long end = System.currentTimeMillis() + 8000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                sleep();
            }
        } catch (Exception e) {
            // Any exception thrown by the condition becomes an AssertionError, so callers need no
            // throws clause.
            throw new AssertionError(e);
        }
        // On timeout, the message also quotes the text of any dialog that is showing, which often
        // holds the app's error.
        fail("timed out waiting for " + what + (dialog() == null ? "" : "; shown: " + shadowOf(dialog()).getMessage()));
    }

    /**
     * Taps the view showing this text, waits until the server holds what was sent, and ends the
     * session before the app reads the answer (the main looper is not idled meanwhile).
     */
    protected void tapAndEndSessionOnceStored(Activity activity, String text, Callable<Boolean> stored) {
        tappable(text(activity, text)).performClick();
        long end = System.currentTimeMillis() + 8000;
        try {
            // Only sleeps between polls; the app's callback stays queued on the main looper until
            // after the token is cleared.
            while (!stored.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("the server never stored what was sent");
                }
                sleep();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // When the looper is idled later, the app handles the server's answer without a session
        // token.
        SessionManager.sharedInstance().setToken(null);
    }

    private static void sleep() {
        try {
            // An interrupt is turned into an assertion failure, so the helpers that call this need
            // no throws clause.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /// Screens
    //////////////////////////////////////////////////////////////////////////
    protected <T extends Activity> T launch(Class<T> cls) {
        // The default intent names the class directly and carries no extras.
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        // Settling lets calls the screen makes while opening come back before the caller looks at
        // it.
        settle();
        return activity;
    }

    /** The activity that the given one started last, opened as the system would. */
    protected Activity follow(Activity from) {
        // Taking the intent removes it from the queue, so each started activity is followed at
        // most once.
        Intent intent = nextStarted(from);
        assertNotNull("no activity was started", intent);
        try {
            // The class is loaded by the name in the intent's component, and the same intent is
            // passed on so its extras reach the new screen.
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected Activity waitForNext(final Activity from, final Class<? extends Activity> expected) {
        // A one-element array lets the lambda hand the peeked intent back out.
        final Intent[] started = new Intent[1];
        // Peeking through the application leaves the intent queued, so follow can still take it
        // through the activity's shadow.
        waitUntil("start of " + expected.getSimpleName(), () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return follow(from);
    }

    /** The shown views whose text is this, the ones that answer a tap (or lie in one) first. */
    protected static List<View> findText(View root, String text) {
        List<View> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return found;
        }
        // Edit texts are left out, so text the user typed never counts as a label; hidden subtrees
        // were already pruned above.
        if (root instanceof TextView && !(root instanceof EditText) && text.contentEquals(((TextView) root).getText())) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findText(((ViewGroup) root).getChildAt(i), text));
            }
        }
        // The stable sort moves views that have a tappable ancestor ahead of the rest and keeps
        // tree order otherwise. For example, a plain title and a button with the same text yield
        // the button first.
        found.sort((a, b) -> Boolean.compare(tappable(a) == null, tappable(b) == null));
        return found;
    }

    protected static View tappable(View view) {
        // Climbs parents until one has click listeners. The result is null once the climb reaches
        // a parent that is not a View.
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    protected static View text(Activity activity, String text) {
        List<View> views = findText(activity.getWindow().getDecorView(), text);
        // Fails with the missing text and the screen's class name.
        assertFalse("no \"" + text + "\" on " + activity.getClass().getSimpleName(), views.isEmpty());
        return views.get(0);
    }

    protected void click(Activity activity, String text) {
        View view = tappable(text(activity, text));
        assertNotNull("\"" + text + "\" does not answer a tap", view);
        view.performClick();
        // Settling after the tap lets the dialog or next screen it causes appear before the caller
        // checks.
        settle();
    }

    protected static String s(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** The edit texts on screen in order. */
    protected static List<EditText> edits(View root) {
        // Collected in pre-order, which is the order of the layout; tests address fields by their
        // index in this list.
        List<EditText> out = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof EditText) {
                out.add((EditText) root);
            } else if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    out.addAll(edits(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return out;
    }

    /**
     * Values are assigned to edit texts by position. A null skips that field, so later fields can
     * be set without touching earlier ones; more values than fields throws
     * IndexOutOfBoundsException.
     */
    protected static void type(Activity activity, String... values) {
        List<EditText> edits = edits(activity.getWindow().getDecorView());
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                edits.get(i).setText(values[i]);
            }
        }
    }

    /** The rows of the first list on screen, as the list's adapter makes them. */
    protected static List<View> rows(Activity activity) {
        return rows(activity.getWindow().getDecorView());
    }

    protected static List<View> rows(View root) {
        ListView list = find(root, ListView.class);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With a null convertView, the adapter builds a fresh row for every position,
            // including rows not currently scrolled into view.
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    protected static <V extends View> V find(View root, Class<V> type) {
        // Returns the first VISIBLE match in pre-order, skipping invisible views and their
        // children, or null when none matches.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the picker the activity opened last with an image file, as a gallery would. */
    protected void pickImage(Activity activity) throws Exception {
        // nanoTime keeps the file names distinct across picks; the content is an 8 by 8 PNG.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + System.nanoTime() + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        answerPicker(activity, file);
    }

    /** Answers the video picker with a file of these bytes. */
    protected void pickVideo(Activity activity, String content) throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + System.nanoTime() + ".mp4");
        // The file holds the UTF-8 bytes of the given string.
        java.nio.file.Files.write(file.toPath(), content.getBytes("UTF-8"));
        answerPicker(activity, file);
    }

    private void answerPicker(Activity activity, java.io.File file) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker was opened", request);
        // The result is delivered for the request's own intent, with the file's URI as the data,
        // in the form a gallery would return.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        settle();
    }

    /// Dialogs
    //////////////////////////////////////////////////////////////////////////
    protected String waitForMessage() {
        // ProgressDialog is an AlertDialog too, so it is excluded in order to wait for a real
        // message rather than a loading spinner.
        waitUntil("a message", () -> dialog() != null && !(dialog() instanceof android.app.ProgressDialog));
        return shadowOf(dialog()).getMessage().toString();
    }

    protected AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest AlertDialog counts, and only while it is showing; a dismissed one yields
        // null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected void answerDialog(int which) {
        dialog().getButton(which).performClick();
        // Settling lets whatever the button started take effect before the caller continues.
        settle();
    }

    protected void pick(String item) {
        waitUntil("a list to pick from", () -> dialog() != null);
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            // Items are matched by exact text. After the click, a dialog that still shows a
            // visible positive button, as a choice list with OK does, is confirmed; a plain list
            // has already closed.
            if (item.contentEquals(items[i])) {
                shadowOf(dialog()).clickOnItem(i);
                if (dialog() != null && dialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                        && dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
                    answerDialog(DialogInterface.BUTTON_POSITIVE);
                }
                settle();
                return;
            }
        }
        // Reached only when no item matches; the failure names the missing item.
        fail("no item " + item);
    }

    /// Data set up through the app's own services
    //////////////////////////////////////////////////////////////////////////
    protected <S> S api(Class<S> service) {
        // Services are built by the same handler the app uses.
        return ServiceManager.sharedInstance().getServiceHandler().create(service);
    }

    /** Signs a user up as the SMS forms do; the session then holds its token. */
    protected com.meldetec.gangpiaojia.service.model.AccessToken signUp(String phone, String password) throws Exception {
        VerifyService verify = api(VerifyService.class);
        verify.postSendSMS(new VerifyService.SendSMS(phone)).execute();
        com.meldetec.gangpiaojia.service.model.AccessToken token = verify.postVerifySMSCode(
                new VerifyService.VerifySMSCode(server.smsCode(phone), "device", phone)).execute().body().data;
        // The token goes into the session before setPassword is sent, so that call goes out under
        // the new user.
        SessionManager.sharedInstance().setToken(token);
        verify.postSetPassword(new VerifyService.SetPassword(password)).execute();
        return token;
    }

    /** A house as the post-rental screens build it, in district 油尖旺 unless changed. */
    protected static House house(String type, String title, float... rents) {
        House house = new House();
        house.type = type;
        house.title = title;
        house.address = new Address();
        house.address.country_id = 1;
        house.address.city_id = 32;
        house.address.district_id = 43;
        house.address.line1 = title + " Road 1";
        house.area = 300;
        // Each rent adds one leasehold with deposit 2, so passing no rents leaves the house with
        // none. The whole-house type leaves the leasehold type null; any other type is copied.
        for (float rent : rents) {
            Leasehold leasehold = new Leasehold();
            leasehold.rent = rent;
            leasehold.deposit = 2;
            leasehold.type = type.equals(Constant.HOUSE_TYPE_LEASING_HOUSE) ? null : type;
            house.leaseholds.add(leasehold);
        }
        return house;
    }

    /** Posts the house for the session user. */
    protected House post(House house) throws Exception {
        // Returns the server's copy, which carries the ids it assigned.
        return api(HouseService.class).postHouse(house).execute().body().data;
    }

    /** Opens a screen as the app does: the fragment in the vault, then GeneralFragmentActivity. */
    protected Activity open(com.meldetec.gangpiaojia.fragment.BaseFragment fragment) {
        // The fragment travels through the session's vault key, and GeneralFragmentActivity starts
        // with a plain intent that has no extras.
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);
        return launch(GeneralFragmentActivity.class);
    }

    /** Picks today in the date field, as a user confirming the date picker. */
    protected void pickToday(View dateEdit) {
        dateEdit.performClick();
        waitUntil("the date picker", () -> dialog() instanceof android.app.DatePickerDialog);
        // The positive button confirms the date the picker opened with.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    protected static String page(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole stream as one token; an empty
            // body throws NoSuchElementException.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The view of the activity's fragment of this class. */
    protected static View fragmentView(Activity activity, Class<?> type) {
        // Returns the view of the first attached fragment of the given class.
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts of a view of each row, by id. */
    protected static List<String> column(List<View> rows, int id) {
        List<String> out = new ArrayList<>();
        for (View row : rows) {
            // Each row must contain a TextView with this id, or the cast or the getText call
            // fails.
            out.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return out;
    }
}
