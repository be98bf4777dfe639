package com.garlanix.tammo;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import custom.CustomListViewEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Events
 */

public class EventFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private CustomListViewEvent adapter;
    private ArrayList<TammoEvent> arrTammoEvent = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.green, R.color.red);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits 1500 ms, then reloads. The spinner stops as soon as the query starts, not
                // when its results arrive.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Emptied first; the answer of getEventFromSystem then replaces the rows,
                        // so loads that overlap do not duplicate them.
                        arrTammoEvent.clear();
                        getEventFromSystem();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1500);
            }
        });
        return v;
    }

    /**
     * Get Event from System
     */
    private void getEventFromSystem() {
        // A new adapter is set only when at least one event comes back. A failed query shows a
        // toast and leaves the list as it is, and an answer after the fragment has left its
        // activity is dropped.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_event");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (getActivity() == null) return;
                if(e==null) {
                    if(objects.size() > 0) {
                        arrTammoEvent.clear();
                        for(ParseObject getEvent : objects) {
                            TammoEvent tammoEvent = new TammoEvent(getEvent.getString("imglink"), getEvent.getString("title"), getEvent.getString("description"), getEvent.getInt("price"));
                            arrTammoEvent.add(tammoEvent);
                        }
                        adapter = new CustomListViewEvent(getActivity(), arrTammoEvent);
                        listView.setAdapter(adapter);
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the fragment resumes.
        arrTammoEvent.clear();
        getEventFromSystem();
    }
}
