/*
 * Shows a list of Category items in one of two modes, fixed by the listType string given to the
 * constructor: "categories" rows show a cover image, a title and a redirect icon, and any other
 * value gives app tiles. The layout chosen in buildViewHolder, the image URL and the redirect icon
 * set in bindCategory, and the click behaviour set up in CategoryViewHolder all read that same
 * listType, so they stay in step. Each bind loads the row image with Glide from a string resource
 * followed by the item id, and makes up to three attempts in total. A click either opens
 * CatGridViewActivity with the category id and name, or treats the item's description as an app
 * package to launch or to look up in the Play Store.
 */
package best.hd.uhd.football.wallpapers.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.activities.CatGridViewActivity;
import best.hd.uhd.football.wallpapers.models.Category;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * The constructor replaces this empty list with the caller's list object, so the adapter reads
     * whatever the caller later puts in it, and getItemCount reports that list's size.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Compared with equals against "categories", so a null listType throws a NullPointerException
     * the first time a row is built.
     */
    private String listType;

    public CategoryAdapter(Context context, ArrayList<Category> categories, String listType) {
        this.context = context;
        this.categories = categories;

        // Looked up once from the context and reused by buildViewHolder for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listType = listType;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used, so every row gets the layout that listType selects.
        final CategoryViewHolder holder = buildViewHolder(parent, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
        // The cast holds because onCreateViewHolder only returns CategoryViewHolder instances.
        bindCategory(categoryHolder, position);
    }

    /**
     * The position argument is not read; every lookup uses the index returned by holder.getAdapterPosition().
     */
    public void bindCategory(final CategoryViewHolder holder, int position) {

        // The item is looked up by getAdapterPosition, not by the position argument.
        holder.title.setText(categories.get(holder.getAdapterPosition()).getName());

        if (listType.equals("categories")) {

            // For an item with id "7" the URL is the cover_img_path string followed by "7.jpg";
            // the empty string only forces string concatenation.
            final String coverUrl = context.getString(R.string.cover_img_path) + ""+categories.get(holder.getAdapterPosition()).getId()+".jpg";

            // Shows cat_placeholder while loading, caches the source data on disk, skips the
            // memory cache and sets the image without a fade.
            Glide.with(context)
                .load(coverUrl)
                .placeholder( R.drawable.cat_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .skipMemoryCache(true)
                .dontAnimate()
                .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                      // Returning false lets Glide put the loaded image into the target as usual.
                      @Override
                      public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                          // everything worked out, so probably nothing is needed
                          return false;
                      }

                      // The first failure starts a second request with the same settings.
                      // Returning true tells Glide the failure was handled, so it does no failure
                      // handling of its own for this request.
                      @Override
                      public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                          Glide.with(context).load(coverUrl)
                              .placeholder( R.drawable.cat_placeholder)
                              .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                              .skipMemoryCache(true)
                              .dontAnimate()
                              .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                                    @Override
                                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        return false;
                                    }

                                    // The second failure starts a third request. It has no
                                    // listener, so there are no more retries and any further
                                    // failure is left to Glide.
                                    @Override
                                    public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                                        Glide.with(context)
                                            .load(coverUrl)
                                            .placeholder( R.drawable.cat_placeholder)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .skipMemoryCache(true)
                                            .dontAnimate()
                                            .into(holder.image);
                                        return true;
                                    }
                                })
                              .into(holder.image);
                          // loading failed, try loading the image again
                          return true;
                      }
                  })
                .into(holder.image);

            // The icon is shown only for items with a non-empty description, the same test the
            // click handler uses to launch a package instead of the grid. Both branches set
            // visibility because rows are recycled, and a reused row would otherwise keep the last
            // item's state.
            if (!categories.get(holder.getAdapterPosition()).getDescription().equals("")) {
                holder.redirectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.redirectIcon.setVisibility(View.GONE);
            }
        } else {

            // App-tile URLs use the moreapps_img_url string, the id and ".png"; for id "7" that is
            // the prefix followed by "7.png".
            final String moreAppsUrl = context.getString(R.string.moreapps_img_url) + ""+categories.get(holder.getAdapterPosition()).getId()+".png";

            // thumbnail(0.1f) also requests the image at a tenth of its size and shows that until
            // the full image arrives.
            Glide.with(context)
                .load(moreAppsUrl)
                .placeholder( R.drawable.more_apps_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .skipMemoryCache(true)
                .thumbnail(0.1f)
                .dontAnimate()
                .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                      @Override
                      public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                          // everything worked out, so probably nothing is needed
                          return false;
                      }

                      // Same retry chain as the category branch: a second request on the first
                      // failure, then a third request without a listener.
                      @Override
                      public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                          Glide.with(context).load(moreAppsUrl)
                              .placeholder( R.drawable.more_apps_placeholder)
                              .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                              .thumbnail(0.1f)
                              .skipMemoryCache(true)
                              .dontAnimate()
                              .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                                    @Override
                                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        return false;
                                    }

                                    // Last attempt; with no listener, a failure here ends the
                                    // retries.
                                    @Override
                                    public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                                        Glide.with(context)
                                            .load(moreAppsUrl)
                                            .placeholder( R.drawable.more_apps_placeholder)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .thumbnail(0.1f)
                                            .skipMemoryCache(true)
                                            .dontAnimate()
                                            .into(holder.image);
                                        return true;
                                    }
                                })
                              .into(holder.image);
                          // loading failed, try loading the image again
                          return true;
                      }
                  })
                .into(holder.image);
        }
    }

    /**
     * Chooses the row layout from listType. Passing parent with attachToRoot false gives correct
     * layout params and leaves attaching the row to the RecyclerView.
     */
    public CategoryViewHolder buildViewHolder(ViewGroup parent, int viewType) {

        View view;
        if (listType.equals("categories")) {

            view = inflater.inflate(R.layout.cat_image_view, parent, false);
        } else {
            view = inflater.inflate(R.layout.more_apps_view, parent, false);
        }
        CategoryViewHolder holder = new CategoryViewHolder(view);
        return holder;
    }


    /**
     * An inner, non-static class, so its click listeners can read the adapter's categories,
     * context and listType.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView title;
        /**
         * Only looked up in "categories" mode and left null otherwise; bindCategory only touches
         * it in that mode.
         */
        public RelativeLayout redirectIcon;

        public CategoryViewHolder(final View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.grid_image_small);
            title = (TextView) itemView.findViewById(R.id.tx_cat_title);

            View.OnClickListener listener;

            // The click behaviour is decided once per holder. It stays correct because listType
            // never changes after construction.
            if (listType.equals("categories")) {

                redirectIcon = (RelativeLayout) itemView.findViewById(R.id.redirect_icon);

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Get item position
                        int position = getAdapterPosition();
                        // The position is read at click time. NO_POSITION, meaning the row is not
                        // bound to an item at that moment, makes the click do nothing.
                        if (position != RecyclerView.NO_POSITION) {
                            Intent intent;
                            // An empty description means a plain category, which opens the
                            // wallpaper grid.
                            if (categories.get(position).getDescription().equals("")) {

                                // Launch CatGridViewActivity.class
                                intent = new Intent(context, CatGridViewActivity.class);

                                // CatGridViewActivity gets the id under "CAT" and the display name
                                // under "TITLE".
                                Bundle bundle = new Bundle();
                                bundle.putString("CAT", categories.get(position).getId());
                                bundle.putString("TITLE", categories.get(position).getName());
                                intent.putExtras(bundle);
                            } else {

                                final String appPackageName = categories.get(position).getDescription();
                                // getLaunchIntentForPackage returns null when no launchable
                                // activity exists for that package, for example when the app is
                                // not installed.
                                intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
                                if (intent != null) {
                                    // Starts the other app in its own task, since it is being
                                    // launched from this app's context.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                } else {
                                    try {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                    // Returns early because the store page has already been opened
                                    // and there is no intent left for the shared startActivity
                                    // below.
                                    return;
                                }
                            }
                            // Reached with either the grid intent or a non-null launch intent.
                            context.startActivity(intent);
                        }
                    }
                };
            } else {

                // App tiles always treat the description as a package name. There is no grid
                // branch and no empty-description check here.
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Get item position
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            final String appPackageName = categories.get(position).getDescription();
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                try {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        }
                    }
                };
            }

            // One listener covers the whole row, not just the image or the title.
            itemView.setOnClickListener(listener);
        }
    }
}
