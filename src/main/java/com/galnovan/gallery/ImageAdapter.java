/*
 * Binds each Image of the activity's shared list to a square grid cell. Glide loads the file path
 * center-cropped with a fade-in, and a selected image gets a number badge with its 1-based slot in
 * Utils.picImages and a darker overlay. Cell size comes from setLayoutParams and is applied when
 * each holder is built; taps go back to ImageActivity.itemClick by adapter position.
 */
package com.galnovan.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter{

    private Context context;
    private RequestManager glide;
    /**
     * The same list object the activity refills, so notifyDataSetChanged is enough after a reload.
     */
    private ArrayList<Image> images;

    /**
     * Side length in pixels; holders built before it is set keep the size they were built with.
     */
    private int size;

    public ImageAdapter(Context context, RequestManager glide, ArrayList<Image> images) {
        this.context = context;
        this.glide = glide;
        this.images = images;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_image_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        ImageViewHolder holder = (ImageViewHolder) h;
        if (images.get(position).isSelected) {
            ThemeUtils.SelectedWCircleColor(context, holder.number);
            holder.number.setVisibility(View.VISIBLE);
            holder.alpha.setAlpha(ThemeUtils.isDarkPhoto ? 0.6f : 0.4f);
            for (int i = 0; i < 10; i++) {
                // The badge shows slot index + 1, e.g. a path in slot 0 shows "1".
                if (Utils.picImages[i].equals(images.get(position).path)) {
                    holder.number.setText(String.valueOf(i + 1));
                }
            }
        } else {
            holder.number.setVisibility(View.GONE);
            // Unselected cells get a faint overlay only for dark photo themes.
            holder.alpha.setAlpha(ThemeUtils.isDarkPhoto ? 0.2f : 0.0f);
        }

        glide.load(images.get(position).path).apply(new RequestOptions().centerCrop()).transition(GenericTransitionOptions.<Drawable>with(R.anim.photo_fade_in)).into(holder.image);
    }

    @Override
    public long getItemId(int position) {
        // Media store _ID values, which back the stable ids the activity turns on.
        return images.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public void setLayoutParams(int size) {
        this.size = size;
    }

    public void releaseResources() {
        images = null;
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView number;
        private View alpha;

        public ImageViewHolder(View v) {
            super(v);

            image = v.findViewById(R.id.g_image_img);
            number = v.findViewById(R.id.g_image_number);
            alpha = v.findViewById(R.id.g_image_alpha);

            // Sizes the image and its overlay to the same square.
            image.getLayoutParams().width = size;
            image.getLayoutParams().height = size;
            alpha.getLayoutParams().width = size;
            alpha.getLayoutParams().height = size;

            v.setOnClickListener(view->{
                ((ImageActivity)context).itemClick(getAdapterPosition());
            });
        }
    }
}
