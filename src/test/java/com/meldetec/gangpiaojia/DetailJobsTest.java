/*
 * Exercises the house and leasehold detail screens against a house posted by a second user, so the
 * signed-in user views someone else's listing. Setup signs up one phone, posts a leasing-room
 * house with two rents plus a video, then signs up PHONE, which leaves that session current. Each
 * test opens a detail fragment through Harness.open and drives it by visible text: share, play
 * video, booking choices and report download. Server-side settings such as addReport, docsCost,
 * markPaid and the offline/ root are changed mid-test to reach each branch.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.meldetec.gangpiaojia.fragment.HouseDetailFragment;
import com.meldetec.gangpiaojia.fragment.LeaseholdDetailFragment;
import com.meldetec.gangpiaojia.service.HouseService;
import com.meldetec.gangpiaojia.service.ProfileService;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.Leasehold;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** House and leasehold detail, reports, the booking choices and the share link. */
public class DetailJobsTest extends Harness {
    /**
     * The house as the server returned it after posting, so its id and leaseholds are the server's
     * own.
     */
    private House house;

    @Before
    public void houseOfAnotherUser() throws Exception {
        // This first user owns the house; the second signUp at the end replaces the session, so
        // every test acts as PHONE.
        signUp("852,60000001", PASSWORD);
        // Two rents produce two leaseholds, which later show as the range "$5000 - 7000" and as
        // room 2's "$7000".
        house = post(house(Constant.HOUSE_TYPE_LEASING_ROOM, "Harbour View", 5000, 7000));
        Map<String, RequestBody> media = new HashMap<>();
        // The quotes inside the key close the part name and add a filename, so the server receives
        // the videos[] part as a file named video.mp4.
        media.put("videos[]\"; filename=\"video.mp4\" ", RequestBody.create(MediaType.parse("video/mp4"), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        api(HouseService.class).postHouseMedia(house.id, media).execute();
        // Signing up again makes PHONE the session user, so the viewer is not the house's owner.
        signUp(PHONE, PASSWORD);
    }

    private View detailView(Activity detail) {
        return fragmentView(detail, HouseDetailFragment.class).findViewById(R.id.layout_content);
    }

    /**
     * Reads the balance fresh from the server, so report charges can be checked after a download.
     */
    private int credit() throws Exception {
        return api(ProfileService.class).getMyProfile().execute().body().data.score_balance;
    }

    @Test
    public void houseDetailShowsTheHouseSharesAndPlaysTheVideo() throws Exception {
        Activity detail = open(HouseDetailFragment.getInstance(house));
        assertEquals("Harbour View", ((TextView) detailView(detail).findViewById(R.id.txt_title)).getText().toString());
        // The two leasehold rents, 5000 and 7000, appear together as one range on the detail
        // screen.
        assertEquals("$5000 - 7000", ((TextView) detail.findViewById(R.id.txt_rent)).getText().toString());
        assertEquals("油尖旺", ((TextView) detail.findViewById(R.id.txt_district)).getText().toString());

        click(detail, s(R.string.share));
        // Sharing goes through a chooser; the real share intent carrying the link sits in the
        // chooser's EXTRA_INTENT.
        Intent chooser = nextStarted(detail);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(ServiceManager.sharedInstance().shareHouseLink(house.id), link);

        click(detail, s(R.string.house_play_video));
        Activity video = follow(detail);
        WebView web = (WebView) video.findViewById(R.id.web);
        // The expected URL is read back from the server, because the video's url is only assigned
        // there after upload.
        String url = api(HouseService.class).getHouse(house.id).execute().body().data.videos.get(0).url;
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // A redirect starts a second page before the first finishes: no progress dialog stays.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A variant of the URL without "/play" starts first, followed by the real URL before
        // either finishes, as a redirect would.
        client.onPageStarted(web, url.replace("/play", ""), null);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // After that single finish, every dialog shown during the test must already be closed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }

    @Test
    public void leaseholdWithoutItsHouseSharesByHouseId() {
        Leasehold room = house.leaseholds.get(0);
        // The leasehold loses its house object, so the only way to reach the house is its id.
        room.house = null;
        // The api root moves to an offline/ path under the server, yet the share link is still
        // expected to match shareHouseLink(house.id).
        System.setProperty("api_root", server.apiRoot() + "offline/");
        Activity detail = open(LeaseholdDetailFragment.getInstance(room));
        click(detail, s(R.string.share));
        Intent share = nextStarted(detail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ServiceManager.sharedInstance().shareHouseLink(house.id), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void houseWithoutRoomsOffersNoBookingOrReport() {
        // No rents are passed, so this house has no leaseholds; its id is set by hand because it
        // is never posted.
        House empty = house(Constant.HOUSE_TYPE_LEASING_HOUSE, "Empty Flat");
        empty.id = 9999;
        Activity detail = open(HouseDetailFragment.getInstance(empty));
        click(detail, s(R.string.house_book));
        assertEquals(s(R.string.booking_book_appointment_no_room), waitForMessage());
        // The no-room message must be dismissed before the report button can be tapped.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        click(detail, s(R.string.house_download_report));
        assertEquals(s(R.string.house_download_no_report), waitForMessage());
    }

    @Test
    public void leaseholdDetailOpensFromTheHouse() {
        Activity detail = open(HouseDetailFragment.getInstance(house));
        ViewGroup rows = (ViewGroup) detailView(detail).findViewById(R.id.layout_leasehold_info);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        Activity leasehold = follow(detail);
        View view = fragmentView(leasehold, LeaseholdDetailFragment.class);
        assertEquals("$7000", ((TextView) view.findViewById(R.id.txt_rent)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.layout_content).findViewById(R.id.txt_title)).getText().toString().startsWith("Harbour View"));
    }

    @Test
    public void downloadReportTakesCreditOnce() throws Exception {
        Activity detail = open(HouseDetailFragment.getInstance(house));
        click(detail, s(R.string.house_download_report));
        // The first download happens before any report exists, so the app answers with the
        // no-report message.
        pick("Harbour View 房間1");
        assertEquals(s(R.string.house_download_no_report), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        // Once the server holds a report for this house, the same room leads to an ACTION_VIEW
        // intent on a link under the server's root.
        server.addReport(house.id);
        click(detail, s(R.string.house_download_report));
        pick("Harbour View 房間1");
        // Peeking leaves the intent queued, so nextStarted can still take it on the next line.
        waitUntil("the report link", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent view = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith(server.apiRoot()));
        // With the default docsCost, the balance is 90 after this one download.
        assertEquals(90, credit());

        // A cost of 1000 is more than the remaining 90, so the download for room 2 is refused with
        // the no-credit message.
        server.docsCost = 1000;
        click(detail, s(R.string.house_download_report));
        pick("Harbour View 房間2");
        assertEquals(s(R.string.house_download_report_err_no_credit), waitForMessage());
    }

    /** Book, room 1, then one of the booking choices: its form. */
    private Activity bookingForm(Activity detail, int choice) {
        click(detail, s(R.string.house_book));
        // The room label is the rental_room string followed by "1". The booking panel must be
        // visible before a choice is tapped, and follow opens the form that choice started.
        pick(s(R.string.rental_room) + "1");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_booking).getVisibility());
        click(detail, s(choice));
        return follow(detail);
    }

    @Test
    public void bookAViewingContactStaffAndRentDirectly() throws Exception {
        Activity detail = open(HouseDetailFragment.getInstance(house));
        Activity form = bookingForm(detail, R.string.booking_book_appointment);
        type(form, "Chan Tai Man", "91234567", "taiman");
        // The fourth and fifth edit texts are date fields; each one is filled by confirming the
        // date picker.
        pickToday(edits(form.getWindow().getDecorView()).get(3));
        pickToday(edits(form.getWindow().getDecorView()).get(4));
        // The sixth edit text opens a picker on tap instead of taking typed text.
        edits(form.getWindow().getDecorView()).get(5).performClick();
        pick(s(R.string.field_preferred_room_double));
        // The nulls leave the six fields already filled untouched; "6000" and "1" go into the
        // seventh and eighth edit texts.
        type(form, null, null, null, null, null, null, "6000", "1");
        click(form, s(R.string.msg_confirm));
        assertEquals(s(R.string.msg_success), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        form = bookingForm(detail, R.string.booking_contact_staff);
        type(form, "Chan Tai Man", "91234567");
        click(form, s(R.string.msg_confirm));
        assertEquals(s(R.string.msg_success), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        form = bookingForm(detail, R.string.booking_rent_direct);
        type(form, "Chan Tai Man", "91234567");
        click(form, s(R.string.msg_confirm));
        // Renting directly opens a payment page in GeneralFragmentActivity instead of showing a
        // message.
        Activity payment = waitForNext(form, GeneralFragmentActivity.class);
        String url = shadowOf((WebView) payment.findViewById(R.id.web)).getLastLoadedUrl();
        // Path segment 3 of the page's URL is the number the server needs in order to mark that
        // payment as paid.
        server.markPaid(Integer.parseInt(Uri.parse(url).getPathSegments().get(3)));

        // A second direct rental of the same room, after payment, is refused with the already-paid
        // message.
        form = bookingForm(detail, R.string.booking_rent_direct);
        type(form, "Chan Tai Man", "91234567");
        click(form, s(R.string.msg_confirm));
        assertEquals(s(R.string.booking_rent_direct_err_already_paid), waitForMessage());
    }
}
