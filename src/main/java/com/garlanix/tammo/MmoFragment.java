/*
 * Lists apps from the Parse tammo_app class that the current user has no status-3 row for in
 * tammo_history, and opens InstallActivity for a tapped app. Loading runs in getAppFromSystem as
 * two chained background queries: the first collects the user's app ids, and the second fetches
 * the apps outside that set and rebuilds the list adapter. arrTammoApp is shared by the loader and
 * the click handler, so a row position is an index into it. A reload runs on every onResume and
 * 1.5 s after a pull-to-refresh.
 */
package com.garlanix.tammo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import custom.CustomListViewMmo;

import java.util.ArrayList;
import java.util.List;

public class MmoFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private CustomListViewMmo adapter;
    /**
     * Backing list for the adapter and for click lookups; it is cleared before each reload and
     * refilled only in the second query's callback.
     */
    private ArrayList<TammoApp> arrTammoApp = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mmo, container, false);
        //Create SwipeRefres
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.green, R.color.red);
        listView = (ListView)v.findViewById(android.R.id.list);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Created inside onRefresh, which runs on the UI thread, so the delayed reload
                // also runs on the UI thread.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //delete array
                        arrTammoApp.clear();
                        getAppFromSystem();
                        // Stops the spinner right after the queries are started, not when data
                        // arrives, because getAppFromSystem returns before its callbacks run.
                        swipeRefreshLayout.setRefreshing(false);

                    }
                }, 1500);
            }
        });


        //set list onclick

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position is used directly as an index into arrTammoApp, the same list handed to
                // the adapter.
                Intent intentInstall = new Intent(getActivity(),InstallActivity.class);
                Bundle b = new Bundle();
                b.putString("appId",arrTammoApp.get(position).getAppId());
                b.putString("imgLink",arrTammoApp.get(position).getImgLink());
                b.putString("title",arrTammoApp.get(position).getTitle());
                b.putString("appsLink",arrTammoApp.get(position).getAppsLink());
                b.putString("description",arrTammoApp.get(position).getDescription());
                b.putString("publisher",arrTammoApp.get(position).getPublisher());
                b.putString("appPackage",arrTammoApp.get(position).getAppPackage());
                b.putInt("price",arrTammoApp.get(position).getPrice());
                // InstallActivity receives the app's fields as one Bundle under the extra key
                // package, with price stored as an int.
                intentInstall.putExtra("package", b);
                startActivity(intentInstall);
            }
        });
        return v;
    }

    /**
     * The second query starts only inside the first one's success callback, so its exclusion list
     * already holds every history id when it is used. Example: history rows with app_id A and B
     * make the second query return tammo_app rows whose objectId is neither A nor B.
     */
    private void getAppFromSystem() {
        final List<String> arrTammoAppInstalled = new ArrayList<>();
        //Synchronize from the system
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_history");
        query.whereEqualTo("status", 3);
        query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>()

                               {
                                   @Override
                                   public void done(List<ParseObject> arr, ParseException e) {
                                       // The fragment may be detached by the time the callback
                                       // runs; returning here avoids calling through a null
                                       // activity for the toast or the adapter.
                                       if (getActivity() == null) return;
                                       if (e == null) {
                                           for (ParseObject appInstalled : arr)
                                               //Add arrays
                                               arrTammoAppInstalled.add(appInstalled.getString("app_id"));
                                           //Find the app from system that ' id not is same array history
                                           ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_app");
                                           query.whereNotContainedIn("objectId", arrTammoAppInstalled);

                                           query.findInBackground(new FindCallback<ParseObject>() {
                                                                      @Override
                                                                      public void done(List<ParseObject> arr, ParseException e) {
                                                                          if (getActivity() == null) return;
                                                                          if (e == null) {
                                                                              // When no app comes back the adapter is not
                                                                              // replaced, and the list stays as the caller left it
                                                                              // after clearing.
                                                                              if (arr.size() > 0) {
                                                                                  // Clearing again here means two overlapping loads,
                                                                                  // such as onResume and a swipe refresh, leave only
                                                                                  // the last result instead of appending duplicate
                                                                                  // rows.
                                                                                  arrTammoApp.clear();
                                                                                  for (ParseObject getTammoApp : arr) {
                                                                                      TammoApp tammoApp = new TammoApp(
                                                                                              getTammoApp.getObjectId(),
                                                                                              getTammoApp.getString("imglink"),
                                                                                              getTammoApp.getString("title"),
                                                                                              getTammoApp.getString("appsLink"),
                                                                                              getTammoApp.getString("description"),
                                                                                              getTammoApp.getString("package"),
                                                                                              getTammoApp.getString("publisher"),
                                                                                              getTammoApp.getInt("price")
                                                                                      );
                                                                                      arrTammoApp.add(tammoApp);
                                                                                  }
                                                                                  // A new adapter is built on each successful load
                                                                                  // rather than notifying the existing one.
                                                                                  adapter = new CustomListViewMmo(getActivity(), arrTammoApp);
                                                                                  listView.setAdapter(adapter);
                                                                              }
                                                                          } else
                                                                              Toast.makeText(getActivity(), getActivity().getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                                                                      }
                                                                  }
                                           );
                                       } else
                                           Toast.makeText(getActivity(), getActivity().getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                                   }
                               }
        );


    }

    @Override
    public void onResume() {
        super.onResume();
        //delete array
        arrTammoApp.clear();
        // Reloads each time the fragment resumes, so the list picks up history rows added while it
        // was hidden.
        getAppFromSystem();
    }
}
