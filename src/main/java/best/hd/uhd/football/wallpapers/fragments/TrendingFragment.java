/*
 * Shows a grid of trending wallpapers fetched from the server in the order given by a sort key
 * that is POSTed with each request. onCreateView calls initViews, which wires the views and picks
 * a random starting sort, then calls loadAlbums. loadAlbums parses the JSON reply into the shared
 * albums list and installs a new adapter and sort label. Menu items and the swipe gesture change
 * the sort key and call refresh, which empties the list and reloads unless a load is already
 * running. The loading flag guards against overlapping loads. Request errors reload silently up to
 * ten times, then show a snackbar with a Retry action. The pending request is cancelled in
 * onDestroy.
 */
package best.hd.uhd.football.wallpapers.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.adapters.AlbumAdapter;
import best.hd.uhd.football.wallpapers.models.Album;
import best.hd.uhd.football.wallpapers.network.RequestManager;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFragment extends Fragment {

    /**
     * Turning on the options menu here makes the host call onCreateOptionsMenu and
     * onOptionsItemSelected for this fragment.
     */
    public TrendingFragment() {
        setHasOptionsMenu(true);
    }

    View rootView;
    private SwipeRefreshLayout refreshLayout;
    SharedPreferences prefs;
    RecyclerView recyclerView;
    AlbumAdapter adapter;
    TextView sortNameView;
    /**
     * The list the adapter displays; refresh and loadAlbums clear and refill this same instance.
     */
    ArrayList<Album> albums = new ArrayList<>();
    Context context;
    StringRequest request;
    /**
     * True from the start of loadAlbums until its response or error listener runs.
     */
    boolean loading = false;
    /**
     * Sent as the "sort" form field. It is read when Volley calls getParams, so the value at send
     * time is used.
     */
    private String sortKey = "downloads";
    /**
     * Only ever increased, so the ten silent retries are shared across the fragment's whole life;
     * after that every error shows a snackbar.
     */
    int retryCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_trending, container, false);
        // Context must be set before initViews, which reads shared preferences through it.
        context = getContext();
        // initViews must run before loadAlbums, which uses refreshLayout and the chosen sortKey.
        initViews();
        // A view made again for this fragment loads into an empty list, not after the old rows.
        albums.clear();
        loadAlbums();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.trending_sec_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item sets the key and reloads. If a load is in flight, refresh starts nothing,
        // but the new key stays set for the next load.
        switch (item.getItemId()) {
            case R.id.options_reload:
                refresh();
                break;
            case R.id.latest_old:
                sortKey = "latest";
                refresh();
                break;
            case R.id.old_latest:
                sortKey = "old";
                refresh();
                break;
            case R.id.most_viewed:
                sortKey = "views";
                refresh();
                break;
            case R.id.most_favorite:
                sortKey = "favorites";
                refresh();
                break;
            case R.id.most_download:
                sortKey = "downloads";
                refresh();
                break;
            case R.id.todays_hit:
                sortKey = "todays";
                refresh();
                break;
            case R.id.weekly_hit:
                sortKey = "weekly";
                refresh();
                break;
            case R.id.monthly_hit:
                sortKey = "monthly";
                refresh();
                break;
            case R.id.sixmonths_hit:
                sortKey = "6months";
                refresh();
                break;
            case R.id.yearly_hit:
                sortKey = "yearly";
                refresh();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads from scratch unless a load is running. In that case it only stops the spinner that a
     * swipe gesture started.
     */
    public void refresh() {
        if (!loading) {
            if (albums.size() != 0)
                adapter.notifyItemRangeRemoved(0, albums.size());
            loading = true;
            albums.clear();
            loadAlbums();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Maps the sort key to a display label. An unknown key leaves the previous text but still
     * shows the view.
     */
    public void updateSortLabel() {
        sortNameView.setVisibility(View.VISIBLE);
        switch (sortKey) {
            case "latest":
                sortNameView.setText("RECENT");
                break;
            case "old":
                sortNameView.setText("OLDEST");
                break;
            case "views":
                sortNameView.setText("Most Viewed");
                break;
            case "favorites":
                sortNameView.setText("Most Favorited");
                break;
            case "downloads":
                sortNameView.setText("Most Downloaded");
                break;
            case "todays":
                sortNameView.setText("Todays Hit");
                break;
            case "weekly":
                sortNameView.setText("Weekly Hit");
                break;
            case "monthly":
                sortNameView.setText("Monthly Hit");
                break;
            case "6months":
                sortNameView.setText("Six Months Hit");
                break;
            case "yearly":
                sortNameView.setText("Yearly Hit");
                break;
        }
    }

    public void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Both branches load the same preferences file. From KitKat on, requireNonNull throws at
        // once if the fragment has no context.
        prefs = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? Objects.requireNonNull(context).getSharedPreferences(getString(R.string.pref_label), Context.MODE_PRIVATE) : context.getSharedPreferences(getString(R.string.pref_label), Context.MODE_PRIVATE);

        sortNameView = (TextView) rootView.findViewById(R.id.trend_sortname_cat_name);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.view_refresh);
        // A swipe goes through refresh, so it is ignored while a load is running.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        String[] keys = new String[]{"todays","weekly","favorites","downloads"};
        // The starting sort is one of these four at random, replacing the field's "downloads" each
        // time the view is created.
        sortKey = keys[new Random().nextInt(keys.length)];
    }

    public void loadAlbums() {
        // loading stays true until a response or an error arrives, so refresh() ignores calls in
        // between.
        refreshLayout.setRefreshing(true);
        // Setting the flag here as well as in refresh covers the first load from onCreateView and
        // the silent retries.
        loading = true;
        request = new StringRequest(Request.Method.POST, getString(R.string.trending_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONArray arr = null;
                        try {
                            // Parsing matches the notification receiver. Entries without "id" are
                            // skipped, and missing fields become "" or "1000". The outer catch
                            // takes any exception, so a non-array reply just leaves the list
                            // empty.
                            arr = new JSONArray(response);
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = null;
                                try {
                                    obj = arr.getJSONObject(i);

                                    if (obj.has("id")) {
                                        if (obj.has("catname")) {
                                            if (obj.has("viewcount")) {
                                                if (obj.has("uhd"))
                                                    albums.add(new Album(obj.getString("id"), obj.getString("catname"), obj.getString("viewcount"), obj.getString("uhd")));
                                                else
                                                    albums.add(new Album(obj.getString("id"), obj.getString("catname"), obj.getString("viewcount"), ""));
                                            } else {
                                                if (obj.has("uhd"))
                                                    albums.add(new Album(obj.getString("id"), obj.getString("catname"), "1000", obj.getString("uhd")));
                                                else
                                                    albums.add(new Album(obj.getString("id"), obj.getString("catname"), "1000", ""));
                                            }
                                        } else {
                                            if (obj.has("viewcount")) {
                                                if (obj.has("uhd"))
                                                    albums.add(new Album(obj.getString("id"), "", obj.getString("viewcount"), obj.getString("uhd")));
                                                else
                                                    albums.add(new Album(obj.getString("id"), "", obj.getString("viewcount"), ""));
                                            } else {
                                                if (obj.has("uhd"))
                                                    albums.add(new Album(obj.getString("id"), "", "1000", obj.getString("uhd")));
                                                else
                                                    albums.add(new Album(obj.getString("id"), "", "1000", ""));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A malformed entry is skipped without ending the loop.
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The spinner and the loading flag are reset for any answer, so an empty
                        // one still lets a later refresh fetch again.
                        refreshLayout.setRefreshing(false);
                        loading = false;
                        // With no rows the grid keeps its old adapter, and the sort label is left
                        // unchanged.
                        if (albums.size() != 0) {
                            try {
                                // The column count is parsed from a string resource. A non-numeric
                                // value throws and is caught below.
                                recyclerView.setLayoutManager(new GridLayoutManager(context, Integer.valueOf(getResources().getString(R.string.span_count))));
                                // A new adapter and layout manager are set on each successful
                                // load, rather than the old adapter being notified.
                                adapter = new AlbumAdapter(context, albums);
                                recyclerView.setAdapter(adapter);
                                updateSortLabel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refreshLayout.setRefreshing(false);
                        // The flag is cleared before a retry because loadAlbums sets it again
                        // straight away.
                        loading = false;

                        // Retry silently up to 10 times before telling the user
                        if (retryCount < 10) {
                            retryCount++;
                            try {
                                // Retries run at once, with no delay, each one from the previous
                                // request's error callback.
                                loadAlbums();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Only these five error types show a message. Any other VolleyError,
                            // such as an authentication failure, ends with no snackbar.
                            if (error instanceof NetworkError) {
                                Snackbar.make(recyclerView, "Network not Available. Please Check Internet Connection!", Snackbar.LENGTH_LONG)
                                        .setAction("Retry!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The Retry action goes through refresh, so it also
                                                // clears the list and resets nothing in retryCount.
                                                refresh();
                                            }
                                        })
                                        .show();
                            } else if (error instanceof ServerError) {
                                Snackbar.make(recyclerView, "Server might be down. Please Try Again after few minutes!", Snackbar.LENGTH_LONG)
                                        .setAction("Retry!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                refresh();
                                            }
                                        })
                                        .show();
                            } else if (error instanceof ParseError) {
                                Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG)
                                        .setAction("Retry!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                refresh();
                                            }
                                        })
                                        .show();
                            } else if (error instanceof NoConnectionError) {
                                Snackbar.make(recyclerView, "Network not Available. Please Try Again!", Snackbar.LENGTH_LONG)
                                        .setAction("Retry!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                refresh();
                                            }
                                        })
                                        .show();
                            } else if (error instanceof TimeoutError) {
                                Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG)
                                        .setAction("Retry!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                refresh();
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sort", sortKey);
                return params;
            }
        };

        // Caching is off so each load, including one with the same sort key, goes to the network.
        request.setShouldCache(false);
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps Volley from delivering a response or error to this fragment after it is
        // destroyed.
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
        super.onDestroy();
    }
}
