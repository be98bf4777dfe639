package com.garlanix.tammo;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseReset;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: a phone with a real-looking identity and the app's permissions granted, a
 * fresh Parse SDK, the live Parse Server's REST API and database for making and reading test data,
 * and waiting on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static final String SERVER = "http://127.0.0.1:1337/parse/";
    private static final Random RANDOM = new Random();

    protected Application app;
    protected String deviceId;

    @Before
    public void setUpPhone() {
        ParseReset.reset();
        BaseActivity.arrTammoUser.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission.INTERNET, permission.ACCESS_NETWORK_STATE,
                permission.READ_PHONE_STATE, permission.CALL_PHONE, permission.SEND_SMS, permission.BLUETOOTH);
        BluetoothAdapter.getDefaultAdapter().setName("Galaxy A12");
        deviceId = "35" + (100000000000L + (long) (RANDOM.nextDouble() * 899999999999L)) + "0";
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
    }

    /**
     * Waits until the app's requests and image loads have been idle for 300 ms, running the main
     * looper meanwhile, so their answers and callbacks have run.
     * An answer that came later would reach the main looper while Robolectric sets up the next test,
     * and run there before that test has an application.
     */
    @After
    public void letPendingAnswersArrive() throws Exception {
        Field dispatcher = Picasso.class.getDeclaredField("dispatcher");
        Field service = dispatcher.getType().getDeclaredField("service");
        dispatcher.setAccessible(true);
        service.setAccessible(true);
        Executor images = (Executor) service.get(dispatcher.get(Picasso.with(app)));
        long[] busyAt = {System.nanoTime()};
        waitFor(() -> {
            if (ParseReset.busy() || ParseReset.busy(images)) busyAt[0] = System.nanoTime();
            return System.nanoTime() - busyAt[0] > 300_000_000L;
        });
    }

    /** A name of 5 to 20 characters that no other test uses. */
    protected static String unique(String prefix) {
        return prefix + (100000 + RANDOM.nextInt(900000));
    }

    /** Creates a tammo_user row as RegisterActivity does, and returns its id. */
    protected String createUser(String username, String password, int money, String phone) throws Exception {
        return create("tammo_user", "username", username, "password", BaseActivity.md5(password),
                "phone", phone, "money", money, "permistion", 1, "banned", false,
                "emeiphone", deviceId, "ref_code", "", "ref_user", "");
    }

    /** Stores the login as LoginActivity does after a successful login. */
    protected void storeLogin(String id, String username) {
        app.getSharedPreferences("tammo_login", Context.MODE_PRIVATE).edit().putString("id", id)
                .putString("username", username).putInt("permistion", 1).putBoolean("banned", false).commit();
    }

    /** The screens that the test started, with what drives their lifecycle. */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    private <T extends Activity> T started(ActivityController<T> screen) {
        screens.put(screen.get(), screen);
        return screen.get();
    }

    protected MainActivity startMain() {
        return started(Robolectric.buildActivity(MainActivity.class).setup());
    }

    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return started(Robolectric.buildActivity(type, next).setup());
    }

    /** Leaves the screen for good: Android pauses, stops and destroys it. */
    protected void close(Activity screen) {
        screens.get(screen).pause().stop().destroy();
    }

    /** The view of the main screen's tab at that index, once its page is shown. */
    protected static View tab(MainActivity main, int index) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return ((PagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    protected static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static void click(View screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** The id of the user that logIn made. */
    protected String userId;

    /** Stores the login of a new user with that money and phone. */
    protected void logIn(int money, String phone) throws Exception {
        String username = unique("user");
        userId = createUser(username, "secret123", money, phone);
        storeLogin(userId, username);
    }

    /** Pulls the list down to refresh, as a finger does, and lets the refresh's delay pass. */
    protected static void pullToRefresh(View swipeRefreshLayout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefreshLayout)).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** Lets the screens' 500 ms polls run a few times and their answers come back. */
    protected static void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row of the list whose title is that, or -1 (and fails when the title shows twice). */
    protected static int rowTitled(ListView list, String title) {
        int found = -1;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (text(adapter.getView(i, null, list), R.id.txtTitle).equals(title)) {
                assertEquals("one row titled " + title, -1, found);
                found = i;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("condition not met within 15 s");
            sleep(10);
        }
    }

    protected void waitForToast(int stringId) {
        String text = app.getString(stringId);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The shown dialog whose texts contain the text, or null. */
    protected static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && textOf(dialog.getWindow().getDecorView()).contains(text)) return dialog;
        }
        return null;
    }

    /** The texts of a view and all views inside it. */
    protected static String textOf(View view) {
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append('\n').append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Taps the dialog's positive button; the dialog hands the tap on through the main looper. */
    protected static void clickOk(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Dialog waitForDialog(int stringId) {
        String text = app.getString(stringId);
        waitFor(() -> dialogWith(text) != null);
        return dialogWith(text);
    }

    // ---- The live Parse Server: REST for test data, SQL for ageing rows ----

    protected static String create(String className, Object... keyValues) throws Exception {
        return request("POST", "classes/" + className, json(keyValues)).getString("objectId");
    }

    protected static void update(String className, String id, Object... keyValues) throws Exception {
        request("PUT", "classes/" + className + "/" + id, json(keyValues));
    }

    protected static List<JSONObject> find(String className, Object... where) throws Exception {
        String query = "?where=" + URLEncoder.encode(json(where).toString(), "UTF-8");
        JSONArray results = request("GET", "classes/" + className + query, null).getJSONArray("results");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) rows.add(results.getJSONObject(i));
        return rows;
    }

    protected static void delete(String className, String id) throws Exception {
        request("DELETE", "classes/" + className + "/" + id, null);
    }

    protected static JSONObject get(String className, String id) throws Exception {
        return request("GET", "classes/" + className + "/" + id, null);
    }

    /** Moves a row's updatedAt back by the given minutes, as if it were last saved then. */
    protected static void age(String className, String id, int minutes) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5433/tammo", "postgres", "");
             PreparedStatement st = db.prepareStatement("UPDATE \"" + className
                     + "\" SET \"updatedAt\" = now() - ? * interval '1 minute' WHERE \"objectId\" = ?")) {
            st.setInt(1, minutes);
            st.setString(2, id);
            st.executeUpdate();
        }
    }

    /** Makes the server refuse clients that operation on the class, or refuse nothing when null. */
    protected static void refuse(String className, String operation) throws Exception {
        JSONObject permissions = new JSONObject();
        for (String op : new String[]{"find", "count", "get", "create", "update", "delete", "addField"}) {
            permissions.put(op, new JSONObject(op.equals(operation) ? "{}" : "{\"*\": true}"));
        }
        request("PUT", "schemas/" + className, json("classLevelPermissions", permissions));
    }

    private static JSONObject json(Object... keyValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    private static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", "tammo-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (c.getResponseCode() >= 400) throw new AssertionError(method + " " + path + ": " + text);
            return new JSONObject(text);
        }
    }
}
