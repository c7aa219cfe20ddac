/*
 * Drives the search tab of HomeActivity against the test server and checks what the result list
 * shows. homeWithHouses posts three rents under one account, then signs up PHONE, launches
 * HomeActivity and keeps the FilterFragment view in search. rents and tap both read that field, so
 * homeWithHouses must run before them. Each filter step taps a label, answers what it opens and
 * compares the rent column. District and rent are reset after their checks, so later expectations
 * start from all three rows.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldetec.gangpiaojia.fragment.FilterFragment;
import com.meldetec.gangpiaojia.fragment.HouseDetailFragment;
import com.meldetec.gangpiaojia.service.model.House;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's search tab: tag groups, results, the filters, paging, and opening a house. */
public class SearchJobsTest extends Harness {

    private View search;

    private HomeActivity homeWithHouses() throws Exception {
        signUp("852,60000001", PASSWORD);
        post(house(Constant.HOUSE_TYPE_LEASING_ROOM, "Harbour View", 5000, 7000));
        House flat = house(Constant.HOUSE_TYPE_LEASING_HOUSE, "Shatin Flat", 9000);
        // Only the flat gets these ids, so picking 沙田 by name must leave just its $9000.
        flat.address.city_id = 33;
        flat.address.district_id = 45;
        post(flat);
        signUp(PHONE, PASSWORD);
        HomeActivity home = launch(HomeActivity.class);
        search = fragmentView(home, FilterFragment.class);
        waitUntil("the results", () -> rows(search).size() == 3);
        return home;
    }

    private List<String> rents() {
        settle();
        return column(rows(search), R.id.txt_rent);
    }

    private void tap(String text) {
        View view = findText(search, text).get(0);
        // The first view showing the text may not be clickable itself, so the click goes to its
        // nearest ancestor that has a listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    @Test
    public void searchAndFilterResults() throws Exception {
        homeWithHouses();
        assertTrue("tag groups are loaded", Util.getTagGroup().district_hk.size() > 0);
        // With nothing promoted, rows come newest leasehold first: the later-posted flat, then
        // Harbour View's $7000 and $5000.
        assertEquals(Arrays.asList("$9000", "$7000", "$5000"), rents());

        tap(s(R.string.filter_district_all));
        pick("沙田");
        assertEquals(Arrays.asList("$9000"), rents());
        // After a pick the district label reads 沙田, so it is tapped by that text to go back to all
        // districts.
        tap("沙田");
        pick(s(R.string.filter_district_all));

        tap(s(R.string.filter_rent));
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText("6000");
        ((EditText) dialog.findViewById(R.id.edit2)).setText("8000");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("$7000"), rents());
        // The rent label now shows the chosen range, and the negative answer clears it, which is
        // why the sort below shows all three rows again.
        tap("$6000 - $8000");
        answerDialog(DialogInterface.BUTTON_NEGATIVE);

        tap(s(R.string.filter_sorting));
        pick(s(R.string.filter_sorting_rent_asce));
        assertEquals(Arrays.asList("$5000", "$7000", "$9000"), rents());

        tap(s(R.string.filter_more));
        tap(s(R.string.house_type_leasing_house));
        tap(s(R.string.filter_search));
        assertEquals(Arrays.asList("$9000"), rents());
        // One chosen house type shows as a count of one on the more label.
        assertEquals(s(R.string.filter_more) + "(1)", ((TextView) search.findViewById(R.id.txt_more)).getText().toString());
    }

    @Test
    public void nextPageLoadsAndARowOpensTheHouse() throws Exception {
        signUp("852,60000001", PASSWORD);
        float[] rents = new float[12];
        for (int i = 0; i < rents.length; i++) {
            rents[i] = 1000 + i;
        }
        post(house(Constant.HOUSE_TYPE_LEASING_ROOM, "Many Rooms", rents));
        HomeActivity home = launch(HomeActivity.class);
        search = fragmentView(home, FilterFragment.class);
        // Twelve rents would make 12 rows, but the first page stops at 10.
        waitUntil("page 1", () -> rows(search).size() == 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // While api_root points at a path the server does not serve, any page load made during
        // settling fails. The root is restored before page 2 is awaited.
        System.setProperty("api_root", server.apiRoot() + "unreachable/");
        rows(search);
        settle();
        System.setProperty("api_root", server.apiRoot());
        assertEquals("a failed page leaves the list as it was", 10, rows(search).size());
        waitUntil("page 2", () -> rows(search).size() == 12);

        // Every row belongs to the one house, so the detail title is "Many Rooms" whichever row
        // comes first.
        rows(search).get(0).performClick();
        Activity detail = follow(home);
        View view = fragmentView(detail, HouseDetailFragment.class);
        assertEquals("Many Rooms", ((TextView) view.findViewById(R.id.layout_content).findViewById(R.id.txt_title)).getText().toString());
    }
}
