/*
 * RecyclerView adapter that shows each album as a card with a cover image, a name and a photo
 * count. It overlays state read from the AlbumActivity held in a static field. In action mode, a
 * selected album shows a check and a darker overlay. Otherwise, each of the ten Utils.picAlbums
 * slots naming the album adds a numbered badge, and the badges are laid out over two rows. Clicks
 * and long clicks send the album name and position back to the activity. setLayoutParams must be
 * called before holders are created. releaseResources drops the list and context.
 */
package com.galnovan.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Cover width in pixels. The cover and the overlay are three quarters as tall, so 400 gives
     * 300.
     */
    private int size;
    private RequestManager glide;
    private ArrayList<Album> albums;
    private AlbumActivity albumActivity;
    private int mRight;
    /**
     * Badge diameter in pixels, from dimen_26. mRight above is the gap after each badge.
     */
    private int mCircle;
    /**
     * Width available to one badge row: half the screen width minus 1.5dp. With a 1080-pixel
     * screen where 1.5dp is 4 pixels, this gives 536.
     */
    private int contentWidth;

    public AlbumAdapter(Context context, RequestManager glide, ArrayList<Album> albums) {
        this.albums = albums;
        this.glide = glide;
        this.context = context;
        // May be null. Every use checks for that, and a null activity means no exclude marks, the
        // normal badge view, and clicks that are ignored.
        this.albumActivity = (AlbumActivity) AlbumActivity.albumActivity;
        mCircle  = context.getResources().getDimensionPixelSize(R.dimen.dimen_26);
        mRight  = context.getResources().getDimensionPixelSize(R.dimen.dimen_4);
        contentWidth = Utils.SCREEN_WIDTH / 2 - Utils.dp2px(1.5f);
    }
    public void setLayoutParams(int size) {
        this.size = size;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_album_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
        AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
        holder.name.setText(albums.get(pos).getAlbumName());
        holder.count.setText(String.valueOf(albums.get(pos).getImages().size()));
        // Holders are recycled and badges are added below at run time. Clearing both rows first
        // stops badges from an earlier album building up.
        holder.selected.removeAllViews();
        holder.selected2.removeAllViews();
        // The exclude mark shows only while the activity is in exclude mode and this album is
        // flagged.
        if(albumActivity != null && albumActivity.showExMode &&  albums.get(pos).isExclude){
            holder.ex.setVisibility(View.VISIBLE);
        }else {
            holder.ex.setVisibility(View.GONE);
        }

        if(albumActivity != null && albumActivity.actionMode){
            holder.selected.setVisibility(View.GONE);
            holder.selected2.setVisibility(View.GONE);
            if(albums.get(pos).isSelected){
                ThemeUtils.SelectedWCircleColor(context, holder.check);
                holder.check.setVisibility(View.VISIBLE);
                // The overlay darkens the cover. It is 0.4 when selected and 0 when not, raised to
                // 0.6 and 0.2 under the dark photo theme.
                holder.alpha.setAlpha(ThemeUtils.isDarkPhoto ?  0.6f : 0.4f);
            }else {
                holder.check.setVisibility(View.GONE);
                holder.alpha.setAlpha(ThemeUtils.isDarkPhoto ?  0.2f : 0);
            }
        }else {
            holder.check.setVisibility(View.GONE);
            holder.alpha.setAlpha(ThemeUtils.isDarkPhoto ?  0.2f : 0);
            holder.selected.setVisibility(View.VISIBLE);
            holder.selected2.setVisibility(View.VISIBLE);
            // usedWidth starts at 8dp of leading space. endPadding keeps 8dp spare at the row's
            // end. Both are in pixels.
            int usedWidth = Utils.dp2px(8);
            int endPadding = usedWidth;
            // Badge i+1 goes to the first row while contentWidth > usedWidth + endPadding + mCircle,
            // then to the second. E.g. usedWidth = endPadding = 20, mCircle = 50, mRight = 10,
            // contentWidth = 200: badges 1 and 2 fit (90, 150), and the third (210) wraps.
            for(int i = 0; i < 10; i++){
                // Each matching slot adds a badge numbered slot+1, so one album can show several
                // badges. picAlbums needs ten non-null entries, or this line throws.
                if(Utils.picAlbums[i].equals(albums.get(pos).getAlbumName())){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mCircle, mCircle);
                    TextView textView = new TextView(context);
                    params.setMargins(0,0,mRight, 0);
                    textView.setLayoutParams(params);
                    textView.setGravity(Gravity.CENTER);ThemeUtils.SelectedWCircleColor(context, textView);
                    textView.setText(String.valueOf(i + 1));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    textView.setTextColor(ContextCompat.getColor(context,R.color.white_black));
                    textView.setIncludeFontPadding(false);
                    if(contentWidth > usedWidth + endPadding + mCircle) {
                        holder.selected.addView(textView);
                        // Only first-row badges advance usedWidth. Once one badge wraps, every
                        // later badge also goes to the second row.
                        usedWidth = usedWidth + mCircle + mRight;
                    }else
                        holder.selected2.addView(textView);
                }
            }
        }

        // The first image is the cover, so each album needs at least one image. get(0) throws on
        // an empty list.
        glide.load(albums.get(pos).getImages().get(0).getPath())
                .apply(new RequestOptions().centerCrop())
                .transition(GenericTransitionOptions.<Drawable>with(R.anim.photo_fade_in))
                .into(holder.image);
    }
    @Override
    public int getItemCount() { return albums.size(); }
    private class AlbumViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageView check;
        private ImageView ex;
        private LinearLayout selected;
        private LinearLayout selected2;
        private TextView name;
        private TextView count;
        private View alpha;

        public AlbumViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.g_album_image);
            check = v.findViewById(R.id.g_album_check);
            ex = v.findViewById(R.id.g_album_ex);

            name = v.findViewById(R.id.g_album_name);
            count = v.findViewById(R.id.g_album_count);
            alpha = v.findViewById(R.id.g_album_alpha);
            selected = v.findViewById(R.id.g_album_seleted);
            selected2 = v.findViewById(R.id.g_album_seleted2);
            // Sizes are read from the size field when the holder is built. Changing size later
            // affects only holders created afterwards.
            image.getLayoutParams().width =  size;
            image.getLayoutParams().height =  size * 3/4;
            alpha.getLayoutParams().width = size;
            alpha.getLayoutParams().height = size * 3/4;

            // The album name and position are looked up when the click happens, not when the
            // holder is bound, so they follow the holder's current position.
            v.setOnClickListener(view -> {
                if(albumActivity != null)
                    albumActivity.itemClick(albums.get(getAdapterPosition()).getAlbumName(), getAdapterPosition());
            });
            v.setOnLongClickListener(view -> {
                if(albumActivity != null)
                    albumActivity.itemLongClick(albums.get(getAdapterPosition()).getAlbumName(),getAdapterPosition());
                // Returning false reports the long press as not consumed.
                return false;
            });
        }
    }
    /**
     * After this, binding or getItemCount fails on the null list, so call it only once the adapter
     * is no longer attached.
     */
    public void releaseResources() {
        albums = null;
        context = null;
    }
}
