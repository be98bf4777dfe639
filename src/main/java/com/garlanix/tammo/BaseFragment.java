/*
 * Gives fragments the same login helpers as BaseActivity, through the host activity: reading and
 * clearing the "tammo_login" preferences, checking the stored user against the tammo_user table,
 * and sending the user back to LoginActivity through a dialog. Each helper uses getActivity(), so
 * it needs the fragment to be attached to an activity when it runs. It also carries the date
 * formatter and an hour-based time difference that uses the same "yyyy-MM-dd HH:mm:ss" pattern.
 */
package com.garlanix.tammo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment default
 */

public class BaseFragment extends Fragment {

    /**
     * Clear Shared Preferences
     */

    public void clearSharedPreferences() {
        //Clear data
        final String prefName = "tammo_login";
        // Uses the same file name as getSharedPreferences below, so this empties the login that
        // method reads.
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Get current login info of the user
     */

    public ArrayList<TammoLogin> getSharedPreferences() {

        // Always returns one element; missing keys give an empty id and username, permission 0 and
        // not banned, so get(0) never fails.
        ArrayList < TammoLogin > arr  = new ArrayList < TammoLogin > ();
        final String prefName = "tammo_login";
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(prefName, Context.MODE_APPEND);
        String id = sharedPreferences.getString("id", "");
        String username = sharedPreferences.getString("username", "");
        int permistion = sharedPreferences.getInt("permistion", 0);
        boolean banned = sharedPreferences.getBoolean("banned", false);

        TammoLogin tammoLogin = new TammoLogin(id, username, permistion, banned);
        arr.add(tammoLogin);
        return  arr;
    }

    /**
     * Info user not true -> exit
     */
    public void checkInfoFromSystem() {
        // Same rules as in BaseActivity: exactly one user rewrites the stored login, none reports
        // a deleted account, and several report a cheat. An answer that comes after the fragment
        // has left its activity is dropped.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
        // The id comes from the preferences, so this call must be made while the fragment is
        // attached.
        query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (getActivity() == null) return;
                if(e==null) {
                    if (objects.size() == 1) {
                        // Cleared first so that only the four keys rewritten from the server
                        // record remain.
                        clearSharedPreferences();
                        for(ParseObject getTammoUser : objects) {
                            //Save data
                            final String prefName = "tammo_login";
                            final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("id", getTammoUser.getObjectId());
                            editor.putString("username", getTammoUser.getString("username"));
                            editor.putInt("permistion", getTammoUser.getInt("permistion"));
                            editor.putBoolean("banned", getTammoUser.getBoolean("banned"));
                            editor.commit();
                        }
                    } else {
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
     * Open Alert dialog login
     */

    public void openAlertDialogLogin(String title, String messages) {
        // Built on the host activity; OK clears the login and starts LoginActivity from the
        // fragment, and the dialog cannot be dismissed any other way.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(messages);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearSharedPreferences();
                Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
                startActivity(intentLogin);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Format Data Time with time zone
     */

    public String formatDateToStringWithTimeZone(Date date) {
        // Same pattern and device time zone as the activity version, so strings from either side
        // can be compared.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        formatter.setTimeZone(c.getTimeZone());
        String dateString = formatter.format(date);
        return dateString;
    }

    /**
     * Check Time Payment, in hours
     */

    public long checkTimePayment(String lastUpdate, String nowUpdate) {
        // Returns the whole hours from lastUpdate to nowUpdate. Integer division truncates, so
        // 10:00:00 to 12:59:59 on the same day gives 2 and not 3, and a nowUpdate before
        // lastUpdate gives a negative value.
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
        checkDate = checkDate/(1000*60*60);
        return checkDate;
    }
}
