/*
 * Shows albums in a grid, fetched by a POST that sends the current sort order and returns a JSON
 * array as plain text. Each new view clears the album list and calls loadAlbums(). reload() does
 * the same from the menu, the swipe gesture or a Snackbar action, but only when the shared loading
 * flag says no load is running. A good answer is parsed into Album objects, with defaults for
 * missing fields. A new grid adapter is then installed and the sort label updated. Errors retry
 * quietly up to a fixed budget and then show a Snackbar. onDestroy() cancels the most recent
 * request.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends Fragment {

    View rootView;
    /**
     * Backing list handed to the adapter. onResponse only appends to it, so every path that starts
     * a fresh load clears it first, or albums would appear twice.
     */
    ArrayList<Album> albums = new ArrayList<>();

    RecyclerView recyclerView;
    Context context;
    AlbumAdapter adapter;

    /**
     * Sent as the "sort" POST parameter and read by applySortLabel(). It starts as "random".
     */
    private String sortOrder = "random";

    /**
     * Set from the start of a load until its response or error arrives. reload() checks it so a
     * second request is not stacked over a running one.
     */
    boolean loading = false;
    /**
     * Counts retries after errors over the whole life of this fragment. Nothing in this class sets
     * it back to zero, so after ten failures any later error goes straight to the Snackbar.
     */
    int retryCount = 0;
    /**
     * Header label whose text and visibility follow sortOrder.
     */
    TextView sortLabel;

    /**
     * Private preferences file named by R.string.pref_label, opened in initViews().
     */
    SharedPreferences preferences;

    private SwipeRefreshLayout refreshLayout;

    StringRequest request;

    public GalleryFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        context = getContext();

        initViews();
        // A view made again for this fragment loads into an empty list, not after the old rows.
        albums.clear();
        loadAlbums();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.gallery_sec_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.options_reload) {
            reload();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * "latest" shows the label as LATEST. "random" sets the text to RECOMMENDED but hides it. Any
     * other value leaves the label exactly as it was.
     */
    public void applySortLabel() {
        switch (sortOrder) {
            case "latest":
                sortLabel.setText("LATEST");
                sortLabel.setVisibility(View.VISIBLE);
                break;
            case "random":
                sortLabel.setText("RECOMMENDED");
                sortLabel.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The removal notice needs the old size, so it must come before clear(). After clear() the
     * size would be 0. While a load is running, this only stops the spinner the swipe gesture
     * turned on.
     */
    public void reload() {
        if (!loading) {
            if (albums.size() != 0) {
                adapter.notifyItemRangeRemoved(0, albums.size());
            }
            loading = true;
            albums.clear();
            loadAlbums();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Must run before loadAlbums(), which uses refreshLayout, and before applySortLabel(), which
     * uses sortLabel.
     */
    public void initViews() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        sortLabel = rootView.findViewById(R.id.trend_sortname_cat_name);
        // In onCreateView, context is assigned from getContext() before initViews() runs, so there both
        // branches give the same object.
        preferences = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getContext() : context).getSharedPreferences(getString(R.string.pref_label), Context.MODE_PRIVATE);
        refreshLayout = rootView.findViewById(R.id.view_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    public void loadAlbums() {
        loading = true;
        refreshLayout.setRefreshing(true);
        // The body comes back as a plain string, so Volley treats any body as a success. If it is
        // not a JSON array, the outer catch logs the error, albums stays empty and the spinner
        // stops, with no retry and no Snackbar.
        request = new StringRequest(Request.Method.POST, getString(R.string.gallery_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String r) {
                try {

                    JSONArray response = new JSONArray(r);

                    // i <= length() - 1 is the same bound as i < length(). For an empty array the
                    // bound is -1 and the loop body never runs.
                    for (int i = 0; i <= response.length() - 1; i++) {

                        try {
                            JSONObject object = response.getJSONObject(i);

                            // Each element must carry "id" or it is skipped. A missing "catname"
                            // becomes "", a missing "viewcount" becomes "1000" and a missing "uhd"
                            // becomes "". So {"id":"5","uhd":"1"} becomes Album("5", "", "1000",
                            // "1"), and {"id":"5","catname":"Goals","viewcount":"42"} becomes
                            // Album("5", "Goals", "42", "").
                            if (object.has("id")) {
                                if (object.has("catname")) {
                                    if (object.has("viewcount")) {
                                        if (object.has("uhd")) {
                                            albums.add(new Album(object.getString("id"),
                                                    object.getString("catname"),
                                                    object.getString("viewcount"), object.getString("uhd")));
                                        } else {
                                            albums.add(new Album(object.getString("id"),
                                                    object.getString("catname"),
                                                    object.getString("viewcount"), ""));
                                        }
                                    } else {
                                        if (object.has("uhd")) {
                                            albums.add(new Album(object.getString("id"),
                                                    object.getString("catname"),
                                                    "1000", object.getString("uhd")));
                                        } else {
                                            albums.add(new Album(object.getString("id"),
                                                    object.getString("catname"),
                                                    "1000", ""));
                                        }
                                    }
                                } else {
                                    if (object.has("viewcount")) {
                                        if (object.has("uhd")) {
                                            albums.add(new Album(object.getString("id"),
                                                    "",
                                                    object.getString("viewcount"), object.getString("uhd")));
                                        } else {
                                            albums.add(new Album(object.getString("id"),
                                                    "",
                                                    object.getString("viewcount"), ""));
                                        }
                                    } else {
                                        if (object.has("uhd")) {
                                            albums.add(new Album(object.getString("id"),
                                                    "",
                                                    "1000", object.getString("uhd")));
                                        } else {
                                            albums.add(new Album(object.getString("id"),
                                                    "",
                                                    "1000", ""));
                                        }
                                    }
                                }

                            }
                        } catch (JSONException ex1) {
                            // A malformed element is logged and skipped, and the loop goes on with
                            // the next index.
                            ex1.printStackTrace();
                        }
                    }

                } catch (Exception ex3) {
                    ex3.printStackTrace();
                }
                // The spinner and loading flag are reset for any answer, so an empty one still
                // lets a later reload fetch again. applySortLabel() runs last so the label matches
                // the order just loaded.
                refreshLayout.setRefreshing(false);
                loading = false;
                // With no albums, the grid keeps whatever layout manager and adapter it had, and
                // the sort label is not updated.
                if (albums.size() != 0) {

                    try {
                        // The column count is read from R.string.span_count as text, so "2" gives
                        // two columns. If the value is not a whole number, Integer.valueOf throws
                        // NumberFormatException. The catch below logs it, leaving no new adapter
                        // and the label unchanged.
                        recyclerView.setLayoutManager(new GridLayoutManager(context,
                                Integer.valueOf(getResources().getString(R.string.span_count))));
                        adapter = new AlbumAdapter(context, albums);
                        recyclerView.setAdapter(adapter);
                        applySortLabel();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Spinner and flag are cleared before any retry. loadAlbums() sets both again at
                // once when it retries.
                refreshLayout.setRefreshing(false);
                loading = false;
                // Retry silently up to 10 times before showing an error
                if (retryCount < 10) {
                    // The next attempt is queued immediately with the same sortOrder, with no
                    // delay added here.
                    retryCount++;
                    try {
                        loadAlbums();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {

                    // Only the five error types checked below produce a message. Any other
                    // VolleyError left after the retries ends with no feedback. Each Retry action
                    // goes through reload(), so if a load has restarted meanwhile it only stops
                    // the spinner.
                    Snackbar snackbar;
                    if (error instanceof NetworkError) {
                        snackbar = Snackbar
                                .make(recyclerView, "Network not Available. Please Check Internet Connection!", Snackbar.LENGTH_LONG);

                        snackbar.setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reload();
                            }
                        });
                        snackbar.show();
                    } else if (error instanceof ServerError) {
                        snackbar = Snackbar
                                .make(recyclerView, "Server might be down. Please Try Again after few minutes!", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reload();
                            }
                        });
                        snackbar.show();
                    } else if (error instanceof ParseError) {
                        snackbar = Snackbar
                                .make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reload();
                            }
                        });
                        snackbar.show();
                    } else if (error instanceof NoConnectionError) {
                        snackbar = Snackbar
                                .make(recyclerView, "Network not Available. Please Try Again!", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reload();
                            }
                        });
                        snackbar.show();
                    } else if (error instanceof TimeoutError) {
                        snackbar = Snackbar
                                .make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                reload();
                            }
                        });
                        snackbar.show();
                    }
                }
            }
        }) {
            // POST parameters: the requested sort order
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form-encoded body, so the body holds
                // sortOrder as it is when the request goes out. By default that is sort=random.
                Map<String, String> params = new HashMap<String, String>();
                params.put("sort", sortOrder);
                return params;
            }
        };
        // Volley will not store this response in its cache, so each load goes to the network.
        request.setShouldCache(false);
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    @Override
    public void onDestroy() {
        // A cancelled Volley request delivers neither a response nor an error, so neither listener
        // above runs after the fragment is destroyed.
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
        super.onDestroy();
    }
}
