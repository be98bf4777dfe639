/*
 * Exercises the payment tab of MainActivity, where tapping a card image takes a card from
 * tammo_card, charges the user and writes a tammo_card_history row. stock resets the server stock
 * for one type and price, and paymentTab logs in a user whose last card is 13 hours old. The tests
 * cover the image that shows stock, the redeem dialog with its copy and dial buttons, each refusal
 * in turn, two quick taps, and the history screen reached from the profile tab.
 */
package com.garlanix.tammo;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends AppTestCase {

    /** Leaves exactly the given number of cards of that kind on the server; returns the last code. */
    private String stock(String type, int price, int count) throws Exception {
        // Deleting every matching card first makes the count exact whatever earlier tests left;
        // with count 0 the kind is left empty and null is returned.
        for (JSONObject card : find("tammo_card", "typecard", type, "price", price)) {
            delete("tammo_card", card.getString("objectId"));
        }
        String code = null;
        for (int i = 0; i < count; i++) {
            code = unique("1234");
            create("tammo_card", "typecard", type, "price", price, "seri", unique("SN"), "code", code);
        }
        return code;
    }

    private static int image(View tab, int id) {
        // Reads the drawable resource the image was made from, which tells the yes and no variants
        // apart.
        return shadowOf(((ImageView) tab.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String field(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private int money() throws Exception {
        return get("tammo_user", userId).getInt("money");
    }

    /** A card history row for the user, last updated that many hours ago. */
    private void lastCard(int hoursAgo) throws Exception {
        // age takes minutes, so hours are multiplied by 60; for example 13 hours backdates the row
        // by 780 minutes.
        String id = create("tammo_card_history", "user_id", userId, "typecard", "mobi", "seri", "S0", "code", "C0", "price", 10);
        age("tammo_card_history", id, hoursAgo * 60);
    }

    /** The payment tab of a new user with that money and phone, whose last card is 13 hours old. */
    private View paymentTab(int money, String phone) throws Exception {
        logIn(money, phone);
        // Thirteen hours back keeps the user clear of the wait that a one-hour-old card triggers
        // in the refusal test.
        lastCard(13);
        View tab = tab(startMain(), 2);
        settle();
        return tab;
    }

    @Test
    public void cardButtonsShowTheStockAndRefresh() throws Exception {
        stock("viettel", 10, 1);
        stock("mobi", 20, 0);
        logIn(0, "");
        View tab = tab(startMain(), 2);
        // One viettel 10 card gives the yes image; the empty mobi 20 stock gives the no image.
        waitFor(() -> image(tab, R.id.imgViettel10k) == R.drawable.viettel10k_yes);
        assertEquals(R.drawable.mobi20k_no, image(tab, R.id.imgMobi20k));

        stock("mobi", 20, 1);
        // After a mobi 20 card is stocked, a pull to refresh must switch its image to yes.
        pullToRefresh(tab.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> image(tab, R.id.imgMobi20k) == R.drawable.mobi20k_yes);
    }

    @Test
    public void redeemingACardTakesItAndShowsIt() throws Exception {
        String code = stock("viettel", 10, 1);
        // 25000 money and a phone number get past the money and activation checks.
        View tab = paymentTab(25000, "0912345678");

        tab.findViewById(R.id.imgViettel10k).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtCodeCard) != null);
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals(code, field(card, R.id.txtCodeCard));
        assertEquals(app.getString(R.string.price10k), field(card, R.id.txtDenominations));
        assertEquals("viettel", field(card, R.id.txtTypeCard));
        // Redeeming deletes the card, takes 10000 for a price of 10 (25000 becomes 15000) and adds
        // one history row with the same code.
        waitFor(() -> {
            try {
                return find("tammo_card", "code", code).isEmpty() && money() == 15000
                        && find("tammo_card_history", "user_id", userId, "code", code).size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject row = find("tammo_card_history", "user_id", userId, "code", code).get(0);
        assertEquals("viettel", row.getString("typecard"));
        assertEquals(field(card, R.id.txtSeriCard), row.getString("seri"));
        assertEquals(10, row.getInt("price"));

        // Copy puts the code on the clipboard; recharge calls the code wrapped as *100*code#.
        card.findViewById(R.id.btnCopy).performClick();
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        assertEquals(code, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        card.findViewById(R.id.btnRecharge).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("*100*" + code + "#", call.getData().getSchemeSpecificPart());
    }

    @Test
    public void aFirstCardNeedsNoWaitInTheMorning() throws Exception {
        // Picks a UTC offset that makes the local hour 9. At 14 UTC, (9 - 14 + 24) % 24 = 19,
        // which is above 11 and so becomes -5; offsets always stay between -12 and +11.
        int offset = (9 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 11 ? offset - 24 : offset)));
        try {
            // This new user has no card history, so the first card must be handed out at 9 in the
            // morning without any wait.
            String code = stock("vina", 20, 1);
            logIn(25000, "0912345678");
            View tab = tab(startMain(), 2);
            settle();
            tab.findViewById(R.id.imgVina20k).performClick();
            waitFor(() -> dialogWith(code) != null);
        } finally {
            // Restores the default zone so later tests see the usual clock.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void twoQuickTapsEachTakeTheirOwnCard() throws Exception {
        String viettel = stock("viettel", 10, 1);
        String mobi = stock("mobi", 20, 1);
        // 50000 less 10000 and 20000 leaves 20000 once both cards are taken.
        View tab = paymentTab(50000, "0912345678");

        // Two taps before any answer comes back must each take a different card and write its own
        // history row.
        tab.findViewById(R.id.imgViettel10k).performClick();
        tab.findViewById(R.id.imgMobi20k).performClick();
        waitFor(() -> dialogWith(viettel) != null && dialogWith(mobi) != null);
        letPendingAnswersArrive();
        for (String code : new String[]{viettel, mobi}) {
            assertEquals(1, find("tammo_card_history", "user_id", userId, "code", code).size());
        }
        assertEquals(20000, money());
        waitFor(() -> {
            try {
                return find("tammo_card", "code", viettel).isEmpty() && find("tammo_card", "code", mobi).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void eachFailedCheckAnswersAndTakesNothing() throws Exception {
        String code = stock("viettel", 10, 1);
        stock("vina", 10, 0);
        // 5000 money and no phone; each tap below fails a different check in turn.
        View tab = paymentTab(5000, "");

        tab.findViewById(R.id.imgViettel10k).performClick();
        // 5000 is short of the 10000 that a 10 card costs.
        waitForToast(R.string.not_enough_money);
        update("tammo_user", userId, "money", 20000);
        tab.findViewById(R.id.imgVina10k).performClick();
        // Money is now enough, but the vina 10 stock is empty.
        waitForToast(R.string.not_enough_card);
        tab.findViewById(R.id.imgViettel10k).performClick();
        // Money and stock are there, but the account has no phone yet.
        waitForToast(R.string.account_not_active);
        update("tammo_user", userId, "phone", "0912345678");
        // With a phone set, a card only one hour old triggers the wait dialog.
        lastCard(1);
        settle();
        tab.findViewById(R.id.imgViettel10k).performClick();
        waitForDialog(R.string.updateAtPayment);

        // After the four refusals the card is still stocked, the money is unchanged, and only the
        // two history rows the test wrote itself exist.
        assertEquals(1, find("tammo_card", "code", code).size());
        assertEquals(20000, money());
        assertEquals(2, find("tammo_card_history", "user_id", userId).size());
    }

    @Test
    public void paymentHistoryListsTheUsersCards() throws Exception {
        logIn(0, "");
        create("tammo_card_history", "user_id", userId, "typecard", "mobi", "seri", "S1", "code", "C1", "price", 20);
        MainActivity main = startMain();
        tab(main, 3).findViewById(R.id.layoutHistoryReward).performClick();
        PaymentHistoryActivity history = startNext(main, PaymentHistoryActivity.class);
        ListView list = history.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The date shows as two-digit groups and a four-digit year, and the type label joins the
        // operator's name with the price in k, here 20k.
        assertTrue(text(row, R.id.txtDate).matches("\\d{2}/\\d{2}/\\d{4}"));
        assertEquals(app.getString(R.string.mobiphone) + " 20k", text(row, R.id.txtTypeCard));
        assertEquals(View.GONE, history.findViewById(R.id.noNum).getVisibility());
        // Clicking a row reopens the card dialog; recharge from history only shows the
        // feature-not-active toast.
        list.performItemClick(row, 0, 0);
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("C1", field(card, R.id.txtCodeCard));
        assertEquals(app.getString(R.string.price20k), field(card, R.id.txtDenominations));
        card.findViewById(R.id.btnRecharge).performClick();
        assertEquals(app.getString(R.string.feature_not_active), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paymentHistoryWithoutCardsKeepsTheNoRowsText() throws Exception {
        logIn(0, "");
        MainActivity main = startMain();
        tab(main, 3).findViewById(R.id.layoutHistoryReward).performClick();
        PaymentHistoryActivity history = startNext(main, PaymentHistoryActivity.class);
        // Once the waiting dialog is gone the load is over, and the no-rows text must still be
        // visible.
        waitFor(() -> dialogWith(app.getString(R.string.waiting)) == null);
        assertEquals(View.VISIBLE, history.findViewById(R.id.noNum).getVisibility());
    }
}
