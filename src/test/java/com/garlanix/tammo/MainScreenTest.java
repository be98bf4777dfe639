/*
 * Covers MainActivity's toolbar, back handling and the 500 ms background check for connectivity,
 * bans, maintenance and package sync. ticks advances the main-looper clock, sleeps so that server
 * answers can come back, and then idles again. shownOverTicks uses ticks to count dialogs by
 * message over several more checks, which shows whether repeated checks stack dialogs. The sync
 * test compares the tammo_installed rows with the phone's package list after one start and after
 * two.
 */
package com.garlanix.tammo;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {

    /**
     * Counts the dialogs listed by ShadowDialog whose window text contains the message.
     */
    private static int shown(String message) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (textOf(dialog.getWindow().getDecorView()).contains(message)) count++;
        }
        return count;
    }

    /** Lets the 500 ms background check run that many times. */
    private static void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The sleep gives answers from other threads time to be posted before the second idle
            // runs them.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How many dialogs with that message the background check has shown, once it shows one. */
    private static int shownOverTicks(String message) throws InterruptedException {
        // One tick starts the first check. Three more after the dialog appears would raise the
        // count above one if each check opened its own dialog.
        ticks(1);
        waitFor(() -> shown(message) > 0);
        ticks(3);
        return shown(message);
    }

    @Test
    public void toolbarShowsTheUserAndReloadsTheMoney() throws Exception {
        logIn(3000, "");
        MainActivity main = startMain();
        Menu menu = shadowOf(main).getOptionsMenu();
        String username = get("tammo_user", userId).getString("username");
        // Both the username and the money, for example 3000 plus the unit, must appear as toolbar
        // item titles.
        waitFor(() -> menu.findItem(R.id.actionUsername).getTitle().toString().equals(username)
                && menu.findItem(R.id.actionMoney).getTitle().toString().equals("3000" + main.getString(R.string.unit)));

        update("tammo_user", userId, "money", 4500);
        // Selecting the money item reloads it from the server, so the 4500 written directly
        // replaces the 3000 shown.
        main.onOptionsItemSelected(menu.findItem(R.id.actionMoney));
        waitFor(() -> menu.findItem(R.id.actionMoney).getTitle().toString().equals("4500" + main.getString(R.string.unit)));
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = startMain();
        // The first back press only warns with a toast; the second one finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineShowsOneReconnectDialog() throws Exception {
        logIn(0, "");
        startMain();
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(1, shownOverTicks(app.getString(R.string.warning_internet)));
    }

    @Test
    public void aBannedUserGetsOneDialogWhoseOkCloses() throws Exception {
        logIn(0, "");
        update("tammo_user", userId, "banned", true);
        MainActivity main = startMain();
        assertEquals(1, shownOverTicks(app.getString(R.string.notif_account_banned)));
        // The OK button of the ban dialog finishes the activity.
        clickOk(dialogWith(app.getString(R.string.notif_account_banned)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void maintenanceShowsOneDialog() throws Exception {
        String config = create("tammo_config", "version", "1.0", "maintenance", true);
        try {
            logIn(0, "");
            startMain();
            assertEquals(1, shownOverTicks(app.getString(R.string.maintenance)));
        } finally {
            delete("tammo_config", config);
        }
    }

    @Test
    public void syncStoresEachInstalledPackageOnce() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example." + unique("sync");
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.name = "Sync game";
        shadowOf(app.getPackageManager()).installPackage(game);
        logIn(0, "");
        // The expected row count is every application on the shadow package manager, the added
        // game included.
        int packages = app.getPackageManager().getInstalledApplications(0).size();

        startMain();
        // Waits until the sync dialog has been shown once and is gone again.
        waitFor(() -> shown(app.getString(R.string.sync_data)) == 1 && dialogWith(app.getString(R.string.sync_data)) == null);
        letPendingAnswersArrive();
        List<JSONObject> rows = find("tammo_installed", "user_id", userId);
        assertEquals(packages, rows.size());
        assertEquals(1, find("tammo_installed", "user_id", userId, "package", game.packageName).size());

        // A second start shows the sync dialog again but must add no rows, so each package stays
        // stored once for the user.
        startMain();
        waitFor(() -> shown(app.getString(R.string.sync_data)) == 2 && dialogWith(app.getString(R.string.sync_data)) == null);
        letPendingAnswersArrive();
        assertEquals(packages, find("tammo_installed", "user_id", userId).size());
    }

}
