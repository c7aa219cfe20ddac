/*
 * Checks the rules the user flows depend on: how validation answers become messages, the phone,
 * SMS code and password checks, the student form checkbox, and how a deep link's id is read. It
 * also covers rent range text, screens opened without their data, and rows built from partial
 * models. Several tests build models from JSON with Gson and give them straight to row factories
 * or fragments, without a server round trip.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meldetec.gangpiaojia.fragment.FormFragment;
import com.meldetec.gangpiaojia.fragment.HouseDetailFragment;
import com.meldetec.gangpiaojia.fragment.LeaseholdDetailFragment;
import com.meldetec.gangpiaojia.fragment.PostRentalLeaseholdFragment;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Bill;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.ui.form.FormConstant;
import com.meldetec.gangpiaojia.ui.row_view_factory.BillRowViewFactory;
import com.meldetec.gangpiaojia.ui.row_view_factory.LeaseholdRowViewFactory;
import com.meldetec.gangpiaojia.ui.row_view_factory.PublishedLeaseholdRowViewFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules and error paths the jobs rest on. */
public class RulesTest extends Harness {

    @Test
    public void validationAnswersShowTheFirstMessageOfEachField() {
        // Two fields, with two messages for email; only the first of each field is expected.
        String body = "{\"email\":[\"Email taken.\",\"second\"],\"name\":[\"Name required.\"]}";
        List<String> lines = Arrays.asList(ServiceManager.convertFromValidationMessageToString(
                ResponseBody.create(MediaType.parse("application/json"), body)).split("\n"));
        // Sorted so the test does not depend on the order the fields come out in.
        Collections.sort(lines);
        assertEquals(Arrays.asList("Email taken.", "Name required."), lines);

        LoginActivity login = launch(LoginActivity.class);
        click(login, s(R.string.login_register));
        Activity sms = follow(login);
        // A number this short gets a phone validation message instead of a code.
        type(sms, "852", "12");
        click(sms, s(R.string.sms_send_code));
        assertEquals("The phone number is not valid.", waitForMessage());
    }

