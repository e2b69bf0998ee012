/*
 * Fills a RecyclerView grid with album thumbnails through Glide. Each image URL is built from a
 * string resource, the album id and ".jpg". A failed load is retried once with a different error
 * drawable. A tap on a cell starts ImageDisplayActivity with the tapped position, the album id and
 * a slice of the album list of at most about 200 entries around the tap.
 */
package best.hd.uhd.football.wallpapers.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.activities.ImageDisplayActivity;
import best.hd.uhd.football.wallpapers.models.Album;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    /**
     * The initial empty list is replaced by the constructor argument, which is held by reference,
     * not copied.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;


    public AlbumAdapter(Context context, ArrayList<Album> albums) {
        this.context = context;
        this.albums = albums;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        loadImage(holder, position);
    }

    public void loadImage(final AlbumViewHolder holder, int position) {

        // The URL is the string resource, then the album id, then ".jpg". The index comes from
        // holder.getAdapterPosition(), not from the position argument.
        final String imageUrl = context.getString(R.string.small_img_path)+albums.get(holder.getAdapterPosition()).getId()+ ".jpg";



        Glide.with(context)
                .load(imageUrl)
                .error(R.mipmap.ic_launcher)
                .placeholder(R.drawable.placeholder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .skipMemoryCache(true)
                .dontAnimate()
                .listener(new RequestListener<String , GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                        // Returning false lets Glide set the loaded drawable on the target itself.
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // retry the load with the error image instead of the launcher icon
                        Glide.with(context)
                                .load(imageUrl)
                                .error(R.drawable.error_holder)
                                .placeholder(R.drawable.placeholder)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .skipMemoryCache(true)
                                .dontAnimate()
                                .into(holder.imageView);
                        // Returning true tells Glide this listener handled the failure, so the
                        // first request's launcher-icon error image is not applied over the retry.
                        return true;
                    }
                })
                .into(holder.imageView);
    }

    public AlbumViewHolder createHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.grid_image_view, parent, false);
        return new AlbumViewHolder(view);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public RelativeLayout mainLayout;

        public AlbumViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.grid_image_small);
            mainLayout = (RelativeLayout) v.findViewById(R.id.main_relative);


            // The listener is attached once per holder, when the holder is created. It reads the
            // current position at click time, so recycled holders open the right album.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();

                    // NO_POSITION (a holder no longer bound) starts nothing.
                    if (pos != RecyclerView.NO_POSITION) {
                        Intent intent = new Intent(context, ImageDisplayActivity.class);
                        Bundle bundle = new Bundle();
                        // IMAGENUM is the position in the adapter's full list, not an index into
                        // the slice sent as ARRAY.
                        bundle.putInt("IMAGENUM", pos);
                        bundle.putString("IMAGEID", albums.get(pos).getId());

                        // pass only a window of albums around the clicked position
                        ArrayList<Album> sendAlbums;

                        // The slice bounds: for a list of 1000, position 10 sends subList(0,190),
                        // position 100 sends subList(80,280), and position 900 sends
                        // subList(860,1000). A position under 50 in a list shorter than position
                        // plus 200 sends the whole list. In the first branch, position plus 180
                        // never passes the size, because position plus 200 does not.
                        if (pos-50 < 0) {
                            if( (pos+200) >albums.size() ){
                                sendAlbums = albums;
                                bundle.putSerializable("ARRAY", sendAlbums);
                            } else {
                                sendAlbums = new ArrayList<Album>(albums.subList(0,pos+180));
                                bundle.putSerializable("ARRAY", sendAlbums);
                            }
                        } else {
                            if( (pos+200) >albums.size() ){
                                sendAlbums = new ArrayList<Album>(albums.subList(pos-40, albums.size() ));
                                bundle.putSerializable("ARRAY", sendAlbums);
                            } else {
                                sendAlbums = new ArrayList<Album>(albums.subList(pos-20, pos+180));
                                bundle.putSerializable("ARRAY", sendAlbums);
                            }
                        }

                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }

            });
        }
    }
}
