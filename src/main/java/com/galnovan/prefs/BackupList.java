/*
 * Lists the app's backup zip files found anywhere under external storage and lets the user restore
 * one or delete several. On create, a background task walks the storage tree into backupArray and
 * sorts it by name in descending order. Back on the UI thread, it binds the list to BackupAdapter
 * and wires up the buttons and list clicks. A tap restores the entry through RestoreUnzipDialog
 * unless a diary is open in the main activity. A long press enters check mode, where the static
 * checked array, shared with the adapter, marks entries to delete; ending check mode or finishing
 * a deletion swaps in a fresh array sized to the list.
 */
package com.galnovan.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.dialog.CustomDialog;
import com.galnovan.lib.CircularLoadingView;
import com.galnovan.lib.errorview.ErrorView;
import com.galnovan.popdiary.BaseActivity;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class BackupList extends BaseActivity {

    private ImageView btnDelete;
    private ImageView backupExit;
    private Animation animZoomIn;
    private Animation animZoomOut;

    private ErrorView backup_empty;
    private ListView backupList;

    private int mode, sPos = -1;
    private int count;
    private ArrayList<Backup> backupArray = new ArrayList<>();
    private BackupAdapter backupAdapter;
    private ArrayList<Integer> selectedPos = new ArrayList<>();
    /**
     * Holds one flag per entry, index-aligned with backupArray and the adapter's positions, and is
     * shared with BackupAdapter. It is null until the scan finishes and is replaced by a fresh
     * all-false array whenever check mode ends or a deletion completes.
     */
    public static boolean[] checked;

    private RestoreUnzipDialog unzipDialog;
    private CustomDialog mCustomDialog;
    private CustomDialog mWritingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is requested on every Android release except 8.0 (API 26); the override below
        // also drops requests made there by any caller.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.backup_list);

        // finish() only schedules the close, so the rest of onCreate, including the scan, still
        // runs.
        if (!isSdCard()) this.finish();

        btnDelete = findViewById(R.id.backup_delete);
        backupExit = findViewById(R.id.backup_close);

        animZoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_in); // Zoom In
        animZoomOut = AnimationUtils.loadAnimation(this, R.anim.zoom_out); // Zoom Out
        // Each zoom-out played on the delete button ends by hiding the button through this
        // listener.
        animZoomOut.setAnimationListener(zoomOut);

        // Restore mode handed to RestoreUnzipDialog; it is 1 when the caller set none.
        mode = getIntent().getIntExtra("mode", 1);

        new ProgressTask().execute();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    public boolean isSdCard() {
        String ext = Environment.getExternalStorageState();
        return ext.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * This asyncTask class communicates with UI thread to reading the file list from the SDCard.
     */
    private class ProgressTask extends AsyncTask<Void, Void, ArrayList<Backup>> {
        /**
         * Top of external storage; the whole tree below it is searched.
         */
        private File mRoot;
        private CircularLoadingView loading;
        private LinearLayout layout;

        private ProgressTask() {
            String sRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            mRoot = new File(sRoot);
            loading = findViewById(R.id.backup_loading);
            layout = findViewById(R.id.backup_loading_layout);
        }

        @Override
        protected void onPreExecute() {
            layout.setVisibility(View.VISIBLE);
            loading.startAnim();
        }

        @Override
        protected ArrayList<Backup> doInBackground(Void... voids) {
            // The scan fills the activity's backupArray itself, so the returned list is that same
            // object, which is later handed to the adapter.
            getFileList(mRoot);
            return backupArray;
        }

        @Override
        protected void onPostExecute(final ArrayList<Backup> files) {
            layout.setVisibility(View.GONE);
            loading.stopAnim();

            // Sized only now, after the scan, and before any listener that reads it is attached or
            // any row is drawn.
            count = files.size();
            checked = new boolean[count];

            initListView(files);

            backupExit.setOnClickListener(view -> OnBackupBackAction());

            btnDelete.setOnClickListener(view -> {
                selectedPos.clear();
                boolean check = false;
                // Gathers the ticked indices in ascending order; deleteYesListener relies on that
                // order to delete from the end.
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        selectedPos.add(i);
                        check = true;
                    }
                }
                if (!check) {
                    ShowMessageBox(BackupList.this, getString(R.string.backup_07));
                } else {
                    // The confirm dialog's message carries the number of selected entries, and its
                    // two buttons run deleteYesListener and deleteNoListener.
                    mCustomDialog = new CustomDialog(BackupList.this,
                            getString(R.string.backup_08),
                            String.format(getString(R.string.backup_09), selectedPos.size()),
                            getString(R.string.dialog_05),
                            getString(R.string.dialog_01),
                            deleteYesListener,
                            deleteNoListener);
                    mCustomDialog.show();
                }
            });

            backupList.setOnItemClickListener((parent, view, position, id) -> {
                if (backupAdapter.getCheckMode()) {
                    // The header occupies ListView position 0 and is not selectable, so the first
                    // backup arrives as position 1 and maps to index 0.
                    sPos = position - 1;
                    if (!checked[sPos]) {
                        // Turns off the zoom-in that entering check mode enabled, so later
                        // refreshes do not replay it on every row.
                        backupAdapter.setCheckMode(true, false);
                        checked[sPos] = true;
                    } else {
                        checked[sPos] = false;
                    }
                    backupAdapter.notifyDataSetChanged();
                } else {
                    // A non-null mDiary on the main activity means a diary is being written, and a
                    // notice dialog is shown instead of a restore.
                    boolean isWritingMode = ((POPdiary) POPdiary.POPActivity).mDiary != null;
                    if (isWritingMode) {
                        mWritingDialog = new CustomDialog(BackupList.this,
                                getString(R.string.backup_34),
                                getString(R.string.backup_35),
                                getString(R.string.dialog_03),
                                writingDismissListener);
                        mWritingDialog.show();
                    } else {
                        // The ListView's own adapter wraps the header, so the raw position is used
                        // here, unlike the checked index above.
                        Backup backup = (Backup) parent.getAdapter().getItem(position);
                        String fileName = backup.getBackupName();
                        String filePath = backup.getBackupPath();
                        unzipDialog = new RestoreUnzipDialog(BackupList.this, fileName, filePath, mode);
                        unzipDialog.setOnDismissListener(dialog -> {
                            // Only a finished restore closes this screen, returning RESULT_OK with
                            // isUnzipDone set; dismissing an unfinished restore leaves the list
                            // open.
                            if (unzipDialog.isDone()) {
                                Intent intent = getIntent();
                                intent.putExtra("isUnzipDone", true);
                                setResult(RESULT_OK, intent);
                                nfinish();
                                showToast(getString(R.string.backup_51));
                            }
                        });
                        // Back is handed to the dialog's backAction and consumed, so the key does
                        // not close the dialog directly.
                        unzipDialog.setOnKeyListener((dialog, keyCode, event) -> {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                unzipDialog.backAction();
                                return true;
                            }
                            return false;
                        });
                        unzipDialog.show();
                    }
                }
            });

            // A long press toggles check mode. Entering it ticks the pressed entry and shows the
            // delete button. Leaving it clears all flags, swaps in a new array and plays zoom-out,
            // whose end hides the button.
            backupList.setOnItemLongClickListener((adapterView, view, position, id) -> {
                if (!backupAdapter.getCheckMode()) {
                    backupAdapter.setCheckMode(true, true);
                    sPos = position - 1;
                    checked[sPos] = true;
                    backupAdapter.notifyDataSetChanged();
                    btnDelete.setVisibility(View.VISIBLE);
                    btnDelete.startAnimation(animZoomIn);
                } else {
                    backupAdapter.setCheckMode(false, false);
                    for (int i = backupArray.size() - 1; i >= 0; --i) {
                        if (checked[i]) {
                            checked[i] = false;
                        }
                    }
                    backupAdapter.notifyDataSetChanged();
                    count = backupArray.size();
                    checked = new boolean[count];
                    btnDelete.startAnimation(animZoomOut);
                }
                return true;
            });
        }
    }

    /**
     * Appends every match found under parentDir to backupArray and then sorts. Entries already in
     * backupArray are kept, so calling it twice lists each file twice.
     */
    public ArrayList<Backup> getFileList(File parentDir) {
        populateFileList(parentDir);
        if (!backupArray.isEmpty()) sortArray();
        return backupArray;
    }

    /**
     * Depth-first walk; listFiles returns null for a directory it cannot read, and such
     * directories are skipped along with empty ones.
     */
    public void populateFileList(File parentDir) {
        File[] files = parentDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    populateFileList(file);
                } else {
                    fileList2Array(file);
                }
            }
        }
    }

    public void fileList2Array(File file) {
        if (file == null) return;
        String fName = file.getName();
        // Only names like popdiary_<date>_<time>.zip are taken. Splitting on '.' and '_' puts the
        // date in nameParts[1] and the time in nameParts[2], and together they must parse as
        // yyyyMMddHHmmss. A name without the time part is skipped.
        if (fName.startsWith("popdiary_20") && fName.endsWith(".zip")) {
            Backup backup = new Backup();
            String[] name = fName.split("\\.");
            String[] nameParts = name[0].split("\\_");
            if (nameParts.length < 3) return;

            long size = file.length();
            String szString;
            // Sizes of 1 MiB and up keep one decimal, truncated by integer division: 1,500,000
            // bytes gives 15,000,000 / 1,048,576 = 14, shown as 1.4MB. Smaller files show whole kB
            // rounded down, so 5,000 bytes shows 4kB and anything under 1,024 bytes shows 0kB.
            if (size >= 1024 * 1024) {
                double val = Math.round((size * 10) / (1024 * 1024));
                szString = String.valueOf(val / 10) + "MB";
            } else {
                szString = String.valueOf(Math.round(size / 1024)) + "kB";
            }

            backup.setBackupName(fName);
            backup.setBackupAccount(dateFormat(nameParts[1] + nameParts[2]) + " / " + szString);
            backup.setBackupPath(file.getAbsolutePath());
            backupArray.add(backup);
        }
    }

    /**
     * Rewrites a yyyyMMddHHmmss stamp for the UI language. Korean and Japanese get their own
     * patterns, and every other language gets an English month-name pattern with a 12-hour clock.
     * Empty input, or a stamp that fails to parse, returns null.
     */
    private String dateFormat(String fdate) {
        if (!TextUtils.isEmpty(fdate)) {
            SimpleDateFormat before_format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            SimpleDateFormat after_format;
            String language = getResources().getConfiguration().locale.getLanguage();
            switch (language) {
                case "ko":
                    after_format = new SimpleDateFormat("yyyy년 MM월 dd일 aa hh시 mm분", Locale.KOREA);
                    break;
                case "ja":
                    after_format = new SimpleDateFormat("yyyy年MM月dd日aahh時mm分", Locale.JAPAN);
                    break;
                default:
                    after_format = new SimpleDateFormat("MMM dd, yyyy  hh:mm aa", Locale.US);
                    break;
            }
            try {
                Date d = before_format.parse(fdate);
                fdate = after_format.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
            return fdate;
        }
        return null;
    }

    /**
     * Sorts names case-insensitively and then reverses the list, giving descending order. Since
     * every name shares the popdiary_ prefix followed by date and time digits, stamps of equal
     * length come out newest first.
     */
    private void sortArray() {
        Comparator<Backup> compare = (v1, v2) -> {
            String name1 = v1.getBackupName();
            String name2 = v2.getBackupName();
            return name1.compareToIgnoreCase(name2);
        };
        Collections.sort(backupArray, compare);
        Collections.reverse(backupArray);
    }

    public void initListView(ArrayList<Backup> backups) {
        backupAdapter = new BackupAdapter(this, R.layout.backup_row, backups);
        backupList = findViewById(R.id.backupList);
        backup_empty = findViewById(R.id.backup_empty);
        // The header is inflated without a parent and added as non-selectable, which shifts
        // ListView positions by one against the adapter's.
        View view = getLayoutInflater().inflate(R.layout.backup_list_header, null, false);
        TextView info_list_text = view.findViewById(R.id.info_list_text);
        // Spaces become no-break spaces so the header text does not wrap at word boundaries.
        info_list_text.setText(getString(R.string.backup_02).replace(" ", "\u00A0"));
        backupList.addHeaderView(view, null, false);
        backupList.setAdapter(backupAdapter);
        // The empty view replaces the list while the adapter has no entries.
        backupList.setEmptyView(backup_empty);
    }

    private View.OnClickListener deleteYesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Deletes from the highest index down, because selectedPos is ascending and removing
            // an entry shifts the later ones. A file that cannot be deleted stays listed and is
            // not counted.
            for (int i = selectedPos.size() - 1; i >= 0; --i){
                int pos = selectedPos.get(i);
                if (DeleteFile(backupArray.get(pos).getBackupPath())) backupArray.remove(pos);
                else selectedPos.remove(i);
            }
            for (int i = backupArray.size() - 1; i >= 0; --i) {
                if (checked[i]) {
                    checked[i] = false;
                }
            }
            backupAdapter.notifyDataSetChanged();
            count = backupArray.size();
            checked = new boolean[count];
            // If entries are left, check mode stays on with every box unticked; only an emptied
            // list leaves check mode and hides the delete button.
            if (backupArray.isEmpty()) {
                btnDelete.setVisibility(View.GONE);
                btnDelete.startAnimation(animZoomOut);
                backupAdapter.setCheckMode(false, false);
            }
            mCustomDialog.dismiss();
            // Reports how many entries were deleted.
            ShowMessageBox(BackupList.this, String.format(getString(R.string.backup_11), selectedPos.size()));
        }
    };

    // 삭제 취소 OnClickListner
    private View.OnClickListener deleteNoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { mCustomDialog.dismiss(); }
    };

    private View.OnClickListener writingDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { mWritingDialog.dismiss(); }
    };

    /**
     * A path that no longer exists counts as deleted, so its entry is still dropped from the list.
     */
    private static boolean DeleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /** Leaves check mode if it is on, otherwise closes the screen. */
    private void OnBackupBackAction() {
        try {
            if (backupAdapter.getCheckMode()) {
                backupAdapter.setCheckMode(false, false);          // set mode off
                for (int i = backupArray.size() - 1; i >= 0; --i) {
                    if (checked[i]) {
                        checked[i] = false;
                    }
                }
                backupAdapter.notifyDataSetChanged();
                count = backupArray.size();
                checked = new boolean[count];
                btnDelete.startAnimation(animZoomOut);
            } else {
                nfinish();
            }
        } catch (NullPointerException ignore) {
            nfinish();
        }
    }

    /** Show long message on the screen. With a given parameter(message). */
    private static void ShowMessageBox(Context context, String mess) {
        Toast.makeText(context, mess, Toast.LENGTH_LONG).show();
    }

    public void showToast(final String msg) {
        // Posts to the UI thread, so it may be called from any thread.
        runOnUiThread(() -> Utils.showToast(this, msg));
    }

    Animation.AnimationListener zoomOut = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            btnDelete.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * Closes with the fade_zoom_out exit animation and no enter animation for the screen beneath.
     */
    private void nfinish() {
        finish();
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    @Override
    public void onBackPressed() {
        OnBackupBackAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }
}