    @Test
    public void smsCodeAndPasswordRules() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, s(R.string.login_register));
        Activity sms = follow(login);
        type(sms, "852", "91234567");
        click(sms, s(R.string.sms_send_code));
        waitForMessage();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Picks a code sure to differ from the one sent: "111111" if the real code is "000000",
        // otherwise "000000".
        type(sms, null, null, "000000".equals(server.smsCode(PHONE)) ? "111111" : "000000");
        click(sms, s(R.string.msg_confirm));
        assertEquals(s(R.string.msg_error_reload), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        type(sms, null, null, server.smsCode(PHONE));
        click(sms, s(R.string.msg_confirm));
        Activity password = waitForNext(sms, GeneralFragmentActivity.class);

        // Passwords that differ while the terms box is unticked produce no request and no dialog.
        type(password, null, null, "secret1", "secret2");
        click(password, s(R.string.msg_confirm));
        settle();
        assertNull("nothing is sent before the terms are agreed", dialog());
        ((CheckBox) password.findViewById(R.id.checkbox)).setChecked(true);
        click(password, s(R.string.msg_confirm));
        assertEquals(s(R.string.msg_err_password), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Matching passwords of three characters fail the length rule.
        type(password, null, null, "abc", "abc");
        click(password, s(R.string.msg_confirm));
        assertEquals("The password must be at least 6 characters.", waitForMessage());
    }

    @Test
    public void studentFormNeedsItsConfirmation() throws Exception {
        signUp(PHONE, PASSWORD);
        // Opens the student sign-up form directly. The photo and the document are given but the
        // confirmation box is not, so confirm reports it.
        Activity form = open(FormFragment.getInstance("", FormConstant.getRoleRegisterStudentForm(), true));
        form.findViewById(R.id.img).performClick();
        pickImage(form);
        click(form, s(R.string.field_student_doc));
        pickImage(form);
        click(form, s(R.string.msg_confirm));
        assertEquals(s(R.string.role_student_err_checkbox), waitForMessage());
    }

    @Test
    public void deepLinkIdIsTheNumberAfterHouse() throws Exception {
        signUp(PHONE, PASSWORD);
        House house = post(house(Constant.HOUSE_TYPE_LEASING_HOUSE, "Shatin Flat", 9000));
        // The id is read after "house/" in both a bare path and a full URL with a query string.
        for (String link : new String[]{"house/" + house.id, "https://app.example/public/api/share/house/" + house.id + "?lang=zh_HK"}) {
            Activity router = launch(DeepLinkHandleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .setClass(RuntimeEnvironment.getApplication(), DeepLinkHandleActivity.class));
            waitUntil("the route", router::isFinishing);
            assertEquals(GeneralFragmentActivity.class.getName(), nextStarted(router).getComponent().getClassName());
        }
        // A non-numeric id sends the user to login. The router has finished without any wait.
        Activity router = launch(DeepLinkHandleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("house/abc"))
                .setClass(RuntimeEnvironment.getApplication(), DeepLinkHandleActivity.class));
        assertEquals(LoginActivity.class.getName(), nextStarted(router).getComponent().getClassName());
        assertTrue(router.isFinishing());
    }

    @Test
    public void houseRentRangeSkipsRoomsWithoutRent() throws Exception {
        signUp(PHONE, PASSWORD);
        // Rents of 3000, 0 and 4500: the room at 0 is skipped, so the range runs from the lowest,
        // 3000, to the highest, 4500.
        House house = post(house(Constant.HOUSE_TYPE_LEASING_ROOM, "Harbour View", 3000, 0, 4500));
        Activity detail = open(HouseDetailFragment.getInstance(house));
        assertEquals("$3000 - 4500", ((TextView) detail.findViewById(R.id.txt_rent)).getText().toString());
    }

    @Test
    public void screensWithoutTheirDataGoBack() {
        // A detail screen opened without its house finishes straight away, and back on it does not
        // throw.
        Activity detail = open(HouseDetailFragment.getInstance(null));
        assertTrue(detail.isFinishing());
        detail.onBackPressed();
        assertTrue(open(LeaseholdDetailFragment.getInstance(null)).isFinishing());
        assertTrue(open(PostRentalLeaseholdFragment.getInstance("Room 1", null)).isFinishing());
    }

    @Test
    public void rowsShowWhatALeaseholdLacks() {
        // A leasehold with only an id and rent still fills its row, showing "$5000".
        Leasehold bare = new Gson().fromJson("{\"id\":1,\"rent\":5000}", Leasehold.class);
        View row = new LeaseholdRowViewFactory(Collections.singletonList(bare), null).getView(bare);
        assertEquals("$5000", ((TextView) row.findViewById(R.id.txt_rent)).getText().toString());

        // A published leasehold without rent shows its house address's first line.
        Leasehold published = new Gson().fromJson("{\"id\":2,\"house\":{\"title\":\"Shatin Flat\",\"address\":{\"line1\":\"1 Sha Tin Road\"}}}", Leasehold.class);
        row = new PublishedLeaseholdRowViewFactory(Collections.singletonList(published), null).getView(published);
        assertEquals("1 Sha Tin Road", ((TextView) row.findViewById(R.id.txt_address)).getText().toString());
    }

    @Test
    public void rentBillsHaveNoPhotoLinks() {
        // Both bills share a year and month and differ only in type: a rent bill hides its photo
        // link and a water bill shows it.
        Bill rent = new Gson().fromJson("{\"type\":\"rent\",\"bill_year\":2026,\"bill_month\":5}", Bill.class);
        Bill water = new Gson().fromJson("{\"type\":\"water\",\"bill_year\":2026,\"bill_month\":5}", Bill.class);
        BillRowViewFactory factory = new BillRowViewFactory(Arrays.asList(rent, water), null);
        assertEquals(View.GONE, factory.getView(rent).findViewById(R.id.txt_bill).getVisibility());
        assertEquals(View.VISIBLE, factory.getView(water).findViewById(R.id.txt_bill).getVisibility());
    }

    @Test
    public void studentRoomHometownCityFollowsItsProvince() throws Exception {
        signUp(PHONE, PASSWORD);
        // The server's tag groups are put into the session before the room screen opens.
        SessionManager.sharedInstance().putIn(SessionManager.VAULT_TAG_GROUP,
                api(com.meldetec.gangpiaojia.service.GeneralService.class).getTagGroup().execute().body().data);
        Leasehold room = new Leasehold();
        room.type = Constant.HOUSE_TYPE_STUDENT_LEASING_ROOM;
        Activity screen = open(PostRentalLeaseholdFragment.getInstance("Room 1", room));
        click(screen, s(R.string.rental_basic_info));
        Activity form = follow(screen);
        // Tapping the city before a province is chosen opens no picker and keeps the form open.
        form.findViewById(R.id.edit_city).performClick();
        settle();
        assertNull(dialog());
        assertFalse(form.isFinishing());

        form.findViewById(R.id.edit_province).performClick();
        pick("廣東");
        form.findViewById(R.id.edit_city).performClick();
        pick("廣州");
        // Choosing another province clears the city picked for the old one.
        form.findViewById(R.id.edit_province).performClick();
        pick("福建");
        assertEquals("", ((TextView) form.findViewById(R.id.edit_city)).getText().toString());
    }
}
