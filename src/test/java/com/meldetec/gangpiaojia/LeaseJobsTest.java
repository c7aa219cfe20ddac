/*
 * Drives the tenant's and lessor's screens after a deposit is paid and checks them against what
 * the test server stores. The setup signs up an owner, who posts a room house with two leaseholds.
 * It then signs up a tenant, pays the deposit on the first leasehold and marks it paid on the
 * server, and books the second without marking it paid. Each test therefore starts with the
 * tenant's session, one paid booking and one unpaid one. Tests reach screens by tapping a text
 * inside a list row and following the activity that tap starts. They wait on row counts because
 * lists fill only after their requests return.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldetec.gangpiaojia.fragment.HouseDetailFragment;
import com.meldetec.gangpiaojia.fragment.LesseeLeaseholdListFragment;
import com.meldetec.gangpiaojia.fragment.LessorLeaseholdListFragment;
import com.meldetec.gangpiaojia.service.AppointmentService;
import com.meldetec.gangpiaojia.service.HouseKeeperService;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.AccessToken;
import com.meldetec.gangpiaojia.service.model.Appointment;
import com.meldetec.gangpiaojia.service.model.Bill;
import com.meldetec.gangpiaojia.service.model.House;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What follows a paid deposit: bookings, repairs, bills, the lessor's list, and share links. */
public class LeaseJobsTest extends Harness {
    /**
     * Kept so the lessor test can switch the session from the tenant to the owner.
     */
    private AccessToken owner;
    private AccessToken tenant;
    /**
     * Index 0 of its leaseholds is the paid booking and index 1 the unpaid one; tests query the
     * server by these ids.
     */
    private House house;

    @Before
    public void leased() throws Exception {
        owner = signUp("852,60000001", PASSWORD);
        // The two rents give the house two leaseholds, which is why get(1) is valid below.
        house = post(house(Constant.HOUSE_TYPE_LEASING_ROOM, "Harbour View", 5000, 7000));
        tenant = signUp(PHONE, PASSWORD);
        Appointment deposit = api(AppointmentService.class).postPayDeposit(
                new AppointmentService.PayDeposit(house.leaseholds.get(0).id, "Tenant", "91234567", null)).execute().body().data;
        // The server only sees a payment as done once it is marked, so this is what makes the
        // first booking paid.
        server.markPaid(deposit.payment.id);
        // This second deposit is left unpaid so the bookings list has a row that still offers to
        // pay.
        api(AppointmentService.class).postPayDeposit(new AppointmentService.PayDeposit(house.leaseholds.get(1).id, "Tenant", "91234567", null)).execute();
    }

    /**
     * Waits for exactly one row: the lease tabs list the paid leasehold alone, although two were
     * booked.
     */
    private View tab(HomeActivity home, Class<?> fragment) {
        View tab = fragmentView(home, fragment);
        waitUntil("the leasehold", () -> rows(tab).size() == 1);
        return tab;
    }

    private void tap(View row, String text) {
        findText(row, text).get(0).performClick();
        // Lets the work started by the click finish before the caller follows the next activity.
        settle();
    }

    @Test
    public void myBookingsPayAndCheck() throws Exception {
        HomeActivity home = launch(HomeActivity.class);
        click(home, s(R.string.profile_my_booked_leasehold));
        Activity bookings = follow(home);
        // Both bookings, paid and unpaid, appear here, unlike the one-row lease tabs.
        waitUntil("the bookings", () -> rows(bookings).size() == 2);
        List<View> rows = rows(bookings);
        assertEquals(s(R.string.appointment_paid), ((TextView) rows.get(0).findViewById(R.id.txt_pay)).getText().toString());
        tap(rows.get(1), s(R.string.appointment_pay));
        Activity payment = follow(bookings);
        // Index 1 of the server's appointment list is taken as the unpaid booking, the same order
        // as the rows on screen.
        int unpaid = api(AppointmentService.class).getMyAppointment().execute().body().data.get(1).payment.id;
        assertEquals(ServiceManager.sharedInstance().getPaymentWebViewUrl(unpaid), shadowOf((WebView) payment.findViewById(R.id.web)).getLastLoadedUrl());

        // Row views captured before opening the payment page are reused here, so this row is still
        // the paid booking.
        tap(rows.get(0), s(R.string.msg_details));
        Activity detail = follow(bookings);
        assertEquals("Harbour View", ((TextView) fragmentView(detail, HouseDetailFragment.class).findViewById(R.id.layout_content)
                .findViewById(R.id.txt_title)).getText().toString());
    }

    private Activity repairForm(HomeActivity home, String item, boolean photo) throws Exception {
        // The repair button sits on the single leasehold row of the lessee tab.
        tap(rows(tab(home, LesseeLeaseholdListFragment.class)).get(0), s(R.string.repair_booking_title));
        Activity form = follow(home);
        type(form, "Tenant", "91234567", null, item, "Please fix");
        // The sixth edit text is the date, which is set through a picker instead of being typed.
        pickToday(edits(form.getWindow().getDecorView()).get(5));
        if (photo) {
            click(form, s(R.string.repair_upload_photo));
            pickImage(form);
        }
        return form;
    }

