/*
 * Drives the earning flow against the server: apps created in tammo_app appear on the first tab of
 * MainActivity, and a click on one opens InstallActivity. Opening that screen creates a
 * tammo_history row for the user and app, and the install, open-app and receive-gift buttons move
 * its status. The helpers share appId, appPackage and newAppMain, so createApp must run before
 * history, status, setStatus or installOnPhone. The tests expect status 0 on opening, 1 after the
 * store, 2 after opening from 1, 3 once paid, and 4 or 5 for apps already on the phone.
 */
package com.garlanix.tammo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EarningTest extends AppTestCase {
    /**
     * Image link stored on each created app; the install test checks that the history row copies
     * it unchanged.
     */
    private static final String IMAGE = "http://127.0.0.1:1337/parse/health";

    /**
     * Id and package of the app made by the latest createApp call. history, setStatus and
     * installOnPhone read them, so a second createApp makes them point at the second app.
     */
    private String appId;
    private String appPackage;
    /**
     * Main screen opened by openNewApp, kept so the polling test can open its other tabs and close
     * it.
     */
    private MainActivity newAppMain;

    /**
     * Creates an app priced 500 with a unique package and a store link built from that package,
     * records both in the fields, and returns the new id.
     */
    private String createApp(String title, String publisher) throws Exception {
        appPackage = "com.example." + unique("game");
        appId = create("tammo_app", "title", title, "publisher", publisher, "price", 500, "imglink", IMAGE,
                "appsLink", "http://127.0.0.1:1337/store/" + appPackage, "description", "Chơi 30 phút",
                "package", appPackage);
        return appId;
    }

    /**
     * Waits until the first tab lists the title and looks the row up only then. It clicks the row
     * with a view made by the current adapter and returns the InstallActivity that the click
     * started.
     */
    private InstallActivity openInstall(MainActivity main, String title) {
        ListView list = tab(main, 0).findViewById(android.R.id.list);
        waitFor(() -> rowTitled(list, title) >= 0);
        int row = rowTitled(list, title);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return startNext(main, InstallActivity.class);
    }

    /** A new app and user, and the app's install screen, opened from newAppMain, once its history row is made. */
    private InstallActivity openNewApp() throws Exception {
        String title = unique("Game ");
        createApp(title, "Garlanix");
        logIn(0, "");
        InstallActivity install = openInstall(newAppMain = startMain(), title);
        // Waits for the history row that the opened screen creates, so callers can change its
        // status right away.
        waitFor(() -> statusIs(0));
        return install;
    }

    /**
     * Returns the one history row for the current user and app, or null when there is none or more
     * than one; status() then fails on the null.
     */
    private JSONObject history() throws Exception {
        List<JSONObject> rows = find("tammo_history", "user_id", userId, "app_id", appId);
        return rows.size() == 1 ? rows.get(0) : null;
    }

    private int status() throws Exception {
        return history().getInt("status");
    }

    /**
     * Condition for waitFor: false while no single row exists. Checked exceptions from the server
     * calls are rethrown as AssertionError so the method fits inside a lambda.
     */
    private boolean statusIs(int status) {
        try {
            return history() != null && status() == status;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Registers a launcher activity for the package with Robolectric's package manager, so a
     * launcher intent limited to that package resolves as if the app were on the phone.
     */
    private void installOnPhone(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
    }

    /**
     * Writes the status straight to the server row and then settles before the next click.
     */
    private void setStatus(int status) throws Exception {
        update("tammo_history", history().getString("objectId"), "status", status);
        settle();
    }

    @Test
    public void mmoTabListsTheAppsNotYetRewardedAndOpensOne() throws Exception {
        String title = unique("Game ");
        String id = createApp(title, "");
        // The empty image link must reach the install extras as an empty string.
        update("tammo_app", id, "imglink", "");
        String pkg = appPackage;
        String rewarded = unique("Rewarded ");
        String rewardedId = createApp(rewarded, "Garlanix");
        logIn(0, "");
        // A status 3 history row marks the second app as already rewarded, so the tab must leave
        // it out.
        create("tammo_history", "user_id", userId, "app_id", rewardedId, "status", 3);
        MainActivity main = startMain();
        ListView list = tab(main, 0).findViewById(android.R.id.list);
        waitFor(() -> rowTitled(list, title) >= 0);

        View row = list.getAdapter().getView(rowTitled(list, title), null, list);
        assertEquals(main.getString(R.string.publisher), text(row, R.id.txtPublisher));
        assertEquals("+500" + main.getString(R.string.unit), text(row, R.id.txtPrice));
        assertEquals(-1, rowTitled(list, rewarded));
        // Keeping the old adapter lets the wait detect that the refresh installed a new one.
        ListAdapter before = list.getAdapter();
        pullToRefresh(tab(main, 0).findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> list.getAdapter() != before);
        assertTrue(rowTitled(list, title) >= 0);

        // The install screen gets the app's fields in a bundle stored under the key package.
        Bundle extras = openInstall(main, title).getIntent().getBundleExtra("package");
        assertEquals(id, extras.getString("appId"));
        assertEquals(title, extras.getString("title"));
        assertEquals("", extras.getString("imgLink"));
        assertEquals("http://127.0.0.1:1337/store/" + pkg, extras.getString("appsLink"));
        assertEquals(pkg, extras.getString("appPackage"));
        assertEquals("", extras.getString("publisher"));
        assertEquals(500, extras.getInt("price"));
    }

    @Test
    public void installMakesOneHistoryRowAndInstallOpensTheStore() throws Exception {
        String title = unique("Game ");
        createApp(title, "Garlanix");
        logIn(0, "");
        MainActivity main = startMain();
        InstallActivity install = openInstall(main, title);
        // Opening the screen alone creates the row with status 0 and copies the title, image and
        // price from the app.
        waitFor(() -> statusIs(0));
        JSONObject row = history();
        assertEquals(title, row.getString("title"));
        assertEquals(IMAGE, row.getString("imglink"));
        assertEquals(500, row.getInt("price"));
        assertEquals(title, ((TextView) install.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("+500" + install.getString(R.string.unit), ((TextView) install.findViewById(R.id.txtPrice)).getText().toString());
        assertEquals("Chơi 30 phút", ((TextView) install.findViewById(R.id.txtDescription)).getText().toString());

        // Settling first lets the screen finish loading before the install click.
        settle();
        install.findViewById(R.id.layoutInstall).performClick();
        Intent store = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://127.0.0.1:1337/store/" + appPackage, store.getDataString());
        // Tapping install opens the store link with ACTION_VIEW and moves the status from 0 to 1.
        waitFor(() -> statusIs(1));

        // Opening the same app again must not add a second history row.
        openInstall(main, title);
        settle();
        assertEquals(1, find("tammo_history", "user_id", userId, "app_id", appId).size());
        // The toolbar's home item finishes the screen.
        shadowOf(install).clickMenuItem(android.R.id.home);
        assertTrue(install.isFinishing());
    }

    @Test
    public void openAppMovesTheStatusOnlyForAnInstalledPackage() throws Exception {
        InstallActivity install = openNewApp();
        settle();

        // With nothing registered for the package, open-app only shows the not-installed toast.
        ShadowToast.reset();
        install.findViewById(R.id.layoutOpenApps).performClick();
        assertEquals(install.getString(R.string.notif_app_not_installed), ShadowToast.getTextOfLatestToast());
        installOnPhone(appPackage);
        install.findViewById(R.id.layoutOpenApps).performClick();
        // Once the package resolves, open-app launches it and moves status 0 to 4.
        assertEquals(appPackage, shadowOf(install).getNextStartedActivity().getComponent().getPackageName());
        waitFor(() -> statusIs(4));

        // From status 1 the same tap gives status 2.
        setStatus(1);
        install.findViewById(R.id.layoutOpenApps).performClick();
        waitFor(() -> statusIs(2));

        // A tammo_installed row of another user does not count, so install still moves 0 to 1.
        // Only a row for this user makes install set status 5.
        create("tammo_installed", "user_id", "someoneElse", "package", appPackage, "label", "Game");
        setStatus(0);
        install.findViewById(R.id.layoutInstall).performClick();
        waitFor(() -> statusIs(1));
        create("tammo_installed", "user_id", userId, "package", appPackage, "label", "Game");
        setStatus(0);
        install.findViewById(R.id.layoutInstall).performClick();
        waitFor(() -> statusIs(5));
    }

    @Test
    public void receiveGiftAnswersEachStatusAndWaitsThirtyMinutes() throws Exception {
        InstallActivity install = openNewApp();
        installOnPhone(appPackage);
        View gift = install.findViewById(R.id.layoutReceiveGift);

        // Statuses 0 and 1 both answer with the step-by-step toast.
        for (int status : new int[]{0, 1}) {
            setStatus(status);
            ShadowToast.reset();
            gift.performClick();
            assertEquals(install.getString(R.string.notif_step_by_step), ShadowToast.getTextOfLatestToast());
        }
        // Messages for statuses 3, 4 and 5 in that order, indexed by status - 3; for example
        // status 4 picks index 1, not_installed_from_tammo.
        int[] dialogs = {R.string.receivered_gift, R.string.not_installed_from_tammo, R.string.installed};
        for (int status = 3; status <= 5; status++) {
            setStatus(status);
            gift.performClick();
            clickOk(waitForDialog(dialogs[status - 3]));
        }
        // A status 2 row made moments ago is still inside the thirty-minute wait: a please-wait
        // dialog, no launch, no status change and no money.
        setStatus(2);
        gift.performClick();
        clickOk(waitForDialog(R.string.please_wait));
        assertNull(shadowOf(install).getNextStartedActivity());
        assertEquals(2, status());
        assertEquals(0, get("tammo_user", userId).getInt("money"));
    }

    @Test
    public void receiveGiftPaysAfterThirtyMinutes() throws Exception {
        String title = unique("Game ");
        createApp(title, "Garlanix");
        // The user starts with 1000, so the 500 payout should leave 1500.
        logIn(1000, "");
        String history = create("tammo_history", "user_id", userId, "app_id", appId, "status", 2,
                "title", title, "imglink", IMAGE, "price", 500);
        // Aging the status 2 row by 31 minutes puts it past the thirty-minute wait.
        age("tammo_history", history, 31);
        installOnPhone(appPackage);
        InstallActivity install = openInstall(startMain(), title);
        settle();

        // Two quick taps must pay only once: the first gets the success dialog, the second the
        // already-received dialog.
        install.findViewById(R.id.layoutReceiveGift).performClick();
        install.findViewById(R.id.layoutReceiveGift).performClick();

        waitForDialog(R.string.receiver_gift_success);
        waitForDialog(R.string.receivered_gift);
        // Paying also launches the app, sets status 3 and records the package in tammo_installed
        // for this user.
        assertEquals(appPackage, shadowOf(install).getNextStartedActivity().getComponent().getPackageName());
        waitFor(() -> statusIs(3));
        waitFor(() -> {
            try {
                return get("tammo_user", userId).getInt("money") == 1500
                        && find("tammo_installed", "package", appPackage, "user_id", userId).size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // After late answers arrive, the money must still be 1500, which rules out a second
        // payment.
        letPendingAnswersArrive();
        assertEquals(1500, get("tammo_user", userId).getInt("money"));
    }

    @Test
    public void leftScreensStopPollingAndDropLateAnswers() throws Exception {
        InstallActivity install = openNewApp();
        // Opening the payment and profile tabs and starting a refresh leaves requests in flight
        // when the screens close.
        View payment = tab(newAppMain, 2);
        tab(newAppMain, 3);
        pullToRefresh(payment.findViewById(R.id.swipeRefreshLayout));

        close(install);
        close(newAppMain);
        letPendingAnswersArrive();
        // An empty main-looper queue shows that the closed screens scheduled nothing more.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void historyListsOnlyTheUsersRows() throws Exception {
        String mine = unique("Mine ");
        String theirs = unique("Theirs ");
        // A row of another user, made before login, must not be listed.
        create("tammo_history", "user_id", "someoneElse", "app_id", "x", "status", 3, "title", theirs, "imglink", IMAGE, "price", 700);
        logIn(0, "");
        create("tammo_history", "user_id", userId, "app_id", "y", "status", 3, "title", mine, "imglink", IMAGE, "price", 500);
        MainActivity main = startMain();

        tab(main, 3).findViewById(R.id.layoutHistoryActivate).performClick();
        HistoryActivity history = startNext(main, HistoryActivity.class);
        ListView list = history.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(mine, text(row, R.id.txtTitle));
        // The description shows the row's time as year-month-day and hours:minutes:seconds.
        assertTrue(text(row, R.id.txtDescription).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("+500" + history.getString(R.string.unit), text(row, R.id.txtPrice));
    }
}
