/*
 * Shows the current user's rows from the tammo_history class as a list. getHistory puts up a
 * blocking progress dialog and starts a background Parse query filtered on the stored user id. The
 * query's callback turns each row into a TammoHistory (image link, title, formatted creation time
 * and price), collects them in arrTammoHistory and binds that list to a CustomListViewHistory
 * adapter. The Up button closes the screen.
 */
package com.garlanix.tammo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import custom.CustomListViewHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current user's installed-app history from tammo_history.
 */
public class HistoryActivity extends BaseActivity {
    private ListView listView;
    /**
     * Filled only by the query callback and never cleared; getHistory runs once per onCreate, so
     * each fill starts from an empty list.
     */
    private ArrayList<TammoHistory> arrTammoHistory = new ArrayList<>();
    private CustomListViewHistory adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(android.R.id.list);

        getHistory();
    }

    private void getHistory() {
        // Not cancelable, so the screen stays blocked until the query answers; the callback
        // dismisses it first on both success and failure.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_history");
        // Only rows whose user_id equals the id of the first entry returned by
        // getSharedPreferences() are fetched.
        query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                progressDialog.dismiss();
                if (e == null) {
                    for (ParseObject getHistory : objects) {
                        TammoHistory tammoHistory = new TammoHistory(
                                getHistory.getString("imglink"),
                                getHistory.getString("title"),
                                formatDateToStringWithTimeZone(getHistory.getCreatedAt()),
                                getHistory.getInt("price")
                        );
                        arrTammoHistory.add(tammoHistory);
                    }
                    // The adapter is attached only after every row has been added, and only on
                    // success; on failure the list gets no adapter and just a toast shows.
                    adapter = new CustomListViewHistory(context, arrTammoHistory);
                    listView.setAdapter(adapter);
                } else {
                    Toast.makeText(context, getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's Up button finishes this screen; other items only reach the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
