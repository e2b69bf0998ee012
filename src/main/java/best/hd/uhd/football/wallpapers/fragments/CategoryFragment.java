/*
 * Shows a list of categories, fetched as a JSON array by an HTTP GET, in a vertical RecyclerView
 * with swipe-to-refresh and a reload menu item. Each new view clears the list and starts
 * loadCategories(). reload() does the same from the menu, the swipe gesture or a Snackbar action,
 * but only when the shared loading flag says no load is running. A successful answer becomes
 * Category rows and a fresh adapter. A failed one retries quietly, then shows a Snackbar once the
 * retry budget is spent. onDestroy() cancels the last queued request.
 */
package best.hd.uhd.football.wallpapers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.adapters.CategoryAdapter;
import best.hd.uhd.football.wallpapers.models.Category;
import best.hd.uhd.football.wallpapers.network.RequestManager;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

    View rootView;
    /**
     * Backing list handed to the adapter. onResponse only appends to it, so every path that starts
     * a fresh load clears it first, or rows would appear twice.
     */
    ArrayList<Category> categories = new ArrayList<>();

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
    CategoryAdapter adapter;

    Context context;
    RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds only the most recent request. Each retry or reload overwrites it, and onDestroy()
     * cancels whichever request it points to.
     */
    JsonArrayRequest request;

    /**
     * Registering for the options menu is what makes onCreateOptionsMenu() run and the reload item
     * appear.
     */
    public CategoryFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        context = getContext();

        initViews();
        // A view made again for this fragment loads into an empty list, not after the old rows.
        categories.clear();
        loadCategories();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cat_sec_menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.options_reload) {
            reload();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The removal notice needs the old size, so it must come before clear(). With 12 rows it
     * reports positions 0 to 11 removed, while after clear() the size would be 0. While a load is
     * running, this only stops the spinner that the swipe gesture turned on, and the running
     * request is left to finish.
     */
    public void reload() {
        if (!loading) {
            if (categories.size() != 0) {
                adapter.notifyItemRangeRemoved(0, categories.size());
            }
            loading = true;
            categories.clear();
            loadCategories();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Must run before loadCategories(), which calls setRefreshing on refreshLayout.
     */
    public void initViews() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        refreshLayout = rootView.findViewById(R.id.view_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

    }

    /**
     * Each array element must carry "id" or it is skipped. A missing "name" falls back to the id
     * and a missing "package_name" to an empty string. So {"id":"7"} becomes Category("7", "7",
     * "") and {"id":"7","name":"Cars"} becomes Category("7", "Cars", "").
     */
    public void loadCategories() {
        loading = true;
        refreshLayout.setRefreshing(true);
        request = new JsonArrayRequest(Request.Method.GET, getString(R.string.category_url), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = response.getJSONObject(i);

                        if (object.has("id")) {
                            if (object.has("name")) {
                                if (object.has("package_name")) {
                                    categories.add(new Category(object.getString("id"),
                                            object.getString("name"),
                                            object.getString("package_name")));
                                } else {
                                    categories.add(new Category(object.getString("id"),
                                            object.getString("name"),
                                            ""));
                                }
                            } else {
                                if (object.has("package_name")) {
                                    categories.add(new Category(object.getString("id"),
                                            object.getString("id"),
                                            object.getString("package_name")));
                                } else {
                                    categories.add(new Category(object.getString("id"),
                                            object.getString("id"),
                                            ""));
                                }
                            }
                        }
                    } catch (JSONException ex1) {
                        // A malformed element is logged and skipped, and the loop goes on with the
                        // next index.
                        ex1.printStackTrace();
                    }
                }
                // The spinner and loading flag are reset for any answer, so an empty one still
                // lets a later reload fetch again. A new layout manager and adapter are set each
                // time a non-empty list arrives.
                refreshLayout.setRefreshing(false);
                loading = false;
                // With no rows, the RecyclerView keeps whatever layout manager and adapter it
                // already had.
                if (categories.size() != 0) {
                    try {
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        adapter = new CategoryAdapter(context, categories,
                                "categories");
                        recyclerView.setAdapter(adapter);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Spinner and flag are cleared before any retry. loadCategories() sets both again
                // at once when it retries.
                refreshLayout.setRefreshing(false);
                loading = false;
                // Retry silently up to 10 times before showing an error
                if (retryCount < 10) {
                    // The next attempt is queued immediately, with no delay added here.
                    retryCount++;
                    try {
                        loadCategories();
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
        });
        // Volley will not store this response in its cache, so each load goes to the network.
        request.setShouldCache(false);
        RequestManager.getInstance(context).addToRequestQueue(request);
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
