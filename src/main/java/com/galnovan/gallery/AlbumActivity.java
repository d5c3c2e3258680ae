/*
 * Lists the device's images grouped by MediaStore bucket as a two-column grid and hands picking
 * over to ImageActivity. onCreate resets the shared pick slots in Utils, reads the albums, and
 * builds the adapter over the same albums list that loadAlbums later refills in place. Taps either
 * open an album or, in action mode, toggle album selections; results from ImageActivity refresh
 * the grid and the title count. Leaving the screen by done or back only finishes it, because the
 * picks already sit in Utils.
 */
package com.galnovan.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnovan.photo.PhotoRecyclerDecoration;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * In-app photo picker: the MediaStore albums in two columns. An album opens ImageActivity, where
 * the picks go into Utils.picImages/picAlbums (at most the "limit" extra, 10 slots). Done or back
 * returns RESULT_OK; the caller reads the picks from those slots.
 */
public class AlbumActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so other screens can reach the live instance while
     * it exists.
     */
    public static Activity albumActivity;
    public boolean showExMode = false;
    /**
     * When true, taps toggle Album.isSelected instead of opening ImageActivity; back clears every
     * selection and resets it.
     */
    public boolean actionMode = false;

    /**
     * The same request code serves both a single album and the all-images mode, so
     * onActivityResult handles both alike.
     */
    private static final int REQUEST_IMAGE = 3000;

    /**
     * loadAlbums reads columns by index into this array (0 id, 1 name, 2 path, 3 bucket), so the
     * order must stay as it is.
     */
    private final String[] projection = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

    private final ArrayList<Album> albums = new ArrayList<>();
    private AlbumAdapter adapter;
    private TextView title;
    private TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.settings_album);
        albumActivity = this;

        // The requested limit is capped at the 10 slots; for example an extra of 25 gives 10, 4
        // gives 4, and a missing extra gives 10.
        Utils.limit = Math.min(getIntent().getIntExtra("limit", 10), 10);
        Utils.countSelected = 0;
        // Clears the previous session's picks so they are not returned again.
        Arrays.fill(Utils.picImages, "");
        Arrays.fill(Utils.picAlbums, "");

        title = findViewById(R.id.sa_album_title);
        empty = findViewById(R.id.sa_album_empty);
        findViewById(R.id.sa_album_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.sa_album_done).setOnClickListener(v -> nfinish());
        // All images at once, in ImageActivity's all-images mode.
        findViewById(R.id.sa_album_all).setOnClickListener(v -> {
            Intent intent = new Intent(this, ImageActivity.class);
            intent.putExtra("mode", 1);
            Utils.callActivityForResult(this, intent, REQUEST_IMAGE, R.anim.n_fade_in);
        });

        RecyclerView recycler = findViewById(R.id.sa_album_recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, 2));
        recycler.addItemDecoration(new PhotoRecyclerDecoration(2, Utils.dp2px(3), false));
        // Must come after empty is found, because loadAlbums sets its visibility.
        loadAlbums();
        adapter = new AlbumAdapter(this, Glide.with(this), albums);
        // Each cell is half the screen width less 1.5 dp.
        adapter.setLayoutParams(Utils.SCREEN_WIDTH / 2 - Utils.dp2px(1.5f));
        recycler.setAdapter(adapter);
        setTitleCount();
    }

    /**
     * Groups the images by bucket in the order of the saved sort ("imageSortby", as in
     * ImageActivity), so each album's cover is its first image in that order. Files that no longer
     * exist are left out, so no album is empty.
     */
    @SuppressLint("Range")
    private void loadAlbums() {
        String order;
        // Sort codes: 1 is name ascending, 2 is name descending, 4 is date taken ascending, and 3
        // or any other value is date taken descending.
        switch (Utils.pref.getInt("imageSortby", 3)) {
            case 1:
                order = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
                break;
            case 2:
                order = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
                break;
            case 4:
                order = MediaStore.Images.Media.DATE_TAKEN + " ASC";
                break;
            default:
                order = MediaStore.Images.Media.DATE_TAKEN + " DESC";
                break;
        }
        // Insertion order is kept, so albums appear in the order their first image appears in the
        // sort.
        LinkedHashMap<String, Album> map = new LinkedHashMap<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, order);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(projection[2]));
                String bucket = cursor.getString(cursor.getColumnIndex(projection[3]));
                // Rows without a path or bucket, and files no longer on disk, are skipped before
                // any album is created for them.
                if (path == null || bucket == null || !new File(path).exists()) continue;
                Album album = map.get(bucket);
                if (album == null) {
                    album = new Album(bucket);
                    map.put(bucket, album);
                }
                album.getImages().add(new Image(cursor.getLong(cursor.getColumnIndex(projection[0])),
                        cursor.getString(cursor.getColumnIndex(projection[1])), path, bucket, false));
            }
            cursor.close();
        }
        // Refilled in place because the adapter holds this same list; a new list would leave the
        // adapter showing stale albums.
        albums.clear();
        albums.addAll(map.values());
        empty.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void setTitleCount() {
        // The title shows the current pick count against the limit.
        title.setText(String.format(Locale.US, getString(R.string.title_51), Utils.countSelected, Utils.limit));
    }

    /**
     * Outside action mode an album opens its images; in action mode a tap toggles its selection.
     */
    public void itemClick(String albumName, int pos) {
        if (actionMode) {
            albums.get(pos).isSelected = !albums.get(pos).isSelected;
            adapter.notifyItemChanged(pos);
        } else {
            Intent intent = new Intent(this, ImageActivity.class);
            intent.putExtra("mode", 0);
            intent.putExtra("album", albumName);
            Utils.callActivityForResult(this, intent, REQUEST_IMAGE, R.anim.n_fade_in);
        }
    }

    /**
     * A long press starts action mode (albums are selected instead of opened); back leaves it.
     */
    public void itemLongClick(String albumName, int pos) {
        // A long press while already in action mode changes nothing.
        if (!actionMode) {
            actionMode = true;
            albums.get(pos).isSelected = true;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE) {
            // A changed sort order changes each album's cover, so the albums are read again.
            if (data != null && data.getBooleanExtra("isLoadAlbum", false)) loadAlbums();
            // Refreshed even without a reload, since picks made in ImageActivity can change what
            // each cell and the title show.
            adapter.notifyDataSetChanged();
            setTitleCount();
        }
        // Cleared after every result, whatever the request code.
        Utils.lockState2 = false;
    }

    private void nfinish() {
        // The result carries no data; the caller reads Utils.picImages and picAlbums.
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(0, R.anim.n_fade_out);
    }

    @Override
    public void onBackPressed() {
        // In action mode, back only leaves the mode and clears selections; a second back finishes.
        if (actionMode) {
            actionMode = false;
            for (Album album : albums) album.isSelected = false;
            adapter.notifyDataSetChanged();
        } else {
            nfinish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced the static reference, which must then be left
        // alone.
        if (albumActivity == this) albumActivity = null;
    }
}
