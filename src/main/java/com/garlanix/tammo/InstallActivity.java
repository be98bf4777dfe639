/*
 * Shows one offered app passed in by the launching intent and walks the signed-in user through
 * install, open and claim-reward steps, recording progress in the tammo_history table on a Parse
 * server. onCreate reads the bundle, creates the history row if there is none, fills the views and
 * starts the reloadStatus runnable. Every 500 ms that runnable refreshes the status, appInstalled
 * and updateAt fields from the server. The three click handlers read those fields to decide what
 * to do, and they write new status values back through updateStatus. Every query filters by the id
 * from getSharedPreferences().get(0), so a stored login entry must exist before this screen opens.
 */
package com.garlanix.tammo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.List;

public class InstallActivity extends BaseActivity {

    /**
     * Last status value read from this user's history row for this app, which stays 0 until the
     * first poll returns. The values used here are 0 for a fresh row, 1 for the install link
     * opened while not in tammo_installed, 2 for the app opened after 1, 3 for the reward granted,
     * 4 for the app opened straight from 0, and 5 for the install link opened while already in
     * tammo_installed.
     */
    private int status = 0;
    /**
     * Tells whether a tammo_installed row exists for appPackage and this user. It starts as true,
     * so an install click made before the first poll completes writes 5, not 1.
     */
    private boolean appInstalled = true;
    /**
     * Created together with the activity, so it is bound to the main thread's looper and the
     * polling runs there.
     */
    private Handler handler = new Handler();

    /**
     * Server update time of the history row as text, or the current local time when the query does
     * not find exactly one row. It is empty until the first poll and is passed to checkTimeKeepApp
     * when the reward is claimed.
     */
    private String updateAt = "";
    // Polls the install state from the server every 500 ms until the screen is destroyed
    private Runnable reloadStatus = new Runnable() {
        @Override
        public void run() {
            // Each of these calls only starts a background query, and the fields they set change
            // later when their callbacks run. So the values read in one cycle come from earlier
            // queries.
            statusHistory();
            checkAppInstalled();
            getUpdateAt();

            // Reposting itself keeps the loop going until onDestroy removes it; without that
            // removal it would keep querying after the screen closes.
            handler.postDelayed(reloadStatus, 500);
        }
    };

    private String appId;
    private String appsLink;
    private String imgLink;
    private String appPackage;
    private String title;
    private String description;
    private String publisher;
    private int price;

    private ImageView imageView;
    private TextView txtTitle;
    private TextView txtPrice;
    private TextView txtDescription;
    private LinearLayout layoutInstall;
    private LinearLayout layoutOpenApps;
    private LinearLayout layoutReceiveGift;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mapping();

        // The caller must put a bundle under the key "package" with all these entries. imgLink,
        // appsLink and appPackage are trimmed, so each must be non-null or trim throws.
        Bundle bundle = getIntent().getBundleExtra("package");
        appId = bundle.getString("appId");
        imgLink = bundle.getString("imgLink").trim();
        title = bundle.getString("title");
        appsLink = bundle.getString("appsLink").trim();
        description = bundle.getString("description");
        appPackage = bundle.getString("appPackage").trim();
        publisher = bundle.getString("publisher");
        price = bundle.getInt("price");

