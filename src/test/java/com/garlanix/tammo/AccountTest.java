/*
 * Tests the account screens against the live Parse Server: registering, logging in, the device
 * check, editing the profile, logging out and losing a deleted account. Each test starts screens
 * through AppTestCase, types into fields and clicks, then checks toasts, dialogs and the rows the
 * server holds. Checks that fail before any request read the latest toast at once, while outcomes
 * that need the server's answer are awaited with waitForToast or waitForDialog. Usernames come
 * from unique, so rows left on the shared server don't clash.
 */
package com.garlanix.tammo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

    /**
     * The decor view is the window's root, so findViewById on it reaches every view of the
     * activity.
     */
    private View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Relies on MainActivity starting LoginActivity when no login is stored; startNext fails the
     * test if any other screen was started.
     */
    private LoginActivity openLogin() {
        return startNext(startMain(), LoginActivity.class);
    }

    /**
     * The toast is reset before the click, so a later check cannot match a toast left over from an
     * earlier step.
     */
    private void register(View screen, String username, String password, String rePassword) {
        type(screen, R.id.edUsername, username);
        type(screen, R.id.edPassword, password);
        type(screen, R.id.edRePassword, rePassword);
        ShadowToast.reset();
        click(screen, R.id.btnRegister);
    }

    private void login(View screen, String username, String password) {
        type(screen, R.id.edUsername, username);
        type(screen, R.id.edPassword, password);
        ShadowToast.reset();
        click(screen, R.id.btnLogin);
    }

    /**
     * The same preferences file that storeLogin writes, so tests read what the app stored.
     */
    private SharedPreferences storedLogin() {
        return app.getSharedPreferences("tammo_login", Context.MODE_PRIVATE);
    }

    private RegisterActivity openRegister() {
        LoginActivity login = openLogin();
        click(screen(login), R.id.btnRegister);
        return startNext(login, RegisterActivity.class);
    }

    /**
     * A new account gets permistion 1, no money, an empty phone and ref_code, is not banned,
     * stores the md5 hash rather than the password and records this test's deviceId.
     */
    @Test
    public void registerCreatesTheUser() throws Exception {
        RegisterActivity register = openRegister();
        String username = unique("user");

        register(screen(register), username, "secret123", "secret123");
        waitForToast(R.string.notif_register_success);

        List<JSONObject> rows = find("tammo_user", "username", username);
        assertEquals(1, rows.size());
        JSONObject user = rows.get(0);
        assertEquals(BaseActivity.md5("secret123"), user.getString("password"));
        assertEquals(1, user.getInt("permistion"));
        assertEquals(0, user.getInt("money"));
        assertEquals("", user.getString("phone"));
        assertFalse(user.getBoolean("banned"));
        assertEquals("", user.getString("ref_code"));
        assertEquals(deviceId, user.getString("emeiphone"));
    }

    @Test
    public void aRefusedRegistrationSaysSoAndKeepsTheForm() throws Exception {
        RegisterActivity register = openRegister();
        String username = unique("user");
        // The finally block restores the permissions, because the refusal lives on the shared
        // server and would break every later test.
        refuse("tammo_user", "create");
        try {
            register(screen(register), username, "secret123", "secret123");
            waitForToast(R.string.notif_error_system);
        } finally {
            refuse("tammo_user", null);
        }
        // After the failure the form keeps what was typed, and no row was made.
        assertEquals(username, text(screen(register), R.id.edUsername));
        assertEquals(0, find("tammo_user", "username", username).size());
    }

    @Test
    public void registerRefusesBadInputAnExistingNameAndASecondAccountOnOneDevice() throws Exception {
        RegisterActivity register = openRegister();
        View screen = screen(register);
        String name = unique("user");

        // These first checks read the toast synchronously, which shows the input is refused before
        // any request is sent.
        register(screen, name, "", "secret123");
        assertEquals(register.getString(R.string.notif_not_enough_info), ShadowToast.getTextOfLatestToast());
        register(screen, name, "secret123", "secret124");
        assertEquals(register.getString(R.string.notif_password_do_not_match), ShadowToast.getTextOfLatestToast());
        // Usernames of 4 and 21 characters are both refused.
        for (String badName : new String[]{"abcd", "abcdefghijklmnopqrstu"}) {
            register(screen, badName, "secret123", "secret123");
            assertEquals(register.getString(R.string.notif_username_5_20_character), ShadowToast.getTextOfLatestToast());
        }
        // Passwords of 7 and 21 characters are both refused.
        for (String badPassword : new String[]{"secret1", "secret1234567890abcde"}) {
            register(screen, name, badPassword, badPassword);
            assertEquals(register.getString(R.string.notif_password_7_20_character), ShadowToast.getTextOfLatestToast());
        }
        String existing = unique("user");
        // This row's emeiphone differs from deviceId, so only the name clash, not the one-device
        // rule, refuses this attempt.
        create("tammo_user", "username", existing, "emeiphone", "351111111111110");
        register(screen, existing, "secret123", "secret123");
        waitForToast(R.string.notif_account_already_exits);
        // createUser stores this test's deviceId, so a fresh name is now refused by the one-device
        // rule.
        createUser(unique("user"), "secret123", 0, "");
        register(screen, name, "secret123", "secret123");
        waitForToast(R.string.notif_once_device);

        assertEquals(0, find("tammo_user", "username", name).size());
        assertEquals(1, find("tammo_user", "username", existing).size());
    }

    /**
     * The preference defaults are the opposite of the expected values, so a key that was never
     * written fails the check.
     */
    @Test
    public void loginStoresTheUserAndCloses() throws Exception {
        String username = unique("user");
        String id = createUser(username, "secret123", 0, "");
        LoginActivity login = openLogin();

        login(screen(login), username, "secret123");
        waitFor(login::isFinishing);

        assertEquals(id, storedLogin().getString("id", ""));
        assertEquals(username, storedLogin().getString("username", ""));
        assertEquals(1, storedLogin().getInt("permistion", 0));
        assertFalse(storedLogin().getBoolean("banned", true));
    }

    @Test
    public void loginRefusesEmptyFieldsAWrongPasswordABannedUserAndNoPermission() throws Exception {
        LoginActivity login = openLogin();
        View screen = screen(login);
        String username = unique("user");
        String id = createUser(username, "secret123", 0, "");

        login(screen, username, "");
        assertEquals(login.getString(R.string.notif_not_enough_info), ShadowToast.getTextOfLatestToast());
        // A wrong password is refused and both fields are cleared.
        login(screen, username, "wrong1234");
        waitForToast(R.string.notif_login_faild);
        assertEquals("", ((EditText) login.findViewById(R.id.edUsername)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.edPassword)).getText().toString());
        // banned is reset before permistion is set to 0, so the banned dialog cannot mask the
        // no-access one.
        update("tammo_user", id, "banned", true);
        login(screen, username, "secret123");
        waitForDialog(R.string.notif_account_banned);
        update("tammo_user", id, "banned", false, "permistion", 0);
        login(screen, username, "secret123");
        waitForDialog(R.string.notif_account_not_access);

        // None of the refused attempts stored a login or closed the screen.
        assertEquals("", storedLogin().getString("id", ""));
        assertFalse(login.isFinishing());
    }

    @Test
    public void emulatorsGetTheNotSupportedDialog() {
        // An all-zero device id gets the not-supported dialog, and tapping OK finishes the screen.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("000000000000000");
        LoginActivity zeros = openLogin();
        clickOk(waitForDialog(R.string.device_not_support));
        assertTrue(zeros.isFinishing());

        // A normal device id with an empty Bluetooth name is refused the same way.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId(deviceId);
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().setName("");
        openLogin();
        waitForDialog(R.string.device_not_support);
    }

    @Test
    public void updateInfoShowsTheUserAndChangesThePassword() throws Exception {
        String username = unique("user");
        String id = createUser(username, "secret123", 0, "0912345678");
        storeLogin(id, username);
        MainActivity main = startMain();
        // The user list must load before the update screen is opened.
        waitFor(() -> !BaseActivity.arrTammoUser.isEmpty());
        click(tab(main, 3), R.id.layoutUpdateInfo);
        UpdateInfoActivity update = startNext(main, UpdateInfoActivity.class);
        View screen = screen(update);
        assertEquals(username, ((EditText) update.findViewById(R.id.edUsername)).getText().toString());
        assertEquals("0912345678", ((EditText) update.findViewById(R.id.edPhone)).getText().toString());

        // A password without its repeat, a mismatch and a 7-character password are each refused at
        // once, and the stored hash stays unchanged.
        type(screen, R.id.edPassword, "newpass12");
        ShadowToast.reset();
        click(screen, R.id.btnSave);
        assertEquals(update.getString(R.string.can_not_null), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edRePassword, "newpass13");
        click(screen, R.id.btnSave);
        assertEquals(update.getString(R.string.notif_password_do_not_match), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edPassword, "newpas1");
        type(screen, R.id.edRePassword, "newpas1");
        click(screen, R.id.btnSave);
        assertEquals(update.getString(R.string.notif_password_7_20_character), ShadowToast.getTextOfLatestToast());
        assertEquals(BaseActivity.md5("secret123"), get("tammo_user", id).getString("password"));

        type(screen, R.id.edPassword, "newpass12");
        type(screen, R.id.edRePassword, "newpass12");
        // When the server refuses the update, the typed password stays in place for another try.
        refuse("tammo_user", "update");
        try {
            click(screen, R.id.btnSave);
            waitForToast(R.string.notif_error_system);
        } finally {
            refuse("tammo_user", null);
        }
        assertEquals("newpass12", text(screen, R.id.edPassword));
        // On success both password fields are cleared, and the test polls until the server holds
        // the new hash.
        click(screen, R.id.btnSave);
        waitForToast(R.string.update_info_success);
        assertEquals("", ((EditText) update.findViewById(R.id.edPassword)).getText().toString());
        assertEquals("", ((EditText) update.findViewById(R.id.edRePassword)).getText().toString());
        waitFor(() -> md5Saved(id, "newpass12"));

        // The Up item finishes the update screen.
        shadowOf(update).clickMenuItem(android.R.id.home);
        assertTrue(update.isFinishing());
    }

    /**
     * Checked exceptions are rethrown as AssertionError, so this fits a BooleanSupplier lambda.
     */
    private boolean md5Saved(String id, String password) {
        try {
            return BaseActivity.md5(password).equals(get("tammo_user", id).getString("password"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Logging out from tab 3 removes the stored id and opens LoginActivity.
     */
    @Test
    public void logoutClearsTheLoginAndOpensLogin() throws Exception {
        String username = unique("user");
        storeLogin(createUser(username, "secret123", 0, ""), username);
        MainActivity main = startMain();

        click(tab(main, 3), R.id.layoutLogout);

        assertEquals("", storedLogin().getString("id", ""));
        startNext(main, LoginActivity.class);
    }

    @Test
    public void aDeletedAccountIsLoggedOutOnResume() throws Exception {
        String username = unique("user");
        String id = createUser(username, "secret123", 0, "");
        // The row is deleted before the login is stored, so the money refresh finds no such user.
        delete("tammo_user", id);
        storeLogin(id, username);
        MainActivity main = startMain();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.actionMoney));
        // The update_money dialog has to close before the account_deleted dialog is awaited.
        waitFor(() -> dialogWith(app.getString(R.string.update_money)) == null);

        // Tapping OK on the deleted-account dialog clears the stored login and opens
        // LoginActivity.
        clickOk(waitForDialog(R.string.account_deleted));

        assertEquals("", storedLogin().getString("id", ""));
        startNext(main, LoginActivity.class);
    }
}
