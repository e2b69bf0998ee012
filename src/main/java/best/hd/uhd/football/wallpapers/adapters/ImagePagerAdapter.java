/*
 * Builds one swipeable page per Album, loading its image with Glide from the img_path string, the
 * album id and ".jpg", and making up to three attempts. Each page has a caption holding the album
 * id, normally hidden. A single clickCount, shared by all pages, counts long presses on images.
 * Once it passes 1, a further long press shows the current page's caption, and pages built
 * afterwards show it straight away. Long-pressing a caption copies its text to the clipboard.
 * destroyItem and isViewFromObject cast each page to HackyDrawerLayout, so the root view of
 * image_swipe_layout must be of that type.
 */
package best.hd.uhd.football.wallpapers.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.hacky.HackyDrawerLayout;
import best.hd.uhd.football.wallpapers.models.Album;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * Replaced in the constructor by the caller's list object, so getCount follows that list.
     */
    private ArrayList<Album> images = new ArrayList<>();
    /**
     * Shared by every page and never reset inside this adapter, so the caption unlock lasts for
     * the adapter's lifetime.
     */
    private int clickCount=0;
    private LayoutInflater inflater;
    private Context context;

    public ImagePagerAdapter(ArrayList<Album> images, Context context) {
        this.images = images;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {

        // Get View  Inflater and add photo view
        View imageLayout = inflater.inflate(R.layout.image_swipe_layout, view, false);

        final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.view_pager_image_method2);
        // For an album with id "42" this is the img_path string followed by "42.jpg".
        final String imageUrl = context.getString(R.string.img_path) + images.get(position).getId() + ".jpg";
        final TextView nameView = (TextView) imageLayout.findViewById(R.id.imagename_txview);
        // The caption shows the album id, the same value used in the URL.
        nameView.setText(images.get(position).getId());

        // A page created after the unlock shows its caption straight away.
        if(clickCount>1){
            nameView.setVisibility(View.VISIBLE);
        }else {
            nameView.setVisibility(View.GONE);
        }

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Starting from 0, the first long press makes the count 1 and the second makes it
                // 2. Only the third long press, on any page, reveals the caption, and only on the
                // page pressed.
                if(clickCount>1){
                    nameView.setVisibility(View.VISIBLE);
                }else
                    clickCount++;

                return true;
            }
        });

        // Copies the caption text as a plain-text clip labelled "IMAGENAME".
        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // get the Clipboard Manager
                ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Creates a new text clip to put on the clipboard
                ClipData clip = ClipData.newPlainText("IMAGENAME", nameView.getText());
                // Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);
                return true;

            }
        });


        // Shows the placeholder while loading, skips the memory cache and caches the source data
        // on disk.
        Glide.with(context)
                .load(imageUrl)
                .error(R.mipmap.ic_launcher)
                .placeholder(R.drawable.placeholder)
                .skipMemoryCache(true)
                .diskCacheStrategy( DiskCacheStrategy.SOURCE)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // False lets Glide show the image as usual.
                        return false;
                    }

                    // The first failure starts a second request that uses error_holder as its
                    // error image. Returning true means Glide does no failure handling of its own
                    // for the first request.
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Glide.with(context)
                                .load(imageUrl)
                                .error( R.drawable.error_holder)
                                .placeholder( R.drawable.placeholder)
                                .skipMemoryCache(true)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        // The third attempt has no listener, so a failure here
                                        // ends the retries.
                                        Glide.with(context)
                                                .load(imageUrl)
                                                .error( R.drawable.error_holder)
                                                .placeholder( R.drawable.placeholder)
                                                .skipMemoryCache(true)
                                                .dontAnimate()
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .into(imageView);
                                        return true;
                                    }
                                })
                                .into(imageView);
                        return true;
                    }
                })
                .into(imageView);

        // The inflated layout is both the page view and the key object returned to the pager,
        // which isViewFromObject compares against.
        view.addView(imageLayout);
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A page whose root is not a HackyDrawerLayout fails this cast with a ClassCastException.
        container.removeView((HackyDrawerLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check: a view belongs to a page only if it is the exact layout returned by
        // instantiateItem.
        return view == ((HackyDrawerLayout) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }
}
