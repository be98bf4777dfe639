/*
 * Checks the event and profile tabs of MainActivity against server rows: the event list with
 * refresh and a fallback image, the referral code, phone activation by SMS, the support form and
 * call button, and the about dialog and share intent. Each test logs in first, and waitFor polls
 * wherever a screen fills from the server.
 */
package com.garlanix.tammo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {

    @Test
    public void eventsTabListsTheEventsAndRefreshes() throws Exception {
        String title = unique("Event ");
        // An empty image link leads the row to show the launcher icon, checked below through the
        // bitmap's resource.
        create("tammo_event", "title", title, "description", "Mời bạn bè", "price", 2000, "imglink", "");
        logIn(0, "");
        View tab = tab(startMain(), 1);
        ListView list = tab.findViewById(android.R.id.list);
        waitFor(() -> rowTitled(list, title) >= 0);

        View row = list.getAdapter().getView(rowTitled(list, title), null, list);
        assertEquals("Mời bạn bè", text(row, R.id.txtDescription));
        assertEquals("+2000" + app.getString(R.string.unit), text(row, R.id.txtPrice));
        ImageView image = row.findViewById(R.id.imgView);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.ic_launcher, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());

        // A refresh is detected when the list gets a new adapter.
        Object before = list.getAdapter();
        pullToRefresh(tab.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> list.getAdapter() != before);
        assertTrue(rowTitled(list, title) >= 0);
    }

    @Test
    public void referralCodeIsMadeFromTheIdAndShown() throws Exception {
        logIn(0, "");
        View tab = tab(startMain(), 3);
        // The expected code is the first five characters of the user id; it must also be saved as
        // ref_code on the user row.
        String code = userId.substring(0, 5);
        waitFor(() -> {
            // Settling inside the poll lets each check see the tab after any pending answers.
            settle();
            return code.equals(((TextView) tab.findViewById(R.id.txtRef)).getText().toString());
        });
        assertEquals(code, get("tammo_user", userId).getString("ref_code"));
    }

    @Test
    public void phoneActivationSendsTheSmsAndHidesOnceActivated() throws Exception {
        logIn(0, "");
        View tab = tab(startMain(), 3);
        View activate = tab.findViewById(R.id.layoutActivePhone);
        settle();
        // A user without a phone sees the activation entry.
        assertEquals(View.VISIBLE, activate.getVisibility());

        activate.performClick();
        // Confirming sends ON TAMMO plus the user id by SMS to the short number asserted below.
        waitFor(() -> dialogWith("ON TAMMO " + userId) != null);
        clickOk(dialogWith("ON TAMMO " + userId));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("8085", sms.getDestinationAddress());
        assertEquals("ON TAMMO " + userId, sms.getText());
        // A second tap opens the dialog again; its negative button, button2, only closes it.
        activate.performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(android.R.id.button2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());

        // Once the server row has a phone, the entry must become GONE after a settle.
        update("tammo_user", userId, "phone", "0912345678");
        waitFor(() -> {
            settle();
            return activate.getVisibility() == View.GONE;
        });
    }

    @Test
    public void supportSendsARequestOrCalls() throws Exception {
        logIn(0, "");
        MainActivity main = startMain();
        View tab = tab(main, 3);
        tab.findViewById(R.id.layoutSupport).performClick();
        Dialog support = ShadowDialog.getLatestDialog();
        String title = unique("Help ");

        ((EditText) support.findViewById(R.id.edTitle)).setText(title);
        // With the message still empty, send only shows the can_not_null toast and stores nothing.
        support.findViewById(R.id.btnSendContact).performClick();
        assertEquals(app.getString(R.string.can_not_null), ShadowToast.getTextOfLatestToast());
        ((EditText) support.findViewById(R.id.edMessages)).setText("Chưa nhận được tiền");
        // A filled form stores one tammo_support row holding the user id, title and message.
        support.findViewById(R.id.btnSendContact).performClick();
        waitForToast(R.string.send_success);
        List<JSONObject> rows = find("tammo_support", "title", title);
        assertEquals(1, rows.size());
        assertEquals(userId, rows.get(0).getString("user_id"));
        assertEquals("Chưa nhận được tiền", rows.get(0).getString("messages"));

        tab.findViewById(R.id.layoutSupport).performClick();
        // The call button of a reopened support dialog dials the hotline string with a tel: URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + app.getString(R.string.hotline), call.getDataString());
    }

    @Test
    public void aboutAndShare() throws Exception {
        logIn(0, "");
        MainActivity main = startMain();
        View tab = tab(main, 3);

        // About shows an alert dialog whose view is the about text; share sends text_share_app as
        // the intent's text extra.
        tab.findViewById(R.id.layoutAbout).performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.about_text), ((TextView) shadowOf(about).getView()).getText().toString());
        tab.findViewById(R.id.layoutShare).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.text_share_app), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