        // Looks up the history row for this user and app and creates one with status 0 only when
        // the query succeeds and finds none. Reopening the same app therefore finds the existing
        // row instead of adding another.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_history");
        query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
        query.whereEqualTo("app_id", appId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if(list.size() == 0) {
                        final ParseObject entry = new ParseObject("tammo_history");
                        entry.put("user_id", getSharedPreferences().get(0).getId());
                        entry.put("app_id", appId);
                        entry.put("imglink", imgLink);
                        entry.put("title", title);
                        entry.put("status", 0);
                        entry.put("app_name", title);
                        entry.put("price", price);
                        entry.saveInBackground();
                    }
                }
            }
        });

        // The first poll runs 500 ms after creation. Until then status is 0 and appInstalled is
        // true.
        handler.postDelayed(reloadStatus, 500);

        // An empty link falls back to the launcher icon.
        if (!imgLink.equals("")) {
            Picasso.with(context)
                    .load(imgLink)
                    .into(imageView);
        } else {
            Picasso.with(context).load(R.drawable.ic_launcher).into(imageView);
        }

        txtTitle.setText(title);
        // Shows the price with a plus sign and the unit suffix; for example, a price of 50 becomes
        // "+50" followed by the unit string.
        txtPrice.setText("+" + price + getString(R.string.unit));
        txtDescription.setText(description);

        layoutInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens appsLink with whatever handles ACTION_VIEW for that URI, then records the
                // step. It writes 5 when the last poll found a tammo_installed row for the
                // package, and 1 otherwise.
                Intent intentInstall = new Intent(Intent.ACTION_VIEW, Uri.parse(appsLink));
                startActivity(intentInstall);

                if (appInstalled) {
                    updateStatus(5);
                } else {
                    updateStatus(1);
                }
            }
        });

        layoutOpenApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The launch intent is null when the package is not installed or has no launcher
                // entry, and then a toast is shown instead. Opening the app moves status 0 to 4
                // and status 1 to 2; any other status is left as it is.
                PackageManager manager = context.getPackageManager();
                Intent intentOpenApps = manager.getLaunchIntentForPackage(appPackage);
                if (intentOpenApps != null){
                    startActivity(intentOpenApps);
                    switch (status) {
                        case 0: {
                            updateStatus(4);
                            break;
                        }
                        case 1: {
                            updateStatus(2);
                            break;
                        }
                    }
                } else {
                    Toast.makeText(context, getString(R.string.notif_app_not_installed), Toast.LENGTH_SHORT).show();
                }

            }
        });

        layoutReceiveGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only status 2 can pay out. Statuses 0 and 1 ask the user to follow the steps, 3,
                // 4 and 5 show a message, and any other value does nothing.
                switch (status) {
                    case 0: {
                        Toast.makeText(context, getString(R.string.notif_step_by_step), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 1: {
                        Toast.makeText(context, getString(R.string.notif_step_by_step), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 2: {
                        PackageManager manager = context.getPackageManager();
                        Intent intentOpenApps = manager.getLaunchIntentForPackage(appPackage);
                        if (intentOpenApps != null){

                            Calendar cal = Calendar.getInstance();
                            // Local time as year-month-day hour:minute:second without zero
                            // padding. Calendar months start at 0, so one is added.
                            String timeNow = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " "+ cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);

                            // A result of 30 or more from checkTimeKeepApp grants the reward.
                            // Otherwise the dialog shows 30 minus that result as the time left to
                            // wait; for example, a result of 12 shows 18.
                            if (checkTimeKeepApp(updateAt, timeNow) >= 30) {
                                openAlertDialogReceiverGift(getString(R.string.notification), getString(R.string.receiver_gift_success) + " " + price + getString(R.string.unit));
                                updateStatus(3);
                                // Setting status here takes effect at once, so a second tap before
                                // the next poll reaches case 3 and shows the already-received
                                // message. The server write from updateStatus runs in the
                                // background.
                                status = 3;
                                // The money increment and the tammo_installed insert are separate
                                // background saves, and each is applied only if its own query
                                // succeeds.
                                updateMoney(price);
                                addAppInstalled(title, appPackage);
                                startActivity(intentOpenApps);
                            } else {
                                new AlertDialog.Builder(context)
                                        .setTitle(getString(R.string.notification))
                                        .setMessage(getString(R.string.updateAt) + " " + updateAt + "\n" + getString(R.string.please_wait) + " " + (30 - checkTimeKeepApp(updateAt, timeNow)) + " " + getString(R.string.for_reward))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        } else {
                            Toast.makeText(context, getString(R.string.notif_app_not_installed), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case 3: {
                        openAlertDialogReceiverGift(getString(R.string.notification), getString(R.string.receivered_gift));
                        break;
                    }
                    case 4: {
                        openAlertDialogReceiverGift(getString(R.string.notification), getString(R.string.not_installed_from_tammo));
                        break;
                    }
                    case 5: {
                        openAlertDialogReceiverGift(getString(R.string.notification), getString(R.string.installed));
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling loop started in onCreate.
        handler.removeCallbacks(reloadStatus);
    }

    /**
     * Shows a simple dialog whose only OK button just closes it.
     */
    private void openAlertDialogReceiverGift(String title, String messages) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(messages);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Writes typeDes into the status field of this user's history row for appId, but only when
     * exactly one row matches. Zero rows, several rows or a query error leave the server
     * unchanged. It does not touch the local status field, which catches up on the next poll.
     */
    private void updateStatus(final int typeDes) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_history");
        query.whereEqualTo("app_id", appId);
        query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 1) {
                        objects.get(0).put("status", typeDes);
                        objects.get(0).saveInBackground();
                    }
                }
            }
        });
    }

    /**
     * Adds money to the money field through Parse's increment on the single tammo_user row whose
     * objectId is the stored id. Nothing is saved if that row is not found.
     */
    private void updateMoney(final int money) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
        query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 1) {
                        objects.get(0).increment("money", money);
                        objects.get(0).saveInBackground();
                    }
                }
            }
        });
    }

    /**
     * Records the package in tammo_installed for this user unless a row for it already exists.
     * After that, checkAppInstalled reports true, and a later install click writes status 5.
     */
    private void addAppInstalled(final String label, final String appPackage) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_installed");
        query.whereEqualTo("package", appPackage);
        query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        final ParseObject entry = new ParseObject("tammo_installed");
                        entry.put("user_id", getSharedPreferences().get(0).getId());
                        entry.put("label", label);
                        entry.put("imglink", imgLink);
                        entry.put("package", appPackage);
                        entry.saveInBackground();
                    }
                }
            }
        });
    }

    /**
     * Starts a query and returns status as it is at that moment. The server value is stored into
     * status only later, when the callback runs with exactly one matching row.
     */
    private int statusHistory() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_history");
        query.whereEqualTo("app_id", appId);
        query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 1) {
                        status = objects.get(0).getInt("status");
                    }
                }
            }
        });
        return status;
    }

    /**
     * Sets appInstalled to true when any tammo_installed row matches and to false when none does.
     * A query error keeps the old value and shows a toast, on each failing poll.
     */
    private boolean checkAppInstalled() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_installed");
        query.whereEqualTo("package", appPackage);
        query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects.size() == 0) {
                        appInstalled = false;
                    } else {
                        appInstalled = true;
                    }
                } else {
                    Toast.makeText(context, getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return appInstalled;
    }

    /**
     * With exactly one history row, updateAt takes the row's server update time through
     * formatDateToStringWithTimeZone. With none or several rows, it takes the current local time
     * in the same unpadded layout built for the reward check. A query error keeps the old value.
     */
    private void getUpdateAt() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_history");
        query.whereEqualTo("app_id", appId);
        query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects.size() == 1) {
                        updateAt = formatDateToStringWithTimeZone(objects.get(0).getUpdatedAt());
                    } else {
                        Calendar cal = Calendar.getInstance();
                        updateAt = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " "+ cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
                    }
                }
            }
        });
    }

    /**
     * Binds the view fields from activity_install. It must run after setContentView and before any
     * of these fields are used.
     */
    private void mapping() {
        imageView = (ImageView) findViewById(R.id.imageView);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        layoutInstall = (LinearLayout) findViewById(R.id.layoutInstall);
        layoutOpenApps = (LinearLayout) findViewById(R.id.layoutOpenApps);
        layoutReceiveGift = (LinearLayout) findViewById(R.id.layoutReceiveGift);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate closes this screen, and the call still passes on to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