    @Test
    public void reportRepairsWithAndWithoutAPhoto() throws Exception {
        HomeActivity home = launch(HomeActivity.class);
        for (String item : new String[]{"Leaking tap", "Broken light"}) {
            // Only "Leaking tap" gets a photo, so one repair goes in with a photo and one without.
            Activity form = repairForm(home, item, item.equals("Leaking tap"));
            click(form, s(R.string.msg_confirm));
            assertEquals(s(R.string.msg_success), waitForMessage());
            // Dismissing the success message moves on to the repair records, where the new item
            // must appear.
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            Activity records = follow(form);
            waitUntil("the repair", () -> column(rows(records), R.id.txt_repair_item).contains(item));
        }

        Activity form = repairForm(home, "Cracked window", true);
        // The session ends as soon as the server holds a third repair. The photo sent after the
        // record is therefore refused, and the screen must report an error, not success.
        tapAndEndSessionOnceStored(form, s(R.string.msg_confirm), () -> api(HouseKeeperService.class)
                .getRepairAppointments(house.leaseholds.get(0).id).execute().body().data.size() == 3);
        assertEquals("a photo that was not stored is no success", s(R.string.msg_error), waitForMessage());
    }

    @Test
    public void billsCreatePhotoReceiptAndPay() throws Exception {
        HomeActivity home = launch(HomeActivity.class);
        tap(rows(tab(home, LesseeLeaseholdListFragment.class)).get(0), s(R.string.bill_title));
        // The bill list is built with its own controller, not followed, so the test can stop it
        // while the form is open and restart it afterwards.
        ActivityController<BillFragmentActivity> controller = Robolectric.buildActivity(BillFragmentActivity.class, nextStarted(home)).setup().visible();
        settle();
        final Activity bills = controller.get();
        click(bills, s(R.string.bill_new));
        // Mirrors the list going to the background when the form opens.
        controller.pause().stop();
        Activity form = follow(bills);
        edits(form.getWindow().getDecorView()).get(0).performClick();
        pick(s(R.string.bill_water));
        // Year 26 with month 13 must be refused by the app before anything is stored.
        type(form, null, "26", "13");
        click(form, s(R.string.msg_confirm));
        assertEquals("The month must be from 1 to 12.", waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        type(form, null, "26", "5");
        click(form, s(R.string.msg_confirm));
        assertEquals(s(R.string.msg_success), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        // Restarting and resuming the list has to reload it, or the new water bill would not show.
        controller.restart().resume();
        waitUntil("the water bill", () -> rows(bills).size() == 1);
        // Year 26 and month 5 as typed come back shown as "2026-05".
        assertEquals("2026-05", ((TextView) rows(bills).get(0).findViewById(R.id.txt_date)).getText().toString());
        tap(rows(bills).get(0), s(R.string.bill_photo));
        pickImage(bills);
        // Uploading a receipt image alone turns the bill's status to paid; nothing else is tapped
        // before the wait.
        tap(rows(bills).get(0), s(R.string.bill_receipt));
        pickImage(bills);
        waitUntil("the receipt", () -> s(R.string.bill_status_paid).equals(((TextView) rows(bills).get(0).findViewById(R.id.txt_status)).getText().toString()));
        List<Bill> stored = api(HouseKeeperService.class).getLeaseholdBill(house.leaseholds.get(0).id).execute().body().data;
        assertNotNull(stored.get(0).photo);

        tap(rows(bills).get(0), s(R.string.bill_pay));
        waitUntil("the amount", () -> dialog() != null);
        ((TextView) find(dialog().getWindow().getDecorView(), android.widget.EditText.class)).setText("350");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Activity payment = waitForNext(bills, GeneralFragmentActivity.class);
        assertTrue(page(shadowOf((WebView) payment.findViewById(R.id.web)).getLastLoadedUrl()).contains("$350"));
    }

    @Test
    public void lessorSeesTheLeasedLeaseholdItsBillsAndItsHouse() throws Exception {
        // Switches the session from the tenant left by the setup to the owner, before Home loads
        // its tabs.
        SessionManager.sharedInstance().setToken(owner);
        HomeActivity home = launch(HomeActivity.class);
        View row = rows(tab(home, LessorLeaseholdListFragment.class)).get(0);
        tap(row, s(R.string.bill_title));
        Intent bills = nextStarted(home);
        assertEquals(BillFragmentActivity.class.getName(), bills.getComponent().getClassName());
        // A default of 0 is read back if the extra is missing, and that cannot equal a real
        // leasehold id.
        assertEquals(house.leaseholds.get(0).id, bills.getIntExtra(BillFragmentActivity.INTENT_LEASEHOLD_ID, 0));
        tap(row, s(R.string.msg_details));
        Activity detail = follow(home);
        assertEquals("Harbour View", ((TextView) fragmentView(detail, HouseDetailFragment.class).findViewById(R.id.layout_content)
                .findViewById(R.id.txt_title)).getText().toString());
    }

    /**
     * Starts the router with a view intent for the link, waits for it to finish and returns the
     * activity it opened.
     */
    private Intent deepLink(String link) {
        Activity router = launch(DeepLinkHandleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), DeepLinkHandleActivity.class));
        waitUntil("the route", router::isFinishing);
        return nextStarted(router);
    }

    @Test
    public void deepLinkOpensTheHouseOnlyWhenLoggedIn() {
        String link = ServiceManager.sharedInstance().shareHouseLink(house.id);
        // A known house while logged in opens the house screen.
        assertEquals(GeneralFragmentActivity.class.getName(), deepLink(link).getComponent().getClassName());
        // An id with no house behind it sends the user to login.
        assertEquals(LoginActivity.class.getName(), deepLink(ServiceManager.sharedInstance().shareHouseLink(9999)).getComponent().getClassName());
        // With no session even a valid link goes to login.
        SessionManager.sharedInstance().setToken(null);
        assertEquals(LoginActivity.class.getName(), deepLink(link).getComponent().getClassName());
    }
}
