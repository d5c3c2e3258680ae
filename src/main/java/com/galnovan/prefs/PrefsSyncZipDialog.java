/*
 * Backs up the app's data into a zip archive from a dialog and records when the last backup
 * finished. onCreate shows the stored "backupdate" (or a no-backup message) and wires the three
 * buttons; the start button runs ZipTask on the thread pool. ZipTask exports the database, zips
 * every file under the Data folder's "database" and "photo" subfolders into the backup directory,
 * and reports progress by bytes read. It then clears the database folder. On success its UI
 * callbacks overwrite the "backupstate" preferences and set the flag isDone() returns; on failure
 * they delete popdiarydb in the database directory and this run's zip.
 */
package com.galnovan.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galnovan.popdiary.R;
import com.galnovan.sync.DbExportRestore;
import com.galnovan.utils.PathUtils;
import com.galnovan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PrefsSyncZipDialog extends Dialog implements View.OnClickListener {

    /**
     * Zip copy buffer of 2048 bytes, reused for every entry within one task run.
     */
    private static final int BUFFER_SIZE = 1024 * 2;
    private Context c;
    private LinearLayout dia_zip_linear01, dia_zip_linear02, dia_zip_linear03;
    private TextView dia_zip_title, dia_zip_content, dia_zip_text;
    private SharedPreferences backupstate;
    /**
     * Root whose "database" and "photo" subfolders are zipped; zip entry names are paths relative
     * to this folder.
     */
    private String inputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/POPdiary/Data/";
    /**
     * Absolute paths of the files to zip, filled by populateFilesList and then read in order by
     * doInBackground.
     */
    private List<String> filesListInDir = new ArrayList<>();
    private ProgressBar dia_zip_progressbar;
    private String zipFileName;
    /**
     * Timestamp of the running backup in getTime() form; written to "backupdate" only after the
     * zip succeeds.
     */
    private String backupTime;
    private SharedPreferences.Editor editor;
    /**
     * Set only in onPostExecute after a successful backup, so a caller can tell a finished backup
     * from a cancelled or failed one.
     */
    private boolean isDone;

    public PrefsSyncZipDialog(Context context) {
        super(context, R.style.MaterialDialog);
        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_sync_zip_dialog);
        // Without mounted external storage the dialog shows a toast and dismisses itself.
        if (!isSdCard()) {
            Utils.showToast(c, c.getString(R.string.backup_32));
            dismiss();
        }

        TextView dia_zip_start = findViewById(R.id.dia_zip_start);
        TextView dia_zip_done = findViewById(R.id.dia_zip_done);
        TextView dia_zip_cancel = findViewById(R.id.dia_zip_cancel);
        dia_zip_linear01 = findViewById(R.id.dia_zip_linear01);
        dia_zip_linear02 = findViewById(R.id.dia_zip_linear02);
        dia_zip_linear03 = findViewById(R.id.dia_zip_linear03);
        dia_zip_title = findViewById(R.id.dia_zip_title);
        dia_zip_content = findViewById(R.id.dia_zip_content);
        dia_zip_text = findViewById(R.id.dia_zip_text);
        dia_zip_progressbar = findViewById(R.id.dia_zip_progressbar);

        String language = c.getResources().getConfiguration().locale.getLanguage();
        backupstate = c.getSharedPreferences("backupstate", Context.MODE_PRIVATE);
        editor = backupstate.edit();
        // "backupdate" holds getTime() output, so splitting on "/" gives year, month, day, hour,
        // minute and second; only the first five are shown.
        if (backupstate.contains("backupdate")) {
            String date = backupstate.getString("backupdate", "0000/00/00/00/00");
            String[] fields = date.split("\\/");

            // Korean and Japanese use year, month, day order; other languages get month, day, year
            // and the hour with a leading space, all filled into the same backup_24 pattern.
            if (language.equals("ko") || language.equals("ja")) {
                dia_zip_content.setText(String.format(c.getString(R.string.backup_24),
                        fields[0],
                        fields[1],
                        fields[2],
                        fields[3],
                        fields[4]));
            } else {
                dia_zip_content.setText(String.format(c.getString(R.string.backup_24),
                        fields[1],
                        fields[2],
                        fields[0],
                        " " + fields[3],
                        fields[4]));
            }
        } else {
            // No backup has been recorded yet.
            dia_zip_content.setText(c.getString(R.string.backup_26));
        }

        dia_zip_title.setText(c.getString(R.string.setting_19));

        dia_zip_start.setOnClickListener(this);
        dia_zip_done.setOnClickListener(this);
        dia_zip_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dia_zip_start:
                // Runs on the thread pool instead of AsyncTask's serial default executor, so it
                // does not wait behind other queued tasks.
                new ZipTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.dia_zip_done:
                this.dismiss();
                break;
            case R.id.dia_zip_cancel:
                dismiss();
                break;
        }
    }

    private boolean isSdCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onBackPressed() {
        // linear02 is the progress panel shown in onPreExecute; while it is visible, back only
        // shows a toast, so the dialog stays open mid-backup.
        if (dia_zip_linear02.getVisibility() == View.VISIBLE) {
            Utils.showToast(c, c.getString(R.string.backup_33));
        } else {
            dismiss();
        }
    }

    private String getTime() {
        // Slash-separated so both the "backupdate" reader and the zip file name can split it into
        // six fields. Locale.US keeps ASCII digits, so the name starts "popdiary_20" as BackupList
        // expects under any device language.
        SimpleDateFormat timeformat = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss", Locale.US);
        return timeformat.format(new Date());
    }

    public boolean isDone() {
        return isDone;
    }

    /**
     * Runs the backup off the UI thread; the Integer progress is a percentage, and the Boolean
     * result picks the success or failure text. zipresult mirrors the returned value.
     */
    private class ZipTask extends AsyncTask<Void, Integer, Boolean> {
        boolean zipresult = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // linear01 holds the start controls and linear02 the progress bar; they swap here
            // before any work begins.
            dia_zip_linear01.setVisibility(View.GONE);
            dia_zip_linear02.setVisibility(View.VISIBLE);
            dia_zip_content.setText(c.getString(R.string.backup_29));
            dia_zip_progressbar.setProgressDrawable(ContextCompat.getDrawable(c, R.drawable.progress_zip));
            dia_zip_text.setTextColor(ContextCompat.getColor(c, R.color.primary_Cyan));
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Zipping starts only when exportDb() reports success; otherwise the task fails
            // without writing a zip.
            if (DbExportRestore.exportDb()) {
                File file = new File(PathUtils.DIRECTORY_BACKUP);
                // mkdirs also creates missing parent directories, so FileOutputStream can create
                // the zip inside them.
                if (!file.exists()) {
                    file.mkdirs();
                }

                backupTime = getTime();
                String[] fields = backupTime.split("/");
                // Fields yyyy, MM, dd, HH, mm, ss become "popdiary_yyyyMMdd_HHmmss.zip", so names
                // differ per second and sort by time.
                zipFileName = "popdiary_" + fields[0] + fields[1] + fields[2] + "_" + fields[3] + fields[4] + fields[5] + ".zip";
                final String outputZipPath = PathUtils.DIRECTORY_BACKUP + zipFileName;
                File inputFolder = new File(inputPath);
                File photoFolder = new File(PathUtils.DIRECTORY_PHOTO);
                File databaseFolder = new File(PathUtils.DIRECTORY_DATABASE);
                // Progress denominator: folderSize also adds each directory's own length, so it
                // can exceed the file bytes counted in totalRead and the final percent can end
                // below 100.
                long totalSize = folderSize(photoFolder) + folderSize(databaseFolder);
                long totalRead = 0;
                byte[] buffer = new byte[BUFFER_SIZE];

                // Each stream is closed also when zipping fails partway.
                try (FileOutputStream fos = new FileOutputStream(outputZipPath);
                     ZipOutputStream zos = new ZipOutputStream(fos)) {
                    populateFilesList(inputFolder);
                    for (String filePath : filesListInDir) {
                        // Entry name is the path relative to the Data folder: File drops the
                        // trailing slash of inputPath, so +1 skips the separator and
                        // ".../Data/photo/a.jpg" becomes "photo/a.jpg".
                        ZipEntry ze = new ZipEntry(filePath.substring(inputFolder.getAbsolutePath().length() + 1, filePath.length()));
                        zos.putNextEntry(ze);
                        try (FileInputStream fisTemp = new FileInputStream(filePath)) {
                            int len;
                            while ((len = fisTemp.read(buffer)) > 0) {
                                totalRead += len;
                                zos.write(buffer, 0, len);
                            }
                        }
                        zos.closeEntry();
                        // Published once per file; e.g. totalSize 4000 with 1000 bytes read so far
                        // gives 25.
                        publishProgress((int) ((totalRead * 100) / totalSize));
                    }
                    // The archive is finished before the database folder is cleared below, so the
                    // removed files are already inside the zip.
                    zos.close();
                    fos.close();
                    // Deletes the files under the database folder but keeps its directories.
                    DIR_REMOVE(databaseFolder);
                    zipresult = true;
                } catch (IOException ioe) {
                    zipresult = false;
                }
            } else {
                zipresult = false;
            }
            return zipresult;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Values above 100 are ignored, so the bar and label never show more than 100%.
            if (progress[0] <= 100) {
                dia_zip_progressbar.setProgress(progress[0]);
                dia_zip_text.setText(progress[0] + "%");
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                String done_content = String.format(c.getString(R.string.backup_30), zipFileName);
                dia_zip_content.setText(done_content);
                dia_zip_linear02.setVisibility(View.GONE);
                dia_zip_linear03.setVisibility(View.VISIBLE);

                // clear() drops every key in "backupstate" before the new time is stored; commit()
                // writes synchronously, so the next onCreate reads the new date.
                editor.clear();
                editor.putString("backupdate", backupTime);
                editor.commit();
                isDone = true;

            } else {
                String fail_content = c.getString(R.string.backup_31);
                dia_zip_content.setText(fail_content);
                dia_zip_linear02.setVisibility(View.GONE);
                dia_zip_linear03.setVisibility(View.VISIBLE);

                // Failure removes popdiarydb from the database folder and this run's zip, each
                // only if it exists.
                DeleteFile(PathUtils.DIRECTORY_DATABASE + "popdiarydb");
                DeleteFile(PathUtils.DIRECTORY_BACKUP + zipFileName);
            }
        }

        // 디렉토리 전체 용량 구하기
        private long folderSize(File directory) {
            // Sums file lengths recursively and adds each subdirectory's own length as well; null
            // or non-directory input gives 0.
            long length = 0;
            if (directory == null) {
                return 0;
            }
            if (!directory.isDirectory()) {
                return 0;
            }
            for (File file : directory.listFiles()) {
                if (file.isFile()) {
                    length += file.length();
                } else if (file.isDirectory()) {
                    length += file.length();
                    length += folderSize(file);
                }
            }
            return length;
        }

        /**
         * 주어진 디렉토리 하부에 지정된 파일 경로 리스트를 작성
         *
         * @param dir 디렉토리명
         * @throws IOException 입출력 예외
         */
        private void populateFilesList(File dir) throws IOException {
            // Only top-level subfolders named "database" or "photo", in any letter case, are
            // collected; loose files and other folders in the Data root are skipped.
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    if (file.getName().equalsIgnoreCase("database") || file.getName().equalsIgnoreCase("photo")) {
                        addFilesRecursively(file);
                    }
                }
            }
        }

        /**
         * Adds every file below dir to filesListInDir, recursing into anything that is not a plain
         * file.
         */
        private void addFilesRecursively(File dir) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    filesListInDir.add(file.getAbsolutePath());
                } else {
                    addFilesRecursively(file);
                }
            }
        }

        // 디렉토리 내 파일 삭제
        private void DIR_REMOVE(File dir) {
            // Deletes every file in the tree but leaves the directories themselves; a plain-file
            // argument is deleted directly.
            if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                for (File childFile : children) {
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

        /**
         * Deletes the path only if it exists; the result of delete() is ignored.
         */
        private void DeleteFile(String file) {
            File f = new File(file);
            if (f.exists()) {
                f.delete();
            }
        }
    }
}
