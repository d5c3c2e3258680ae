/*
 * Shows device images from the media store in a three-column grid, either one album's images
 * filtered by bucket name or all images, and lets the user pick up to Utils.limit of them. Picks
 * live in the shared static Utils.picImages and Utils.picAlbums arrays, kept packed in pick order,
 * with Utils.countSelected as their count. onStart creates the handler and a media-store observer
 * and queues a reload. Each load runs ImageLoaderRunnable on a background thread, which posts its
 * list back through the handler, and onStop stops that thread and drops the handler. The sort
 * order lives in the "imageSortby" preference, is set from the popup menu, and the result intent
 * reports whether it changed.
 */
package com.galnovan.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnovan.lib.CircularLoadingView;
import com.galnovan.photo.PhotoRecyclerDecoration;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.PopupWindows;
import com.galnovan.popdiary.R;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ImageActivity extends BaseActivity {

    // display modes
    private static final int MODE_ALBUM = 0;
    private static final int MODE_ALL = 1;

    // sort orders stored under "imageSortby"
    private static final int SORTBY_NAME_ASC = 1;
    private static final int SORTBY_NAME_DESC = 2;
    private static final int SORTBY_DATE_DESC = 3;
    private static final int SORTBY_DATE_ASC = 4;

    // handler message types
    private static final int MESSAGE_RELOAD = 1001;
    private static final int MESSAGE_LOAD_START = 2002;
    private static final int MESSAGE_LOAD_END = 2003;
    private static final int MESSAGE_EMPTY = 2005;

    /**
     * Null until the first MESSAGE_LOAD_END builds it, and null again after onDestroy.
     */
    private ArrayList<Image> images;     //이미지 어레이
    private ImageAdapter adapter;       //이미지 어댑터

    /**
     * Read from the intent extra "mode", defaulting to MODE_ALBUM; it picks which query the loader
     * runs.
     */
    private int mode = 0;
    /**
     * Bucket display name used as the query filter in album mode; in MODE_ALL, toggleSelection
     * overwrites it with each newly picked image's album before recording it.
     */
    private String album;

    private TextView title;
    private RecyclerView recycler;
    private TextView error;
    private CircularLoadingView loading;

    /**
     * Handler and observer are created in onStart and set to null in onStop, so they exist only
     * while the activity is started.
     */
    private Handler handler;
    private ContentObserver observer;
    /**
     * The one loader thread that may be running; startThread replaces it only after stopping the
     * previous one.
     */
    private Thread thread;

    /**
     * Sort order as it was at onCreate; sendIntent compares it with the saved preference.
     */
    private int oldSortBy = SORTBY_DATE_DESC;

    /**
     * The loader reads the columns by index 0 to 3, so this order must match those reads.
     */
    private final String[] projection = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.gallery_image);
        ThemeUtils.transparentStatusBar(this);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        mode = intent.getIntExtra("mode", MODE_ALBUM);
        if (mode == MODE_ALBUM) {
            album = intent.getStringExtra("album");
        }
        // Snapshot taken once, so menu changes made on this screen show up as a difference in
        // sendIntent.
        oldSortBy = Utils.pref.getInt("imageSortby", SORTBY_DATE_DESC);

        mAdView = findViewById(R.id.adView);
        initAdView();

        ImageView back = findViewById(R.id.g_image_back);
        ImageView done = findViewById(R.id.g_image_save);
        ImageView menu = findViewById(R.id.g_image_menu);

        back.setOnClickListener(v -> nfinish());
        done.setOnClickListener(v -> nfinish());
        // Each tap builds a new popup anchored at the menu icon.
        menu.setOnClickListener( v -> new ImageMenuPopupWindow(v).showMenuQuickAction(-(int) getResources().getDimension(R.dimen.dimen_2), 0));

        title = findViewById(R.id.g_image_title);
        // The title shows the current pick count and the limit, e.g. 3 of 10, and is refreshed
        // after every toggle.
        title.setText(String.format(Locale.US, getString(R.string.title_51), Utils.countSelected, Utils.limit));
        error = findViewById(R.id.g_image_error);
        // Hidden until a load finds no cursor and posts MESSAGE_EMPTY.
        error.setVisibility(View.INVISIBLE);
        loading = findViewById(R.id.g_image_loading);

        recycler = findViewById(R.id.g_image_recycler);

        initImageRecycler();
    }

    private void initImageRecycler() {
        // Three columns; orientationBasedUI sizes each cell to a third of the screen width to
        // match.
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        int spacing = (int) getResources().getDimension(R.dimen.dimen_3);
        recycler.addItemDecoration(new PhotoRecyclerDecoration(3, spacing, false));
    }

    /**
     * Called by the adapter's holders with the tapped adapter position.
     */
    public void itemClick(int pos) {
        toggleSelection(pos);
        title.setText(String.format(Locale.US, getString(R.string.title_51), Utils.countSelected, Utils.limit));
    }

    private void toggleSelection(int position) {
        // A new pick is refused with a toast once the count reaches the limit; deselecting is
        // always allowed.
        if (!images.get(position).isSelected && Utils.countSelected >= Utils.limit) {      //선택이 안된 아이템의 선택 제한
            showToast(String.format(getString(R.string.file_19), Utils.limit));
        } else {
            images.get(position).isSelected = !images.get(position).isSelected;

            if (!images.get(position).isSelected) {
                // The count drops before the search, so the loop bound countSelected + 1 still
                // covers every slot that was filled.
                Utils.countSelected--;
                //중간 사진을 삭제할 때 알림
                for (int i = 0; i < Utils.countSelected + 1; i++) {
                    if (images.get(position).getPath().equals(Utils.picImages[i])) {
                        // Warns only when the removed pick was not the last one and more than one
                        // pick remains, because the later picks are renumbered.
                        if (i != Utils.countSelected && Utils.countSelected != 1) {
                            showToast(getString(R.string.file_20));
                        }
                        // Shifts later slots down to keep the arrays packed, e.g. [A, B, C] with B
                        // removed: count becomes 2, slot 1 takes C and slot 2 is cleared, giving
                        // [A, C, ""].
                        for (int a = i; a < Utils.countSelected; a++) {
                            Utils.picImages[a] = Utils.picImages[a + 1];
                            Utils.picAlbums[a] = Utils.picAlbums[a + 1];
                        }
                        Utils.picImages[Utils.countSelected] = "";
                        Utils.picAlbums[Utils.countSelected] = "";
                        break;
                    }
                }
            } else {
                // Appends the pick at the new last slot, so slot order is pick order and the
                // adapter's badge number is slot index + 1.
                Utils.countSelected++;
                Utils.picImages[Utils.countSelected - 1] = images.get(position).getPath();
                if (mode == MODE_ALL) {
                    album = images.get(position).getAlbum();
                }
                Utils.picAlbums[Utils.countSelected - 1] = album;
            }
            // A full rebind is needed because removing one pick changes the badge numbers of other
            // cells.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Collects the non-empty paths from the first 10 slots, in pick order.
     */
    private ArrayList<String> getSelected() {
        ArrayList<String> selectedItems = new ArrayList<>();

        for (int i=0;i<10;i++) {
            if (!TextUtils.isEmpty(Utils.picImages[i])) {
                selectedItems.add(Utils.picImages[i]);
            }
        }
        return selectedItems;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A Handler built without a Looper binds to the thread running onStart, the main thread,
        // so each case can touch views.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // A null cursor shows the error text and stops the spinner; the grid is left
                    // as it was.
                    case MESSAGE_EMPTY:
                        error.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        loading.stopAnim();
                        break;

                    case MESSAGE_RELOAD:
                        loadImages();
                        break;

                    // Only sent before the first load, so the spinner replaces the grid until
                    // MESSAGE_LOAD_END shows it.
                    case MESSAGE_LOAD_START:
                        loading.setVisibility(View.VISIBLE);
                        loading.startAnim();
                        recycler.setVisibility(View.GONE);
                        break;

                    case MESSAGE_LOAD_END:
                        // The first load builds the adapter around the shared images list. Later
                        // loads refill that same list in place, so a notify is enough. The list is
                        // refilled here, on the thread the adapter reads it from.
                        if (images == null) images = new ArrayList<>();
                        images.clear();
                        images.addAll((ArrayList<Image>) msg.obj);
                        if (adapter == null) {
                            adapter = new ImageAdapter(ImageActivity.this, Glide.with(getApplicationContext()), images);
                            adapter.setHasStableIds(true);
                            recycler.setAdapter(adapter);

                            loading.setVisibility(View.GONE);
                            loading.stopAnim();
                            recycler.setVisibility(View.VISIBLE);
                            orientationBasedUI();
                        } else {
                            adapter.notifyDataSetChanged();
                            // Reloads keep the grid visible and only rebind and refresh the title.
                            title.setText(String.format(Locale.US, getString(R.string.title_51), Utils.countSelected, Utils.limit));
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
        // onChange runs on the handler's thread. Any change under the external images URI,
        // including descendants, starts a new load, which first stops one still running.
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                loadImages();
            }
        };
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        // Every start loads: the observer is off while stopped, and onStop interrupts a load still
        // running.
        sendMessage(MESSAGE_RELOAD);
    }

    private class ImageLoaderRunnable implements Runnable {
        @SuppressLint("Range")
        @Override
        public void run() {
            // Background priority keeps the scan from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Reloads send no start message, so the current grid stays visible until the new list
            // arrives.
            if (adapter == null) sendMessage(MESSAGE_LOAD_START);

            Cursor cursor = null;
            // Read on every run, so a sort chosen in the menu applies to the next load.
            int sortby = Utils.pref.getInt("imageSortby", SORTBY_DATE_DESC);
            // A sort value outside 1 to 4 matches no case and leaves the cursor null, which ends
            // in MESSAGE_EMPTY.
            switch (mode) {
                case MODE_ALBUM:
                    switch (sortby) {
                        case SORTBY_NAME_ASC:
                            // Album mode keeps only rows whose bucket display name equals the
                            // album field.
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?", new String[]{album}, MediaStore.Images.Media.DISPLAY_NAME + " ASC");
                            break;
                        case SORTBY_NAME_DESC:
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?", new String[]{album}, MediaStore.Images.Media.DISPLAY_NAME + " DESC");
                            break;
                        case SORTBY_DATE_ASC:
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?", new String[]{album}, MediaStore.Images.Media.DATE_TAKEN + " ASC");
                            break;
                        case SORTBY_DATE_DESC:
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?", new String[]{album}, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                            break;
                    }
                    break;
                case MODE_ALL:
                    switch (sortby) {
                        case SORTBY_NAME_ASC:
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DISPLAY_NAME + " ASC");
                            break;
                        case SORTBY_NAME_DESC:
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DISPLAY_NAME + " DESC");
                            break;
                        case SORTBY_DATE_ASC:
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " ASC");
                            break;
                        case SORTBY_DATE_DESC:
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                            break;
                    }
                    break;
            }

            if (cursor == null) {
                sendMessage(MESSAGE_EMPTY);
                return;
            }

            // Sized to the row count, but rows whose file is missing are skipped, so the list may
            // end up smaller.
            ArrayList<Image> arrayList = new ArrayList<>(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    // Checked once per row. Thread.interrupted also clears the flag, and returning
                    // without posting lets stopThread's join finish and keeps stale results from
                    // reaching the handler.
                    if (Thread.interrupted()) {
                        cursor.close();
                        return;
                    }
                    long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
                    String name = cursor.getString(cursor.getColumnIndex(projection[1]));
                    String path = cursor.getString(cursor.getColumnIndex(projection[2]));
                    // This local shadows the album field; the field is not changed here.
                    String album = cursor.getString(cursor.getColumnIndex(projection[3]));

                    // Rows whose DATA path no longer exists on disk are left out of the grid.
                    if (new File(path).exists()) {
                        boolean isSelected = false;
                        // An image is marked selected when its path matches any of the 10 slots,
                        // so picks made in another album or before a reload still show.
                        for (int i = 0; i < 10; i++) {
                            if (Utils.picImages[i] != null && Utils.picImages[i].length() > 0 && Utils.picImages[i].equals(path)) {
                                isSelected = true;
                            }
                        }
                        arrayList.add(new Image(id, name, path, album, isSelected));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // The handler refills the list in place rather than replacing it, because the adapter
            // keeps a reference to this same ArrayList.
            sendMessage(MESSAGE_LOAD_END, Utils.countSelected, arrayList);
        }
    }

    /**
     * Reached from MESSAGE_RELOAD, the observer and the sort menu; each call replaces any load in
     * progress.
     */
    private void loadImages() {
        startThread(new ImageLoaderRunnable());
    }

    private void startThread(Runnable task) {
        // Stopping first means at most one loader runs. The join blocks the caller, usually the
        // main thread, until the loader sees its interrupt.
        stopThread();
        thread = new Thread(task);
        thread.start();
    }

    private void stopThread() {
        // A thread that has already finished needs no interrupt or join.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // If the waiting thread is itself interrupted, the trace is printed and the new
                // thread still starts.
                e.printStackTrace();
            }
        }
    }

    private void sendMessage(int messageID){
        sendMessage(messageID, 0, null);
    }

    private void sendMessage(int messageID, int data, Object obj) {
        // After onStop the handler is null, so a loader still finishing drops its messages; the
        // next onStart reloads anyway.
        if (handler == null) return;
        // obtainMessage sets this handler as the target, so sendToTarget queues it there.
        Message message = handler.obtainMessage();
        message.what = messageID;
        message.arg1 = data;
        message.obj = obj;
        message.sendToTarget();
    }

    private void orientationBasedUI() {
        if (adapter != null) {
            // Cell side length is a third of the screen width; holders read it in their
            // constructor, so it must be set before the grid lays out its first rows.
            adapter.setLayoutParams(Utils.SCREEN_WIDTH / 3);
        }
    }

    public void showToast(String msg) {
        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread(() -> Utils.showToast(ImageActivity.this, msg));
    }

    /**
     * Popup with four sort rows. Each click saves the choice, reloads the grid and dismisses the
     * popup.
     */
    private class ImageMenuPopupWindow extends PopupWindows implements View.OnClickListener{

        RelativeLayout menu_sortby_1, menu_sortby_2, menu_sortby_3, menu_sortby_4;
        ImageView check_sortby_1, check_sortby_2, check_sortby_3, check_sortby_4;

        public ImageMenuPopupWindow(View anchor) {
            super(anchor);
        }

        @Override
        protected void onCreate() {
            @SuppressLint("InflateParams")
            final ViewGroup root = (ViewGroup) ((LayoutInflater) anchor.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gallery_image_menu, null);

            menu_sortby_1 = root.findViewById(R.id.image_menu_sortby_1);
            menu_sortby_2 = root.findViewById(R.id.image_menu_sortby_2);
            menu_sortby_3 = root.findViewById(R.id.image_menu_sortby_3);
            menu_sortby_4 = root.findViewById(R.id.image_menu_sortby_4);
            check_sortby_1 = root.findViewById(R.id.image_check_sortby_1);
            check_sortby_2 = root.findViewById(R.id.image_check_sortby_2);
            check_sortby_3 = root.findViewById(R.id.image_check_sortby_3);
            check_sortby_4 = root.findViewById(R.id.image_check_sortby_4);

            // The check shown matches the saved order. Each menu item n stores the value n, and
            // check n is at index n - 1 in showSortCheck.
            switch (Utils.pref.getInt("imageSortby", SORTBY_DATE_DESC)) {
                case SORTBY_NAME_ASC:
                    showSortCheck(SORTBY_NAME_ASC);
                    break;
                case SORTBY_NAME_DESC:
                    showSortCheck(SORTBY_NAME_DESC);
                    break;
                case SORTBY_DATE_ASC:
                    showSortCheck(SORTBY_DATE_ASC);
                    break;
                case SORTBY_DATE_DESC:
                    showSortCheck(SORTBY_DATE_DESC);
                    break;
            }

            menu_sortby_1.setOnClickListener(this);
            menu_sortby_2.setOnClickListener(this);
            menu_sortby_3.setOnClickListener(this);
            menu_sortby_4.setOnClickListener(this);

            setContentView(root);
        }

        /**
         * sortBy is 1-based, from 1 to 4. Any other value hides all four checks.
         */
        private void showSortCheck(int sortBy) {
            // Array order defines the check index, so check_sortby_n sits at n - 1.
            View[] checks = new View[]{check_sortby_1, check_sortby_2, check_sortby_3, check_sortby_4};
            for (int i=0;i<4;i++){
                if(i == sortBy-1)
                    checks[i].setVisibility(View.VISIBLE);
                else
                    checks[i].setVisibility(View.INVISIBLE);

            }
        }

        @Override
        public void onClick(View v) {
            // Unmatched ids fall through to the dismiss below, so any click closes the popup.
            switch (v.getId()) {
                case R.id.image_menu_sortby_1:
                    Utils.savePrefs("imageSortby", SORTBY_NAME_ASC);
                    loadImages();
                    break;
                case R.id.image_menu_sortby_2:
                    Utils.savePrefs("imageSortby", SORTBY_NAME_DESC);
                    loadImages();
                    break;
                case R.id.image_menu_sortby_3:
                    Utils.savePrefs("imageSortby", SORTBY_DATE_DESC);
                    loadImages();
                    break;
                case R.id.image_menu_sortby_4:
                    Utils.savePrefs("imageSortby", SORTBY_DATE_ASC);
                    loadImages();
                    break;
            }
            dismiss();
        }
    }

    /**
     * isLoadAlbum is true when the saved sort order differs from the one read in onCreate.
     */
    private void sendIntent() {
        Intent intent = new Intent();
        intent.putExtra("isLoadAlbum", oldSortBy != Utils.pref.getInt("imageSortby", SORTBY_DATE_DESC));
        setResult(RESULT_OK, intent);
    }

    /**
     * The result is set before finish so the caller receives it; 0 means no enter animation,
     * paired with the fade-out for this screen.
     */
    private void nfinish() {
        sendIntent();
        finish();
        overridePendingTransition(0, R.anim.n_fade_out);
    }

    /**
     * Back goes through the same path as the back and done icons, so the result is always set.
     */
    public void onBackPressed() {
        nfinish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The loader is stopped before the handler is cleared, so it cannot post after the queue
        // is emptied.
        stopThread();
        // While stopped, media changes trigger no reloads; onStart registers a new observer and
        // reloads.
        getContentResolver().unregisterContentObserver(observer);
        observer = null;
        if (handler != null) {
            // Drops any queued reload or load result.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            // The ad view is destroyed before the activity's own teardown.
            mAdView.destroy();
        }
        super.onDestroy();
        // Both the activity and the adapter drop their references to the list.
        images = null;
        if (adapter != null) adapter.releaseResources();
    }

    @Override
    protected void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
        Utils.onResumeLockState(ImageActivity.this);
    }

    private void initAdView() {
        // A default request with no extra targeting.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

}
