/*
 * Checks the home screen for a user signed up in setup: registering a role from the post button,
 * changing the profile's avatar, buying credit, the housekeeper shortcut and the paying-agent
 * form. home() launches HomeActivity and waits until the session holds the user, so screens built
 * from the profile are filled before anything is asserted. Results are checked on screen and,
 * where stored, by reading the profile back from the server.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldetec.gangpiaojia.fragment.ProfileFragment;
import com.meldetec.gangpiaojia.service.ProfileService;
import com.meldetec.gangpiaojia.service.model.User;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's post button and the profile tab: role, avatar, credit, housekeeper, paying agent. */
public class HomeJobsTest extends Harness {

    @Before
    public void logIn() throws Exception {
        signUp(PHONE, PASSWORD);
    }

    private HomeActivity home() {
        HomeActivity home = launch(HomeActivity.class);
        // The launch alone does not wait for the profile; settle then lets the screens that use it
        // refresh.
        waitUntil("the profile", () -> SessionManager.sharedInstance().getUser() != null);
        settle();
        return home;
    }

    private User profile() throws Exception {
        return api(ProfileService.class).getMyProfile().execute().body().data;
    }

    @Test
    public void registerARoleFromThePostButton() throws Exception {
        HomeActivity home = home();
        click(home, s(R.string.post));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_register_role).getVisibility());
        click(home, s(R.string.role_individual_owner));
        Activity form = follow(home);

        // Confirming before an image is picked gives the image error first.
        click(form, s(R.string.msg_confirm));
        assertEquals(s(R.string.role_img_err), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        form.findViewById(R.id.img).performClick();
        pickImage(form);
        // The null skips the third field, which is filled by tapping it and choosing from a
        // picker.
        type(form, "陳大文", "Tai Man Chan", null, "taiman@mail.example");
        edits(form.getWindow().getDecorView()).get(2).performClick();
        pick(s(R.string.field_gender_male));
        click(form, s(R.string.msg_confirm));
        assertEquals(s(R.string.msg_success), waitForMessage());

        User user = profile();
        assertEquals(Constant.ROLE_INDIVIDUAL_OWNER, user.role);
        assertNotNull(user.avatar);
        // A fresh HomeActivity shows the new name and email. With a role registered, the post
        // button now opens the leasing panel instead of the role panel.
        HomeActivity again = home();
        text(again, "Tai Man Chan");
        text(again, "taiman@mail.example");
        click(again, s(R.string.post));
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_leasing).getVisibility());
    }

    @Test
    public void profileShowsTheUserAndChangesTheAvatar() throws Exception {
        HomeActivity home = home();
        text(home, "+852 91234567");
        // "100" is the credit balance that a newly signed-up user has on this server.
        text(home, "100");
        home.showTab(4);
        settle();
        home.findViewById(R.id.img_avatar).performClick();
        pickImage(home);
        // The avatar is set in the session once the upload's answer has been handled on the main
        // looper.
        waitUntil("the new avatar", () -> SessionManager.sharedInstance().getUser().avatar != null);
    }

    @Test
    public void buyCreditOpensTheUnpaidPaymentPage() throws Exception {
        HomeActivity home = home();
        click(home, s(R.string.profile_credit_purchase));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_credit).getVisibility());
        ((TextView) home.findViewById(R.id.edit_credit_amount)).setText("50");
        click(home, s(R.string.msg_confirm));
        Activity page = waitForNext(home, GeneralFragmentActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl();
        // The URL must be the server's root followed by payment/<digits>/pay; quote makes the root
        // match literally inside the regex.
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(server.apiRoot()) + "payment/\\d+/pay"));
    }

    @Test
    public void housekeeperItemSwitchesToTabThree() {
        HomeActivity home = home();
        // The first view with the housekeeper title inside the profile fragment is tapped through
        // its clickable ancestor, which should move the pager to index 3.
        tappable(findText(fragmentView(home, ProfileFragment.class), s(R.string.housekeeper_title)).get(0)).performClick();
        settle();
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void applyAsPayingAgentOnce() {
        HomeActivity home = home();
        // The same application is sent twice: the first succeeds and the second is refused as
        // already applied.
        for (String expected : new String[]{s(R.string.msg_success), s(R.string.apply_paying_agent_err_applied_already)}) {
            click(home, s(R.string.profile_apply_paying_agent));
            Activity form = follow(home);
            type(form, "Chan Tai Man", "1 Nathan Road", "91234567", "taiman@mail.example", "HSBC", "123-456-789");
            click(form, s(R.string.msg_confirm));
            assertEquals(expected, waitForMessage());
            answerDialog(DialogInterface.BUTTON_POSITIVE);
        }
    }
}
