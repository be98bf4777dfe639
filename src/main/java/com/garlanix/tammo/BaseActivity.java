/*
 * Keeps the signed-in user in the "tammo_login" preferences file and checks that user, the app
 * config and the installed apps against Parse tables, reporting results through dialogs and
 * toasts. The user-based queries filter on the id that getSharedPreferences reads back, so they
 * rely on that file having been written first. Each query runs in the background and acts in its
 * callback, and the openedDialog flags and numApp are the state those callbacks share.
 * reloadInternet ties the connectivity, ban and maintenance checks into one repeating loop, and
 * the time helpers format and compare "yyyy-MM-dd HH:mm:ss" strings in the device time zone.
 */
package com.garlanix.tammo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Create method for others activities
 */

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so one list is shared by every instance of every subclass for the life of the
     * process.
     */
    public static ArrayList<TammoUser> arrTammoUser = new ArrayList<>();
    /**
     * Kept as a field so that the anonymous listeners and callbacks below can build dialogs and
     * intents on this activity.
     */
    public Context context = this;

    /**
     * Time in milliseconds of the last back press that showed the toast; 0 means none yet, so the
     * first press always shows the toast.
     */
    private long backPress = 0;

    /**
     * True from the moment the reconnect dialog is shown until a tick finds a network again.
     */
    public boolean openedDialogCheckingInternet = false;

    /**
     * Built with no Looper argument, so it posts to the thread that constructs the activity, which
     * is the main thread; the polling and its dialogs therefore run there.
     */
    private Handler handlerInternet = new Handler();

    /**
     * Polls every 500 ms until the activity is destroyed. While offline it
     * shows one reconnect dialog per outage; the flag blocks a new dialog on each tick. While
     * online it runs the ban and maintenance queries on every tick, and their own flags keep each
     * dialog from being shown twice.
     */
    public Runnable reloadInternet = new Runnable() {
        public void run() {
            if (!checkConnect()) {
                if (!openedDialogCheckingInternet) {
                    dialogTurnOnWifi();
                    openedDialogCheckingInternet = true;
                }
            } else {
                if (openedDialogCheckingInternet) {
                    openedDialogCheckingInternet = false;
                }
                checkAccountBanned();
                checkMaintenanceFromSystem();
            }
            // Re-posts itself so that the check repeats, until onDestroy removes it.
            handlerInternet.postDelayed(reloadInternet, 500);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending post of reloadInternet, which ends the polling loop; without it the
        // runnable would keep running checks and showing dialogs on a destroyed activity.
        handlerInternet.removeCallbacks(reloadInternet);
    }

    /**
     * Counts tammo_installed queries that syncApplication has seen succeed; the progress
     * percentage and the dismiss check are both derived from it.
     */
    public int numApp = 0;
    /**
     * These two flags are only ever set to true, so the maintenance dialog and the banned dialog
     * each appear at most once per activity instance.
     */
    public boolean openedDialogCheckMaintenance = false;
    public boolean openedDialogCheckAccountBanned = false;

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as lowercase hex.
     * BigInteger(1, ...) reads the digest as a positive number, and toString(16) drops leading
     * zeros, so the loop pads back to 32 characters; a digest whose first byte is 0x0a gives a
     * 31-character string that becomes "0a...".
     */
    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            BigInteger bigInt = new BigInteger(1, messageDigest);
            String hashtext = bigInt.toString(16);
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Always returns a list of exactly one TammoLogin, so callers can use get(0) safely. Missing
     * keys fall back to an empty id and username, permission 0 and not banned.
     */
    public ArrayList<TammoLogin> getSharedPreferences() {

        ArrayList < TammoLogin > arr  = new ArrayList < TammoLogin > ();
        final String prefName = "tammo_login";
        final SharedPreferences sharedPreferences = getSharedPreferences(prefName, MODE_APPEND);

        String id = sharedPreferences.getString("id", "");
        String username = sharedPreferences.getString("username", "");
        int permistion = sharedPreferences.getInt("permistion", 0);
        boolean banned = sharedPreferences.getBoolean("banned", false);


        TammoLogin tammoLogin = new TammoLogin(id, username, permistion, banned);
        arr.add(tammoLogin);
        return  arr;
    }

    /**
     * Remove all data from shared preferences
     */
    public void clearSharedPreferences() {
        //Clear data
        final String prefName = "tammo_login";
        final SharedPreferences sharedPreferences = getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        // commit writes synchronously, so the file is already empty when this method returns.
        editor.commit();
    }

    /**
     * Info user not true -> exit
     */
    public void checkInfoFromSystem() {
        // Looks up the stored id in tammo_user and keeps the local login in step with the server
        // record.
        ParseQuery <ParseObject> query = ParseQuery.getQuery("tammo_user");
        query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On a query error nothing happens and the stored login stays as it was.
                if(e==null) {
                    if (objects.size() == 1) {
                        // Cleared before the rewrite so that no keys other than the four written
                        // below survive; the loop runs once because the size is exactly one.
                        clearSharedPreferences();
                        for(ParseObject getTammoUser : objects) {
                            //Save data
                            final String prefName = "tammo_login";
                            final SharedPreferences sharedPreferences = getSharedPreferences(prefName, MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("id", getTammoUser.getObjectId());
                            editor.putString("username", getTammoUser.getString("username"));
                            editor.putInt("permistion", getTammoUser.getInt("permistion"));
                            editor.putBoolean("banned", getTammoUser.getBoolean("banned"));
                            editor.commit();
                        }
                    } else {
                        // No match means the account is gone and more than one means the id is
                        // ambiguous; either way the dialog sends the user back to sign in.
                        if (objects.size() == 0) {
                            openAlertDialogLogin(getString(R.string.error_login), getString(R.string.account_deleted));
                        } else {
                            openAlertDialogLogin(getString(R.string.error_login), getString(R.string.account_cheat));
                        }
                    }
                }
            }
        });
    }

    /**
     * Get EMEI PHONE
     */

    public String getEMEIPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId requires the READ_PHONE_STATE permission.
        return telephonyManager.getDeviceId();
    }

    /**
     * Get Phone Name
     */

    public String getPhoneName() {
        String deviceName = "";
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth, and an empty name is returned then.
        if(myDevice == null) {
            deviceName = "";
        } else {
            deviceName = myDevice.getName();
        }

        return deviceName;
    }

    /**
     * Alert Notice
     */
    public void openAlertDialogLogin(String title, String messages) {
        // The dialog cannot be cancelled, so OK is the only way out: it clears the login and
        // starts LoginActivity, while this activity is left in the back stack.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(messages);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearSharedPreferences();
                Intent intentLogin = new Intent(context, LoginActivity.class);
                startActivity(intentLogin);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Get current IP
     */

    public String getCurrentIP() {
        // Walks every address of every interface and keeps the last non-loopback one, so a later
        // interface or an IPv6 address overwrites an earlier one. Returns null when none is found
        // or listing the interfaces fails.
        String ipAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ipAddress = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return ipAddress;
    }

    /**
     * Back again to exit
     */

    public void setBackPress() {
        // A second press within 2000 ms of the toast exits. Presses at 10,000 and 11,500 ms differ
        // by 1,500 and exit; presses at 10,000 and 12,500 ms differ by 2,500 and only show the
        // toast again.
        long t = System.currentTimeMillis();
        if (t - backPress > 2000) {
            backPress = t;
            Toast.makeText(this, getString(R.string.back_again_to_exit), Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * CHeck connect internet
     */

    public boolean checkConnect() {
        final ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as connected whenever any network is active, whether or not it actually reaches
        // the internet.
        boolean isConnected = cm.getActiveNetworkInfo() != null;
        return isConnected;
    }

    public void dialogTurnOnWifi() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.notification));
        builder.setMessage(getString(R.string.warning_internet));
        builder.setCancelable(false);

        // Clicking the button closes the dialog; if there is still no network a fresh dialog
        // replaces it, so the user is held on this prompt until a network is present.
        builder.setPositiveButton(getString(R.string.reconnect), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!checkConnect()) {
                    dialogTurnOnWifi();
                }
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Sync Application to server
     */

    public void syncApplication() {
        final PackageManager packageManager = getPackageManager();
        // One tammo_installed query is started per installed app, and all of them run at the same
        // time.
        final List < ApplicationInfo > installedApplication = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        final ProgressDialog progressDialog = new ProgressDialog(context);
        // Integer percentage of answered queries: with 7 of 40 apps done, 700 / 40 gives 17.
        progressDialog.setMessage(getString(R.string.sync_data) + " " + ((numApp*100)/installedApplication.size()) + "/100(%)");
        progressDialog.show();
        for(final ApplicationInfo applicationInfo : installedApplication) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_installed");
            query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
            query.whereEqualTo("package", applicationInfo.packageName);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if(e==null) {
                        // Only successful answers are counted, so the dialog is dismissed only
                        // once every query has succeeded.
                        numApp++;
                        // A record is saved only when the query found none for this user and
                        // package, so repeated syncs do not add the same app again.
                        if (objects.size() == 0) {
                            ParseObject tammoAppInstalled = new ParseObject("tammo_installed");
                            tammoAppInstalled.put("user_id", getSharedPreferences().get(0).getId());
                            tammoAppInstalled.put("package", applicationInfo.packageName);
                            tammoAppInstalled.put("label", applicationInfo.loadLabel(packageManager));
                            tammoAppInstalled.saveInBackground();
                        }
                        progressDialog.setMessage(getString(R.string.sync_data) + " " + ((numApp*100)/installedApplication.size()) + "/100(%)");
                        // The last successful answer brings numApp up to the number of apps and
                        // closes the progress dialog.
                        if(numApp == installedApplication.size()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Check Maintenance from System
     */

    public void checkMaintenanceFromSystem() {
        // Reads the first tammo_config row. When its maintenance flag is set, a non-cancellable
        // progress dialog with no buttons is shown, and since the flag is never cleared it stays
        // up for the life of the activity.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_config");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects.size() > 0) {
                        final ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(getString(R.string.maintenance));
                        progressDialog.setCancelable(false);
                        boolean getMaintenance = objects.get(0).getBoolean("maintenance");
                        if(getMaintenance) {
                            if(!openedDialogCheckMaintenance) {
                                progressDialog.show();
                                openedDialogCheckMaintenance = true;
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Check Version
     */

    public void checkVersionFromSystem() {
        // Compares the server version with the app's check_version string as floats: a server
        // value of "1.5" against a local "1.4" shows the dialog, while an equal or lower value
        // shows nothing. Not part of the polling loop, so each call can show at most one dialog.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_config");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(e==null) {
                    if(objects.size() > 0) {
                      // Float.parseFloat throws if the server string is not a number.
                      float getVersion = Float.parseFloat(objects.get(0).getString("version"));
                      float checkVersion = Float.parseFloat(getString(R.string.check_version));
                      if(getVersion > checkVersion) {
                          new AlertDialog.Builder(context)
                                  .setTitle(getString(R.string.notification))
                                  .setMessage(getString(R.string.new_version) + " " + objects.get(0).getString("version") + " " + getString(R.string.download_version))
                                  .setCancelable(false)
                                  .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          dialog.cancel();
                                      }
                                  })
                                  .create().show();
                      }
                    }
                }
            }
        });
    }

    /**
     * Polled on each online tick of reloadInternet. The dialog appears only when exactly one user
     * matches the stored id and that user is banned; OK finishes this activity.
     */
    public void checkAccountBanned() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
        query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e==null) {
                    if(objects.size() == 1) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.notification));
                        builder.setMessage(getString(R.string.notif_account_banned));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               finish();
                            }
                        });
                        // The builder above is made on every answer, but it is shown only on the
                        // first banned result.
                        boolean checkAccountBan = objects.get(0).getBoolean("banned");
                        if(!openedDialogCheckAccountBanned && checkAccountBan) {
                            if(!openedDialogCheckAccountBanned) {
                                builder.create().show();
                                openedDialogCheckAccountBanned = true;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Format Data Time with time zone
     */

    public String formatDateToStringWithTimeZone(Date date) {
        // Formats as "yyyy-MM-dd HH:mm:ss" in the device's current default time zone, the same
        // pattern the checkTime method below parses.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        formatter.setTimeZone(c.getTimeZone());
        String dateString = formatter.format(date);
        return dateString;
    }

    /**
     * Check Time Keep App, in minutes
     */

    public long checkTimeKeepApp(String lastUpdate, String nowUpdate) {
        // Returns the whole minutes from lastUpdate to nowUpdate, both parsed with the same
        // pattern and zone. The integer division truncates, so 10:00:00 to 11:30:59 on the same
        // day gives 90, and a nowUpdate earlier than lastUpdate gives a negative result.
        long checkDate;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        format.setTimeZone(c.getTimeZone());
        Date last = null;
        Date now = null;
        try {
            last = format.parse(lastUpdate);
            now = format.parse(nowUpdate);
        } catch (Exception e) {

        }
        checkDate = now.getTime() - last.getTime();
        checkDate = checkDate/(1000*60);
        return checkDate;
    }

}
