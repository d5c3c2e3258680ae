/*
 * Lists backup database files found under the backup root and restores one the user picks.
 * onCreate starts RestoreTask, which scans the root off the UI thread and keeps files named
 * "popdiary.20…". It sorts them by name descending (newest first, because the names carry
 * fixed-width timestamps), deletes any past the twentieth and fills the ListView under a header
 * row. A tap stores the row position and opens a confirmation dialog; confirming copies the file
 * over popdiarydb in the database directory and runs DbExportRestore.restoreDb(). After a
 * successful restore the database folder is emptied. If the reopened database has no categories,
 * it gets a default category and an error dialog; otherwise the sync time is saved and the main
 * activity is told.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.dialog.CustomDialog;
import com.galnovan.dialog.ErrorDialog;
import com.galnovan.lib.CircularLoadingView;
import com.galnovan.lib.errorview.ErrorView;
import com.galnovan.popdiary.POPdiary;
import com.galnovan.popdiary.R;
import com.galnovan.sqlite.helper.DiaryDBHelper;
import com.galnovan.sqlite.table.Category;
import com.galnovan.sync.DbExportRestore;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class RestoreDatabaseDialog extends Dialog {

    private Context c;
    private ListView restoreList;
    private ErrorView restore_empty;
    private RestoreDbAdapter restoreDbAdapter;
    private ArrayList<Restore> restoreArray = new ArrayList<>();
    private CustomDialog customDialog;
    /**
     * pos is the tapped ListView position with the header counted as 0; mode 1 adds a success
     * toast after a restore.
     */
    private int pos, mode;
    /**
     * Result of the last confirmed restore, exposed by isRestore().
     */
    private boolean isRestore;
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            customDialog.dismiss();
        }
    };

    /**
     * Confirm button of the CustomDialog; it runs on the UI thread, so the file copy and
     * restoreDb() happen there too.
     */
    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isRestore = restoreDatabase(pos);
            if (isRestore) {
                File databaseFolder = new File(PathUtils.DIRECTORY_DATABASE);
                // Clears the files under the database folder once restoreDb() has run, keeping its
                // directories.
                DIR_REMOVE(databaseFolder);

                // A restored database with no categories takes the downgrade branch, which leaves
                // this dialog open behind an ErrorDialog.
                if (isDowngrade(c)) {
                    downgrade();
                } else {
                    // Save restore sync time
                    saveTime();

                    POPdiary pop = (POPdiary) POPdiary.POPActivity;
                    // POPActivity can be null, in which case the main activity is not told about
                    // the restore.
                    if (pop != null) {
                        pop.updateRestoreSync();
                    }

                    if (mode == 1) {
                        Utils.showToast(c, c.getString(R.string.backup_51));
                    }
                    customDialog.dismiss();
                    dismiss();
                }
            } else {
                Utils.showToast(c, c.getString(R.string.backup_38));
                customDialog.dismiss();
            }
        }
    };

    private View.OnClickListener restoreDbListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the close icon uses this listener.
            if (v.getId() == R.id.restore_close) {
                dismiss();
            }
        }
    };

    public RestoreDatabaseDialog(Context context, int mode) {
        super(context, R.style.MaterialStatusbar);
        c = context;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_database_dialog);
        getWindow().setWindowAnimations(R.style.RestoreDialogAnimation);

        ((ImageView) findViewById(R.id.restore_close)).setOnClickListener(restoreDbListener);
        // Scanning starts as soon as the layout is set, on the thread pool rather than AsyncTask's
        // serial default executor.
        new RestoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class RestoreTask extends AsyncTask<Void, Void, ArrayList<Restore>> {

        /**
         * Views are looked up when the task is built, which happens on the UI thread in onCreate
         * after setContentView.
         */
        private CircularLoadingView loading = findViewById(R.id.restore_loading);
        private File mRoot;

        private RestoreTask() {
            restoreList = findViewById(R.id.restore_list);
            restore_empty = findViewById(R.id.restore_empty);
            mRoot = new File(PathUtils.DIRECTORY_ROUTE);
        }

        @Override
        protected void onPreExecute() {
            restoreList.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
        }

        @Override
        protected ArrayList<Restore> doInBackground(Void... args) {
            // Fills the shared restoreArray and returns that same list, which the adapter then
            // wraps.
            getFileList(mRoot);
            return restoreArray;
        }

        @Override
        protected void onPostExecute(ArrayList<Restore> result) {
            restoreList.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            loading.stopAnim();

            View header = getLayoutInflater().inflate(R.layout.backup_list_header, null, false);
            TextView backupText = header.findViewById(R.id.info_list_text);
            String info_word = c.getString(R.string.backup_39);
            // Non-breaking spaces keep the header text from wrapping at spaces.
            backupText.setText(info_word.replace(" ", "\u00A0"));
            // The header is not selectable, so taps start at position 1 and the matching
            // restoreArray index is position - 1.
            restoreList.addHeaderView(header, null, false);
            restoreDbAdapter = new RestoreDbAdapter(c, R.layout.restore_database_row, result);
            restoreList.setAdapter(restoreDbAdapter);
            restoreList.setEmptyView(restore_empty);
            restoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    pos = position;
                    showCustomDialog();
                }
            });
        }
    }

    private void showCustomDialog() {
        // pos - 1 skips the header row; backup_41 shows the chosen backup's formatted date.
        customDialog = new CustomDialog(c,
                c.getString(R.string.backup_40),
                String.format(c.getString(R.string.backup_41), restoreArray.get(pos - 1).getRestoreDate()),
                c.getString(R.string.dialog_01),
                c.getString(R.string.dialog_11),
                dismissClickListener,
                restoreClickListener);
        customDialog.show();
    }

    /**
     * One list row: file name, display date and size label.
     */
    private class Restore {
        private String restore_name;
        private String restore_date;
        private String restore_size;

        private Restore() {
        }

        private Restore(String restore_name, String restore_date, String restore_size) {
            this.restore_name = restore_name;
            this.restore_date = restore_date;
            this.restore_size = restore_size;
        }

        private String getRestoreName() {
            return restore_name;
        }

        private void setRestoreName(String restore_name) {
            this.restore_name = restore_name;
        }

        private String getRestoreDate() {
            return restore_date;
        }

        private void setRestoreDate(String restore_date) {
            this.restore_date = restore_date;
        }

        private String getRestoreSize() {
            return restore_size;
        }

        private void setRestoreSize(String restore_size) {
            this.restore_size = restore_size;
        }
    }

    private class RestoreDbAdapter extends ArrayAdapter<Restore> {
        private int layoutResourceId;
        private LayoutInflater inflater;
        private ArrayList<Restore> array = new ArrayList<>();

        private RestoreDbAdapter(Context context, int layoutResourceId, ArrayList<Restore> array) {
            super(context, layoutResourceId, array);
            this.layoutResourceId = layoutResourceId;
            this.array = array;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            RestoreHolder holder;
            Restore restore = array.get(position);

            // Recycled rows reuse the RestoreHolder stored in their tag; only a newly inflated row
            // looks up its three TextViews.
            if (row == null) {
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new RestoreHolder();
                holder.name = row.findViewById(R.id.restore_name);
                holder.date = row.findViewById(R.id.restore_date);
                holder.size = row.findViewById(R.id.restore_size);
                row.setTag(holder);
            } else {
                holder = (RestoreHolder) row.getTag();
            }

            holder.name.setText(restore.getRestoreName());
            holder.date.setText(restore.getRestoreDate());
            holder.size.setText(restore.getRestoreSize());
            return row;
        }

        private class RestoreHolder {
            TextView name;
            TextView date;
            TextView size;
        }
    }

    private boolean isDowngrade(Context c) {
        // Reopens the helper into the shared Utils.db, so downgrade() writes to the restored
        // database.
        Utils.db = DiaryDBHelper.reInstance(c);
        int categoryCount = Utils.db.getAllCategoryCount();
        return categoryCount == 0;
    }

    private void downgrade() {
        // Adds a default category with id 1, so the restored data has at least one, then closes
        // the confirmation and shows ErrorDialog.
        Category catg = new Category();
        catg.setId(1);
        catg.setCategoryName(c.getString(R.string.category_13));
        catg.setCategoryAccount("");
        catg.setCategoryImage("category_78");
        catg.setCategoryColor("#00ACC1");
        catg.setCategoryPosition(String.valueOf(0));
        Utils.db.createCategory(catg);

        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
        }

        ErrorDialog errorDialog = new ErrorDialog(c);
        errorDialog.show();
    }

    private ArrayList<Restore> getFileList(File parentDir) {
        // Sorting and trimming run only when something was found; with more than twenty backups,
        // the oldest files are deleted from disk here.
        populateFileList(parentDir);

        if (!restoreArray.isEmpty()) {
            sortArray();
            deleteOldestFile();
        }
        return restoreArray;
    }

    private void populateFileList(File root) {
        File[] files = root.listFiles();
        // listFiles returns null for a path that is not a readable directory; the check skips
        // those.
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

    private void fileList2Array(File file) {
        if (file == null) return;

        String fileName = file.getName();

        // Only names starting "popdiary.20" count; the text between the first and second dot must
        // be the yyyyMMddHHmmss timestamp.
        if (fileName.startsWith("popdiary.20")) {
            Restore restore = new Restore();

            String[] nameParts = fileName.split("\\.");

            long length = file.length();
            String size;
            // Integer division comes first: 3,145,728 bytes gives 31,457,280 / 1,048,576 = 30,
            // then 30 / 10 = 3.0, shown as "3.0MB". Below 1 MiB, 5,000 bytes gives 5000 / 1024 =
            // 4, shown as "4kB".
            if (length >= 1048576) {
                Double d = (double) Math.round(length * 10L / 1048576) / 10;
                size = String.valueOf(d) + "MB";
            } else {
                size = String.valueOf(Math.round(length / 1024)) + "kB";
            }

            restore.setRestoreName(fileName);
            restore.setRestoreDate(dateFormat(nameParts[1]));
            restore.setRestoreSize(size);
            restoreArray.add(restore);
        }
    }

    private String dateFormat(String date) {
        // Returns null for an empty string or a value that does not parse as yyyyMMddHHmmss;
        // otherwise formats it for Korean, Japanese or, for any other language, US English with
        // 12-hour time and AM/PM.
        if (!TextUtils.isEmpty(date)) {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            SimpleDateFormat outputFormat;
            String language = c.getResources().getConfiguration().locale.getLanguage();
            switch (language) {
                case "ko": {
                    outputFormat = new SimpleDateFormat("yyyy년 MM월 dd일 aa hh시 mm분", Locale.KOREA);
                    break;
                }
                case "ja": {
                    outputFormat = new SimpleDateFormat("yyyy年MM月dd日aahh時mm分", Locale.JAPAN);
                    break;
                }
                default: {
                    outputFormat = new SimpleDateFormat("MMM dd, yyyy  hh:mm aa", Locale.US);
                    break;
                }
            }

            try {
                Date formatted = inputFormat.parse(date);
                return outputFormat.format(formatted);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void sortArray() {
        Comparator<Restore> mComparator = new Comparator<Restore>() {
            @Override
            public int compare(Restore lhs, Restore rhs) {
                // Case-insensitive name order; fixed-width digits after "popdiary." make it
                // chronological, and reverse() then puts the newest first.
                return lhs.getRestoreName().compareToIgnoreCase(rhs.getRestoreName());
            }
        };
        Collections.sort(restoreArray, mComparator);
        Collections.reverse(restoreArray);
    }

    private void deleteOldestFile() {
        // Keeps the 20 newest; e.g. 23 entries deletes indices 22, 21 and 20. Walking from the end
        // means remove(i) never shifts an entry not yet visited.
        int fileStorageNumber = 20;
        if (restoreArray.size() > fileStorageNumber) {
            for (int i = restoreArray.size()-1; i >= fileStorageNumber; i--) {
                Restore restore = restoreArray.get(i);
                // The file is addressed as DIRECTORY_ROUTE plus its bare name.
                File f = new File(PathUtils.DIRECTORY_ROUTE + restore.getRestoreName());
                f.delete();
                restoreArray.remove(i);
            }
        }
    }

    /**
     * selection is a ListView position, so 1 is subtracted for the header. A copy failure removes
     * the target file; the result depends on the target file existing and restoreDb() succeeding.
     */
    private boolean restoreDatabase(int selection) {
        boolean isDone = true;
        File target = new File(PathUtils.DIRECTORY_DATABASE, "popdiarydb");
        File source = new File(PathUtils.DIRECTORY_ROUTE + restoreArray.get(selection - 1).getRestoreName());

        try {
            // Creates the target file before copying, so a failed copy deletes it again and no
            // empty or cut database is restored.
            target.createNewFile();
            copyFile(source, target);
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
        }

        // A target that survived the copy is handed to restoreDb(); a false result from it, or a
        // missing target, makes the method return false.
        if (target.exists()) {
            if (!DbExportRestore.restoreDb()) {
                isDone = false;
            }
        } else {
            isDone = false;
        }
        return isDone;
    }

    private static void copyFile(File inputPath, File outputPath) throws IOException {
        // Copies with one transferTo call over the source's full size; both channels are closed in
        // finally even when the transfer throws.
        FileChannel src = new FileInputStream(inputPath).getChannel();
        FileChannel dst = new FileOutputStream(outputPath).getChannel();
        try {
            src.transferTo(0, src.size(), dst);
        } finally {
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }
    }

    // 디렉토리 내 파일 삭제
    private void DIR_REMOVE(File dir) {
        // Deletes every file in the tree but leaves the directories; a plain-file argument is
        // deleted directly.
        if (dir.isDirectory()){
            File[] children = dir.listFiles();
            for (File childFile:children) {
                if (childFile.isDirectory()) {
                    DIR_REMOVE(childFile);
                } else {
                    childFile.delete();
                }
            }
        } else {
            dir.delete();
        }
    }

    public void saveTime() {
        // Stores the current time as yyyyMMddHHmmss under "SAVE_TIME" through Utils.savePrefs;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String time = format.format(new Date());
        Utils.savePrefs("SAVE_TIME", time);
    }

    /**
     * False until a restore is confirmed; afterwards it holds whether the last confirmed restore
     * succeeded.
     */
    public boolean isRestore() {
        return isRestore;
    }
}
