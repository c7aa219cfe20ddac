/*
 * Posts, edits and promotes rental listings through the owner's screens, then checks what the
 * server stored. Setup signs up, registers the user as an individual owner and builds Home with a
 * kept controller so tests can pause and resume it. Tests start only once the session holds the
 * user's profile. Small helpers open a sub-screen, enter values and confirm it, so each test reads
 * as the rows a user fills in turn. Cost fields on the server are raised before a post or
 * promotion to reach the refused-for-credit paths.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.meldetec.gangpiaojia.fragment.HouseDetailFragment;
import com.meldetec.gangpiaojia.fragment.PublishedLeaseholdListFragment;
import com.meldetec.gangpiaojia.service.GeneralService;
import com.meldetec.gangpiaojia.service.HouseService;
import com.meldetec.gangpiaojia.service.LeaseholdService;
import com.meldetec.gangpiaojia.service.RegistrationService;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.Leasehold;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Posting a rental through the leasing choices, editing it, and promoting it. */
public class PostJobsTest extends Harness {
    /**
     * Kept as a controller so a test can pause and resume Home after posting, which opens the new
     * listing's detail.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void ownerAtHome() throws Exception {
        signUp(PHONE, PASSWORD);
        api(RegistrationService.class).postIndividualOwner(new RegistrationService.IndividualOwner(null, "owner@mail.example",
                null, null, null, "Owner", null, null, "M", Constant.ROLE_INDIVIDUAL_OWNER)).execute();
        home = Robolectric.buildActivity(HomeActivity.class).setup().visible();
        waitUntil("the profile", () -> SessionManager.sharedInstance().getUser() != null);
        settle();
    }

    private Activity startPosting(int houseType) {
        // The post menu is opened first; the second click picks the house type by its label.
        click(home.get(), s(R.string.post));
        click(home.get(), s(houseType));
        return follow(home.get());
    }

    private void addPhoto(Activity screen) throws Exception {
        // Opens the image list, adds one picked image and confirms, returning to the caller's
        // screen.
        screen.findViewById(R.id.layout_img_upload).performClick();
        Activity images = follow(screen);
        click(images, s(R.string.msg_add));
        pickImage(images);
        click(images, s(R.string.msg_confirm));
    }

    /**
     * Opens the form behind the row labelled by that resource, types the values in field order and
     * confirms.
     */
    private void fill(Activity screen, int row, String... values) {
        click(screen, s(row));
        Activity form = follow(screen);
        type(form, values);
        click(form, s(R.string.msg_confirm));
    }

    /**
     * Area, Hong Kong region and district are picked in that order, since the district choices
     * follow the region.
     */
    private void address(Activity post) {
        click(post, s(R.string.rental_address));
        Activity form = follow(post);
        form.findViewById(R.id.edit_area).performClick();
        pick("香港");
        form.findViewById(R.id.edit_hk_area).performClick();
        pick("九龍");
        form.findViewById(R.id.edit_hk_18_area).performClick();
        pick("油尖旺");
        ((EditText) form.findViewById(R.id.edit_line)).setText("1 Nathan Road");
        click(form, s(R.string.msg_confirm));
    }

