/*
 * Hosts the main screen: on creation it sets up Parse, an ad banner and four tabbed fragments in a
 * ViewPager, and posts delayed tasks on one shared Handler. When the first stored entry's id is
 * non-empty, the user's tammo_user row is fetched into arrTammoUser. The action bar shows that
 * user's name and money, refreshed by a task that invalidates the menu every 15 seconds. An empty
 * id opens LoginActivity on each resume, and onDestroy drops every pending Handler task so the
 * refresh loop ends with the activity.
 */
package com.garlanix.tammo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle order matters here: onCreate loads the user record on first start, onRestart reloads
 * it when coming back from a stopped state, and onResume then checks the login and refreshes the
 * toolbar.
 */
public class MainActivity extends BaseActivity {

    private Toolbar toolbar;
    //refresh acitivty
    private Handler handler = new Handler();
    private Runnable reloadActivity = new Runnable() {
        public void run() {
            // Invalidating makes the framework call onPrepareOptionsMenu again, which starts a
            // fresh Parse query for the username and money titles.
            supportInvalidateOptionsMenu();
            // Rescheduling from inside run keeps the 15 s cycle going after the first post in
            // onCreate; the removeCallbacksAndMessages call in onDestroy is what ends it.
            handler.postDelayed(reloadActivity, 15000); // 15s
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //toolbar register
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //initialize Parse
        if (!Parse.isLocalDatastoreEnabled()) Parse.enableLocalDatastore(this);
        // Runs after the local datastore is enabled on the line above, the order Parse requires;
        // that guard keeps the datastore from being enabled twice when the activity is created
        // again in the same process.
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        //initialize ads google
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        //check update from server
        checkVersionFromSystem();
        //check user
        if (!getSharedPreferences().get(0).getId().equals("")) {
            // set app = 0
            numApp = 0;
            //Set the info from system
            getInfoFromSystem();
        }


        //register TabLayout
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs are added in the same order as the fragments and titles below, so index i of each
        // list describes the same page.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.fragment_mmo)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.fragment_event)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.fragment_payment)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.fragment_profiles)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        //Register Fragment
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(Fragment.instantiate(this, MmoFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, EventFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, PaymentFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, ProfileFragment.class.getName()));
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        String[] tabTitles = new String[]{
                getString(R.string.fragment_mmo),
                getString(R.string.fragment_event),
                getString(R.string.fragment_payment),
                getString(R.string.fragment_profiles)
        };
        // The adapter gets the fragment list and the title array in matching order, so adding a
        // page means extending both.
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager rebuilds the tab strip from the adapter, replacing the tabs added
        // above, and keeps tab taps and page swipes in step.
        tabLayout.setupWithViewPager(viewPager);

        //reload activity each 15s
        handler.postDelayed(reloadActivity, 15000);
        //check internet
        handler.postDelayed(reloadInternet,500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //check user
        if (getSharedPreferences().get(0).getId().equals("")) {
            //go to Login Activity
            Intent intentLogin = new Intent(context, LoginActivity.class);
            // LoginActivity opens on top without finishing this activity, so the same check runs
            // again when the user comes back here.
            startActivity(intentLogin);
        } else {
            // Set the info from system
            checkInfoFromSystem();
            //set toolbar info
            supportInvalidateOptionsMenu();

        }
    }

    /**
     * Clears arrTammoUser before reloading because getInfoFromSystem appends to it; without the
     * clear each return would add another copy of the user.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        //check user
        if (!getSharedPreferences().get(0).getId().equals("")) {
            // set app = 0
            numApp = 0;
            //Delete the user
            arrTammoUser.clear();
            //Set the info from system
            getInfoFromSystem();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable and message on this handler, so the 15 s
        // loop and any pending internet check cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Fetches the tammo_user row whose objectId equals the stored id; only when the query succeeds
     * with exactly one row does it append a TammoUser to arrTammoUser and call syncApplication. An
     * error, or zero or several rows, leaves the list unchanged with no message. The result
     * arrives in a later callback, so the list is not filled when this method returns.
     */
    private void getInfoFromSystem() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
        query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> arr, ParseException e) {
                if (e == null && arr.size() == 1) {
                    for (ParseObject getInfoUser : arr) {
                        // Keys must match the stored column names exactly, including the spellings
                        // permistion and emeiphone.
                        TammoUser tammoUser = new TammoUser(
                                getInfoUser.getString("objectId"),
                                getInfoUser.getString("username"),
                                getInfoUser.getString("password"),
                                getInfoUser.getString("phone"),
                                getInfoUser.getInt("money"),
                                getInfoUser.getInt("permistion"),
                                getInfoUser.getBoolean("banned"),
                                getInfoUser.getString("currentip"),
                                getInfoUser.getString("emeiphone")
                        );
                        arrTammoUser.add(tammoUser);
                    }
                    //Set num Applcation installed from user
                    syncApplication();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        //Exit app
        setBackPress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The method returns at once while the query runs; the callback later sets titles on the
        // same Menu object, so the toolbar shows the old titles until the result arrives.
        if (!getSharedPreferences().get(0).getId().equals("")) {
            // Synchronize from the system
            ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
            query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> arr, ParseException e) {
                    // A failed query shows a toast; because the refresh loop invalidates the menu
                    // every 15 s, a lasting failure shows it again each cycle.
                    if (e == null) {
                        if (arr.size() == 1) {
                            menu.findItem(R.id.actionUsername).setTitle(arr.get(0).getString("username"));
                            // The title joins the integer with the unit text, e.g. money 120 gives
                            // 120 followed by R.string.unit.
                            menu.findItem(R.id.actionMoney).setTitle(arr.get(0).getInt("money") + getString(R.string.unit));
                        }
                    } else
                        Toast.makeText(context, getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here.
        final int id = item.getItemId();
        // Only the money item is handled; every other id falls through to the superclass.
        switch (id) {
            case R.id.actionMoney:
                if (!getSharedPreferences().get(0).getId().equals("")) {
                    // Synchronize from the system
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.update_money));
                    // The user cannot dismiss the dialog, so it stays up until the query callback
                    // closes it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
                    query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> arr, ParseException e) {
                            // Dismissed before the result is checked, so the dialog closes on both
                            // the success and the error path.
                            progressDialog.dismiss();
                            if (e == null) {
                                // Only the tapped money title is updated; the username title keeps
                                // its current value.
                                if (arr.size() == 1)
                                    item.setTitle(arr.get(0).getInt("money") + getString(R.string.unit));
                            } else
                                Toast.makeText(context, getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