    @Test
    public void postARoomListingThenItsDetailOpens() throws Exception {
        Activity post = startPosting(R.string.house_type_leasing_room);
        addPhoto(post);
        click(post, s(R.string.rental_video));
        pickVideo(post, "house video");
        fill(post, R.string.rental_leasing_input_title, "Harbour View");
        click(post, s(R.string.rental_furniture));
        Activity furniture = follow(post);
        click(furniture, "床");
        // The furniture screen is left with back rather than a confirm button, and the ticked item
        // must still be saved.
        furniture.onBackPressed();
        address(post);

        click(post, s(R.string.rental_rooms));
        Activity rooms = follow(post);
        // The right-hand icon adds a room, labelled with the room text plus "1".
        rooms.findViewById(R.id.img_icon_right).performClick();
        settle();
        click(rooms, s(R.string.rental_room) + "1");
        Activity room = follow(rooms);
        addPhoto(room);
        click(room, s(R.string.rental_video));
        pickVideo(room, "room video");
        // The last value, 6500, is the rent the search result is later checked for.
        fill(room, R.string.rental_price, null, "2", "1", "6500");
        click(room, s(R.string.msg_confirm));
        click(rooms, s(R.string.msg_confirm));

        click(post, s(R.string.msg_confirm));
        assertEquals(s(R.string.rental_post_success), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Pausing and resuming Home after the success message is what opens the new listing's
        // detail.
        home.pause().resume();
        settle();
        Activity detail = follow(home.get());
        assertEquals("Harbour View", ((android.widget.TextView) fragmentView(detail, HouseDetailFragment.class)
                .findViewById(R.id.layout_content).findViewById(R.id.txt_title)).getText().toString());

        // Searching for the keyword "Harbour" must find just this listing, with the room's rent
        // and photo.
        List<Leasehold> found = api(GeneralService.class).getSearch(null, null, null, 43, null, null, 0, 0, "default", "Harbour", 1).execute().body().data;
        assertEquals(1, found.size());
        assertEquals(6500, found.get(0).rent, 0);
        assertEquals(1, found.get(0).photos.size());
        House house = api(HouseService.class).getHouse(found.get(0).house.id).execute().body().data;
        assertEquals(1, house.photos.size());
        // The stored video URLs end in "/play"; without it they fetch the uploaded content, which
        // must be the text picked as each video.
        assertEquals("house video", page(house.videos.get(0).url.replace("/play", "")));
        assertEquals("room video", page(house.leaseholds.get(0).videos.get(0).url.replace("/play", "")));
        // The single furniture item ticked earlier is stored as one id.
        assertEquals(Arrays.asList(81), house.furnitures_ids);
    }

    @Test
    public void postingWithoutEnoughCreditIsRefused() throws Exception {
        // A posting cost of 1000 is more than the account's credit, so the post is refused.
        server.postCost = 1000;
        Activity post = startPosting(R.string.house_type_leasing_house);
        addPhoto(post);
        fill(post, R.string.rental_leasing_input_title, "Shatin Flat");
        address(post);
        click(post, s(R.string.msg_confirm));
        assertEquals(s(R.string.rental_err_credit_not_enough), waitForMessage());
    }

    @Test
    public void addressNeedsAnAreaAndItsDistrict() throws Exception {
        Activity post = startPosting(R.string.house_type_leasing_house);
        addPhoto(post);
        fill(post, R.string.rental_leasing_input_title, "Shatin Flat");
        click(post, s(R.string.rental_address));
        Activity form = follow(post);
        form.findViewById(R.id.edit_area).performClick();
        // The area is first set outside Hong Kong and then back to it, leaving no region or
        // district chosen, so the address is still missing.
        pick("中國");
        form.findViewById(R.id.edit_area).performClick();
        pick("香港");
        ((EditText) form.findViewById(R.id.edit_line)).setText("1 Nathan Road");
        click(form, s(R.string.msg_confirm));
        click(post, s(R.string.msg_confirm));
        assertEquals("The address is required.", waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        click(post, s(R.string.rental_address));
        form = follow(post);
        form.findViewById(R.id.edit_hk_area).performClick();
        pick("九龍");
        form.findViewById(R.id.edit_hk_18_area).performClick();
        pick("油尖旺");
        // Changing the region after picking a district leaves the address incomplete again, so the
        // same message comes back.
        form.findViewById(R.id.edit_hk_area).performClick();
        pick("香港島");
        click(form, s(R.string.msg_confirm));
        click(post, s(R.string.msg_confirm));
        assertEquals("The address is required.", waitForMessage());
    }

    @Test
    public void refusedPhotoUploadShowsTheError() throws Exception {
        Activity post = startPosting(R.string.house_type_leasing_house);
        addPhoto(post);
        fill(post, R.string.rental_leasing_input_title, "Shatin Flat");
        address(post);
        // The session ends once the listing is stored, so the photo upload after it is refused and
        // an error must be shown.
        tapAndEndSessionOnceStored(post, s(R.string.msg_confirm),
                () -> api(LeaseholdService.class).getLessorLeasehold().execute().body().data.size() == 1);
        assertEquals(s(R.string.msg_error), waitForMessage());
    }

    private Activity publishedRow(String button) throws Exception {
        // Posts the listing through the API instead of the screens, then adds one photo so it can
        // appear in the published list.
        House house = post(house(Constant.HOUSE_TYPE_LEASING_HOUSE, "Shatin Flat", 9000));
        java.util.Map<String, okhttp3.RequestBody> media = new java.util.HashMap<>();
        // The part key carries a filename, so the upload is sent as a file part.
        media.put("photos[]\"; filename=\"0.jpg\" ", okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpeg"), new byte[]{(byte) 0xFF, (byte) 0xD8, 0, 0}));
        api(HouseService.class).postHouseMedia(house.id, media).execute();
        // A fresh Home is built because the one from setup loaded its list before this listing
        // existed.
        ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class).setup().visible();
        android.view.View list = fragmentView(again.get(), PublishedLeaseholdListFragment.class);
        waitUntil("my listing", () -> rows(list).size() == 1);
        findText(rows(list).get(0), button).get(0).performClick();
        settle();
        return follow(again.get());
    }

    @Test
    public void editAPublishedListing() throws Exception {
        Activity edit = publishedRow(s(R.string.msg_edit));
        fill(edit, R.string.rental_leasing_input_title, "Shatin Flat, renovated");
        // Only the title and rent change; the rest of the listing keeps what was posted.
        fill(edit, R.string.rental_price, null, "2", "1", "9500");
        click(edit, s(R.string.msg_confirm));
        assertEquals(s(R.string.rental_post_success), waitForMessage());
        List<Leasehold> mine = api(LeaseholdService.class).getLessorLeasehold().execute().body().data;
        assertEquals("Shatin Flat, renovated", mine.get(0).house.title);
        assertEquals(9500, mine.get(0).rent, 0);
    }

    @Test
    public void promoteAListing() throws Exception {
        Activity promote = publishedRow(s(R.string.published_leasehold_promote));
        // The first golden promotion succeeds and a second is refused while it is running.
        click(promote, s(R.string.promote_golden));
        assertEquals(s(R.string.msg_success), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        click(promote, s(R.string.promote_golden));
        assertEquals(s(R.string.promote_already_in_promotion), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Top sticky costs 1000 and is refused, then the same tap at 30 succeeds, showing the cost
        // is checked against credit.
        server.topStickyCost = 1000;
        click(promote, s(R.string.promote_top_sticky));
        assertEquals(s(R.string.promote_not_enough_credit), waitForMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        server.topStickyCost = 30;
        click(promote, s(R.string.promote_top_sticky));
        assertEquals(s(R.string.msg_success), waitForMessage());
    }
}
